/*
 * Receives a StreamInfoTask's outcome for Radio257849. The metadata goes to showTrackInfo with the
 * bound item, and error text is kept in the activity's lastBadHtml only for the codes onError
 * checks.
 */
package com.braralio.radio;

/**
 * Bound to one audio item; metadata for it is passed on together with that item.
 */
final class Radio257849StreamInfoListener
implements StreamInfoTask.ResultListener {
    final Radio257849 radio;
    final AudioItem item;

    Radio257849StreamInfoListener(Radio257849 radio, AudioItem audioItem) {
        this.radio = radio;
        this.item = audioItem;
    }

    @Override
    public final void onResult(ShoutcastInfo trackMetadata) {
        this.radio.showTrackInfo(this.item, trackMetadata);
    }

    @Override
    public final void onError(String html, int code) {
        // Only codes -3 and -1 store the message; any other code is ignored.
        if (code == -3 || code == -1) {
            this.radio.lastBadHtml = html;
            return;
        }
    }
}
