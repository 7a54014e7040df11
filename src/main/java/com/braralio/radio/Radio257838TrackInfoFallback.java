/*
 * Runnable that fills Radio257838's track-info fields for one item when no metadata is available,
 * then opens dialog 2.
 */
package com.braralio.radio;

/**
 * Shows the same dialog as Radio257838TrackInfoLoadedCallback, but built only from the item, with every other
 * field empty.
 */
final class Radio257838TrackInfoFallback implements Runnable
{

	final Radio257838 radio;
	final AudioItem item;

	Radio257838TrackInfoFallback(Radio257838 radio, AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}
	
	@Override
	public final void run()
	{
		// remove overlay
		radio.removeDialog(3);
		// show track info dialog
		radio.infoTask = null; radio.trackInfoItem = null;
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		// The scroll offset goes back to 0, so a previous track's position does not carry over.
		radio.trackInfoScrollY = 0;
		radio.showingTrackInfo = true;
		radio.showDialog(2);	
	}
	
}
