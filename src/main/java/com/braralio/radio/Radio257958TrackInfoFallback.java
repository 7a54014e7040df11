/*
 * Runnable that opens the Radio257958 activity's track-info dialog for the captured item when no
 * lookup data is available. Clearing infoTask and pendingTrackInfo first marks the request
 * finished, and showingTrackInfo is set before showDialog(2) so the dialog's preparation sees the
 * info as visible.
 */
package com.braralio.radio;

final class Radio257958TrackInfoFallback implements Runnable {
	final Radio257958 activity;
	final AudioItem item;
	
	Radio257958TrackInfoFallback(final Radio257958 activity, final AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public final void run() {
		// Same display as the track-info callback, but without a lookup result, so every metadata
		// field is blank.
		this.activity.removeDialog(3);
		this.activity.infoTask = null;
		this.activity.pendingTrackInfo = null;
		// Called before the fields are set, unlike the callback version, which calls it after.
		this.activity.trackInfoTitle = this.item.title;
		this.activity.trackInfoArtist = "";
		this.activity.trackInfoAlbum = "";
		this.activity.trackInfoYear = "";
		this.activity.trackInfoShoutcast = "";
		this.activity.trackInfoDescription = this.item.description;
		this.activity.trackInfoScrollY = 0;
		this.activity.showingTrackInfo = true;
		this.activity.showDialog(2);
	}
}
