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
	public final void onTrackInfoLoaded(TrackInfo track) {
		// Dialog 3 is removed before dialog 2 is shown.
		this.val$radio.removeDialog(3);
	    Radio257841.clearTrackInfo(val$radio );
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
	    // The views are updated only after every field is set, so none shows a stale value.
	    Radio257841.updateTrackInfoViews(this.val$radio);
	    this.val$radio.showingTrackInfo = true;
	    Radio257841.prepareTrackInfoDialog(this.val$radio);
	    this.val$radio.showDialog(2);
	}
}
