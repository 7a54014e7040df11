package com.braralio.radio;

/**
 * Shows the track info dialog using only the AudioItem's own details.
 */
final class TrackInfoFallbackTask implements Runnable {

    final AudioItem item;
    final Radio257956 radio;

    TrackInfoFallbackTask(Radio257956 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        // Clears dialog 3 and old values before showing dialog 2.
        radio.removeDialog(3);
        radio.trackInfoTask = null;
        radio.trackInfoItem = null;

        // Fall back to the AudioItem metadata that came with the playlist.
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;

        radio.trackInfoScrollY = 0;
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
