package com.braralio.radio;

import com.braralio.radio.StreamInfoTask.ResultListener;

final class Radio257848$15 implements ResultListener {
	final Radio257848 this$0;
	final AudioItem val$item;

	Radio257848$15(Radio257848 radio, AudioItem item) {

		this.this$0 = radio;
		this.val$item = item;
	}

	@Override
	public final void onResult(ShoutcastInfo metadata) {

		this$0.fetchTrackInfo(val$item, metadata);
	}

	@Override
	public final void onError(String errorString, int errorCode) {

		// Codes -3 and -1 store the error string in lastBadHtml. Every other code is ignored.
		switch (errorCode) {
		case -3:
		case -1:
			this$0.lastBadHtml = errorString;
		default:
		}
	}
}
