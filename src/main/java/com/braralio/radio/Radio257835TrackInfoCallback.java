/*
 * Applies a finished track-info lookup for one item to a Radio257835. It clears the pending task
 * and item, copies the item's title and description plus any reported artist, album and year into
 * the owner's fields, resets the scroll to 0 and replaces dialog 3 with dialog 2.
 */
package com.braralio.radio;

final class Radio257835TrackInfoCallback
implements TrackInfoCallback
{
	final Radio257835 radio;
	final AudioItem item;

	Radio257835TrackInfoCallback(Radio257835 radio, AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}

	@Override
	final public void onTrackInfo(TrackInfo trackInfo)
	{
		// Dialog 3 is removed before dialog 2 is shown.
		radio.removeDialog(3);
		radio.pendingTrackInfoTask = null;
		radio.pendingTrackInfoItem = null;
		radio.trackInfoTitle = item.title;
		// A null trackInfo clears artist, album and year so no values from an earlier track
		// remain.
		if (trackInfo != null)
		{
			radio.trackInfoArtist = trackInfo.artist;
			radio.trackInfoAlbum = trackInfo.album;
			radio.trackInfoYear = trackInfo.year;
		}
		else
		{
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		// Always cleared for a track item.
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.trackInfoScrollY = 0;
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
