package com.braralio.radio;

import android.widget.Toast;

final class Radio257966TrackInfoErrorToast
  implements Runnable
{
  final Radio257966 activity;

  Radio257966TrackInfoErrorToast(Radio257966 paramRadio257966)
  {
    this.activity = paramRadio257966;
  }

  @Override
  public final void run()
  {
    this.activity.removeDialog(3);
    // The duration 1 is Toast.LENGTH_LONG.
    Toast.makeText(this.activity, R.string.unable_to_get_track_info, 1).show();
  }
}
