/*
 * Connects one stream-info fetch to its owner: the item fixed at construction goes with the result
 * to showTrackInfo, so each fetch needs its own listener instance.
 */
package com.braralio.radio;

/**
 * Forwards stream info to the owner. Errors leave the owner's display unchanged.
 */
final class Radio257834StreamInfoListener implements StreamInfoTask.ResultListener {

	final Radio257834 owner;
	
	final AudioItem item;
	
	Radio257834StreamInfoListener(Radio257834 owner, AudioItem item){
		this.owner = owner; this.item = item;
	}
	
	@Override
	public void onResult(ShoutcastInfo result) {
		owner.showTrackInfo(item, result);
	}

	@Override
	public void onError(String htmlString, int errorCode) {
		// Only codes -3 and -1 keep the HTML; other errors drop it.
		if (errorCode == -3 || errorCode == -1) {
			owner.lastBadHtml = htmlString;
		}
	}

}
