/*
 * Relays a StreamInfoTask outcome for one AudioItem to Radio257957. Success calls showTrackInfo
 * with the captured item, while errors -3 and -1 record their text in lastBadHtml.
 */
package com.braralio.radio;

final class Radio257957StreamInfoListener implements StreamInfoTask.ResultListener {
    Radio257957StreamInfoListener(Radio257957 radio, AudioItem item) {
        outer = radio;
        audioItem = item;
    }

    @Override
    public final void onResult(ShoutcastInfo info) {
    	outer.showTrackInfo(audioItem, info);
    }

    @Override
    public final void onError(String streamUrl, int code) {
        // The text is stored only for error codes -3 and -1; other codes are ignored.
        if (code != -3 && code != -1) {
            return;
        } else {
        	// Whatever text the task passes with the error is kept here, whatever its parameter
        	// name.
        	outer.lastBadHtml = streamUrl;
            return;
        }
    }

    final Radio257957 outer;
    final AudioItem audioItem;
}
