/*
 * Runnable for a failed track-info lookup on Radio257968; unlike the fallback it opens no dialog,
 * so the long toast is the only message shown.
 */
package com.braralio.radio;

import android.widget.Toast;

final class Radio257968TrackInfoErrorToast implements Runnable {
    final Radio257968 radio;

    Radio257968TrackInfoErrorToast(Radio257968 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        // Closes dialog 3 and shows the message as a long toast.
        this.radio.removeDialog(3);
        Toast.makeText(this.radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
