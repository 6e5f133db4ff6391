/*
 * Listener that, once track info loads for an audio item, removes dialog 3, fills the podcast's
 * track info fields from the item and the loaded info, and shows dialog 2.
 */
package com.mivorio.dev430593.app473830;

final class TrackInfoLoadedListener implements TrackInfoListener {

    final AudioItem item;
    final Podcast18264 podcast;

    TrackInfoLoadedListener(Podcast18264 podcast, AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo info) {
        podcast.removeDialog(3);
        Podcast18264.resetTrackInfo(podcast);
        podcast.trackInfoTitle = item.title;
        // A null info still shows the dialog, with artist, album and year set to empty strings.
        if (info != null) {
            podcast.trackInfoArtist = info.artist;
            podcast.trackInfoAlbum  = info.album;
            podcast.trackInfoYear   = info.year;
        } else {
            podcast.trackInfoArtist = "";
            podcast.trackInfoAlbum = "";
            podcast.trackInfoYear = "";
        }
        podcast.trackInfoShoutcast = "";
        podcast.trackInfoDescription = item.description;
        Podcast18264.refreshTrackInfoViews(podcast);
        podcast.showingTrackInfo = true;
        // Unlike TrackInfoFallback, clearTrackInfoFields runs here after the views are refreshed,
        // not before the fields are set.
        Podcast18264.clearTrackInfoFields(podcast);
        podcast.showDialog(2);
    }
}
