package com.braralio.radio;

final class Radio257845$16 implements ArtistInfoListener {
	final Radio257845 this$0;
	final AudioItem val$item;
	Radio257845$16(Radio257845 radio, AudioItem item) {
		this.this$0 = radio;
		this.val$item = item;
	}

	@Override
	public final void onArtistInfo(ArtistInfo artistInfo) {
		// Dialog 3 is removed first, then every trackInfo field is set before dialog 2 is shown.
		this$0.removeDialog(3);
		Radio257845.access$5200(this$0);
		this$0.trackInfoTitle = val$item.title;
		if (artistInfo != null) {
			this$0.trackInfoArtist = artistInfo.artist;
			this$0.trackInfoAlbum = artistInfo.album;
			this$0.trackInfoYear = artistInfo.year;
		} else {
			this$0.trackInfoArtist = "";
			this$0.trackInfoAlbum = "";
			this$0.trackInfoYear = "";
		}
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$item.description;
		Radio257845.access$5000(this$0);
		this$0.showingTrackInfo = true;
		Radio257845.access$5400(this$0);
		this$0.showDialog(2);
	}

}
