package com.braralio.radio;

import android.widget.Toast;

final class Radio257860TrackInfoErrorToast implements Runnable
{

    final Radio257860 radio;

    @Override
    public final void run()
    {
        radio.removeDialog(3);
        // Duration 1 equals Toast.LENGTH_LONG.
        Toast.makeText(radio, R.string.unable_to_get_track_info, 1).show();
    }

    Radio257860TrackInfoErrorToast(Radio257860 radio257860)
    {
        radio = radio257860;
    }
}
