package com.braralio.radio;

final class Radio257862$16 implements TrackInfoCallback {
	final Radio257862 radio;
	final AudioItem item;

	Radio257862$16(final Radio257862 radio, final AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onInfoLoaded(final TrackInfo info) {
		radio.removeDialog(3);
		Radio257862.access$5200(radio);
		radio.trackInfoTitle = item.title;
		// Null info blanks artist, album and year instead of leaving the previous track's values.
		// All fields are set before showDialog(2).
		if (null != info) {
			radio.trackInfoArtist = info.artist;
			radio.trackInfoAlbum = info.album;
			radio.trackInfoYear = info.year;
		} else {
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		Radio257862.access$5000(radio);
		radio.showingTrackInfo = true;
		Radio257862.access$5400(radio);
		radio.showDialog(2);
	}
}
