/*
 * Applies one TrackInfo lookup result to Radio257848 for the bound item. It closes dialog 3,
 * clears the pending-fetch fields, fills the track-info fields from the item and the result, and
 * then opens dialog 2.
 */
package com.braralio.radio;

final class Radio257848TrackInfoCallback implements TrackInfoCallback {
	final Radio257848 radio;
	final AudioItem item;

	Radio257848TrackInfoCallback(Radio257848 radio, AudioItem item) {

		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo) {

		// Dialog 3 and the pending track info fetch are cleared before dialog 2 is shown. Title and
		// description always come from the item.
		radio.removeDialog(3);
		radio.pendingTrack = null;
		radio.trackInfoTask = null;
		radio.trackTitle = item.title;
		// With no track info, artist, album and year become empty strings rather than keeping
		// values from an earlier track.
		if (trackinfo != null) {
			radio.trackArtist = trackinfo.artist;
			radio.trackAlbum = trackinfo.album;
			radio.trackYear = trackinfo.year;
		} else {
			radio.trackArtist = "";
			radio.trackAlbum = "";
			radio.trackYear = "";
		}
		// The shoutcast text is always emptied, so no stream status from an earlier lookup stays
		// behind.
		radio.trackShoutcast = "";
		radio.trackDescription = item.description;

		// The sheet opens at the top for each new track.
		radio.trackInfoScrollY = 0;
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
