/*
 * Runnable reporting a failed track-info lookup on Radio257860: dialog 3 is closed, then a long
 * toast shows unable_to_get_track_info, and no other activity state changes.
 */
package com.braralio.radio;

import android.widget.Toast;

final class Radio257860TrackInfoErrorToast implements Runnable
{

    final Radio257860 radio;

    @Override
    public final void run()
    {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    Radio257860TrackInfoErrorToast(Radio257860 radio)
    {
        this.radio = radio;
    }
}
