/*
 * Completes a track-info lookup for one item on the owner. pendingTrackTask and pendingTrackItem
 * are released first, so the owner no longer treats the lookup as running.
 */
package com.braralio.radio;

/**
 * Fills the owner's track info fields from a lookup result and shows dialog 2 in place of dialog
 * 3.
 */
final class Radio257834TrackInfoCallback implements TrackInfoCallback {

	final Radio257834 owner;
	
	final AudioItem item;
	
	Radio257834TrackInfoCallback(Radio257834 owner, AudioItem item){
		this.owner = owner; this.item = item;
	}
	
	@Override
	public void onTrackInfo(TrackInfo result) {
        owner.removeDialog(3);
        owner.pendingTrackTask = null; owner.pendingTrackItem = null;
        owner.trackInfoTitle = item.title;
        // A null result blanks artist, album and year so values from an earlier lookup are not
        // shown.
        if (result != null) {
	        owner.trackInfoArtist = result.artist;
	        owner.trackInfoAlbum = result.album;
	        owner.trackInfoYear = result.year;
        } else {
	        owner.trackInfoArtist = "";
	        owner.trackInfoAlbum = "";
	        owner.trackInfoYear = "";
        }
        // The Shoutcast text is emptied on this path, so stream details from an earlier dialog are
        // not shown.
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        // Every field is assigned before the scroll reset and showDialog(2).
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.showDialog(2);
	}

}
