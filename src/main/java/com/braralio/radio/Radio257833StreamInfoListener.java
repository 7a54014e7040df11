/*
 * Per-item listener that returns a fetched ShoutcastInfo to the activity's showTrackInfo with the
 * item it was built for; a failure shows nothing and at most records the HTML.
 */
package com.braralio.radio;

final class Radio257833StreamInfoListener implements StreamInfoTask.ResultListener
{
  final Radio257833 radio;
  final AudioItem item;

  Radio257833StreamInfoListener(Radio257833 radio, AudioItem item)
  {
    this.radio = radio;
    this.item = item;
  }

  @Override
  public final void onResult(ShoutcastInfo shoutcastInfo)
  {
    this.radio.showTrackInfo(this.item, shoutcastInfo);
  }

  @Override
  public final void onError(String html, int code)
  {
    // Only codes -3 and -1 keep the returned HTML. Other failures discard it.
    if ((code == -3) || (code == -1))
      this.radio.lastBadHtml = html;
  }
}
