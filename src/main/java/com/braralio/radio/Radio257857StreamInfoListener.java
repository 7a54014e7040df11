/*
 * Connects a StreamInfoTask to a Radio257857 for one AudioItem. A successful ShoutcastInfo goes to
 * showTrackInfo together with that item, and errors are filtered by code before they touch the
 * radio.
 */
package com.braralio.radio;

final class Radio257857StreamInfoListener implements StreamInfoTask.ResultListener
{
	final Radio257857 radio;
	final AudioItem item;
	
	Radio257857StreamInfoListener(Radio257857 radio, AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}
	
	@Override
	public final void onResult(ShoutcastInfo info)
	{
		radio.showTrackInfo(item, info);
	}

	@Override
	public final void onError(String message, int errorCode)
	{
		switch (errorCode)
		{
		// Only codes -3 and -1 store the message in lastBadHtml, and other codes are ignored.
		case -3: case -1:	
			radio.lastBadHtml = message; break;
		}
	}
}
