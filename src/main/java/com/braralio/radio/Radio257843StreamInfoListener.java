package com.braralio.radio;

final class Radio257843StreamInfoListener implements StreamInfoTask.ResultListener {
	final Radio257843 radio;
	final AudioItem item;

	Radio257843StreamInfoListener(Radio257843 radio257843, AudioItem audioitem) {
		radio = radio257843;
		item = audioitem;
	}

	@Override
	public final void onResult(ShoutcastInfo shoutcastinfo) {
		radio.showTrackInfo(item, shoutcastinfo);
	}

	@Override
	public final void onError(String html, int code) {
		// Keeps the HTML only for codes -3 and -1. Other error codes are dropped.
		if (code == -3 || code == -1) {
			radio.lastBadHtml = html;
		}
	}
}
