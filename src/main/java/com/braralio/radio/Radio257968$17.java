package com.braralio.radio;

final class Radio257968$17 implements Runnable {
    /* synthetic */ final Radio257968 val$radio;
    /* synthetic */ final AudioItem val$trackItem;

    Radio257968$17(Radio257968 radio257968, AudioItem audioItem) {
        this.val$radio = radio257968;
        this.val$trackItem = audioItem;
    }

    /**
     * Same display with no track info: only the item's title and description are filled in, and
     * the other fields are cleared.
     */
    @Override
    public final void run() {
        this.val$radio.removeDialog(3);
        this.val$radio.pendingTask = null;
        this.val$radio.pendingItem = null;
        this.val$radio.trackInfoTitle = this.val$trackItem.title;
        this.val$radio.trackInfoArtist = "";
        this.val$radio.trackInfoAlbum = "";
        this.val$radio.trackInfoYear = "";
        this.val$radio.trackInfoShoutcast = "";
        this.val$radio.trackInfoDescription = this.val$trackItem.description;
        this.val$radio.trackInfoScrollY = 0;
        this.val$radio.showingTrackInfo = true;
        this.val$radio.showDialog(2);
    }
}
