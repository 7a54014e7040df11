/*
 * A listener bound to one Radio257847 and one AudioItem for a StreamInfoTask. A successful result
 * is forwarded together with that item to radio.showTrackInfo.
 */
package com.braralio.radio;

/**
 * On error, only codes -1 and -3 keep the returned html in radio.lastBadHtml. Every other code is
 * ignored.
 */
final class Radio257847StreamInfoListener implements StreamInfoTask.ResultListener
{

    @Override
    public final void onResult(ShoutcastInfo trackInfo)
    {
        radio.showTrackInfo(item, trackInfo);
    }

    @Override
    public final void onError(String html, int errorCode)
    {
        switch (errorCode)
        {
        // Listed first, but a switch matches by value, so -3 and -1 still reach their own cases
        // and only other codes return here.
        default:
            return;

        case -3: 
        case -1: 
            radio.lastBadHtml = html;
            break;
        }
    }

    final Radio257847 radio;
    final AudioItem item;

    Radio257847StreamInfoListener(Radio257847 radio, AudioItem item)
    {
        this.radio = radio;
        this.item = item;
    }
}
