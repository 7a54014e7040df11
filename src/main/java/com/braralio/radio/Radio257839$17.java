package com.braralio.radio;

final class Radio257839$17 implements Runnable
{
	final Radio257839 owner;
	final AudioItem val$item;

	Radio257839$17( Radio257839 owner, AudioItem item )
	{
		this.owner = owner;
		this.val$item = item;
	}

	@Override
	public final void run()
	{
		// The item title and description are shown with the other fields empty.
		this.owner.removeDialog( 3 );
		this.owner.trackInfoTask = null; this.owner.trackInfoItem = null;
		this.owner.trackInfoTitle = this.val$item.title;
		this.owner.trackInfoArtist = "";
		this.owner.trackInfoAlbum = "";
		this.owner.trackInfoYear = "";
		this.owner.trackInfoShoutcast = "";
		this.owner.trackInfoDescription = this.val$item.description;
		this.owner.trackInfoScrollY = 0;
		this.owner.showingTrackInfo = true;
		this.owner.showDialog( 2 );
	}
}
