/*
 * A Runnable that reports a failed track-info lookup by removing radio's dialog 3 and showing
 * unable_to_get_track_info as a long toast. No radio fields change.
 */
package com.braralio.radio;

import android.widget.Toast;

final class Radio257847TrackInfoErrorToast
    implements Runnable
{

    @Override
    public final void run()
    {
        radio.removeDialog(3);
        // Dismisses dialog 3.
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Radio257847 radio;

    Radio257847TrackInfoErrorToast(Radio257847 radio)
    {
        this.radio = radio;
    }
}
