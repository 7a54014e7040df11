/*
 * Completes a track-info lookup for one Radio257837 item. It removes dialog 3, clears pendingTask
 * and pendingItem, fills title and description from the item and artist, album and year from the
 * result, and then shows dialog 2.
 */
package com.braralio.radio;

final class Radio257837TrackInfoCallback implements TrackInfoCallback {
	final Radio257837 owner;
	final AudioItem audioItem;
	
	Radio257837TrackInfoCallback(Radio257837 owner, AudioItem audioItem) {
		this.owner = owner;
		this.audioItem = audioItem;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo shoutcastInfo) {
		owner.removeDialog(3);
		owner.pendingTask = null; owner.pendingItem = null;
		owner.trackInfoTitle = audioItem.title;
		
		// A null result writes empty strings rather than nulls, so an earlier track's artist,
		// album and year are overwritten.
		if (shoutcastInfo != null) {
			owner.trackInfoArtist = shoutcastInfo.artist;
			owner.trackInfoAlbum = shoutcastInfo.album;
			owner.trackInfoYear = shoutcastInfo.year;
		} else {						
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		
		// The Shoutcast text is emptied for every result.
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = audioItem.description;
		// The scroll position is reset before the dialog is shown, so it opens at the top.
		owner.trackInfoScrollY = 0;
		
		owner.showingTrackInfo = true;
		owner.showDialog(2);										
	}
}
