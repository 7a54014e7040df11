/*
 * A Runnable that clears the owner's pending task and item, fills its track-info fields without
 * any lookup result, resets the scroll to 0 and replaces the progress dialog 3 with dialog 2.
 */
package com.braralio.radio;

final class Radio257835TrackInfoFallback
implements Runnable
{
	final Radio257835 radio;
	final AudioItem item;

	Radio257835TrackInfoFallback(Radio257835 radio, AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}

	@Override
	final public void run()
	{
		// Shows the track info dialog with only the item's title and description, leaving the
		// other fields empty.
		radio.removeDialog(3);
		radio.pendingTrackInfoTask = null;
		radio.pendingTrackInfoItem = null;
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.trackInfoScrollY = 0;
		radio.showingTrackInfo = true;
		radio. showDialog(2);
	}
}
