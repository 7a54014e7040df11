/*
 * Carries one AudioItem and its Radio257835 owner into a stream metadata fetch. A result goes
 * straight to the owner's showTrackInfo with that item, and an error can at most record its html
 * in lastBadHtml.
 */
package com.braralio.radio;

/**
 * Receives the metadata fetch result for one item.
 */
final class Radio257835StreamInfoListener
implements StreamInfoTask.ResultListener
{
	final Radio257835 radio;
	final AudioItem item;

	Radio257835StreamInfoListener(Radio257835 radio, AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}

	@Override
	final public void onResult(ShoutcastInfo metadata)
	{
		radio.showTrackInfo(item, metadata);
	}

	@Override
	final public void onError(String html, int statusCode)
	{
		// Only codes -3 and -1 keep the response html; other failures are dropped.
		if ((statusCode == -3) || (statusCode == -1))
		{
			radio.lastBadHtml = html;
		}
	}
}
