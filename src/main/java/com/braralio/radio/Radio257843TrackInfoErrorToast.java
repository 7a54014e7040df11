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
		// Duration 1 is Toast.LENGTH_LONG.
		Toast.makeText(radio, R.string.unable_to_get_track_info, 1).show();
	}
}
