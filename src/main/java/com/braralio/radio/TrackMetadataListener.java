/*
 * Passes stream info results to the radio: a successful result displays track info for the stored
 * audio item, and some errors keep the returned html in lastBadHtml.
 */
package com.braralio.radio;

final class TrackMetadataListener implements StreamInfoTask.ResultListener
{

	final Radio257838 radio;
	final AudioItem item;

	TrackMetadataListener(Radio257838 radio, AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onResult(ShoutcastInfo info)
	{
		radio.showTrackInfo(item, info);
	}

	/**
	 * Any other error status is ignored and leaves lastBadHtml unchanged.
	 */
	@Override
	public final void onError(String html, int status)
	{
		// only remember the response for these two error codes
        switch(status)
		{
        case -3:
        case -1:
            radio.lastBadHtml = html;
            break;
        }
	}
	
}
