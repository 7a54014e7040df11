package com.braralio.radio;

final class Radio257841$15 implements StreamInfoTask.ResultListener {
    final AudioItem val$track;
    private final Radio257841 val$radio;

    Radio257841$15(Radio257841 radio, AudioItem audioItem) {
        this.val$radio = radio;
        this.val$track = audioItem;
    }

    @Override
    public final void onResult(ShoutcastInfo metadata) {
        this.val$radio.fetchTrackInfo(this.val$track, metadata);
    }

    /**
     * Only info levels -3 and -1 keep the html; all other levels are ignored.
     */
    @Override
    public final void onError(String html, int infoLevel) {
        switch (infoLevel) {
            case -3:
            case -1:
                this.val$radio.lastBadHtml = html;
                return;
        }
    }
}
