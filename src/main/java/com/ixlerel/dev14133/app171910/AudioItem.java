/*
 * Holds one playlist track: its uri, its texts and its type, and lets it pass between components
 * as a Parcelable. Two items count as the same when their uri and type match; titles and the other
 * texts are not compared. Elsewhere, the type decides whether the uri is opened as an asset path
 * or used as given.
 */
package com.ixlerel.dev14133.app171910;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.webkit.URLUtil;

import java.util.Locale;

/**
 * One track of a playlist: where its audio is (uri), what kind of track it is, and its texts.
 */
public class AudioItem implements Parcelable {

    /** The kinds named in a screen's track_types array, in lower case. */
    public enum Type {
        ASSET, FILE, URL, LIVE, LIST;

        public boolean isLive() {
            return this == LIVE;
        }

        public static Type fromName(String name) {
            // A null or empty name gives FILE. Any other name is trimmed and upper-cased with the
            // US locale, so " live " gives LIVE; a name that is not a Type makes valueOf throw
            // IllegalArgumentException.
            return TextUtils.isEmpty(name) ? FILE : valueOf(name.trim().toUpperCase(Locale.US));
        }
    }

    /** Receives the result of a track-info lookup: null or {@link LoadResult#empty()} when none. */
    public interface MetadataResultListener {
        void onMetadataResult(LoadResult result);
    }

    /**
     * Every call to empty() returns this single instance. Its uri is null, so isSameAs never
     * matches it with any item.
     */
    private static final AudioItem EMPTY = new AudioItem(null, "", "", Type.FILE);

    public String uri;
    public String title;
    public String description;
    public String artist;
    public String album;
    public String year;
    public Type type;

    public AudioItem(String uri, String title, String description, Type type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    public static AudioItem empty() {
        return EMPTY;
    }

    public boolean isAsset() {
        return type == Type.ASSET;
    }

    /** An http(s) location: shared with its uri, and may be downloaded. */
    public boolean isRemote() {
        // URLUtil.isNetworkUrl accepts only http and https urls, so asset names and file paths are
        // never treated as remote.
        return URLUtil.isNetworkUrl(uri);
    }

    public boolean isDownloadable() {
        return isRemote();
    }

    public boolean isSameAs(AudioItem other) {
        // A null uri never matches, not even the same object; areSame covers that case by checking
        // identity first.
        return other != null && uri != null && uri.equals(other.uri) && type == other.type;
    }

    public static boolean areSame(AudioItem a, AudioItem b) {
        // Two nulls, or one instance compared with itself, count as the same even when the uri is
        // null.
        return a == b || (a != null && a.isSameAs(b));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The write order here must match the read order in createFromParcel. The type is written
        // by its enum name.
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        out.writeString(type.name());
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // The type is read last, so null stands in for it until the other strings have been
            // read in order.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            item.type = Type.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
