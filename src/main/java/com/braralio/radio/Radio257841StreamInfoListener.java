/*
 * Forwards a StreamInfoTask outcome for one Radio257841 item. A ShoutcastInfo result goes to
 * fetchTrackInfo together with the item, and an error may keep the response in lastBadHtml.
 */
package com.braralio.radio;

final class Radio257841StreamInfoListener implements StreamInfoTask.ResultListener {
    final AudioItem track;
    private final Radio257841 radio;

    Radio257841StreamInfoListener(Radio257841 radio, AudioItem audioItem) {
        this.radio = radio;
        this.track = audioItem;
    }

    @Override
    public final void onResult(ShoutcastInfo metadata) {
        // The item stored at construction pairs the metadata with its track. A null metadata value
        // is passed on as it is.
        this.radio.fetchTrackInfo(this.track, metadata);
    }

    /**
     * Only info levels -3 and -1 keep the html; all other levels are ignored.
     */
    @Override
    public final void onError(String html, int infoLevel) {
        switch (infoLevel) {
            case -3:
            case -1:
                this.radio.lastBadHtml = html;
                // The return leaves the method; any other level runs past the switch with no
                // change.
                return;
        }
    }
}
