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

  Radio257966StreamInfoListener(Radio257966 paramRadio257966, AudioItem paramAudioItem)
  {
    this.activity = paramRadio257966;
    this.item = paramAudioItem;
  }

  @Override
  public final void onError(String paramString, int paramInt)
  {
    // Only keep the response for these two error codes
    if (paramInt != -3 && paramInt != -1)
      return;
    this.activity.lastBadHtml = paramString;
  }

  @Override
  public final void onResult(ShoutcastInfo paramShoutcastInfo)
  {
    this.activity.fetchTrackInfo(this.item, paramShoutcastInfo);
  }
}
