/*
 * Routes one stream-info lookup back to Radio257963 and keeps the AudioItem the lookup was started
 * for next to its result.
 */
package com.braralio.radio;

/**
 * Hands this item's resolved metadata to the owner. Errors at any other level discard the page.
 */
final class Radio257963StreamInfoListener implements StreamInfoTask.ResultListener {
	final Radio257963 owner;
	final AudioItem item;
	Radio257963StreamInfoListener(Radio257963 owner, AudioItem item) { this.owner = owner; this.item = item; }
	@Override
	public final void onResult(ShoutcastInfo iTrackMetadata)
	{
		owner.showTrackInfo(item, iTrackMetadata);
	}
	
	/**
	 * Both kept levels overwrite lastBadHtml, replacing any page stored before.
	 */
	@Override
	public final void onError(String html, int errorLevel)
	{
		/* Only error levels -3 and -1 keep the page. */
		if (((errorLevel == -3) ||
			 (errorLevel == -1))) {
			owner.lastBadHtml = html;
		}
	}
}
