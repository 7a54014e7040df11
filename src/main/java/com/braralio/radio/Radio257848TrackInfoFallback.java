/*
 * Runnable that opens Radio257848's dialog 2 from the bound item alone, after closing dialog 3 and
 * clearing the pending-fetch fields. Artist, album, year and shoutcast text are emptied.
 */
package com.braralio.radio;

final class Radio257848TrackInfoFallback implements Runnable {
	final Radio257848 radio;
	final AudioItem item;

	Radio257848TrackInfoFallback(Radio257848 radio, AudioItem item) {

		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run() {

		// Shows dialog 2 with only the item's title and description.
		radio.removeDialog(3);
		radio.pendingTrack = null;
		radio.trackInfoTask = null;
		radio.trackTitle = item.title;
		radio.trackArtist = "";
		radio.trackAlbum = "";
		radio.trackYear = "";
		radio.trackShoutcast = "";
		radio.trackDescription = item.description;
		radio.trackInfoScrollY = 0;
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
