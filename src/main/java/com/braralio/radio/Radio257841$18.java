package com.braralio.radio;

import android.widget.Toast;

final class Radio257841$18 implements Runnable {
    private final Radio257841 val$radio;

    Radio257841$18(Radio257841 radio) {
        this.val$radio = radio;
    }

    @Override
    public final void run() {
        this.val$radio.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.val$radio, R.string.unable_to_get_track_info, 1).show();
    }
}
