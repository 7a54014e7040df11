/*
 * Failure Runnable for Radio257840. It removes dialog 3, shows a long toast, and leaves
 * currentTask, pendingTrack and all track-info fields unchanged.
 */
package com.braralio.radio;

import android.widget.Toast;

final class Radio257840TrackInfoErrorToast
    implements Runnable
{

    final Radio257840 outer;

	Radio257840TrackInfoErrorToast(Radio257840 radio)
    {
        outer = radio;
    }

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
