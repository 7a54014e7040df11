/*
 * Runnable that opens Radio257963's track info dialog 2 from an AudioItem alone, with no lookup
 * result. It removes dialog 3, clears pendingTask and pendingTrack, and resets the scroll offset
 * before showing the dialog.
 */
package com.braralio.radio;

final class Radio257963TrackInfoFallback implements Runnable {
	final Radio257963 owner;
	final AudioItem item;
	Radio257963TrackInfoFallback(Radio257963 owner, AudioItem item) { this.owner = owner; this.item = item; }
	@Override
	public final void run()
	{
		/* Shows the track info dialog with only the item's own details. */
		owner.removeDialog(3);
		
		// Clearing both pending references ends the lookup, so nothing is left waiting once the
		// dialog is up.
		owner.pendingTask = null;
		owner.pendingTrack = null;
		// Every trackInfo field is overwritten, so nothing from a previously shown track remains
		// in the dialog.
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
