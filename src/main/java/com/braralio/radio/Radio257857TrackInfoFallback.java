/*
 * Runnable that opens the detail dialog from the item alone. It closes dialog 3, clears the
 * pending task and item, blanks artist, album, year and stream text, resets the scroll and shows
 * dialog 2.
 */
package com.braralio.radio;

final class Radio257857TrackInfoFallback implements Runnable
{
	final Radio257857 radio;
	final AudioItem item;
	
	Radio257857TrackInfoFallback(Radio257857 radio, AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}
	
	@Override
	public final void run()
	{
		// This shows only the title and description.
		radio.removeDialog(3);
		radio.pendingTrackTask = null; radio.pendingTrackItem = null;
		
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.trackInfoScrollY = 0;
		radio.showingTrackInfo = true;
		
		radio.showDialog(2);
	}
}
