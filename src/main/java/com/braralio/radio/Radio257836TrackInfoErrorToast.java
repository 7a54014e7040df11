/*
 * Reports a failed track-info lookup as a Runnable and changes none of the owner's track-info
 * fields or pending references.
 */
package com.braralio.radio;

import android.widget.Toast;

/**
 * Drops dialog 3 and shows a long toast saying track info could not be got.
 */
final class Radio257836TrackInfoErrorToast implements Runnable {
	Radio257836TrackInfoErrorToast(Radio257836 radio) {
		this.radio = radio;
	}
	@Override
	public final void run() {
		this.radio.removeDialog(3);
		// The owner is passed as the toast's Context.
		Toast
				.makeText(this.radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG)
				.show();
	}
	private final Radio257836 radio;
}
