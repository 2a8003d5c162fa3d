package com.bellaria.lagunoerhalimahterbaik;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.Objects;

/**
 * One track of a playlist. Parcelable, so it travels in the saved instance state and in intents.
 */
public class AudioItem implements Parcelable {

    /**
     * The entries of the track types array are these names.
     */
    public enum Type {
        /** A file in the app's assets, under the playlist's folder. */
        ASSET,
        /** A remote audio file (http or https). */
        FILE,
        /** A live stream. */
        STREAM,
        /** A remote M3U playlist, expanded into FILE items by the playlist manager. */
        PLAYLIST;

        public boolean isLiveStream() {
            return this == STREAM;
        }
    }

    public String uri, title, description, artist, album, year;
    public Type type;

    public AudioItem(String uri, String title, String description, Type type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    public boolean isAsset() {
        return type == Type.ASSET;
    }

    /**
     * Only remote files can be downloaded into the cache; a live stream has no end.
     */
    public boolean isCacheable() {
        return type == Type.FILE;
    }

    /**
     * An asset's URI means nothing outside the app.
     */
    public boolean hasShareableUri() {
        return type == Type.FILE || type == Type.STREAM;
    }

    /**
     * An item without a URI, which matches no track.
     */
    public static AudioItem empty() {
        return new AudioItem(null, null, null, Type.ASSET);
    }

    /**
     * Trimmed and percent-decoded, so "a%20b.mp3" and "a b.mp3" compare equal; null gives "".
     */
    public static String normalizeUri(String uri) {
        return uri == null ? "" : Uri.decode(uri.trim());
    }

    /**
     * Whether both name the same track: their normalized URIs match, ignoring case.
     */
    public static boolean areSame(AudioItem a, AudioItem b) {
        if (a == null || b == null) {
            return a == b;
        }
        return a.uri != null && b.uri != null
                && normalizeUri(a.uri).equalsIgnoreCase(normalizeUri(b.uri));
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof AudioItem)) {
            return false;
        }
        AudioItem other = (AudioItem) o;
        return Objects.equals(uri, other.uri) && Objects.equals(title, other.title)
                && Objects.equals(description, other.description) && Objects.equals(artist, other.artist)
                && Objects.equals(album, other.album) && Objects.equals(year, other.year)
                && type == other.type;
    }

    @Override
    public int hashCode() {
        return Objects.hash(uri, title, type);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(uri);
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeString(year);
        dest.writeString(type != null ? type.name() : null);
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            String type = in.readString();
            item.type = type != null ? Type.valueOf(type) : null;
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
