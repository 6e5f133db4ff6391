/*
 * Runnable that shows dialog 2 using track info taken only from the audio item: title and
 * description come from the item, and artist, album, year and shoutcast are set to empty strings.
 */
package com.mivorio.dev430593.app473830;

final class TrackInfoFallback implements Runnable {
    final AudioItem item;
    final Podcast18264 podcast;

    TrackInfoFallback(Podcast18264 podcast, AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public final void run() {
        podcast.removeDialog(3);
        Podcast18264.resetTrackInfo(podcast);
        Podcast18264.clearTrackInfoFields(podcast);
        podcast.trackInfoTitle = item.title;
        podcast.trackInfoArtist = "";
        podcast.trackInfoAlbum = "";
        podcast.trackInfoYear = "";
        podcast.trackInfoShoutcast = "";
        podcast.trackInfoDescription = item.description;
        // The views are refreshed only after every field is assigned, and showingTrackInfo is set
        // before dialog 2 is shown.
        Podcast18264.refreshTrackInfoViews(podcast);
        podcast.showingTrackInfo = true;
        podcast.showDialog(2);
    }
}
