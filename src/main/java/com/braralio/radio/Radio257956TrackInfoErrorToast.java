/*
 * Runnable that takes down dialog 3 on Radio257956 and reports the failed track-info lookup with a
 * long toast.
 */
package com.braralio.radio;

import android.widget.Toast;

/**
 * Removes dialog 3 and shows a long toast instead of dialog 2.
 */
final class Radio257956TrackInfoErrorToast implements Runnable {

    final Radio257956 radio;

    Radio257956TrackInfoErrorToast(Radio257956 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
