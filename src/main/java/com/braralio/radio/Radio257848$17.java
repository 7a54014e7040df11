package com.braralio.radio;

final class Radio257848$17 implements Runnable {
	final Radio257848 this$0;
	final AudioItem val$item;

	Radio257848$17(Radio257848 radio, AudioItem item) {

		this.this$0 = radio;
		this.val$item = item;
	}

	@Override
	public final void run() {

		// Shows dialog 2 with only the item's title and description.
		this$0.removeDialog(3);
		this$0.pendingTrack = null;
		this$0.trackInfoTask = null;
		this$0.trackTitle = val$item.title;
		this$0.trackArtist = "";
		this$0.trackAlbum = "";
		this$0.trackYear = "";
		this$0.trackShoutcast = "";
		this$0.trackDescription = val$item.description;
		this$0.trackInfoScrollY = 0;
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
	}
}
