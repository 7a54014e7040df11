/*
 * Listener tied to one Radio257839 item. A ShoutcastInfo result goes, with that item, to
 * showTrackInfo, and a failed response may be kept in lastBadHtml.
 */
package com.braralio.radio;

final class Radio257839StreamInfoListener implements StreamInfoTask.ResultListener
{
	final Radio257839 owner;
	final AudioItem item;

	Radio257839StreamInfoListener( Radio257839 owner, AudioItem item )
	{
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onResult( ShoutcastInfo info )
	{
		// The result is forwarded without a null check.
		this.owner.showTrackInfo( this.item, info );
	}

	@Override
	public final void onError( String response, int responseCode )
	{
		// Only responses with codes -3 and -1 are kept. Other failures leave lastBadHtml as it
		// was.
		if ( responseCode == -3 || responseCode == -1 )
		{
			this.owner.lastBadHtml = response;
		}
	}
}
