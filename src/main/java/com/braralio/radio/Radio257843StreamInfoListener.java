/*
 * Listener for a StreamInfoTask, bound to one Radio257843 and one AudioItem. A result is passed
 * with that item to radio.showTrackInfo.
 */
package com.braralio.radio;

final class Radio257843StreamInfoListener implements StreamInfoTask.ResultListener {
	final Radio257843 radio;
	final AudioItem item;

	Radio257843StreamInfoListener(Radio257843 owner, AudioItem track) {
		radio = owner;
		item = track;
	}

	@Override
	public final void onResult(ShoutcastInfo info) {
		radio.showTrackInfo(item, info);
	}

	@Override
	public final void onError(String html, int code) {
		// Keeps the HTML only for codes -3 and -1. Other error codes are dropped.
		if (code == -3 || code == -1) {
			// Overwrites any value stored by an earlier error.
			radio.lastBadHtml = html;
		}
	}
}
