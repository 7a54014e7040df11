package com.braralio.radio;

final class Radio257859StreamInfoListener
	implements StreamInfoTask.ResultListener
{

	private final Radio257859 radio;
	private final AudioItem track;

	Radio257859StreamInfoListener(Radio257859 radio257859, AudioItem audioitem)
	{
		radio = radio257859;
		track = audioitem;
	}

	@Override
	public final void onResult(ShoutcastInfo shoutcastinfo)
	{
		radio.showTrackInfo(track, shoutcastinfo);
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
