/*
 * When run, it dismisses the owner's dialog with id 3 and shows a long toast saying track info
 * could not be retrieved; Toast needs a Looper thread, so it belongs on the UI thread.
 */
package com.braralio.radio;

import android.widget.Toast;

final class Radio257960ErrorToastRunnable implements Runnable {
    final Radio257960 owner;
    Radio257960ErrorToastRunnable(Radio257960 radio) { this.owner = radio; }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

}
