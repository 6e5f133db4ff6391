/*
 * Fills the track-info fields from the item alone, with title and description and the other four
 * set to empty strings after resetTrackInfo; it closes dialog 3 first and sets showingTrackInfo
 * before preparing and showing dialog 2.
 */
package com.mivorio.dev430593.app473830;

final class Podcast20699$17
    implements Runnable {

    Podcast20699$17(final Podcast20699 podcast, final AudioItem audioitem) {
        this.podcast = podcast;
        item = audioitem;
    }

    @Override
    public final void run() {
        // Same display as the loaded path but with no track details.
        podcast.removeDialog(3);
        podcast.resetTrackInfo();
        podcast.trackInfoTitle = item.title;
        podcast.trackInfoArtist = "";
        podcast.trackInfoAlbum = "";
        podcast.trackInfoYear = "";
        podcast.trackInfoShoutcast = "";
        podcast.trackInfoDescription = item.description;
        podcast.updateTrackInfoViews();
        podcast.showingTrackInfo = true;
        podcast.prepareTrackInfoDialog();
        podcast.showDialog(2);
    }

    final Podcast20699 podcast;
    final AudioItem item;
}
