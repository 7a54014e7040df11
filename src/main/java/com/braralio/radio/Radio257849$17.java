package com.braralio.radio;

final class Radio257849$17
implements Runnable {
    final Radio257849 radio;
    final AudioItem item;

    Radio257849$17(Radio257849 radio, AudioItem audioItem) {
        this.radio = radio;
        this.item = audioItem;
    }

    /**
     * Used when no track info is available: same fields as a null result, with only title and
     * description from the item.
     */
    @Override
    public final void run() {
        this.radio.removeDialog(3);
        Radio257849.access$5200(this.radio);
        Radio257849.access$5400(this.radio);
        this.radio.infoTitle = this.item.title;
        this.radio.infoArtist = "";
        this.radio.infoAlbum = "";
        this.radio.infoYear = "";
        this.radio.infoComment = "";
        this.radio.infoDescription = this.item.description;
        Radio257849.access$5000(this.radio);
        this.radio.trackInfoReady = true;
        this.radio.showDialog(2);
    }
}
