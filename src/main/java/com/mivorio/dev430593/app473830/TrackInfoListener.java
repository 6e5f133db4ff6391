package com.mivorio.dev430593.app473830;

/**
 * Receives the result of a track-info task on the main thread: the info found,
 * ShoutcastInfo.empty() when there was none, or null when it could not be read.
 */
public interface TrackInfoListener
{
    void onTrackInfo(ShoutcastInfo info);
}
