/*
 * Posted as a Runnable, it removes dialog 3 from the Radio257844 screen and shows a long toast
 * with the unable_to_get_track_info string.
 */
package com.braralio.radio;

import android.widget.Toast;

final class TrackInfoFailureRunnable
    implements
    Runnable
{
    TrackInfoFailureRunnable(Radio257844 radio)
    {
        this.radio = radio;
    }

    @Override
    public final void run()
    {
        this.radio.removeDialog(3);
        Toast.makeText(this.radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    private final Radio257844 radio;
}
