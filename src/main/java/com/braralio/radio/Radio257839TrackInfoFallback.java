/*
 * Opens the Radio257839 track-info dialog for one item without fetched metadata. It writes the
 * same fields as Radio257839TrackInfoCallback does for a null TrackInfo.
 */
package com.braralio.radio;

final class Radio257839TrackInfoFallback implements Runnable
{
	final Radio257839 owner;
	final AudioItem item;

	Radio257839TrackInfoFallback( Radio257839 owner, AudioItem item )
	{
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run()
	{
		// The item title and description are shown with the other fields empty.
		this.owner.removeDialog( 3 );
		// trackInfoTask and trackInfoItem are cleared as on a loaded result, so both paths end
		// with no pending lookup.
		this.owner.trackInfoTask = null; this.owner.trackInfoItem = null;
		this.owner.trackInfoTitle = this.item.title;
		this.owner.trackInfoArtist = "";
		this.owner.trackInfoAlbum = "";
		this.owner.trackInfoYear = "";
		this.owner.trackInfoShoutcast = "";
		this.owner.trackInfoDescription = this.item.description;
		// A fresh scroll offset of 0 is set before dialog 2 is requested.
		this.owner.trackInfoScrollY = 0;
		this.owner.showingTrackInfo = true;
		this.owner.showDialog( 2 );
	}
}
