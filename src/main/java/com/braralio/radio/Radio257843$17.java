package com.braralio.radio;

final class Radio257843$17 implements Runnable {
	final Radio257843 this$0;
	final AudioItem val$item;

	Radio257843$17(Radio257843 radio257843, AudioItem audioitem) {
		this$0 = radio257843;
		val$item = audioitem;
	}

	@Override
	public final void run() {
		// Fills the same fields as the null-info path of Radio257843$16.
		this$0.removeDialog(3);
		this$0.infoTask = null;
		this$0.pendingTrack = null;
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
