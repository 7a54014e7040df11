/*
 * Listener bound to one item: a fetched ShoutcastInfo goes to the activity's showTrackInfo with
 * that item, and a failure opens nothing and at most records the returned HTML.
 */
package com.braralio.radio;

final class Radio257815StreamInfoListener implements StreamInfoTask.ResultListener {
  /**
   * Both fields are fixed at construction, so each fetch needs its own listener.
   */
  final Radio257815 radio;
  final AudioItem item;

  Radio257815StreamInfoListener( final Radio257815 radio, AudioItem item) {
    this.radio = radio;
    this.item = item;
  }

  @Override
  public final void onResult( ShoutcastInfo info) {
    radio.showTrackInfo( item, info);
  }

  @Override
  public final void onError( String lastBadHtml, int removeDialogId) {
    // Only codes -3 and -1 keep the bad html. Any other code drops it.
    switch( removeDialogId) {
      case -3:
      case -1:
        // store the (bad) html
        radio.lastBadHtml = lastBadHtml;
        break;
      default:
        break;
    }
  }

}
