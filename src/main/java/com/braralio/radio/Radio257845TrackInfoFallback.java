/*
 * A Runnable bound to one AudioItem that shows Radio257845's dialog 2 from the item alone, after
 * removing dialog 3 and nulling radio.pendingTask and radio.pendingTrackInfoItem.
 */
package com.braralio.radio;

final class Radio257845TrackInfoFallback
implements Runnable {
	final Radio257845 radio;
	final AudioItem item;
	Radio257845TrackInfoFallback(Radio257845 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run() {
		// Same sequence as the artist-info path, with no artist data, so those fields are cleared
		// to empty strings.
		radio.removeDialog(3);
		radio.pendingTask = null;
		radio.pendingTrackInfoItem = null;
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		// The scroll offset restarts at 0 each time, and showingTrackInfo is set before
		// showDialog(2).
		radio.trackInfoScrollY = 0;
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}

}
