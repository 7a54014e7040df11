/*
 * Runnable for a failed track-info lookup: when run, it closes dialog 3 on the stored radio and
 * shows the unable_to_get_track_info message.
 */
package com.braralio.radio;

import android.widget.Toast;

final class Radio257857TrackInfoErrorToast implements Runnable
{
	final Radio257857 radio;
	
	Radio257857TrackInfoErrorToast(Radio257857 radio)
	{
		this.radio = radio;
	}
	
	@Override
	public final void run()
	{
		// This only dismisses dialog 3 and shows a long toast, and no track fields change.
		radio.removeDialog(3);
		
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();					
	}
}
