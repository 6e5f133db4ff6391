/*
 * Fills the track info fields of Podcast30485 once info for the item has loaded, then sets
 * showingTrackInfo and shows dialog 2.
 */
package com.mivorio.dev430593.app473830;

final class Podcast30485$16 implements TrackInfoListener {
    final Podcast30485 podcast;
    final AudioItem item;

    Podcast30485$16(Podcast30485 podcast, AudioItem audioitem) {
        this.podcast = podcast;
        this.item = audioitem;
    }

    @Override
    public final void onInfoLoaded(TrackInfo info) {
        podcast.removeDialog(3);
        Podcast30485.access$4700(podcast);
        podcast.infoTitle = item.title;
        // A null info still opens the dialog, with artist, album and year set to empty strings;
        // title and description come from the item.
        if (info != null) {
            podcast.infoArtist = info.artist;
            podcast.infoAlbum = info.album;
            podcast.infoYear = info.year;
        } else {
            podcast.infoArtist = "";
            podcast.infoAlbum = "";
            podcast.infoYear = "";
        }
        podcast.infoShoutcast = "";
        podcast.infoDescription = item.description;
        Podcast30485.access$4500(podcast);
        podcast.showingTrackInfo = true;
        Podcast30485.access$4900(podcast);
        podcast.showDialog(2);
    }
}
