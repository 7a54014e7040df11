/*
 * A Runnable that closes the owner's dialog 3 and shows a long toast with the
 * unable_to_get_track_info message.
 */
package com.braralio.radio;

import android.widget.Toast;

final class Radio257835TrackInfoErrorToast
implements Runnable
{
	final Radio257835 radio;

	Radio257835TrackInfoErrorToast(Radio257835 radio)
	{
		this.radio = radio;
	}

	@Override
	final public void run()
	{
		// Dialog 3 is removed, and no track info dialog is shown on this path.
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
