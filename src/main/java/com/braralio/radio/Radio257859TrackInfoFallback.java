/*
 * Runnable that opens dialog 2 for a track when no TrackInfo is available. It yields the same
 * state as Radio257859TrackInfoCallback receiving null, but here trackInfoTask and pendingItem are
 * cleared before the fields are set.
 */
package com.braralio.radio;

final class Radio257859TrackInfoFallback
	implements Runnable
{

	private final Radio257859 radio;
	private final AudioItem track;

	Radio257859TrackInfoFallback(Radio257859 radio, AudioItem track)
	{
		this.radio = radio;
		this.track = track;
	}

	@Override
	public final void run()
	{
		// Fallback without track info: every detail field except title and description is blanked
		// before dialog 2 is shown.
		radio.removeDialog(3);
		radio.trackInfoTask = null;
		radio.pendingItem = null;
		radio.trackInfoTitle = track.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = track.description;
		radio.trackInfoScrollY = 0;
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
