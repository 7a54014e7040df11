/*
 * Closes Radio257849's dialog 3 and shows a long toast that the track info could not be fetched,
 * leaving the stored fields alone.
 */
package com.braralio.radio;

import android.widget.Toast;

final class Radio257849TrackInfoErrorToast
implements Runnable {
    final Radio257849 radio;

    Radio257849TrackInfoErrorToast(Radio257849 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        this.radio.removeDialog(3);
        Toast.makeText(this.radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
