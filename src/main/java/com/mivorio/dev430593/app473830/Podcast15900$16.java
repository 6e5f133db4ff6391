/*
 * Track-info callback that closes dialog 3, clears the host's track-info state and fills it for
 * one item, then shows dialog 2. Title and description always come from the item; artist, album
 * and year come from trackInfo. The fields are set before refreshTrackInfoViews, and
 * showingTrackInfo and prepareTrackInfoDialog come before showDialog.
 */
package com.mivorio.dev430593.app473830;

final class Podcast15900$16
    implements TrackInfoListener
{

    final Podcast15900 this$0;
    final AudioItem val$item;

    Podcast15900$16(Podcast15900 podcast, AudioItem item)
    {
        this$0 = podcast;
        val$item = item;
    }

    @Override
    public final void onTrackInfoReceived(TrackInfo trackInfo)
    {
        this$0.removeDialog(3);
        this$0.resetTrackInfoState();
        this$0.trackInfoTitle = val$item.title;
        // A null trackInfo still shows the dialog, with artist, album and year left as empty
        // strings.
        if (trackInfo != null)
        {
            this$0.trackInfoArtist = trackInfo.artist;
            this$0.trackInfoAlbum = trackInfo.album;
            this$0.trackInfoYear = trackInfo.year;
        } else
        {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        this$0.refreshTrackInfoViews();
        this$0.showingTrackInfo = true;
        this$0.prepareTrackInfoDialog();
        this$0.showDialog(2);
    }
}
