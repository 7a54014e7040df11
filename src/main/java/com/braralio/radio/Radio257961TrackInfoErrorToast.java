/*
 * Ends a failed Radio257961 lookup by removing progress dialog 3 and showing a long
 * unable_to_get_track_info toast. No info dialog opens.
 */
package com.braralio.radio;

import android.widget.Toast;

final class Radio257961TrackInfoErrorToast
        implements Runnable {
    Radio257961TrackInfoErrorToast(Radio257961 radio) {
        this.radio = radio;
    }


    final Radio257961 radio;


    @Override
    public final void run() {
        radio.removeDialog(
                3);
        Toast.makeText(radio,
                R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }
}
