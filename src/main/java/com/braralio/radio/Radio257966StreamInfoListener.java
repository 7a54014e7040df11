/*
 * Relays a stream-info fetch for one item back to the Radio257966 activity: a result goes on to
 * fetchTrackInfo with the stored item, while an error can only update the activity's lastBadHtml.
 */
package com.braralio.radio;

/**
 * Keeps the response text only for error codes -3 and -1; a result goes straight to
 * fetchTrackInfo.
 */
final class Radio257966StreamInfoListener
  implements StreamInfoTask.ResultListener
{
  final Radio257966 activity;
  final AudioItem item;

  Radio257966StreamInfoListener(Radio257966 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onError(String streamUrl, int code)
  {
    // Only keep the response for these two error codes
    if (code != -3 && code != -1)
      return;
    // The value stored is the streamUrl argument itself; other codes leave the earlier value in
    // place.
    this.activity.lastBadHtml = streamUrl;
  }

  @Override
  public final void onResult(ShoutcastInfo info)
  {
    this.activity.fetchTrackInfo(this.item, info);
  }
}
