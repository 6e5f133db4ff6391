/*
 * A track-info callback for one audio item. It removes dialog 3, resets the activity's track
 * fields and refills them from the item's title and description and from the received TrackInfo,
 * then refreshes the views and shows dialog 2.
 */
package com.mivorio.dev430593.app473830;

final class Podcast20866$16 implements TrackInfoListener
{
    final Podcast20866 outer;
    final AudioItem val$item;

    Podcast20866$16(Podcast20866 podcastActivity, AudioItem item)
    {
        outer= podcastActivity;
        val$item= item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        outer.removeDialog(3);

        Podcast20866.resetTrackInfo(outer);

        outer.trackTitle= val$item.title;

        // When no info arrived, artist, album and year are set to empty strings rather than left
        // null.
        if(trackInfo != null)
        {
            outer.trackArtist= trackInfo.artist;
            outer.trackAlbum= trackInfo.album;
            outer.trackYear= trackInfo.year;
        }
        else
        {
            outer.trackArtist= "";
            outer.trackAlbum= "";
            outer.trackYear= "";
        }

        outer.trackShoutcast= "";

        outer.trackDescription= val$item.description;

        Podcast20866.updateTrackInfoViews(outer);
        outer.showingTrackInfo= true;
        Podcast20866.dismissTrackInfoDialog(outer);
        outer.showDialog(2);
    }
}
