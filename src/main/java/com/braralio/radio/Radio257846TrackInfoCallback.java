/*
 * Applies a TrackInfo lookup for one item to Radio257846. Dialog 3 is removed, radio.trackInfoTask
 * and radio.trackInfoItem are nulled, and the trackInfo fields are set from the item and the
 * lookup before dialog 2 opens.
 */
package com.braralio.radio;

final class Radio257846TrackInfoCallback implements TrackInfoCallback {
	final Radio257846 radio;
	final AudioItem item;
	
	Radio257846TrackInfoCallback(Radio257846 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
	    radio.removeDialog(3);
	    radio.trackInfoTask = null;
	    radio.trackInfoItem = null;
	    radio.trackInfoTitle = item.title;
	    // A null trackInfo leaves artist, album and year as empty strings rather than null.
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
	    // Set before showDialog(2) is called.
	    radio.showingTrackInfo = true;
	    radio.showDialog(2);
	}
}
