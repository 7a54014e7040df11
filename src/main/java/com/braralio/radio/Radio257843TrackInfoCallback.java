/*
 * Applies a TrackInfo lookup for one item to Radio257843. Dialog 3 is removed, radio.infoTask and
 * radio.pendingTrack are nulled, and the trackInfo fields are filled from the item and the lookup
 * before dialog 2 is shown.
 */
package com.braralio.radio;

final class Radio257843TrackInfoCallback implements TrackInfoCallback {

	final Radio257843 radio;
	final AudioItem item;

	Radio257843TrackInfoCallback(Radio257843 owner, AudioItem track) {
		radio = owner;
		item = track;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		radio.removeDialog(3);
		radio.infoTask = null;
		radio.pendingTrack = null;
		radio.trackInfoTitle = item.title;
		// Null info clears artist, album and year so values from an earlier track are not shown.
		if (info != null) {
			radio.trackInfoArtist = info.artist;
			radio.trackInfoAlbum = info.album;
			radio.trackInfoYear = info.year;
		}
		else {
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		// Cleared on every call, whether or not info arrived.
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.trackInfoScrollY = 0;
		// Set only after every field is filled, just before showDialog(2).
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
