/*
 * Fills the activity's track-info fields once a track-info lookup finishes, then shows dialog 2
 * after removing dialog 3. Title and description always come from the track, while artist, album
 * and year come from the result.
 */
package com.mivorio.dev430593.app473830;

final class Podcast12327$16 implements TrackInfoListener {
    final Podcast12327 podcast;
    final AudioItem track;

    Podcast12327$16( Podcast12327 activity, AudioItem audioItem )
    {
        podcast = activity;
        track = audioItem;
    }

    @Override
    public final void onTrackInfoLoaded( TrackInfo trackInfo )
    {
        podcast.removeDialog( 3 );
        podcast.clearTrackInfo();
        podcast.trackInfoTitle = track.title;
        // A null result still opens the dialog, with artist, album and year blank and only title
        // and description filled.
        if ( trackInfo != null )
        {
            podcast.trackInfoArtist = trackInfo.artist;
            podcast.trackInfoAlbum = trackInfo.album;
            podcast.trackInfoYear = trackInfo.year;
        } else
        {
            podcast.trackInfoArtist = "";
            podcast.trackInfoAlbum = "";
            podcast.trackInfoYear = "";
        }
        podcast.trackInfoShoutcast = "";
        podcast.trackInfoDescription = track.description;
        podcast.updateTrackInfoViews();
        podcast.showingTrackInfo = true;
        podcast.refreshTrackInfoDisplay();
        podcast.showDialog( 2 );
    }
}
