package com.mivorio.dev430593.app473830;

/**
 * Read access to the cache state of tracks, as the lists show it.
 */
public interface CacheSnapshot
{
    int getProgress(String uri);

    CacheItem.CacheState getState(String uri);

    interface StatusCallback
    {
        void onStatusChanged(String uri, CacheItem.CacheState state);
    }
}
