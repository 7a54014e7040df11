/*
 * Receives the outcome of a stream info fetch for one item on Radio257862: a result goes straight
 * to showTrackInfo, while an error with code -3 or -1 stores the returned HTML in lastBadHtml.
 */
package com.braralio.radio;

final class Radio257862StreamInfoListener implements StreamInfoTask.ResultListener {
	final Radio257862 radio;
	final AudioItem item;

	Radio257862StreamInfoListener(final Radio257862 radio, final AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onResult(final ShoutcastInfo metadata) {
		radio.showTrackInfo(item, metadata);
	}

	@Override
	public final void onError(final String html, final int response) {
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
