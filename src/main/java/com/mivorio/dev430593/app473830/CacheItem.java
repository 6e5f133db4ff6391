package com.mivorio.dev430593.app473830;

import android.content.Context;

import java.io.Serializable;

/**
 * One entry of an AudioCacheMap: the state of a remote track in the cache, the name of its
 * downloaded file in the cache directory, and the saved playback progress.
 */
public class CacheItem implements Serializable
{
    public enum CacheState
    {
        NONE(R.string.status_none),
        QUEUED(R.string.status_queued),
        DOWNLOADING(R.string.status_downloading),
        DOWNLOADED(R.string.status_downloaded),
        CANCELLED(R.string.status_cancelled),
        ERROR(R.string.status_error),
        READY(R.string.status_ready),
        STREAMING(R.string.status_streaming),
        PLAYING(R.string.status_playing),
        PAUSED(R.string.status_paused),
        STOPPED(R.string.status_stopped);

        private final int label;

        CacheState(int label)
        {
            this.label = label;
        }

        // The text the screens show for this state
        public String getLabel(Context context)
        {
            return context.getString(label);
        }
    }

    public CacheState state = CacheState.NONE;
    // Name of the downloaded file inside the cache directory, empty until one is chosen
    public String fileName = "";
    // True while the downloaded file is kept in the cache
    public boolean available;
    int progress;

    static CacheItem empty()
    {
        return new CacheItem();
    }
}
