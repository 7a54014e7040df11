package com.braralio.radio;

final class Radio257862$17 implements Runnable {
	final Radio257862 radio;
	final AudioItem item;

	Radio257862$17(final Radio257862 radio, final AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		Radio257862.access$5200(radio);
		Radio257862.access$5400(radio);
		// Fallback without track info: keeps the title and description, and blanks the rest so no
		// earlier track's values show.
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		Radio257862.access$5000(radio);
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
