package com.mivorio.dev430593.app473830;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/**
 * Base of the track-info tasks: each reads in the background and hands its result to a
 * TrackInfoListener on the main thread. A cancelled task reports nothing. Its parameter (a URL
 * or an asset's descriptor) is an Object, so a task held as a plain MetadataTask can be started.
 */
public abstract class MetadataTask extends AsyncTask<Object, Void, ShoutcastInfo>
{
    protected final TrackInfoListener listener;

    protected MetadataTask(TrackInfoListener listener)
    {
        this.listener = listener;
    }

    @Override
    protected void onPostExecute(ShoutcastInfo info)
    {
        if (listener != null) {
            listener.onTrackInfo(info);
        }
    }

    /**
     * Title, artist, album and year of the source the retriever was set to; empty() when it has
     * none of them.
     */
    static ShoutcastInfo readTags(MediaMetadataRetriever retriever)
    {
        ShoutcastInfo info = new ShoutcastInfo();
        info.songTitle = tag(retriever, MediaMetadataRetriever.METADATA_KEY_TITLE);
        info.artist = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST);
        info.album = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM);
        info.year = tag(retriever, MediaMetadataRetriever.METADATA_KEY_YEAR);
        if (info.songTitle.length() == 0 && info.artist.length() == 0
                && info.album.length() == 0 && info.year.length() == 0) {
            return ShoutcastInfo.empty();
        }
        return info;
    }

    private static String tag(MediaMetadataRetriever retriever, int key)
    {
        String value = retriever.extractMetadata(key);
        return value != null ? value.trim() : "";
    }
}
