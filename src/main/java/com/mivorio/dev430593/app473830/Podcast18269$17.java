/*
 * Shows track info for one audio item without any fetched details, clearing artist, album, year
 * and shoutcast and taking title and description from the item. Dialog 3 is removed and dialog 2
 * shown, with access$4900 called before the fields are set rather than after access$4500.
 */
package com.mivorio.dev430593.app473830;

final class Podcast18269$17 implements Runnable {
    final Podcast18269 podcast;

    final AudioItem item;

    Podcast18269$17(
        final Podcast18269 podcast,
        final AudioItem item)
    {
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public final void run() {
        podcast.removeDialog(3);
        Podcast18269.access$4700(podcast);
        Podcast18269.access$4900(podcast);
        podcast.trackInfoTitle = item.title;
        podcast.trackInfoArtist = "";
        podcast.trackInfoAlbum = "";
        podcast.trackInfoYear = "";
        podcast.trackInfoShoutcast = "";
        podcast.trackInfoDescription = item.description;
        Podcast18269.access$4500(podcast);
        podcast.showingTrackInfo = true;
        podcast.showDialog(2);
    }
}
