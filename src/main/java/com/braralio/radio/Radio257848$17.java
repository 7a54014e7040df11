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

		// Shows dialog 2 with only the item's title and description. Unlike the callback path,
		// setStatsItems runs before the fields are filled.
		this$0.removeDialog(3);
		Radio257848.removeTrackInfoTimers(this$0);
		Radio257848.setStatsItems(this$0);
		this$0.trackInfoTitle = val$item.title;
		this$0.trackInfoArtist = "";
		this$0.trackInfoAlbum = "";
		this$0.trackInfoYear = "";
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$item.description;
		Radio257848.displayMessage(this$0);
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
	}
}
