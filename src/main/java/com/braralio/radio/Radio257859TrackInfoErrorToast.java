/*
 * Runnable for a failed lookup on Radio257859: it closes dialog 3 and shows a long toast, changing
 * no task, pending item or trackInfo field.
 */
package com.braralio.radio;

import android.widget.Toast;

final class Radio257859TrackInfoErrorToast
	implements Runnable
{

	private final Radio257859 radio;

	Radio257859TrackInfoErrorToast(Radio257859 radio)
	{
		this.radio = radio;
	}

	@Override
	public final void run()
	{
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
