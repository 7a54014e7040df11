/*
 * Passes the outcome of one stream info lookup back to Radio257961. A ShoutcastInfo result goes to
 * radio.showTrackInfo together with the item bound at construction. An error with code -3 or -1
 * stores the returned text in radio.lastBadHtml.
 */
package com.braralio.radio;

/**
 * Bound to a single AudioItem, so each lookup result goes to radio together with the item it was
 * started for.
 */
final class Radio257961StreamInfoListener
        implements StreamInfoTask.ResultListener {
    Radio257961StreamInfoListener(Radio257961 radio,
                   AudioItem audioItem) {
        this.radio = radio;
        this.item = audioItem;
    }


    final Radio257961 radio;
    final AudioItem item;


    /**
     * Does no dialog work itself. Both the metadata and the bound item go to showTrackInfo on
     * radio.
     */
    @Override
    public final void onResult(ShoutcastInfo trackMetadata) {
        radio
                .showTrackInfo(item, trackMetadata);
    }


    /**
     * Both handled codes write the same field, so a later error replaces the text kept by an
     * earlier one.
     */
    @Override
    public final void onError(String html,
                                    int errorCode) {
        // Only error codes -3 and -1 keep the returned html in lastBadHtml. Other codes are
        // ignored.
        switch (errorCode) {
            case -3:
                radio.lastBadHtml =
                        html;
                break;

            case -1:
                radio.lastBadHtml =
                        html;
                break;
        }
    }
}
