/*
 * Delivers a StreamInfoTask's metadata to Radio257850.showTrackInfo for the bound item. On
 * failure, only the codes checked in onError keep their text in the activity's lastBadHtml.
 */
package com.braralio.radio;

/**
 * Bound to one AudioItem, so the metadata is shown for the item that requested it.
 */
final class Radio257850StreamInfoListener implements StreamInfoTask.ResultListener {
    final Radio257850 radio;
    final AudioItem item;

    Radio257850StreamInfoListener(Radio257850 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onResult(ShoutcastInfo trackmetadata) {
        radio.showTrackInfo(item, trackmetadata);
    }

    @Override
    public final void onError(String html, int errorCode) {
        // Only error codes -3 and -1 keep the returned text in lastBadHtml. Other codes are
        // ignored.
        if (errorCode != -3 && errorCode != -1)
            return;
        radio.lastBadHtml = html;
    }

}
