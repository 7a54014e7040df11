package com.braralio.radio;

import android.widget.Toast;

final class Radio257859TrackInfoErrorToast
	implements Runnable
{

	private final Radio257859 radio;

	Radio257859TrackInfoErrorToast(Radio257859 radio257859)
	{
		radio = radio257859;
	}

	@Override
	public final void run()
	{
		radio.removeDialog(3);
		// A duration of 1 equals Toast.LENGTH_LONG.
		Toast.makeText(radio, R.string.unable_to_get_track_info, 1).show();
	}
}
