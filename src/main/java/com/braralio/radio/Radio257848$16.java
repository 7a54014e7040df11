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

		// Dialog 3 and the track info timers are cleared before dialog 2 is shown. Title and
		// description always come from the item.
		this$0.removeDialog(3);
		Radio257848.removeTrackInfoTimers(this$0);
		this$0.trackInfoTitle = val$item.title;
		// With no track info, artist, album and year become empty strings rather than keeping
		// values from an earlier track.
		if (trackinfo != null) {
			this$0.trackInfoArtist = trackinfo.artist;
			this$0.trackInfoAlbum = trackinfo.album;
			this$0.trackInfoYear = trackinfo.year;
		} else {
			this$0.trackInfoArtist = "";
			this$0.trackInfoAlbum = "";
			this$0.trackInfoYear = "";
		}
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$item.description;

		Radio257848.displayMessage(this$0);
		this$0.showingTrackInfo = true;
		Radio257848.setStatsItems(this$0);
		this$0.showDialog(2);
	}
}
