package com.braralio.radio;

/**
 * Like the track-info callback, but with no fetched info: only title and description are filled;
 * everything else is blank.
 */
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
        Radio257960.access$5200(owner);
        Radio257960.access$5400(owner);

        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist =
        owner.trackInfoAlbum =
        owner.trackInfoYear =
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;

        Radio257960.access$5000(owner);
        owner.showingTrackInfo = true;

        owner.showDialog(2);
    }

}
