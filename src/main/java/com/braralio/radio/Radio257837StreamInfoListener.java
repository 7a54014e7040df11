/*
 * Receives a StreamInfoTask outcome for one Radio257837 item. A result goes, with that item, to
 * showTrackInfo, and an error may store the response in lastBadHtml.
 */
package com.braralio.radio;

final class Radio257837StreamInfoListener implements StreamInfoTask.ResultListener {
	final Radio257837 owner;
	final AudioItem audioItem;
	
	Radio257837StreamInfoListener(Radio257837 owner, AudioItem audioItem) {
		this.owner = owner;
		this.audioItem = audioItem;
	}
	
	@Override
	public final void onResult(ShoutcastInfo trackMetadata) {
		// The metadata is passed on without a null check.
		owner.showTrackInfo(audioItem, trackMetadata);
	}

	@Override
	public final void onError(String html, int errorCode) {
		// Only codes -3 and -1 keep the returned HTML in owner.lastBadHtml. All other codes are
		// ignored.
		switch (errorCode) {
		case -3:
		case -1:
				owner.lastBadHtml = html;
				break;
		}
	}

}
