/*
 * Holds only the owner, so it can be posted and run later to end a track-info request that
 * produced nothing.
 */
package com.braralio.radio;

import android.widget.Toast;

/**
 * Replaces dialog 3 with a long toast instead of showing track info.
 */
final class Radio257834TrackInfoErrorToast implements Runnable {
	final Radio257834 owner;
	
	Radio257834TrackInfoErrorToast(Radio257834 owner){ this.owner = owner;}
	
	@Override
	public void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}
