/*
 * A Runnable that removes radio's dialog 3 and shows the unable_to_get_track_info text as a long
 * toast, with radio as the Context.
 */
package com.braralio.radio;

import android.widget.Toast;

final class Radio257843TrackInfoErrorToast implements Runnable {
	final Radio257843 radio;

	Radio257843TrackInfoErrorToast(Radio257843 owner) {
		radio = owner;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
