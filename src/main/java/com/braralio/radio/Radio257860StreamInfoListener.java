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
    public final void onError(String s, int i) {
        if (i == -3 || i == -1)
            radio.lastBadHtml = s;
    }

    Radio257860StreamInfoListener(Radio257860 radio257860, AudioItem audioitem) {
        radio = radio257860;
        item = audioitem;
    }
}
