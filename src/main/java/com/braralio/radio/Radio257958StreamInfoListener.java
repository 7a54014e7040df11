/*
 * Hands the outcome of a stream-info request back to the Radio257958 activity: a result reaches
 * showTrackInfo together with the item captured at construction, while an error can at most record
 * the stream URL in lastBadUrl.
 */
package com.braralio.radio;

final class Radio257958StreamInfoListener implements StreamInfoTask.ResultListener {
	final Radio257958 activity;
	final AudioItem item;
	
	Radio257958StreamInfoListener(final Radio257958 activity, final AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public final void onResult(final ShoutcastInfo trackMetadata) {
		this.activity.showTrackInfo(this.item, trackMetadata);
	}
	
	@Override
	public final void onError(final String streamUrl, final int code) {
		// Only codes -3 and -1 record the URL in lastBadUrl. Case -3 falls through to -1, and
		// every other code is ignored.
		switch (code) {
			case -3: 
			case -1: {
				this.activity.lastBadUrl = streamUrl;
			}
		}
	}
}
