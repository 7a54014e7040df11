/*
 * A Runnable that ends a track-info request which produced nothing; it needs only the activity,
 * not an item.
 */
package com.braralio.radio;

import android.widget.Toast;

final class Radio257833TrackInfoErrorToast implements Runnable
{
  final Radio257833 radio;

  Radio257833TrackInfoErrorToast(Radio257833 radio)
  {
    this.radio = radio;
  }

  @Override
  public final void run()
  {
    // Closes dialog 3 and shows a long toast instead of the details.
    this.radio.removeDialog(3);
    Toast.makeText(this.radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
