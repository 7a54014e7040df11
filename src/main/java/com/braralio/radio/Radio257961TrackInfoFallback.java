/*
 * Runnable that opens Radio257961's track info dialog 2 for one AudioItem when no lookup data can
 * be used. The dialog switch happens when the runnable runs, not when it is created.
 */
package com.braralio.radio;

final class Radio257961TrackInfoFallback
        implements Runnable {
    Radio257961TrackInfoFallback(Radio257961 radio,
                   AudioItem audioItem) {
        this.radio = radio;
        this.item = audioItem;
    }


    final Radio257961 radio;
    final AudioItem item;


    @Override
    public final void run() {
        // Same display path as Radio257961TrackInfoCallback but without lookup data. Only the item's title and
        // description are shown, and every other field is emptied before dialog 2 opens.
        radio.removeDialog(
                3);
        // Clearing trackInfoTask and trackInfoItem ends the pending lookup, so nothing waits on it
        // once the dialog opens.
        radio.trackInfoTask = null;
        radio.trackInfoItem = null;
        radio.trackInfoTitle =
                item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast =
                "";
        radio.trackInfoDescription =
                item.description;
        // Reset so the dialog does not reuse a scroll offset kept from an earlier one.
        radio.trackInfoScrollY = 0;
        radio.showingTrackInfo =
                true;
        radio.showDialog(2);
    }
}
