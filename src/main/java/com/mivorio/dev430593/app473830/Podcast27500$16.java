/*
 * Sets the track info fields of Podcast27500 from the audio item and a TrackInfo result, then
 * removes dialog 3 and shows dialog 2; a null result leaves artist, album and year empty.
 */
package com.mivorio.dev430593.app473830;

final class TrackInfoLoadedListener implements TrackInfoListener {
    final Podcast27500 podcast;
    final AudioItem item;

    TrackInfoLoadedListener(Podcast27500 podcast, AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        podcast.removeDialog(3);
        podcast.clearTrackInfo();
        podcast.trackInfoTitle = item.title;
        // A null trackInfo gets empty strings, the same values TrackInfoFallbackTask sets.
        if (trackInfo != null) {
            podcast.trackInfoArtist = trackInfo.artist;
            podcast.trackInfoAlbum = trackInfo.album;
            podcast.trackInfoYear = trackInfo.year;
        } else {
            podcast.trackInfoArtist = "";
            podcast.trackInfoAlbum = "";
            podcast.trackInfoYear = "";
        }
        // The Shoutcast field is empty on both branches.
        podcast.trackInfoShoutcast = "";
        podcast.trackInfoDescription = item.description;
        podcast.refreshTrackInfoViews();
        podcast.showingTrackInfo = true;
        podcast.prepareTrackInfoDialog();
        podcast.showDialog(2);
    }
}
