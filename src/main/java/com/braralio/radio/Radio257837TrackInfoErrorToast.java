/*
 * Failure Runnable for Radio257837. It removes dialog 3, shows a long toast, and leaves
 * pendingTask, pendingItem and every track-info field untouched.
 */
package com.braralio.radio;

import android.widget.Toast;

final class Radio257837TrackInfoErrorToast implements Runnable {
	final Radio257837 owner;
	
	Radio257837TrackInfoErrorToast(Radio257837 owner) {
		this.owner = owner;
	}
	
	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
