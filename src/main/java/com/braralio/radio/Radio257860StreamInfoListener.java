/*
 * Routes a StreamInfoTask outcome for one AudioItem back to Radio257860. Its two fields are set
 * once in the constructor and are the only state it holds.
 */
package com.braralio.radio;

/**
 * Forwards fetched metadata to the activity; on failure codes -1 or -3 it stores the text in
 * lastBadHtml.
 */
final class Radio257860StreamInfoListener implements StreamInfoTask.ResultListener {
    final Radio257860 radio;
    final AudioItem item;

    @Override
    public final void onResult(ShoutcastInfo metadata) {
        radio.showTrackInfo(item, metadata);
    }

    @Override
    public final void onError(String html, int errorCode) {
        if (errorCode == -3 || errorCode == -1)
            radio.lastBadHtml = html;
    }

    Radio257860StreamInfoListener(Radio257860 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }
}
