package com.braralio.radio;

final class Radio257846$15 implements MetadataFetchTask.ResultListener {
	final Radio257846 radio;
	final AudioItem item;
	
	Radio257846$15(Radio257846 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	
	@Override
	public final void onSuccess(TrackMetadata metadata) {
		Radio257846.access$3100(radio, item, metadata);
	}

	@Override
	public final void onFailure(String result, int errorCode) {
		// Only error codes -3 and -1 store result as lastBadUrl. Other failures leave it
		// unchanged.
		if (errorCode != -3 && errorCode != -1)
			return;
		radio.lastBadUrl = result;
	}
}
