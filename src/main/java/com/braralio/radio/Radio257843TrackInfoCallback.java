package com.braralio.radio;

final class Radio257843TrackInfoCallback implements TrackInfoCallback {

	final Radio257843 radio;
	final AudioItem item;

	Radio257843TrackInfoCallback(Radio257843 radio257843, AudioItem audioitem) {
		radio = radio257843;
		item = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo) {
		radio.removeDialog(3);
		radio.infoTask = null;
		radio.pendingTrack = null;
		radio.trackInfoTitle = item.title;
		// Null info clears artist, album and year so values from an earlier track are not shown.
		if (trackinfo != null) {
			radio.trackInfoArtist = trackinfo.artist;
			radio.trackInfoAlbum = trackinfo.album;
			radio.trackInfoYear = trackinfo.year;
		}
		else {
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		// Cleared on every call, whether or not info arrived.
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.trackInfoScrollY = 0;
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
