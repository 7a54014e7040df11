/*
 * Connects a StreamInfoTask lookup back to Radio257964. A ShoutcastInfo result goes to
 * showTrackInfo with the bound AudioItem, and the error path keeps text for two codes only.
 */
package com.braralio.radio;

final class Radio257964StreamInfoListener implements StreamInfoTask.ResultListener {

	/** Fields. */
	final Radio257964 radio;
	final AudioItem item;

	/** Constructor. */
	Radio257964StreamInfoListener(Radio257964 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	
	/** Implement methods of StreamInfoTask.ResultListener interface. */
	@Override
	public final void onResult(ShoutcastInfo trackMetadata) {
		radio.showTrackInfo(item, trackMetadata);
	}

	@Override
	public final void onError(String metadata, int metadataAge) {
		// Only codes -3 and -1 keep the raw metadata in lastBadHtml; other codes are ignored.
		switch (metadataAge) {
			// Case -3 falls through to -1, so both codes store the same field and a later error
			// replaces an earlier one.
			case -3:
			case -1:
				radio.lastBadHtml = metadata;
				break;
		}
	}
}
