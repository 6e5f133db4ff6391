/*
 * Receives the result of a Shoutcast info download for one track. On success it hands the info and
 * the track to the activity for display. On error codes -3 or -1 it keeps the returned text in the
 * activity's lastBadHtml, and it ignores other codes.
 */
package com.mivorio.dev430593.app473830;

final class Podcast12327$15 implements ShoutcastInfoLoader.DownloadListener {
    final Podcast12327 podcast;
    final AudioItem track;
    
    Podcast12327$15( Podcast12327 activity, AudioItem audioItem )
    {
        podcast = activity;
        track = audioItem;
    }

    @Override
    public final void onInfoLoaded( ShoutcastInfo shoutcastInfo )
    {
        podcast.showTrackInfo( track, shoutcastInfo );
    }

    @Override
    public final void onError( String s, int i )
    {
        if ( i == -3 || i == -1 )
            podcast.lastBadHtml = s;
    }
}
