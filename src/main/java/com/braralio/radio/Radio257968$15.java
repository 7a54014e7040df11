package com.braralio.radio;

final class Radio257968$15 implements StreamInfoTask.ResultListener {
    /* synthetic */ final Radio257968 val$radio;
    /* synthetic */ final AudioItem val$trackItem;

    Radio257968$15(Radio257968 radio257968, AudioItem audioItem) {
        this.val$radio = radio257968;
        this.val$trackItem = audioItem;
    }

    @Override
    public final void onResult(ShoutcastInfo shoutcastInfo) {
        this.val$radio.showTrackInfo(this.val$trackItem, shoutcastInfo);
    }

    /**
     * Only codes -3 and -1 store the message in lastBadHtml; all other codes are ignored.
     */
    @Override
    public final void onError(String str, int n) {
        switch (n) {
            case -3: 
            case -1: {
                this.val$radio.lastBadHtml = str;
                return;
            }
        }
    }
}
