/*
 * Runnable that fills the podcast's track-info fields from the item alone, then refreshes the
 * display and shows dialog 2 after removing dialog 3.
 */
package com.mivorio.dev430593.app473830;

final class ShowTrackInfoTask implements Runnable {

    final Podcast15898 podcast;
    final AudioItem item;

    ShowTrackInfoTask(Podcast15898 podcast, AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public final void run() {
        podcast.removeDialog(3);
        podcast.closeMainMenuDrawerAndDisablePanels();
        podcast.updateGridItemSelected();
        podcast.trackInfoTitle = item.title;
        // Overwritten with empty text so values from an earlier track are not shown here.
        podcast.trackInfoArtist = "";
        podcast.trackInfoAlbum = "";
        podcast.trackInfoYear = "";
        podcast.trackInfoShoutcast = "";
        podcast.trackInfoDescription = item.description;
        podcast.updateTrackInfoDisplay();
        podcast.showingTrackInfo = true;
        podcast.showDialog(2);            
    }
}
