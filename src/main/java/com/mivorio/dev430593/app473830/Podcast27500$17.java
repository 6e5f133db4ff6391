/*
 * Runnable that shows dialog 2 with only the item's title and description, setting the artist,
 * album, year and Shoutcast fields to empty strings before the views are refreshed.
 */
package com.mivorio.dev430593.app473830;

final class TrackInfoFallbackTask implements Runnable {
    final Podcast27500 podcast;
    final AudioItem item;

    TrackInfoFallbackTask(Podcast27500 podcast, AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }

    /**
     * Same fields as a null result in TrackInfoLoadedListener.
     */
    @Override
    public final void run() {
        // Show only the title and description
        podcast.removeDialog(3);
        podcast.clearTrackInfo();
        // Title and description come from the item, the only data this task holds.
        podcast.trackInfoTitle = item.title;
        podcast.trackInfoArtist = "";
        podcast.trackInfoAlbum = "";
        podcast.trackInfoYear = "";
        podcast.trackInfoShoutcast = "";
        podcast.trackInfoDescription = item.description;
        podcast.refreshTrackInfoViews();
        podcast.showingTrackInfo = true;
        podcast.prepareTrackInfoDialog();
        podcast.showDialog(2);
    }
}
