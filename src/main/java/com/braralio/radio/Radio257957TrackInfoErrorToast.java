/*
 * Runnable that removes dialog 3 on Radio257957 and shows a long toast saying track info could not
 * be fetched.
 */
package com.braralio.radio;

import android.widget.Toast;

final class Radio257957TrackInfoErrorToast implements Runnable {
    Radio257957TrackInfoErrorToast(Radio257957 radio) {
        outer = radio;
    }

    @Override
    public final void run() {
    	outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Radio257957 outer;
}
