/*
 * When track info arrives, fills the podcast's track-info fields for one audio item, then shows
 * dialog 2 after removing dialog 3. Title and description always come from the item, while artist,
 * album and year come from trackInfo or become empty strings when it is null. The shoutcast field
 * is always cleared.
 */
package com.mivorio.dev430593.app473830;

final class Podcast18269$16 implements TrackInfoListener {
    final Podcast18269 podcast;

    final AudioItem item;

    Podcast18269$16(
        final Podcast18269 podcast,
        final AudioItem item)
    {
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        podcast.removeDialog(3);
        Podcast18269.access$4700(podcast);
        podcast.trackInfoTitle = item.title;
        if(trackInfo != null) {
            podcast.trackInfoArtist = trackInfo.artist;
            podcast.trackInfoAlbum = trackInfo.album;
            podcast.trackInfoYear = trackInfo.year;
        } else {
            podcast.trackInfoArtist = "";
            podcast.trackInfoAlbum = "";
            podcast.trackInfoYear = "";
        }
        podcast.trackInfoShoutcast = "";
        podcast.trackInfoDescription = item.description;
        Podcast18269.access$4500(podcast);
        podcast.showingTrackInfo = true;
        Podcast18269.access$4900(podcast);
        podcast.showDialog(2);
    }
}
