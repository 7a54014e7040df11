/*
 * A Runnable that removes radio's dialog 3 and shows R.string.unable_to_get_track_info as a long
 * toast. No radio fields change.
 */
package com.braralio.radio;

import android.widget.Toast;

final class Radio257845TrackInfoErrorToast
implements Runnable {
	final Radio257845 radio;
	Radio257845TrackInfoErrorToast(Radio257845 radio) {
		this.radio = radio;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
