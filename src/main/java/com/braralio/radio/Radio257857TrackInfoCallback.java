/*
 * Turns a track-info lookup for one AudioItem into the radio's detail view. It closes dialog 3,
 * fills the trackInfo fields from the item and the returned TrackInfo, and then opens dialog 2.
 * The stream text is always blanked.
 */
package com.braralio.radio;

final class Radio257857TrackInfoCallback implements TrackInfoCallback
{
	final Radio257857 radio;
	final AudioItem item;
	
	Radio257857TrackInfoCallback(Radio257857 radio, AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo info)
	{
		radio.removeDialog(3);
		
		// Both are cleared to mark the lookup as finished before the dialog opens.
		radio.pendingTrackTask = null; radio.pendingTrackItem = null;
		
		radio.trackInfoTitle = item.title;
		
		// A null info clears artist, album and year instead of keeping values from an earlier
		// track.
		if (info != null) //	 Информация о треке получена: заполняем данные сведений
		{
			radio.trackInfoArtist = info.artist;
			radio.trackInfoAlbum = info.album;
			radio.trackInfoYear = info.year;
		}
		else
		{
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		
		// All fields are set before the scroll reset and dialog 2 is shown.
		radio.trackInfoScrollY = 0;
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
