/*
 * Value type for one playable sound: a source uri, a TrackType, and display texts, some of them
 * set after construction. Two items count as the same source when uri and type match, whatever
 * their texts. It writes and reads itself through Parcel, so instances can pass between
 * components.
 */
package com.Lorvorix.FreeAnimalSoundRingtone;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

/**
 * One sound of a playlist: where it is played from, what kind of source it is and the texts shown
 * for it. Parcelable, so it can travel in intents and saved state.
 */
public class AudioItem implements Parcelable {

    /**
     * The kinds of entries of a soundboard's track types array, named there in lower case
     * ("asset", "remote", "stream", "m3u", "pls"). M3U and PLS entries are playlist files that
     * are expanded into their entries.
     */
    public enum TrackType {
        ASSET, REMOTE, STREAM, M3U, PLS;

        public boolean isLiveStream() {
            return this == STREAM;
        }

        public boolean isPlaylistFile() {
            return this == M3U || this == PLS;
        }

        /** Reads a track types array entry; an empty or unknown one is an asset. */
        public static TrackType parse(final String name) {
            try {
                // Locale.US keeps the case mapping independent of the device language; for
                // example, " Remote " becomes REMOTE.
                return valueOf(name.trim().toUpperCase(Locale.US));
            } catch (RuntimeException e) {
                // A null name throws NullPointerException and an unknown one
                // IllegalArgumentException, and both end up here.
                return ASSET;
            }
        }
    }

    public String uri;
    public String title;
    public String description;
    public TrackType type;
    public String artist;
    public String album;
    public String year;
    /** Stream info (e.g. its bit rate) shown after the title. */
    public String shoutcast;

    public AudioItem(final String uri, final String title, final String description, final TrackType type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    /** An item that matches no real one. */
    public static AudioItem empty() {
        return new AudioItem("", "", "", TrackType.ASSET);
    }

    public boolean isAsset() {
        return type == TrackType.ASSET;
    }

    public boolean isRemote() {
        // Every type other than ASSET counts as remote, including STREAM and the playlist files.
        return !isAsset();
    }

    /** Only files fetched over HTTP can be kept in the download cache. */
    public boolean isCacheable() {
        // The prefix test accepts both http and https URLs, and a null uri is never cacheable.
        return isRemote() && uri != null && uri.startsWith("http");
    }

    /** Same source: same uri and type. */
    public boolean matches(final AudioItem other) {
        // Titles and other texts are ignored, and two null uris of the same type match.
        return other != null && type == other.type && (uri == null ? other.uri == null : uri.equals(other.uri));
    }

    public static boolean same(final AudioItem a, final AudioItem b) {
        // Two nulls are the same, but a null and a non-null item never are.
        return a == b || (a != null && a.matches(b));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel out, final int flags) {
        // The write order here must match the reads in CREATOR, because Parcel values carry no
        // names.
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(type.name());
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        out.writeString(shoutcast);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(final Parcel in) {
            // The type travels as its enum name and is restored with valueOf.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(),
                    TrackType.valueOf(in.readString()));
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            item.shoutcast = in.readString();
            return item;
        }

        @Override
        public AudioItem[] newArray(final int size) {
            return new AudioItem[size];
        }
    };
}
