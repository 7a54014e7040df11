/*
 * Passes a StreamInfoTask result for one AudioItem to the owner's showTrackInfo along with that
 * item, and keeps the HTML from some failed requests in the owner's lastBadHtml.
 */
package com.braralio.radio;

final class Radio257960TrackListener implements StreamInfoTask.ResultListener {
    final Radio257960 owner;
    final AudioItem item;
    Radio257960TrackListener(Radio257960 radio, AudioItem item) { this.owner = radio; this.item = item; }

    @Override
    public final void onResult(ShoutcastInfo trackMetadata) {
        owner.showTrackInfo(item, trackMetadata);
    }

    @Override
    public final void onError(String badHtml, int status) {
        // Only statuses -3 and -1 store the HTML; any other status falls through the switch and
        // leaves lastBadHtml unchanged.
        switch (status) {

        case -3:
        case -1:
            owner.lastBadHtml = badHtml;
            break;
        }
    }

}
