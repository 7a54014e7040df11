/*
 * Connects one stream-info fetch to the activity: the item captured at construction travels with
 * the result to showTrackInfo, so every fetch needs its own listener instance. A failure opens
 * nothing and can only record the returned HTML in lastBadHtml.
 */
package com.braralio.radio;

/**
 * Listener tied to one item; a result is passed to showTrackInfo together with that item.
 */
final class Radio257814StreamInfoListener implements StreamInfoTask.ResultListener {
  final Radio257814 radio;
  final AudioItem item;

  Radio257814StreamInfoListener(Radio257814 radio, AudioItem item)
  {
    this.radio = radio;
    this.item = item;
  }

  @Override
  public final void onResult(ShoutcastInfo metadata)
  {
    this.radio.showTrackInfo(this.item, metadata);
  }

  @Override
  public final void onError(String html, int code)
  {
    // Only codes -3 and -1 keep the HTML; other codes are ignored.
    if ((code == -3) || (code == -1))
      this.radio.lastBadHtml = html;
  }
}
