/*
 * Receives the two outcomes of a StreamInfoTask for the one AudioItem bound at construction. A
 * result goes with that item to outer.showTrackInfo, and an error may keep its message on outer.
 */
package com.braralio.radio;

/**
 * The stream-info outcome for one item. Success opens the Shoutcast dialog for that item.
 */
final class Radio257842StreamInfoListener implements com.braralio.radio.StreamInfoTask.ResultListener {
    final com.braralio.radio.Radio257842 outer;
    final AudioItem item;
    Radio257842StreamInfoListener(com.braralio.radio.Radio257842 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override public final void onResult(com.braralio.radio.ShoutcastInfo info) {
        this.outer.showTrackInfo(item, info);
    }

    @Override public final void onError(String msg, int msgId) {
        // Only codes -3 and -1 keep the message in lastBadHtml. Other errors are ignored.
        if (msgId == -3 || msgId == -1) {
            // The newest such message replaces any earlier one, and no other outer field changes.
            this.outer.lastBadHtml = msg;
        }
    }
}
