package com.braralio.radio;

final class Radio257960TrackListener implements MetadataFetchTask.TrackListener {
    final Radio257960 owner;
    final AudioItem item;
    Radio257960TrackListener(Radio257960 radio, AudioItem item) { this.owner = radio; this.item = item; }

    @Override
    public final void onTrackMetadata(TrackMetadata trackMetadata) {
        Radio257960.access$3100(owner, item, trackMetadata);
    }

    @Override
    public final void onFailure(String badHtml, int status) {
        // Only statuses -3 and -1 keep the failing HTML on the owner; all others are dropped.
        switch (status) {

        case -3:
        case -1:
            owner.lastBadHtml = badHtml;
            break;
        }
    }

}
