package com.braralio.radio;

final class Radio257962StreamInfoListener
  implements StreamInfoTask.ResultListener
{
  final Radio257962 radio;
  final AudioItem item;

  Radio257962StreamInfoListener(Radio257962 paramRadio257962, AudioItem paramAudioItem)
  {
    radio = paramRadio257962;
    item = paramAudioItem;
  }

  @Override
  public final void onResult(ShoutcastInfo paramTrackMetadata)
  {
    radio.showTrackInfo(item, paramTrackMetadata);
  }

  @Override
  public final void onError(String paramString, int paramInt)
  {
    // Only codes -3 and -1 keep the failure text in lastFailedHtml; other codes are ignored.
    if ((paramInt == -3) || (paramInt == -1))
      radio.lastFailedHtml = paramString;
  }
}
