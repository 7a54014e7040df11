/*
 * Describes one playlist track by URI, title, description and TrackType, plus tag fields that can
 * be filled in later. The classification helpers read only the URI and the type, and matches
 * treats items with the same URI as the same track. Items are passed as Parcelables, with fields
 * written and read in one fixed order.
 */
package com.braralio.radio;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: where it is, what it is called and what kind of track it is.
 */
public class AudioItem implements Parcelable {
    public final String uri;
    public final String title;
    public final String description;
    public final TrackType type;
    /** The track's tags, where they are known; empty otherwise. */
    public String artist = "", album = "", year = "";

    public AudioItem(String uri, String title, String description, TrackType type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    /**
     * Every caller of empty() gets this one instance, so it can be recognised by identity.
     */
    private static final AudioItem EMPTY = new AudioItem("", "", "", TrackType.FILE);

    /** The one item that stands for "no track". */
    public static AudioItem empty() {
        return EMPTY;
    }

    /** A track that can be downloaded into the cache: a file, not a stream. */
    public boolean isCacheable() {
        return !type.isStream();
    }

    /** A track in the app's assets: its URI is a path without a scheme. */
    public boolean isAsset() {
        return !uri.contains("://");
    }

    /** A track whose URI can be shared: a web address. */
    public boolean hasShareableUri() {
        return uri.startsWith("http://") || uri.startsWith("https://");
    }

    /** The same track: the same URI. */
    public boolean matches(AudioItem other) {
        // Title, type and tags are ignored.
        return other != null && uri.equals(other.uri);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        // Written by name, so when the parcel is read back it must match a TrackType constant or
        // valueOf throws.
        out.writeString(type.name());
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // Java evaluates the arguments left to right, so the three reads get uri, title and
            // description in the order writeToParcel wrote them.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), TrackType.valueOf(in.readString()));
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
