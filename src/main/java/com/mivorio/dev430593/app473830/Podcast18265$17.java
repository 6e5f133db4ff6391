/*
 * Runnable that shows track info for one audio item using only its title and description, with
 * artist, album, year and Shoutcast text set empty, before showing dialog 2.
 */
package com.mivorio.dev430593.app473830;

final class Podcast18265$17
  implements Runnable
{

    final Podcast18265 podcast;

    final AudioItem item;

    Podcast18265$17(Podcast18265 podcast, AudioItem audioitem)
    {
        this.podcast = podcast;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        podcast.removeDialog(3);
        Podcast18265.clearTrackInfo(podcast);
        // Here the state reset runs before the fields are filled and the views refreshed.
        Podcast18265.resetTrackInfoState(podcast);
        podcast.trackInfoTitle = item.title;
        podcast.trackInfoArtist = "";
        podcast.trackInfoAlbum = "";
        podcast.trackInfoYear = "";
        podcast.trackInfoShoutcast = "";
        podcast.trackInfoDescription = item.description;
        Podcast18265.refreshTrackInfoViews(podcast);
        podcast.showingTrackInfo = true;
        podcast.showDialog(2);
    }
}
