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
		// Duration 1 is Toast.LENGTH_LONG.
		Toast.makeText(radio, R.string.unable_to_get_track_info, 1).show();
	}
}
