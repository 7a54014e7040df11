/*
 * Forwards a StreamInfoTask outcome for one Radio257840 item. onResult hands the item and its
 * ShoutcastInfo to showTrackInfo, and onError may record the response in lastBadHtml.
 */
package com.braralio.radio;

/**
 * Result of a metadata fetch for one item.
 */
final class Radio257840StreamInfoListener implements StreamInfoTask.ResultListener {

    final Radio257840 outer;
    final AudioItem item;

	Radio257840StreamInfoListener(Radio257840 radio, AudioItem audioItem)
    {
        outer = radio;
        item = audioItem;
    }

    @Override
	public final void onResult(ShoutcastInfo shoutcastInfo)
    {
        // shoutcastInfo is passed on without a check, so a null reaches showTrackInfo as it is.
        outer.showTrackInfo(item, shoutcastInfo);
    }

    @Override
    public final void onError(String badhtml, int errcode)
    {
        // The bad HTML is kept only for codes -3 and -1; other failures are ignored.
        if (errcode == -3 || errcode == -1)
        {
            outer.lastBadHtml = badhtml;
        }
    }
}
