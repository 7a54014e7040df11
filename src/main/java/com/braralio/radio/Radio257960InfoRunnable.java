/*
 * When run, it fills the owner's track-info fields from the AudioItem alone and shows dialog 2. It
 * first dismisses dialog 3 and clears the pending task and item, so no lookup is left outstanding.
 * Artist, album, year and shoutcast are blanked by one chained assignment, and scrolling resets to
 * the top.
 */
package com.braralio.radio;

final class Radio257960InfoRunnable implements Runnable {
    final Radio257960 owner;
    final AudioItem item;

    Radio257960InfoRunnable(Radio257960 radio, AudioItem item) {
        this.owner = radio;
        this.item = item;

    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.pendingTrackInfoTask = null;
        owner.pendingTrackInfoItem = null;

        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist =
        owner.trackInfoAlbum =
        owner.trackInfoYear =
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;

        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;

        owner.showDialog(2);
    }

}
