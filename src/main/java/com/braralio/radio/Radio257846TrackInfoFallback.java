/*
 * A Runnable for one AudioItem that does what Radio257846TrackInfoCallback does with a null
 * TrackInfo. Dialog 3 goes, the pending task and item are nulled, only title and description are
 * filled, and dialog 2 opens.
 */
package com.braralio.radio;

final class Radio257846TrackInfoFallback implements Runnable {
	final Radio257846 radio;
	final AudioItem item;
	
	Radio257846TrackInfoFallback(Radio257846 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
	    radio.trackInfoTask = null;
	    radio.trackInfoItem = null;
	    radio.trackInfoTitle = item.title;
	    radio.trackInfoArtist = "";
	    radio.trackInfoAlbum = "";
	    radio.trackInfoYear = "";
	    radio.trackInfoShoutcast = "";
	    radio.trackInfoDescription = item.description;
	    radio.trackInfoScrollY = 0;
	    radio.showingTrackInfo = true;
	    radio.showDialog(2);
	}
}
