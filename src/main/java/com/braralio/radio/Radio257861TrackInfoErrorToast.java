/*
 * Posted runnable that closes dialog 3 on the Radio257861 activity and shows a long toast saying
 * track info could not be fetched.
 */
package com.braralio.radio;

import android.widget.Toast;

final class Radio257861TrackInfoErrorToast implements Runnable {
    final Radio257861 radio;

    Radio257861TrackInfoErrorToast(Radio257861 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
