/*
 * Ends a failed Radio257963 lookup without opening dialog 2. pendingTask and pendingTrack are left
 * as they are.
 */
package com.braralio.radio;

import android.widget.Toast;

/**
 * Removes dialog 3 and tells the user track info is unavailable.
 */
final class Radio257963TrackInfoErrorToast implements Runnable {
	final Radio257963 owner;
	Radio257963TrackInfoErrorToast(Radio257963 owner) { this.owner = owner; }
	@Override
	public final void run()
	{
		owner.removeDialog(3);
		
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
