/*
 * Track record passed between components as a Parcelable. The source type drives the predicates
 * players and downloaders use: isRemote counts LIVE, while isDownloadable accepts only REMOTE.
 * isSameAs compares only source and url, while equals also compares the displayed fields and the
 * duration.
 */
package com.mivorio.dev38828.app424010;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * One track of a playlist. The url is also the key of the track in the audio cache.
 */
public class AudioItem implements Parcelable {

    /**
     * Where a track comes from; the names are the values of R.array.Podcast11993_track_types.
     * A FEED entry is a podcast's RSS feed, which expanding the playlist reads into REMOTE tracks.
     */
    public enum Type {
        REMOTE, LIVE, ASSET, LOCAL, UNAVAILABLE, FEED;

        public boolean isLiveStream() {
            return this == LIVE;
        }
    }

    public String url;
    public String title;
    public String description;
    public String album;
    public String artist;
    public String date;
    public int duration;            // seconds
    public Type source;

    public AudioItem() {
        // A bare item has no url and counts as unavailable, so isRemote, isLocal and
        // isDownloadable are all false for it.
        source = Type.UNAVAILABLE;
    }

    public static AudioItem empty() {
        return new AudioItem();
    }

    public boolean isRemote() {
        return source == Type.REMOTE || source == Type.LIVE;
    }

    public boolean isLocal() {
        return source == Type.LOCAL || source == Type.ASSET;
    }

    public boolean isAsset() {
        return source == Type.ASSET;
    }

    public boolean isLive() {
        return source.isLiveStream();
    }

    public boolean isUnavailable() {
        return source == Type.UNAVAILABLE;
    }

    public boolean isDownloadable() {
        // LIVE streams are remote but never downloadable; a null or empty url is not downloadable
        // either.
        return source == Type.REMOTE && url != null && url.length() > 0;
    }

    /**
     * The same track: same url and same source type.
     */
    public boolean isSameAs(AudioItem other) {
        return other != null && source == other.source && sameUrl(this, other);
    }

    public static boolean sameUrl(AudioItem a, AudioItem b) {
        // Two null urls match, but a null item never matches anything.
        return a != null && b != null && (a.url == null ? b.url == null : a.url.equals(b.url));
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof AudioItem)) {
            return false;
        }
        AudioItem other = (AudioItem) o;
        return isSameAs(other) && duration == other.duration && TextUtils.equals(title, other.title)
                && TextUtils.equals(description, other.description) && TextUtils.equals(album, other.album)
                && TextUtils.equals(artist, other.artist) && TextUtils.equals(date, other.date);
    }

    @Override
    public int hashCode() {
        // Uses only the url, which equal items always share, so equal items hash alike.
        return url == null ? 0 : url.hashCode();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The field order here must match createFromParcel exactly; the source goes as its enum
        // name.
        out.writeString(url);
        out.writeString(title);
        out.writeString(description);
        out.writeString(album);
        out.writeString(artist);
        out.writeString(date);
        out.writeInt(duration);
        out.writeString(source.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem();
            item.url = in.readString();
            item.title = in.readString();
            item.description = in.readString();
            item.album = in.readString();
            item.artist = in.readString();
            item.date = in.readString();
            item.duration = in.readInt();
            // Type.valueOf throws for a name that is not a constant, so writer and reader must
            // agree on the names.
            item.source = Type.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };

    public static class Builder {
        public String url;
        public String title;
        public String description;
        /**
         * Built items default to REMOTE, unlike the UNAVAILABLE of new AudioItem().
         */
        public Type type = Type.REMOTE;

        public AudioItem build() {
            AudioItem item = new AudioItem();
            item.url = url;
            item.title = title;
            item.description = description;
            item.source = type;
            return item;
        }
    }
}
