/*
 * Completes a track-info lookup for Radio257841. It removes dialog 3, clears pendingTrack and
 * trackInfoTask, takes title and description from the AudioItem and artist, album and year from
 * the TrackInfo, and then shows dialog 2. The fields here use track* names rather than trackInfo*.
 */
package com.braralio.radio;

final class Radio257841TrackInfoCallback implements TrackInfoCallback {
	final AudioItem track;
	private final Radio257841 radio;
	
	Radio257841TrackInfoCallback(Radio257841 radio, AudioItem audioItem)
	{
        this.radio = radio;
        this.track = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo track) {
		// Dialog 3 is removed before dialog 2 is shown.
		this.radio.removeDialog(3);
	    this.radio.pendingTrack = null;
	    this.radio.trackInfoTask = null;
	    this.radio.trackTitle = this.track.title;
	    // With no TrackInfo, the artist, album and year become empty strings rather than keeping
	    // old values.
	    if (track != null) {
	        this.radio.trackArtist = track.artist;
	        this.radio.trackAlbum = track.album;
	        this.radio.trackYear = track.year;
	    } else {
	        this.radio.trackArtist = "";
	        this.radio.trackAlbum = "";
	        this.radio.trackYear = "";
	    }
	    // The Shoutcast text is emptied for every result.
	    this.radio.trackShoutcast = "";
	    // Title and description always come from the AudioItem, not from the loaded TrackInfo.
	    this.radio.trackDescription = this.track.description;
	    // A fresh dialog opens at the top; showDialog fills its views from the fields.
	    this.radio.trackInfoScrollY = 0;
	    // The flag is set only after every field holds its new value, just before dialog 2 is
	    // requested.
	    this.radio.showingTrackInfo = true;
	    this.radio.showDialog(2);
	}
}
