/*
 * Posted runnable that closes dialog 3 on Radio257862 and shows a long toast saying track info
 * could not be obtained.
 */
package com.braralio.radio;

import android.widget.Toast;

final class Radio257862TrackInfoErrorToast implements Runnable {
	final Radio257862 radio;

	Radio257862TrackInfoErrorToast(final Radio257862 radio) {
		this.radio = radio;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		// Only closes dialog 3 and shows a toast.
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
