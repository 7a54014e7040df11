/*
 * Completes a track-info lookup for Radio257963. It closes dialog 3, clears pendingTask and
 * pendingTrack, fills the trackInfo fields from the bound item and the result, and then opens
 * dialog 2.
 */
package com.braralio.radio;

/**
 * Fills and shows the track info dialog after a lookup. A null result blanks artist, album and
 * year so the previous track's values are not shown.
 */
final class Radio257963TrackInfoCallback implements TrackInfoCallback {
	final Radio257963 owner;
	final AudioItem item;
	Radio257963TrackInfoCallback(Radio257963 owner, AudioItem item) { this.owner = owner; this.item = item; }
	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		owner.removeDialog(3);
		
		owner.pendingTask = null;
		owner.pendingTrack = null;
		
		/* Fill the trackInfo* fields in preparation for the usual display. */
		owner.trackInfoTitle = item.title;
		if (trackInfo != null) {
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		
		// The shoutcast field is emptied on this path even when a result arrived.
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		
		// The scroll offset of 0 and the flag are set before showDialog, so the dialog opens at
		// its start.
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
