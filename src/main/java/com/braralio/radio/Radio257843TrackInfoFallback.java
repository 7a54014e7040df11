/*
 * A Runnable bound to one AudioItem that opens radio's dialog 2 with only the item's title and
 * description, after removing dialog 3 and nulling radio.infoTask and radio.pendingTrack.
 */
package com.braralio.radio;

final class Radio257843TrackInfoFallback implements Runnable {
	final Radio257843 radio;
	final AudioItem item;

	Radio257843TrackInfoFallback(Radio257843 owner, AudioItem track) {
		radio = owner;
		item = track;
	}

	@Override
	public final void run() {
		// Fills the same fields as the null-info path of Radio257843TrackInfoCallback.
		radio.removeDialog(3);
		radio.infoTask = null;
		radio.pendingTrack = null;
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		// Blanked like artist, album and year.
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.trackInfoScrollY = 0;
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
