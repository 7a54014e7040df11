package com.braralio.radio;

final class Radio257848$16 implements TrackInfoCallback {
	final Radio257848 this$0;
	final AudioItem val$item;

	Radio257848$16(Radio257848 radio, AudioItem item) {

		this.this$0 = radio;
		this.val$item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo) {

		// Dialog 3 and the pending track info fetch are cleared before dialog 2 is shown. Title and
		// description always come from the item.
		this$0.removeDialog(3);
		this$0.pendingTrack = null;
		this$0.trackInfoTask = null;
		this$0.trackTitle = val$item.title;
		// With no track info, artist, album and year become empty strings rather than keeping
		// values from an earlier track.
		if (trackinfo != null) {
			this$0.trackArtist = trackinfo.artist;
			this$0.trackAlbum = trackinfo.album;
			this$0.trackYear = trackinfo.year;
		} else {
			this$0.trackArtist = "";
			this$0.trackAlbum = "";
			this$0.trackYear = "";
		}
		this$0.trackShoutcast = "";
		this$0.trackDescription = val$item.description;

		this$0.trackInfoScrollY = 0;
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
	}
}
