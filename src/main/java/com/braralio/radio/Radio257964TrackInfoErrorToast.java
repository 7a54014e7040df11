/*
 * Runnable for Radio257964 that reports a failed lookup with a long toast after removing dialog 3.
 * It opens no info dialog and leaves infoTask and pendingTrack untouched.
 */
package com.braralio.radio;

import android.widget.Toast;

final class Radio257964TrackInfoErrorToast implements Runnable {

	/** Fields. */
	final Radio257964 radio;

	/** Constructor. */
	Radio257964TrackInfoErrorToast(Radio257964 radio) {
		this.radio = radio;
	}
	
	/** Implement methods of Runnable interface. */
	@Override
	public final void run() {
		// Dialog 3 is removed before a long toast reports that no track info could be fetched.
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
