/*
 * Fallback that shows the track-info dialog with no fetched data: it closes dialog 3, resets the
 * state, takes the title and description from the item, blanks artist, album, year and the
 * shoutcast field, refreshes the views and shows dialog 2.
 */
package com.mivorio.dev430593.app473830;

final class Podcast15900$17
    implements Runnable
{

    final Podcast15900 this$0;
    final AudioItem val$item;

    Podcast15900$17(Podcast15900 podcast, AudioItem item)
    {
        this$0 = podcast;
        val$item = item;
    }

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        this$0.resetTrackInfoState();
        this$0.trackInfoTitle = val$item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        this$0.refreshTrackInfoViews();
        this$0.showingTrackInfo = true;
        this$0.prepareTrackInfoDialog();
        this$0.showDialog(2);
    }
}
