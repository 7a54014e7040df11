/*
 * Passes a StreamInfoTask outcome for one item to Radio257846. The ShoutcastInfo goes with the
 * item to radio.loadTrackInfo, and an error may store its text in radio.lastBad7Html.
 */
package com.braralio.radio;

final class Radio257846StreamInfoListener implements StreamInfoTask.ResultListener {
	final Radio257846 radio;
	final AudioItem item;
	
	Radio257846StreamInfoListener(Radio257846 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	
	@Override
	public final void onResult(ShoutcastInfo metadata) {
		radio.loadTrackInfo(item, metadata);
	}

	@Override
	public final void onError(String result, int errorCode) {
		// Only error codes -3 and -1 store result as lastBad7Html. Other failures leave it
		// unchanged.
		if (errorCode != -3 && errorCode != -1)
			return;
		radio.lastBad7Html = result;
	}
}
