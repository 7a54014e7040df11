/*
 * A Runnable that removes radio's dialog 3 and shows the unable_to_get_track_info string as a long
 * toast, with radio as the Context.
 */
package com.braralio.radio;

import android.widget.Toast;

final class Radio257846TrackInfoErrorToast implements Runnable {
	final Radio257846 radio;
	
	Radio257846TrackInfoErrorToast(Radio257846 radio) {
		this.radio = radio;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
	    Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
