package com.braralio.radio;

final class TrackInfoLoadedCallback implements TrackInfoCallback
{

	final Radio257838 radio;
	final AudioItem item;

	TrackInfoLoadedCallback(Radio257838 radio, AudioItem item)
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
		Radio257838.clearTrackInfo(radio);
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
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		// Views are updated only after every field has been set.
		Radio257838.updateTrackInfoViews(radio);
		radio.showingTrackInfo = true;
		Radio257838.refreshTrackInfoText(radio);
		radio.showDialog(2);
	}
	
}
