/*
 * A Runnable that closes a track-info request with no details: pendingTrackTask and
 * pendingTrackItem are released so the owner sees no lookup running.
 */
package com.braralio.radio;

/**
 * Shows dialog 2 using only the item's title and description. All other fields are blanked.
 */
final class Radio257834TrackInfoFallback implements Runnable {
	final Radio257834 owner;
	
	final AudioItem item;
	
	Radio257834TrackInfoFallback(Radio257834 owner, AudioItem item){
		this.owner = owner; this.item = item;
	}
	
	@Override
	public void run() {
		owner.removeDialog(3);
        owner.pendingTrackTask = null; owner.pendingTrackItem = null;
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        // The description opens scrolled to the top.
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.showDialog(2);
	}

}
