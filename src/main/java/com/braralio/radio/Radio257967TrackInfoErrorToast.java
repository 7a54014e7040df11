/*
 * Runnable run when a track-info lookup on Radio257967 fails: it closes dialog 3 and shows the
 * unable_to_get_track_info message as a long toast.
 */
package com.braralio.radio;

import android.widget.Toast;

/**
 * Called when the track info could not be obtained.
 */
final class Radio257967TrackInfoErrorToast implements Runnable {
  private final Radio257967 radio;
  Radio257967TrackInfoErrorToast(Radio257967 radio) {
    this.radio = radio;
  }
  @Override
  public final void run() {
    // Removes dialog 3 but shows no other dialog; the toast is the only feedback.
    radio.removeDialog(3);
    Toast.makeText(radio, 
        R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
