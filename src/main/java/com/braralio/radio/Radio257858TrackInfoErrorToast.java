/*
 * Runnable that reports a failed track-info lookup on Radio257858 with a long toast. Unlike the
 * fallback runnable, it leaves infoTask, pendingInfoItem and the trackInfo fields untouched.
 */
package com.braralio.radio;

import android.widget.Toast;

final class Radio257858TrackInfoErrorToast implements Runnable {
   final Radio257858 radio;

   Radio257858TrackInfoErrorToast(Radio257858 radio) {
      this.radio = radio;
   }

   @Override
   public final void run() {
      // Closes dialog 3 before the toast.
      this.radio.removeDialog(3);
      Toast.makeText(this.radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
   }
}
