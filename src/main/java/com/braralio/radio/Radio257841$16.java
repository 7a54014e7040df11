package com.braralio.radio;

final class Radio257841$16 implements TrackInfoCallback {
	final AudioItem val$track;
	private final Radio257841 val$radio;
	
	Radio257841$16(Radio257841 radio, AudioItem audioItem)
	{
        this.val$radio = radio;
        this.val$track = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo track) {
		// Dialog 3 is removed before dialog 2 is shown.
		this.val$radio.removeDialog(3);
	    this.val$radio.pendingTrack = null;
	    this.val$radio.trackInfoTask = null;
	    this.val$radio.trackTitle = this.val$track.title;
	    // With no TrackInfo, the artist, album and year become empty strings rather than keeping
	    // old values.
	    if (track != null) {
	        this.val$radio.trackArtist = track.artist;
	        this.val$radio.trackAlbum = track.album;
	        this.val$radio.trackYear = track.year;
	    } else {
	        this.val$radio.trackArtist = "";
	        this.val$radio.trackAlbum = "";
	        this.val$radio.trackYear = "";
	    }
	    this.val$radio.trackShoutcast = "";
	    // Title and description always come from the AudioItem, not from the loaded TrackInfo.
	    this.val$radio.trackDescription = this.val$track.description;
	    // A fresh dialog opens at the top; showDialog fills its views from the fields.
	    this.val$radio.trackInfoScrollY = 0;
	    this.val$radio.showingTrackInfo = true;
	    this.val$radio.showDialog(2);
	}
}
