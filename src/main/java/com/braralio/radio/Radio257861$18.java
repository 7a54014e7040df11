package com.braralio.radio;

import android.widget.Toast;

final class Radio257861$18 implements Runnable {
    final Radio257861 radio;

    Radio257861$18(Radio257861 this$0) {
        radio = this$0;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        // 1 is Toast.LENGTH_LONG.
        Toast.makeText(radio, R.string.unable_to_get_track_info, 1).show();
    }
}
