package com.braralio.radio;

final class Radio257845$17
implements Runnable {
	final Radio257845 this$0;
	final AudioItem val$item;
	Radio257845$17(Radio257845 radio, AudioItem item) {
		this.this$0 = radio;
		this.val$item = item;
	}

	@Override
	public final void run() {
		// Same sequence as the artist-info path, with no artist data, so those fields are cleared
		// to empty strings.
		this$0.removeDialog(3);
		this$0.pendingTask = null;
		this$0.pendingTrackInfoItem = null;
		this$0.trackInfoTitle = val$item.title;
		this$0.trackInfoArtist = "";
		this$0.trackInfoAlbum = "";
		this$0.trackInfoYear = "";
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$item.description;
		this$0.trackInfoScrollY = 0;
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
	}

}
