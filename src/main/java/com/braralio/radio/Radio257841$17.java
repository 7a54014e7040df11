package com.braralio.radio;

final class Radio257841$17 implements Runnable {
    final AudioItem val$track;
    private final Radio257841 val$radio;

    Radio257841$17(Radio257841 radio, AudioItem audioItem) {
        this.val$radio = radio;
        this.val$track = audioItem;
    }

    /**
     * This is the fallback when no metadata is used. Only the title and description come from the
     * track; every other field is blanked.
     */
    @Override
    public final void run() {
        this.val$radio.removeDialog(3);
        this.val$radio.pendingTrack = null;
        this.val$radio.trackInfoTask = null;
        this.val$radio.trackTitle = this.val$track.title;
        this.val$radio.trackArtist = "";
        this.val$radio.trackAlbum = "";
        this.val$radio.trackYear = "";
        this.val$radio.trackShoutcast = "";
        this.val$radio.trackDescription = this.val$track.description;
        this.val$radio.trackInfoScrollY = 0;
        this.val$radio.showingTrackInfo = true;
        this.val$radio.showDialog(2);
    }
}
