/*
 * Holds only the activity, so it can be posted as a Runnable and run later to end a track-info
 * request that produced nothing.
 */
package com.braralio.radio;

import android.widget.Toast;

/**
 * Removes dialog 3 and shows unable_to_get_track_info as a toast; 1 equals Toast.LENGTH_LONG.
 */
final class Radio257814TrackInfoErrorToast implements Runnable {
  final Radio257814 radio;

  Radio257814TrackInfoErrorToast(Radio257814 radio)
  {
    this.radio = radio;
  }

  @Override
  public final void run()
  {
    this.radio.removeDialog(3);
    Toast.makeText(this.radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
