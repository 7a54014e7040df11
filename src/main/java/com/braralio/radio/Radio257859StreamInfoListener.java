/*
 * Bridges a StreamInfoTask back to Radio257859 for a single track. Metadata goes to showTrackInfo
 * together with that track, while selected errors keep their HTML in lastBadHtml.
 */
package com.braralio.radio;

final class Radio257859StreamInfoListener
	implements StreamInfoTask.ResultListener
{

	private final Radio257859 radio;
	private final AudioItem track;

	Radio257859StreamInfoListener(Radio257859 radio, AudioItem track)
	{
		this.radio = radio;
		this.track = track;
	}

	@Override
	public final void onResult(ShoutcastInfo metadata)
	{
		radio.showTrackInfo(track, metadata);
	}

	@Override
	public final void onError(String html, int code)
	{
		// Only codes -3 and -1 keep the returned HTML. Every other error code is ignored.
		if (code != -3 && code != -1)
		{
			return;
		}
		radio.lastBadHtml = html;
	}
}
