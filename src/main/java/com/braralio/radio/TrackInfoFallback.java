/*
 * A Runnable that fills Radio257836's track-info fields from an AudioItem's title and description
 * alone, then swaps dialog 3 for dialog 2.
 */
package com.braralio.radio;

/**
 * This shows the same dialog as Radio257836TrackInfoCallback but with only the item's title and description.
 */
final class TrackInfoFallback implements Runnable {
	TrackInfoFallback(Radio257836 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
	}
	@Override
	public final void run() {
		this.radio.removeDialog(3);
		// The pending task and item are cleared, the other tags are blanked and the scroll is
		// reset, so nothing from an earlier track shows.
		this.radio.trackInfoTask = null; this.radio.trackInfoItem = null;
		this.radio.trackInfoTitle = this.item.title;
		this.radio.trackInfoArtist = "";
		this.radio.trackInfoAlbum = "";
		this.radio.trackInfoYear = "";
		this.radio.trackInfoShoutcast = "";
		this.radio.trackInfoDescription = this.item.description;
		this.radio.trackInfoScrollY = 0;
		this.radio.showingTrackInfo = true;
		this.radio.showDialog(2);
	}
	private final Radio257836 radio;
	private final AudioItem item;
}
