/*
 * Track info listener for one audio item that removes dialog 3, fills the podcast's track info
 * fields from the item and the received TrackInfo, refreshes the views, then shows dialog 2.
 */
package com.mivorio.dev430593.app473830;

final class Podcast18265$16
  implements TrackInfoListener
{

    final Podcast18265 podcast;

    final AudioItem item;

    Podcast18265$16(Podcast18265 podcast, AudioItem audioitem)
    {
        this.podcast = podcast;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        podcast.removeDialog(3);
        Podcast18265.clearTrackInfo(podcast);
        podcast.trackInfoTitle = item.title;
        // A null TrackInfo still shows the dialog, with empty artist, album and year; title and
        // description always come from the item.
        if(trackinfo != null)
        {
            podcast.trackInfoArtist = trackinfo.artist;
            podcast.trackInfoAlbum = trackinfo.album;
            podcast.trackInfoYear = trackinfo.year;
        } else
        {
            podcast.trackInfoArtist = "";
            podcast.trackInfoAlbum = "";
            podcast.trackInfoYear = "";
        }
        podcast.trackInfoShoutcast = "";
        podcast.trackInfoDescription = item.description;
        Podcast18265.refreshTrackInfoViews(podcast);
        podcast.showingTrackInfo = true;
        Podcast18265.resetTrackInfoState(podcast);
        podcast.showDialog(2);
    }
}
