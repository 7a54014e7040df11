package com.braralio.radio;

final class Radio257846$17 implements Runnable {
	final Radio257846 radio;
	final AudioItem item;
	
	Radio257846$17(Radio257846 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
	    Radio257846.access$5200(radio);
	    Radio257846.access$5400(radio);
	    radio.trackInfoTitle = item.title;
	    radio.trackInfoArtist = "";
	    radio.trackInfoAlbum = "";
	    radio.trackInfoYear = "";
	    radio.trackInfoShoutcast = "";
	    radio.trackInfoDescription = item.description;
	    Radio257846.access$5000(radio);
	    radio.showingTrackInfo = true;
	    radio.showDialog(2);
	}
}
