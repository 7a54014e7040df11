/*
 * Closes Radio257850's dialog 3 and shows a long toast that the track info could not be fetched;
 * no track-info field changes.
 */
package com.braralio.radio;

import android.widget.Toast;

final class Radio257850TrackInfoErrorToast implements Runnable {
    final Radio257850 radio;

    Radio257850TrackInfoErrorToast(Radio257850 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
