/*
 * Listener that fills the podcast's track-info fields from the item plus the artist, album and
 * year in the received info, then refreshes the display and shows dialog 2 after removing dialog
 * 3.
 */
package com.mivorio.dev430593.app473830;

final class TrackInfoReceiver implements TrackInfoListener {

    final Podcast15898 podcast;
    final AudioItem item;
    
    TrackInfoReceiver(Podcast15898 podcast, AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        podcast.removeDialog(3);
        podcast.closeMainMenuDrawerAndDisablePanels();
        podcast.trackInfoTitle = item.title;
        if (trackInfo != null) {
            podcast.trackInfoArtist = trackInfo.artist;
            podcast.trackInfoAlbum = trackInfo.album;
            podcast.trackInfoYear = trackInfo.year;
        }
        else {
            podcast.trackInfoArtist = "";
            podcast.trackInfoAlbum = "";
            podcast.trackInfoYear = "";
        }
        podcast.trackInfoShoutcast = "";
        podcast.trackInfoDescription = item.description;
        podcast.updateTrackInfoDisplay();
        podcast.showingTrackInfo = true;
        podcast.updateGridItemSelected();
        podcast.showDialog(2);
    }

}
