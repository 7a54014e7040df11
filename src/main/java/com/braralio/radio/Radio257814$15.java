package com.braralio.radio;

/**
 * Listener tied to one item; a result is passed to showTrackInfo together with that item.
 */
final class Radio257814$15 implements StreamInfoTask.ResultListener {
  final /* synthetic */ Radio257814 this$0;
  final /* synthetic */ AudioItem val$item;

  Radio257814$15(Radio257814 radio, AudioItem item)
  {
    this.this$0 = radio;
    this.val$item = item;
  }

  @Override
  public final void onResult(ShoutcastInfo metadata)
  {
    this.this$0.showTrackInfo(this.val$item, metadata);
  }

  @Override
  public final void onError(String html, int code)
  {
    // Only codes -3 and -1 keep the HTML; other codes are ignored.
    if ((code == -3) || (code == -1))
      this.this$0.lastBadHtml = html;
  }
}
