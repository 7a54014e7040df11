package com.braralio.radio;

import android.widget.Toast;

final class Radio257848$18 implements Runnable {
	final Radio257848 this$0;

	Radio257848$18(Radio257848 radio) {

		this.this$0 = radio;
	}

	@Override
	public final void run() {

		// Only closes dialog 3 and shows a toast. The track info fields and dialog 2 are left
		// alone.
		this$0.removeDialog(3);
		Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
