package com.braralio.radio;

final class Radio257862$15 implements TrackMetadataLoader.ResultListener {
	final Radio257862 radio;
	final AudioItem item;

	Radio257862$15(final Radio257862 radio, final AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackResult(final TrackMetadata metadata) {
		Radio257862.access$3100(radio, item, metadata);
	}

	@Override
	public final void onResultError(final String html, final int response) {
		// Only response codes -3 and -1 keep the HTML. The missing break just falls into default's
		// return.
		switch (response) {
		case -3:
		case -1: {
			radio.lastBadHtml = html;
		}
		default: {
			return;
		}
		}
	}
}
