/*
 * When run, removes managed dialog 3 from the given Radio257841 and then shows a long toast saying
 * the track info could not be fetched. Because removal comes first, the progress dialog is gone
 * before the toast appears.
 */
package com.braralio.radio;

import android.widget.Toast;

final class Radio257841TrackInfoErrorToast implements Runnable {
    private final Radio257841 radio;

    Radio257841TrackInfoErrorToast(Radio257841 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        this.radio.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
