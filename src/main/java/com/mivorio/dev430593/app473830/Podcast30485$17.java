/*
 * Runnable that shows dialog 2 for an item using only its title and description, clearing artist,
 * album, year and shoutcast.
 */
package com.mivorio.dev430593.app473830;

final class Podcast30485$17 implements Runnable {
    final Podcast30485 podcast;
    final AudioItem item;

    Podcast30485$17(Podcast30485 podcast, AudioItem audioitem) {
        this.podcast = podcast;
        this.item = audioitem;
    }

    @Override
    public final void run() {
        podcast.removeDialog(3);
        Podcast30485.access$4700(podcast);
        // Called before the fields are set, whereas the loaded-info listener calls it after
        // setting showingTrackInfo.
        Podcast30485.access$4900(podcast);
        podcast.infoTitle = item.title;
        podcast.infoArtist = "";
        podcast.infoAlbum = "";
        podcast.infoYear = "";
        podcast.infoShoutcast = "";
        podcast.infoDescription = item.description;
        Podcast30485.access$4500(podcast);
        podcast.showingTrackInfo = true;
        podcast.showDialog(2);
    }
}
