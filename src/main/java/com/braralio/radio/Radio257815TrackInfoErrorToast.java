/*
 * A Runnable that ends a track-info request which produced nothing, swapping the progress dialog
 * for a long unable_to_get_track_info toast.
 */
package com.braralio.radio;

import android.widget.Toast;

final class Radio257815TrackInfoErrorToast implements Runnable {
  final Radio257815 radio;

  Radio257815TrackInfoErrorToast( final Radio257815 radio) {
    this.radio = radio;
  }

  @Override
  public final void run() {
    // Dialog 3 is removed before the toast so it does not stay on screen.
    radio.removeDialog( 3);
    Toast.makeText( this.radio, R.string.unable_to_get_track_info,
      Toast.LENGTH_LONG).show();
  }

}
