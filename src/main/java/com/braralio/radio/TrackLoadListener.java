/*
 * Forwards StreamInfoTask results for one AudioItem to Radio257836. A result shows the track info,
 * errors -1 and -3 keep the returned HTML in lastBadHtml, and any other code is ignored.
 */
package com.braralio.radio;

final class TrackLoadListener implements StreamInfoTask.ResultListener {
	TrackLoadListener(Radio257836 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
	}
	@Override
	public final void onResult(ShoutcastInfo info) {
		this.radio.showTrackInfo(this.item, info);
	}
	@Override
	public final void onError(String html, int error) {
		switch (error) {
			case -3:
			case -1:
				break;
			case -2:
			default:
				return;
		}
		this.radio.lastBadHtml = html;
	}
	private final Radio257836 radio;
	private final AudioItem item;
}
