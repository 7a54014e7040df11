/*
 * Applies a finished track-info lookup to Radio257964. It closes progress dialog 3 and drops
 * infoTask and pendingTrack. It copies title and description from the bound item and artist, album
 * and year from the result, resets trackInfoScrollY to 0, and opens dialog 2.
 */
package com.braralio.radio;

final class Radio257964TrackInfoCallback implements TrackInfoCallback {

	/** Fields. */
	final Radio257964 radio;
	final AudioItem item;

	/** Constructor. */
	Radio257964TrackInfoCallback(Radio257964 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	
	/** Implement methods of TrackInfoCallback interface. */
	/**
	 * Updates member variables
	 * and shows track information dialog.
	 */
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// Dialog 3 and the pending lookup are cleared before dialog 2 is shown.
		radio.removeDialog(3);
		radio.infoTask = null;
		radio.pendingTrack = null;
		// The title comes from the item, not from TrackInfo, so it is set even when the lookup
		// returned nothing.
		radio.trackInfoTitle = item.title;
		// With no track info, artist, album and year become empty strings rather than null; the
		// Shoutcast field is always cleared.
		if (trackInfo != null) {
			radio.trackInfoArtist = trackInfo.artist;
			radio.trackInfoAlbum = trackInfo.album;
			radio.trackInfoYear = trackInfo.year;
		} else {
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.trackInfoScrollY = 0;
		// Set before showDialog(2), so the flag is already true when the dialog opens.
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
