package com.braralio.radio;

final class Radio257839$15 implements StreamInfoTask.ResultListener
{
	final Radio257839 owner;
	final AudioItem val$item;

	Radio257839$15( Radio257839 owner, AudioItem item )
	{
		this.owner = owner;
		this.val$item = item;
	}

	@Override
	public final void onResult( ShoutcastInfo info )
	{
		this.owner.showTrackInfo( this.val$item, info );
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
