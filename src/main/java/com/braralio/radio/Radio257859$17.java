package com.braralio.radio;

final class Radio257859$17
	implements Runnable
{

	private final Radio257859 radio;
	private final AudioItem track;

	Radio257859$17(Radio257859 radio257859, AudioItem audioitem)
	{
		radio = radio257859;
		track = audioitem;
	}

	@Override
	public final void run()
	{
		// Fallback without track info: every detail field except title and description is blanked
		// before dialog 2 is shown.
		radio.removeDialog(3);
		Radio257859.access$5200(radio);
		Radio257859.access$5400(radio);
		radio.trackInfoTitle = track.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = track.description;
		Radio257859.access$5000(radio);
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
