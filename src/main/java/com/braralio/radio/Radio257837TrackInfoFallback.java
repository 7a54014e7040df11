/*
 * Opens dialog 2 for one item when there is no metadata. It writes the same fields as
 * Radio257837TrackInfoCallback does for a null result: title and description come from the item,
 * and the rest are empty.
 */
package com.braralio.radio;

final class Radio257837TrackInfoFallback implements Runnable {
	final Radio257837 owner;
	final AudioItem audioItem;
	
	Radio257837TrackInfoFallback(Radio257837 owner, AudioItem audioItem) {
		this.owner = owner;
		this.audioItem = audioItem;
	}
	
	@Override
	public final void run() {
		owner.removeDialog(3);
		// The lookup references are cleared as on a loaded result.
		owner.pendingTask = null; owner.pendingItem = null;
		owner.trackInfoTitle = audioItem.title;
		owner.trackInfoArtist = "";						
		owner.trackInfoAlbum = "";						
		owner.trackInfoYear = "";						
		owner.trackInfoShoutcast = "";						
		owner.trackInfoDescription = audioItem.description;
		owner.trackInfoScrollY = 0;								
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
