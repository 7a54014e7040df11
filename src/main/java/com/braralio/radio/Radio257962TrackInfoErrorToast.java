/*
 * Runnable for Radio257962 that closes progress dialog 3 and shows a long toast saying track info
 * could not be fetched.
 */
package com.braralio.radio;

import android.widget.Toast;

final class Radio257962TrackInfoErrorToast
  implements Runnable
{
  final Radio257962 radio;

  Radio257962TrackInfoErrorToast(Radio257962 activity)
  {
    radio = activity;
  }

  @Override
  public final void run()
  {
    radio.removeDialog(3);
    // No info dialog is shown.
    Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
