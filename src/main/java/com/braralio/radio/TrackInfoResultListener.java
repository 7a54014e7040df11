/*
 * Listener for a StreamInfoTask that hands a successful result to the owner's showTrackInfo
 * together with the item given at construction, while an error only records the returned HTML on
 * the owner.
 */
package com.braralio.radio;

final class TrackInfoResultListener implements StreamInfoTask.ResultListener {
  private final Radio257832 owner;
  private final AudioItem item;
  
  TrackInfoResultListener(Radio257832 owner, AudioItem item) {
    this.owner = owner;
    this.item = item;
  }
 
  @Override
  public final void onResult(ShoutcastInfo metadata) {
    owner.showTrackInfo(this.item, metadata);
  }
  
  @Override
  public final void onError(String html, int errorCode) {
    // Only these error codes keep the returned text.
    switch(errorCode) {
      case -3:
      case -1:
        owner.lastBadHtml = html;
        break;
    }
  }
}
