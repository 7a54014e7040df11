/*
 * Finishes a track-info lookup on Radio257838. It removes dialog 3, clears infoTask and
 * trackInfoItem, fills the fields from the item and the TrackInfo, and shows dialog 2.
 * Radio257838TrackInfoFallback writes the same fields for the no-metadata case.
 */
package com.braralio.radio;

final class Radio257838TrackInfoLoadedCallback implements TrackInfoCallback
{

	final Radio257838 radio;
	final AudioItem item;

	Radio257838TrackInfoLoadedCallback(Radio257838 radio, AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		// remove overlay
		radio.removeDialog(3);
		// show track info dialog
		radio.infoTask = null; radio.trackInfoItem = null;
		radio.trackInfoTitle = item.title;
		// A null result still opens the dialog, with the item's title and description and an empty
		// artist, album and year.
		if(trackInfo != null) {
			radio.trackInfoArtist = trackInfo.artist;
			radio.trackInfoAlbum = trackInfo.album;
			radio.trackInfoYear = trackInfo.year;
		} else {
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";

		}
		// The Shoutcast text is emptied for every result, loaded or null.
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		// The scroll position is reset only after every field has been set.
		radio.trackInfoScrollY = 0;
		// The flag is set just before dialog 2 is requested, after all fields hold their new
		// values.
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
	
}
