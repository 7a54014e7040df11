package com.braralio.radio;

final class Radio257843$15 implements StreamInfoTask.ResultListener {
	final Radio257843 this$0;
	final AudioItem val$item;

	Radio257843$15(Radio257843 radio257843, AudioItem audioitem) {
		this$0 = radio257843;
		val$item = audioitem;
	}

	@Override
	public final void onResult(ShoutcastInfo shoutcastinfo) {
		this$0.showTrackInfo(val$item, shoutcastinfo);
	}

	@Override
	public final void onError(String html, int code) {
		// Keeps the HTML only for codes -3 and -1. Other error codes are dropped.
		if (code == -3 || code == -1) {
			this$0.lastBadHtml = html;
		}
	}
}
