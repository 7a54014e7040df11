/*
 * Runnable that ends a failed track-info request for the Radio257959 activity, leaving a long
 * error toast in place of the progress dialog.
 */
package com.braralio.radio;

import android.widget.Toast;

final class Radio257959TrackInfoErrorToast implements Runnable
{
  final Radio257959 radio;

  Radio257959TrackInfoErrorToast(Radio257959 radio)
  {
    this.radio = radio;
  }

  @Override
  public final void run()
  {
    // Removes dialog 3 as the success paths do, then reports the failure.
    this.radio.removeDialog(3);
    Toast.makeText(this.radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
