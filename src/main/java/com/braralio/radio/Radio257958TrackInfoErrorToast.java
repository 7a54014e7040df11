/*
 * Ends a failed track-info request for the Radio257958 activity: when run, progress dialog 3 is
 * removed and a long toast reports the failure.
 */
package com.braralio.radio;

import android.widget.Toast;

final class Radio257958TrackInfoErrorToast implements Runnable {
	final Radio257958 activity;
	
	Radio257958TrackInfoErrorToast(final Radio257958 activity) {
		this.activity = activity;
	}
	
	@Override
	public final void run() {
		// Dismisses dialog 3 before showing the failure toast, so it does not stay on screen.
		this.activity.removeDialog(3);
		Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
