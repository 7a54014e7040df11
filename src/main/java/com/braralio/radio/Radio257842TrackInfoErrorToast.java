/*
 * A Runnable that ends a failed track-info lookup for outer, which also serves as the toast's
 * Context. The message comes from R.string.unable_to_get_track_info.
 */
package com.braralio.radio;

import android.widget.Toast;

final class Radio257842TrackInfoErrorToast implements Runnable {
    final com.braralio.radio.Radio257842 outer;

    Radio257842TrackInfoErrorToast(com.braralio.radio.Radio257842 outer) {
        this.outer = outer;
    }

    /**
     * Closes dialog 3 and shows a long toast. No track-info fields change.
     */
    @Override public final void run() {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info,
                    Toast.LENGTH_LONG).show();
    }
}
