/*
 * Handles loaded track info for one item on Radio257862: it closes dialog 3, drops the task and
 * pending item, fills the trackInfo fields from the item and the info, then opens dialog 2.
 */
package com.braralio.radio;

final class Radio257862TrackInfoCallback implements TrackInfoCallback {
	final Radio257862 radio;
	final AudioItem item;

	Radio257862TrackInfoCallback(final Radio257862 radio, final AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(final TrackInfo info) {
		radio.removeDialog(3);
		radio.trackInfoTask = null;
		radio.pendingItem = null;
		radio.trackInfoTitle = item.title;
		// Null info blanks artist, album and year instead of leaving the previous track's values.
		// All fields are set before showDialog(2).
		if (null != info) {
			radio.trackInfoArtist = info.artist;
			radio.trackInfoAlbum = info.album;
			radio.trackInfoYear = info.year;
		} else {
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		// Stream metadata has no place on this path, so that section is always blank here.
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.trackInfoScrollY = 0;
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
