/*
 * Closes a failed Radio257965 track-info lookup with a long toast. As a Runnable it does its work
 * when run, not when created, and it leaves pendingTask and pendingTrackItem unchanged.
 */
package com.braralio.radio;

import android.widget.Toast;

final class Radio257965TrackInfoErrorToast
    implements
    Runnable
{
    final Radio257965 radio;

    /**
     * Dismisses dialog 3 and reports the failure with a toast. No track info dialog is shown.
     */
    @Override
    public final void run()
    {
        radio.removeDialog(3);
        Toast.makeText(
            radio,
            com.braralio.radio.R.string.unable_to_get_track_info,
            Toast.LENGTH_LONG).show();
    }

    Radio257965TrackInfoErrorToast(Radio257965 radio)
    {
        super();
        this.radio = radio;
    }
}
