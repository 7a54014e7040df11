/*
 * Closes Radio257848's dialog 3 and shows a long toast saying the track info could not be fetched.
 */
package com.braralio.radio;

import android.widget.Toast;

final class Radio257848TrackInfoErrorToast implements Runnable {
	final Radio257848 radio;

	Radio257848TrackInfoErrorToast(Radio257848 radio) {

		this.radio = radio;
	}

	@Override
	public final void run() {

		// Only closes dialog 3 and shows a toast. The track info fields and dialog 2 are left
		// alone.
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
