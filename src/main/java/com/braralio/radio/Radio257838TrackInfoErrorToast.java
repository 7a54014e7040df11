/*
 * Reports a failed lookup for Radio257838. Unlike the fallback, it leaves infoTask, trackInfoItem
 * and every track-info field as they were.
 */
package com.braralio.radio;

import android.widget.Toast;

final class Radio257838TrackInfoErrorToast implements Runnable
{

	final Radio257838 radio;

	Radio257838TrackInfoErrorToast(Radio257838 radio)
	{
		this.radio = radio;
	}

	@Override
	public final void run()
	{
		// Dismisses dialog 3 before the long toast reports that track info is unavailable.
		radio.removeDialog(3);
		// The owner serves as the Context for the toast.
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();	
	}
	
}
