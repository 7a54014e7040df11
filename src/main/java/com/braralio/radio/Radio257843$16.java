package com.braralio.radio;

final class Radio257843$16 implements TrackInfoCallback {

	final Radio257843 this$0;
	final AudioItem val$item;

	Radio257843$16(Radio257843 radio257843, AudioItem audioitem) {
		this$0 = radio257843;
		val$item = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo) {
		this$0.removeDialog(3);
		this$0.infoTask = null;
		this$0.pendingTrack = null;
		this$0.trackInfoTitle = val$item.title;
		// Null info clears artist, album and year so values from an earlier track are not shown.
		if (trackinfo != null) {
			this$0.trackInfoArtist = trackinfo.artist;
			this$0.trackInfoAlbum = trackinfo.album;
			this$0.trackInfoYear = trackinfo.year;
		}
		else {
			this$0.trackInfoArtist = "";
			this$0.trackInfoAlbum = "";
			this$0.trackInfoYear = "";
		}
		// Cleared on every call, whether or not info arrived.
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$item.description;
		this$0.trackInfoScrollY = 0;
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
	}
}
