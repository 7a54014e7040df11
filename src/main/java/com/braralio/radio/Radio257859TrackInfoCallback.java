package com.braralio.radio;

final class Radio257859TrackInfoCallback
	implements TrackInfoCallback
{

	private final Radio257859 radio;
	private final AudioItem track;

	Radio257859TrackInfoCallback(Radio257859 radio257859, AudioItem audioitem)
	{
		radio = radio257859;
		track = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo)
	{
		radio.removeDialog(3);
		radio.trackInfoTask = null;
		radio.trackInfoTitle = track.title;
		// A null result blanks the artist, album and year, so details from a previously shown
		// track never appear.
		if(trackinfo != null)
		{
			radio.trackInfoArtist = trackinfo.artist;
			radio.trackInfoAlbum = trackinfo.album;
			radio.trackInfoYear = trackinfo.year;
		} else
		{
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		// The shoutcast field is always cleared for this dialog.
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = track.description;
		radio.trackInfoScrollY = 0;
		radio.showingTrackInfo = true;
		radio.pendingItem = null;
		radio.showDialog(2);
	}
}
