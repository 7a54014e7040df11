/*
 * Copies an AudioItem's title and description into the track info fields of a Radio257841 and
 * opens dialog 2. The constructor only stores the two references; all the work happens in run. run
 * changes dialogs, so it belongs on the UI thread, for instance posted through a Handler.
 */
package com.braralio.radio;

final class Radio257841TrackInfoFallback implements Runnable {
    final AudioItem track;
    private final Radio257841 radio;

    Radio257841TrackInfoFallback(Radio257841 radio, AudioItem audioItem) {
        this.radio = radio;
        this.track = audioItem;
    }

    /**
     * This is the fallback when no metadata is used. Only the title and description come from the
     * track; every other field is blanked.
     */
    @Override
    public final void run() {
        this.radio.removeDialog(3);
        this.radio.pendingTrack = null;
        this.radio.trackInfoTask = null;
        this.radio.trackTitle = this.track.title;
        this.radio.trackArtist = "";
        this.radio.trackAlbum = "";
        this.radio.trackYear = "";
        this.radio.trackShoutcast = "";
        this.radio.trackDescription = this.track.description;
        // Zero puts the sheet back at the top for the new track.
        this.radio.trackInfoScrollY = 0;
        this.radio.showingTrackInfo = true;
        this.radio.showDialog(2);
    }
}
