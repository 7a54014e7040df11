package com.braralio.radio;

final class Radio257859$16
	implements TrackInfoCallback
{

	private final Radio257859 radio;
	private final AudioItem track;

	Radio257859$16(Radio257859 radio257859, AudioItem audioitem)
	{
		radio = radio257859;
		track = audioitem;
	}

	@Override
	public final void onTrackInfoLoaded(TrackInfo trackinfo)
	{
		radio.removeDialog(3);
		Radio257859.access$5200(radio);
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
		Radio257859.access$5000(radio);
		radio.showingTrackInfo = true;
		Radio257859.access$5400(radio);
		radio.showDialog(2);
	}
}
