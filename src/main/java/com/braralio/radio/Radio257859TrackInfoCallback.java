/*
 * Applies a TrackInfo result for one track to Radio257859. Dialog 3 is closed, the task and
 * pending item are cleared, the trackInfo fields are filled from the track and the result, and
 * dialog 2 is opened last.
 */
package com.braralio.radio;

final class Radio257859TrackInfoCallback
	implements TrackInfoCallback
{

	private final Radio257859 radio;
	private final AudioItem track;

	Radio257859TrackInfoCallback(Radio257859 radio, AudioItem track)
	{
		this.radio = radio;
		this.track = track;
	}

	@Override
	public final void onTrackInfo(TrackInfo info)
	{
		radio.removeDialog(3);
		radio.trackInfoTask = null;
		radio.trackInfoTitle = track.title;
		// A null result blanks the artist, album and year, so details from a previously shown
		// track never appear.
		if(info != null)
		{
			radio.trackInfoArtist = info.artist;
			radio.trackInfoAlbum = info.album;
			radio.trackInfoYear = info.year;
		} else
		{
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		// The shoutcast field is always cleared for this dialog.
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = track.description;
		// The scroll offset restarts at 0 for every track shown.
		radio.trackInfoScrollY = 0;
		radio.showingTrackInfo = true;
		radio.pendingItem = null;
		radio.showDialog(2);
	}
}
