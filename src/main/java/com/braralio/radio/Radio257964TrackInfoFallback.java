/*
 * Runnable that opens Radio257964's dialog 2 for one AudioItem without lookup data. Only title and
 * description come from the item, and every other field is blanked.
 */
package com.braralio.radio;

final class Radio257964TrackInfoFallback implements Runnable {

	/** Fields. */
	final Radio257964 radio;
	final AudioItem item;

	/** Constructor. */
	Radio257964TrackInfoFallback(Radio257964 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	
	/** Implement methods of Runnable interface. */
	@Override
	public final void run() {
		// Same as the track-info callback with no track info.
		radio.removeDialog(3);
		// infoTask and pendingTrack are cleared, so the lookup is no longer treated as pending.
		radio.infoTask = null;
		radio.pendingTrack = null;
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
