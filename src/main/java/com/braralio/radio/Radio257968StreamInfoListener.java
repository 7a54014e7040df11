/*
 * Receives the outcome of a stream-info fetch for one item on Radio257968. A result goes to
 * showTrackInfo together with the stored item, and an error can only update lastBadHtml.
 */
package com.braralio.radio;

final class Radio257968StreamInfoListener implements StreamInfoTask.ResultListener {
    final Radio257968 radio;
    final AudioItem trackItem;

    Radio257968StreamInfoListener(Radio257968 radio, AudioItem audioItem) {
        this.radio = radio;
        this.trackItem = audioItem;
    }

    @Override
    public final void onResult(ShoutcastInfo shoutcastInfo) {
        this.radio.showTrackInfo(this.trackItem, shoutcastInfo);
    }

    /**
     * Only codes -3 and -1 store the message in lastBadHtml; all other codes are ignored.
     */
    @Override
    public final void onError(String streamUrl, int code) {
        switch (code) {
            case -3: 
            case -1: {
                // The value stored is the streamUrl argument itself.
                this.radio.lastBadHtml = streamUrl;
                return;
            }
        }
    }
}
