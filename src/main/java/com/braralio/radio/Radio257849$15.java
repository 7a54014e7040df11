package com.braralio.radio;

/**
 * Bound to one audio item; metadata for it is passed on together with that item.
 */
final class Radio257849$15
implements MetadataFetchTask.TrackListener {
    final Radio257849 radio;
    final AudioItem item;

    Radio257849$15(Radio257849 radio, AudioItem audioItem) {
        this.radio = radio;
        this.item = audioItem;
    }

    @Override
    public final void onMetadata(TrackMetadata trackMetadata) {
        Radio257849.access$3100(this.radio, this.item, trackMetadata);
    }

    @Override
    public final void onMessage(String string, int n) {
        // Only codes -3 and -1 store the message; any other code is ignored.
        if (n == -3 || n == -1) {
            this.radio.metadataMessage = string;
            return;
        }
    }
}
