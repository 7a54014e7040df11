package com.braralio.radio;

final class Radio257964$15 implements MetadataFetchTask.TrackListener {

	/** Fields. */
	final Radio257964 radio;
	final AudioItem item;

	/** Constructor. */
	Radio257964$15(Radio257964 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	
	/** Implement methods of MetadataFetchTask.TrackListener interface. */
	@Override
	public final void onTrackMetadata(TrackMetadata trackMetadata) {
		radio.showTrackInfo(item, trackMetadata);
	}

	@Override
	public final void onMetadataReceived(String metadata, int metadataAge) {
		// Only ages -3 and -1 keep the raw metadata in lastBadHtml; other ages are ignored.
		switch (metadataAge) {
			case -3:
			case -1:
				radio.lastBadHtml = metadata;
				break;
		}
	}
}
