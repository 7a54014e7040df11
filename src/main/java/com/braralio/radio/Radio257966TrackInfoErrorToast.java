/*
 * Ends a failed track-info lookup on Radio257966 by closing dialog 3 and showing a long
 * unable_to_get_track_info toast, without opening dialog 2.
 */
package com.braralio.radio;

import android.widget.Toast;

final class Radio257966TrackInfoErrorToast
  implements Runnable
{
  final Radio257966 activity;

  Radio257966TrackInfoErrorToast(Radio257966 activity)
  {
    this.activity = activity;
  }

  @Override
  public final void run()
  {
    this.activity.removeDialog(3);
    Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
