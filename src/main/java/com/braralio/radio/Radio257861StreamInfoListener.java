/*
 * Receives a StreamInfoTask outcome for one AudioItem on behalf of Radio257861. Successful
 * metadata is handed to showTrackInfo with that item, and some failures leave their HTML in
 * lastBadHtml for the activity.
 */
package com.braralio.radio;

final class Radio257861StreamInfoListener implements StreamInfoTask.ResultListener {
    final Radio257861 radio;
    final AudioItem item;

    Radio257861StreamInfoListener(Radio257861 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onResult(ShoutcastInfo metadata) {
        radio.showTrackInfo(item, metadata);
    }

    @Override
    public final void onError(String html, int errorCode) {
        // Only error codes -3 and -1 record the returned HTML. Every other code is ignored.
        if (errorCode != -3 && errorCode != -1) {
            return;
        }
        radio.lastBadHtml = html;
    }
}
