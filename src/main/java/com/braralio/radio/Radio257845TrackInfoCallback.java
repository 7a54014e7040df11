/*
 * Applies the TrackInfo for one item to Radio257845's track-info fields. It nulls
 * radio.pendingTask and radio.pendingTrackInfoItem and then opens dialog 2.
 */
package com.braralio.radio;

final class Radio257845TrackInfoCallback implements TrackInfoCallback {
	final Radio257845 radio;
	final AudioItem item;
	Radio257845TrackInfoCallback(Radio257845 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo artistInfo) {
		// Dialog 3 is removed first, then every trackInfo field is set before dialog 2 is shown.
		radio.removeDialog(3);
		radio.pendingTask = null;
		radio.pendingTrackInfoItem = null;
		radio.trackInfoTitle = item.title;
		// A null artistInfo blanks artist, album and year instead of keeping an earlier track's
		// values. Title and description always come from item.
		if (artistInfo != null) {
			radio.trackInfoArtist = artistInfo.artist;
			radio.trackInfoAlbum = artistInfo.album;
			radio.trackInfoYear = artistInfo.year;
		} else {
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.trackInfoScrollY = 0;
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}

}
