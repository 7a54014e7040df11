package com.braralio.radio;

import android.widget.Toast;

/**
 * Removes dialog 3 and shows unable_to_get_track_info as a toast; 1 equals Toast.LENGTH_LONG.
 */
final class Radio257814$18 implements Runnable {
  final /* synthetic */ Radio257814 this$0;

  Radio257814$18(Radio257814 radio)
  {
    this.this$0 = radio;
  }

  @Override
  public final void run()
  {
    this.this$0.removeDialog(3);
    Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
  }
}
