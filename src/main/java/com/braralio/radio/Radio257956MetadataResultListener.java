/*
 * Forwards the outcome of one metadata fetch back to Radio257956. A successful ShoutcastInfo is
 * passed to showTrackInfo together with the AudioItem captured at construction, while an error
 * stores its text in lastBadHtml only for codes -3 and -1.
 */
package com.braralio.radio;

/**
 * Receives the result of fetching metadata for an AudioItem.
 */
final class Radio257956MetadataResultListener implements StreamInfoTask.ResultListener {

    final AudioItem item;
    final Radio257956 radio;

    Radio257956MetadataResultListener(Radio257956 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onResult(ShoutcastInfo metadata) {
        // Parsing is left to radio, which also receives the item the metadata belongs to.
        radio.showTrackInfo(item, metadata);
    }

    @Override
    public final void onError(String html, int statusCode) {
        // Keep the response body only for these error codes.
        if (statusCode == -3 || statusCode == -1) {
            // Other codes leave lastBadHtml unchanged, so it holds the body from the latest -3 or
            // -1 error.
            radio.lastBadHtml = html;
        }
    }
}
