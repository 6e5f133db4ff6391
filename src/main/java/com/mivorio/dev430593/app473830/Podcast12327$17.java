/*
 * Shows dialog 2 after removing dialog 3, in the same steps as Podcast12327$16 but with no lookup
 * result. Only the track's title and description are filled in; artist, album, year and the
 * Shoutcast field are left blank.
 */
package com.mivorio.dev430593.app473830;

final class Podcast12327$17 implements Runnable {
    final Podcast12327 podcast;
    final AudioItem track;

    Podcast12327$17( Podcast12327 activity, AudioItem audioItem )
    {
        podcast = activity;
        track = audioItem;
    }

    @Override
    public final void run()
    {
        podcast.removeDialog( 3 );
        podcast.clearTrackInfo();
        podcast.trackInfoTitle = track.title;
        podcast.trackInfoArtist = "";
        podcast.trackInfoAlbum = "";
        podcast.trackInfoYear = "";
        podcast.trackInfoShoutcast = "";
        podcast.trackInfoDescription = track.description;
        podcast.updateTrackInfoViews();
        podcast.showingTrackInfo = true;
        podcast.refreshTrackInfoDisplay();
        podcast.showDialog( 2 );
    }
}
