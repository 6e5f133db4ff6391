/*
 * A Runnable that shows track info for one item without looking anything up. It removes dialog 3
 * and fills the activity's fields with the item's title and description. Artist, album, year and
 * shoutcast are set to empty, then the views are refreshed and dialog 2 is shown.
 */
package com.mivorio.dev430593.app473830;

final class Podcast20866$17 implements Runnable
{
    final Podcast20866 outer;
    final AudioItem val$item;

    Podcast20866$17(Podcast20866 podcastActivity, AudioItem item)
    {
        outer= podcastActivity;
        val$item= item;
    }

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        Podcast20866.resetTrackInfo(outer);
        Podcast20866.dismissTrackInfoDialog(outer);
        outer.trackTitle= val$item.title;
        outer.trackArtist= "";
        outer.trackAlbum= "";
        outer.trackYear= "";
        outer.trackShoutcast= "";
        outer.trackDescription= val$item.description;
        Podcast20866.updateTrackInfoViews(outer);
        outer.showingTrackInfo= true;
        outer.showDialog(2);
    }
}
