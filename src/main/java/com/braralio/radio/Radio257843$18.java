package com.braralio.radio;

import android.widget.Toast;

final class Radio257843$18 implements Runnable {
	final Radio257843 this$0;

	Radio257843$18(Radio257843 radio257843) {
		this$0 = radio257843;
	}

	@Override
	public final void run() {
		this$0.removeDialog(3);
		// Duration 1 is Toast.LENGTH_LONG.
		Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
	}
}
