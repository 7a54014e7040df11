/*
 * Failure Runnable for Radio257839. It removes dialog 3, shows a long toast, and changes no
 * track-info field or pending reference.
 */
package com.braralio.radio;

import android.widget.Toast;

final class Radio257839TrackInfoErrorToast implements Runnable
{
	final Radio257839 owner;

	Radio257839TrackInfoErrorToast( Radio257839 owner )
	{
		this.owner = owner;
	}

	@Override
	public final void run()
	{
		// Dialog 3 goes before the toast appears.
		this.owner.removeDialog( 3 );
		// A duration of 1 equals Toast.LENGTH_LONG.
		Toast.makeText( this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG ).show();
	}
}
