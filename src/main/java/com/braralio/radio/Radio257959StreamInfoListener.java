/*
 * Routes a stream-info request's outcome back to the Radio257959 activity: a result opens the
 * track info through showTrackInfo, an error may record its text in lastBadHtml, and other error
 * codes change nothing.
 */
package com.braralio.radio;

/**
 * Keeps the item the request was made for and hands it back with the result.
 */
final class Radio257959StreamInfoListener implements StreamInfoTask.ResultListener {
	
	final Radio257959 radio;
	final AudioItem item;
	
	Radio257959StreamInfoListener(Radio257959 radio, AudioItem audioItem) {
		this.radio = radio;
		this.item = audioItem;
	}
	
	@Override
	public final void onResult(ShoutcastInfo shoutcastInfo) {
		radio.showTrackInfo(item, shoutcastInfo);
	}

	@Override
	public final void onError(String html, int errorCode) {
		// only these two error codes keep the returned text
		switch(errorCode) {
			case -3:
			case -1:
				radio.lastBadHtml = html;
		}
	}
	
}
