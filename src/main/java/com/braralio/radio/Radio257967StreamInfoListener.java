/*
 * Callback for a stream-info fetch started for one item in Radio257967. On success it hands the
 * item and the fetched ShoutcastInfo to showTrackInfoDialog, and on failure it may record the
 * streamUrl argument in lastBadHtml.
 */
package com.braralio.radio;

/**
 * Receives the metadata fetched for an audio item.
 */
final class Radio257967StreamInfoListener implements StreamInfoTask.ResultListener {
  /**
   * The activity whose lastBadHtml and showTrackInfoDialog this listener uses.
   */
  private final Radio257967 radio;
  private final AudioItem i;
  Radio257967StreamInfoListener(Radio257967 radio, AudioItem item) {
    this.radio = radio;
    this.i = item;
  }
  @Override
  public final void onError(String streamUrl, int status) {
    // The text is kept only for statuses -3 and -1.
    if (status != -3 && status != -1) {
      return;
    }
    // Any other status leaves lastBadHtml holding its earlier value.
    radio.lastBadHtml = streamUrl;
  }
  @Override
  public final void onResult(ShoutcastInfo info) {
    // Passes along the item this listener was created for.
    radio.showTrackInfoDialog(i, info);
  }
}
