/*
 * Handles a finished track-info lookup for one item on Radio257836. It removes dialog 3, clears
 * trackInfoTask and trackInfoItem, fills the owner's track-info fields from the item and the
 * TrackInfo, and then shows dialog 2.
 */
package com.braralio.radio;

/**
 * Fills the track fields for one item, then swaps dialog 3 for dialog 2.
 */
final class Radio257836TrackInfoCallback implements TrackInfoCallback {
	Radio257836TrackInfoCallback(Radio257836 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		this.radio.removeDialog(3);
		// Both references to the lookup are dropped, so the owner holds neither the finished task
		// nor its item.
		this.radio.trackInfoTask = null; this.radio.trackInfoItem = null;
		this.radio.trackInfoTitle = this.item.title;
		// A null result still shows the dialog, with empty artist, album and year, so values from
		// an earlier track are not left behind.
		if (trackInfo != null) {
			this.radio.trackInfoArtist = trackInfo.artist;
			this.radio.trackInfoAlbum = trackInfo.album;
			this.radio.trackInfoYear = trackInfo.year;
		} else {
			this.radio.trackInfoArtist = "";
			this.radio.trackInfoAlbum = "";
			this.radio.trackInfoYear = "";
		}
		// The Shoutcast text is emptied whatever the result.
		this.radio.trackInfoShoutcast = "";
		this.radio.trackInfoDescription = this.item.description;
		this.radio.trackInfoScrollY = 0;
		// Fields and the scroll position are set before showingTrackInfo and the bad-html check.
		this.radio.showingTrackInfo = true;
		this.radio.showDialog(2);
	}
	/**
	 * These are set once in the constructor and read when the callback fires.
	 */
	private final Radio257836 radio;
	private final AudioItem item;
}
