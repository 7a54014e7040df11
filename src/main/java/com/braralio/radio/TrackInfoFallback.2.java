package com.braralio.radio;

/**
 * Shows the same dialog as TrackInfoLoadedCallback, but built only from the item, with every other
 * field empty.
 */
final class TrackInfoFallback implements Runnable
{

	final Radio257838 radio;
	final AudioItem item;

	TrackInfoFallback(Radio257838 radio, AudioItem item)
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
		Radio257838.clearTrackInfo(radio);
		Radio257838.refreshTrackInfoText(radio);
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		Radio257838.updateTrackInfoViews(radio);
		radio.showingTrackInfo = true;
		radio.showDialog(2);	
	}
	
}
