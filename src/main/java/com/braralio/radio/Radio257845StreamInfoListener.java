/*
 * Connects a StreamInfoTask to one Radio257845 and one AudioItem. A success hands the
 * ShoutcastInfo and the item to radio.showTrackInfo, and a failure may record the html text in
 * radio.lastBadHtml.
 */
package com.braralio.radio;

final class Radio257845StreamInfoListener
implements StreamInfoTask.ResultListener {
	final Radio257845 radio;
	final AudioItem item;
	Radio257845StreamInfoListener(Radio257845 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	/* (non-Javadoc)
	 * @see com.braralio.radio.StreamInfoTask.ResultListener#onResult(com.braralio.radio.ShoutcastInfo)
	 */
	@Override
	public final void onResult(ShoutcastInfo info) {
		// Forwards the received info together with the item this listener was created for.
		radio.showTrackInfo(item, info);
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
			// For example, code -1 stores html, while code -2 matches no case and leaves
			// lastBadHtml as it was.
			radio.lastBadHtml = html;
			break;
		}
	}


}
