package com.braralio.radio;

final class Radio257845$16 implements TrackInfoCallback {
	final Radio257845 this$0;
	final AudioItem val$item;
	Radio257845$16(Radio257845 radio, AudioItem item) {
		this.this$0 = radio;
		this.val$item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo artistInfo) {
		// Dialog 3 is removed first, then every trackInfo field is set before dialog 2 is shown.
		this$0.removeDialog(3);
		this$0.pendingTask = null;
		this$0.pendingTrackInfoItem = null;
		this$0.trackInfoTitle = val$item.title;
		if (artistInfo != null) {
			this$0.trackInfoArtist = artistInfo.artist;
			this$0.trackInfoAlbum = artistInfo.album;
			this$0.trackInfoYear = artistInfo.year;
		} else {
			this$0.trackInfoArtist = "";
			this$0.trackInfoAlbum = "";
			this$0.trackInfoYear = "";
		}
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$item.description;
		this$0.trackInfoScrollY = 0;
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
	}

}
