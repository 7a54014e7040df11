package com.braralio.radio;

final class Radio257845$15
implements StreamInfoTask.ResultListener {
	final Radio257845 this$0;
	final AudioItem val$item;
	Radio257845$15(Radio257845 radio, AudioItem item) {
		this.this$0 = radio;
		this.val$item = item;
	}

	/* (non-Javadoc)
	 * @see com.braralio.radio.StreamInfoTask.ResultListener#onResult(com.braralio.radio.ShoutcastInfo)
	 */
	@Override
	public final void onResult(ShoutcastInfo info) {
		// Forwards the received info together with the item this listener was created for.
		this$0.showTrackInfo(val$item, info);
	}

	/* (non-Javadoc)
	 * @see com.braralio.radio.StreamInfoTask.ResultListener#onError(java.lang.String, int)
	 */
	@Override
	public final void onError(final String html, final int errorCode) {
		// Only codes -3 and -1 keep the returned html in lastBadHtml. Every other code is ignored.
		switch (errorCode) {
		case -3:
		case -1:
			this$0.lastBadHtml = html;
			break;
		}
	}


}
