/*
 * Runnable that removes dialog 3 on the owner and shows a long toast saying the track info could
 * not be fetched.
 */
package com.braralio.radio;

import android.widget.Toast;

final class TrackInfoErrorToast implements Runnable {
  private final Radio257832 owner;
  
  TrackInfoErrorToast(Radio257832 owner) {
    this.owner = owner;
  }
  
  @Override
  public final void run() {
    owner.removeDialog(3);
    Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
