package com.mivorio.dev430593.app473830;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: an asset, a local file, a remote file or a live stream.
 */
public class AudioItem implements Parcelable
{
    /**
     * Kind of a playlist entry. A podcast's track types array holds these names as they are
     * ("ASSET", "REMOTE_FILE", ...). An ASSET file is a path below the playlist's asset folder;
     * REMOTE_FILE, LIVE_STREAM and FEED files are full URLs or paths below the stub_host base
     * address. A FEED entry is an RSS feed that the playlist expander turns into one REMOTE_FILE
     * item per episode.
     */
    public enum TrackType
    {
        ASSET, LOCAL_FILE, REMOTE_FILE, LIVE_STREAM, FEED;

        public boolean isLiveStream()
        {
            return this == LIVE_STREAM;
        }
    }

    public String uri;
    public String title;
    public String artist;
    public String album;
    public String year;
    public String description;
    /** Publication date as given in the feed (RFC 822), or empty. */
    public String date;
    /** Duration in seconds, 0 when unknown. */
    public int duration;
    public TrackType type;

    public AudioItem(String uri, String title, String description, TrackType type)
    {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
        this.artist = "";
        this.album = "";
        this.year = "";
        this.date = "";
    }

    public static AudioItem empty()
    {
        return new AudioItem("", "", "", TrackType.REMOTE_FILE);
    }

    /**
     * Two items are the same track when both exist and have the same type and uri.
     */
    public static boolean areSame(AudioItem a, AudioItem b)
    {
        return a != null && a.isSameAs(b);
    }

    public boolean isSameAs(AudioItem other)
    {
        return other != null && type == other.type && uri != null && uri.equals(other.uri);
    }

    public boolean isAsset()
    {
        return type == TrackType.ASSET;
    }

    public boolean isLocalFile()
    {
        return type == TrackType.LOCAL_FILE;
    }

    public boolean isRemote()
    {
        return type == TrackType.REMOTE_FILE || type == TrackType.LIVE_STREAM;
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags)
    {
        out.writeString(uri);
        out.writeString(title);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        out.writeString(description);
        out.writeString(date);
        out.writeInt(duration);
        out.writeString(type.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>()
    {
        @Override
        public AudioItem createFromParcel(Parcel in)
        {
            AudioItem item = new AudioItem(in.readString(), in.readString(), null, null);
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            item.description = in.readString();
            item.date = in.readString();
            item.duration = in.readInt();
            item.type = TrackType.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size)
        {
            return new AudioItem[size];
        }
    };
}
