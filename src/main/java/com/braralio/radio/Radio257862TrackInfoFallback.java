/*
 * Runnable that opens the track info dialog for an item when no track info could be read; it
 * closes dialog 3 and clears the task and pending item on Radio257862 first.
 */
package com.braralio.radio;

final class Radio257862TrackInfoFallback implements Runnable {
	final Radio257862 radio;
	final AudioItem item;

	Radio257862TrackInfoFallback(final Radio257862 radio, final AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		radio.trackInfoTask = null;
		radio.pendingItem = null;
		// Fallback without track info: keeps the title and description, and blanks the rest so no
		// earlier track's values show.
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		// The dialog always opens scrolled to the top.
		radio.trackInfoScrollY = 0;
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
