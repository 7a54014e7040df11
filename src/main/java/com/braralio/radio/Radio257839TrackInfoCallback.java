/*
 * Completes a track-info lookup for Radio257839. It clears trackInfoTask and trackInfoItem, takes
 * title and description from the item and artist, album and year from the TrackInfo, and then
 * shows dialog 2.
 */
package com.braralio.radio;

final class Radio257839TrackInfoCallback implements TrackInfoCallback
{
	final Radio257839 owner;
	final AudioItem item;

	Radio257839TrackInfoCallback( Radio257839 owner, AudioItem item )
	{
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo( TrackInfo info )
	{
		// Dialog 3 is dismissed before the info dialog (2) is shown.
		this.owner.removeDialog( 3 );
		// Dropping both references leaves no pending lookup once the dialog is up.
		this.owner.trackInfoTask = null; this.owner.trackInfoItem = null;
		this.owner.trackInfoTitle = this.item.title;
		// Null info leaves artist, album and year as empty strings rather than null.
		if ( info != null )
		{
			this.owner.trackInfoArtist = info.artist;
			this.owner.trackInfoAlbum = info.album;
			this.owner.trackInfoYear = info.year;
		} else
		{
			this.owner.trackInfoArtist = "";
			this.owner.trackInfoAlbum = "";
			this.owner.trackInfoYear = "";
		}
		// The Shoutcast line is always cleared for this item.
		this.owner.trackInfoShoutcast = "";
		this.owner.trackInfoDescription = this.item.description;
		// The scroll offset is reset, so a previous track's position does not carry over.
		this.owner.trackInfoScrollY = 0;
		// The flag and every field are written before showDialog(2) is called.
		this.owner.showingTrackInfo = true;
		this.owner.showDialog( 2 );
	}
}
