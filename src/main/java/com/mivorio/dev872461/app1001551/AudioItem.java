/*
 * One track of a playlist: its title, description and file name (a file in the playlist's asset
 * folder, or a URL for a remote file or a live stream), with the artist, album and year shown
 * when it is shared. It travels in bundles and intents as a Parcelable.
 */
package com.mivorio.dev872461.app1001551;

import android.os.Parcel;
import android.os.Parcelable;

public class AudioItem implements Parcelable {
    /** Where the track comes from; the _track_types arrays hold these names. */
    public enum Type {
        ASSET, REMOTE, LIVE_STREAM;

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }
    }

    private static final AudioItem EMPTY = new AudioItem("", "", "", Type.ASSET);

    public final String title;
    public final String description;
    public final String fileName;
    public final Type type;
    public String artist = "";
    public String album = "";
    public String year = "";

    public AudioItem(String title, String description, String fileName, Type type) {
        this.title = title;
        this.description = description;
        this.fileName = fileName;
        this.type = type;
    }

    /** The item that stands for no track. */
    public static AudioItem empty() {
        return EMPTY;
    }

    public boolean hasUrl() {
        return (fileName != null) && (fileName.startsWith("http://") || fileName.startsWith("https://"));
    }

    /** A remote file or a live stream, played from its URL. */
    public boolean isRemote() {
        return type != Type.ASSET;
    }

    public boolean isAsset() {
        return type == Type.ASSET;
    }

    /** The same track: same file and type, whatever the texts. */
    public boolean isSameAs(AudioItem other) {
        return (other != null) && (type == other.type) && equal(fileName, other.fileName);
    }

    /** Both null, or the same track with the same texts. */
    public static boolean areEqual(AudioItem a, AudioItem b) {
        if ((a == null) || (b == null)) {
            return a == b;
        }
        return a.isSameAs(b) && equal(a.title, b.title) && equal(a.description, b.description)
                && equal(a.artist, b.artist) && equal(a.album, b.album) && equal(a.year, b.year);
    }

    private static boolean equal(String a, String b) {
        return (a == null) ? (b == null) : a.equals(b);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(title);
        out.writeString(description);
        out.writeString(fileName);
        out.writeString(type.name());
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), Type.valueOf(in.readString()));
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
