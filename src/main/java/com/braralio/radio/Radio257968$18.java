package com.braralio.radio;

import android.widget.Toast;

final class Radio257968$18 implements Runnable {
    /* synthetic */ final Radio257968 val$radio;

    Radio257968$18(Radio257968 radio257968) {
        this.val$radio = radio257968;
    }

    @Override
    public final void run() {
        // Closes dialog 3 and shows the message with a duration of 1, which is Toast.LENGTH_LONG.
        this.val$radio.removeDialog(3);
        Toast.makeText(this.val$radio, R.string.unable_to_get_track_info, 1).show();
    }
}
