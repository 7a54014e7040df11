/*
 * Receives the outcome of a StreamInfoTask for one AudioItem on behalf of Radio257858. A result is
 * passed with that item to showTrackInfo, and certain failures leave their HTML in the activity's
 * lastBadHtml.
 */
package com.braralio.radio;

final class Radio257858StreamInfoListener implements StreamInfoTask.ResultListener {
   final Radio257858 radio;
   final AudioItem item;

   Radio257858StreamInfoListener(Radio257858 radio, AudioItem item) {
      this.radio = radio;
      this.item = item;
   }

   @Override
   public final void onResult(ShoutcastInfo metadata) {
      this.radio.showTrackInfo(this.item, metadata);
   }

   @Override
   public final void onError(String html, int errorCode) {
      // Only codes -3 and -1 keep the returned HTML; every other code is ignored.
      switch(errorCode) {
         case -3:
         case -1:
            this.radio.lastBadHtml = html;
         default:
      }
   }
}
