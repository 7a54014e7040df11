/*
 * Routes one stream info lookup back to Radio257962. A ShoutcastInfo result goes to showTrackInfo
 * with the bound AudioItem, and error codes -3 and -1 keep their text in lastFailedHtml.
 */
package com.braralio.radio;

final class Radio257962StreamInfoListener
  implements StreamInfoTask.ResultListener
{
  final Radio257962 radio;
  final AudioItem item;

  Radio257962StreamInfoListener(Radio257962 activity, AudioItem audioItem)
  {
    radio = activity;
    item = audioItem;
  }

  /**
   * The item passed on is the one given at construction, not one read from radio when the result
   * arrives.
   */
  @Override
  public final void onResult(ShoutcastInfo trackMetadata)
  {
    radio.showTrackInfo(item, trackMetadata);
  }

  @Override
  public final void onError(String streamUrl, int code)
  {
    // Only codes -3 and -1 keep the failure text in lastFailedHtml; other codes are ignored.
    if ((code == -3) || (code == -1))
      radio.lastFailedHtml = streamUrl;
  }
}
