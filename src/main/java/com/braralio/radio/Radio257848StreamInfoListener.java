/*
 * Passes a stream-info lookup's outcome for one item back to Radio257848: metadata goes to
 * fetchTrackInfo together with the bound item, and error text may be kept in the activity's
 * lastBadHtml.
 */
package com.braralio.radio;

import com.braralio.radio.StreamInfoTask.ResultListener;

final class Radio257848StreamInfoListener implements ResultListener {
	final Radio257848 radio;
	final AudioItem item;

	Radio257848StreamInfoListener(Radio257848 radio, AudioItem item) {

		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onResult(ShoutcastInfo metadata) {

		radio.fetchTrackInfo(item, metadata);
	}

	@Override
	public final void onError(String errorString, int errorCode) {

		// Codes -3 and -1 store the error string in lastBadHtml. Every other code is ignored.
		switch (errorCode) {
		case -3:
		case -1:
			radio.lastBadHtml = errorString;
		default:
		}
	}
}
