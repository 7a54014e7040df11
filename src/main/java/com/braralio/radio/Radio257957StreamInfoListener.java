package com.braralio.radio;

final class Radio257957StreamInfoListener implements StreamInfoTask.ResultListener {
    Radio257957StreamInfoListener(Radio257957 radio257957, AudioItem audioItem1) {
        outer = radio257957;
        audioItem = audioItem1;
    }

    @Override
    public final void onResult(ShoutcastInfo shoutcastinfo) {
    	outer.showTrackInfo(audioItem, shoutcastinfo);
    }

    @Override
    public final void onError(String s, int i) {
        // The text is stored only for error codes -3 and -1; other codes are ignored.
        if (i != -3 && i != -1) {
            return;
        } else {
        	outer.lastBadHtml = s;
            return;
        }
    }

    final Radio257957 outer;
    final AudioItem audioItem;
}
