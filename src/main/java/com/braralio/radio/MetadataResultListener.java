/*
 * Forwards a stream-info result to the Radio257844 screen together with the track given at
 * construction. On error, it keeps the returned HTML in lastBadHtml only for codes -3 and -1.
 */
package com.braralio.radio;

final class MetadataResultListener
    implements
    com.braralio.radio.StreamInfoTask.ResultListener
{
    MetadataResultListener(Radio257844 radio, AudioItem track)
    {
        this.radio = radio;
        this.item = track;
    }

    @Override
    public final void onResult(ShoutcastInfo info)
    {
        this.radio.showTrackInfo(this.item, info);
    }

    @Override
    public final void onError(String html, int code)
    {
        if (code == -3 || code == -1)
        {
            radio.lastBadHtml = html;
        }
    }

    private final AudioItem item;

    private final Radio257844 radio;
}
