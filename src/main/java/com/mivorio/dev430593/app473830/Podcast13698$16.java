/*
 * Handles a track-info lookup for one AudioItem. It closes dialog 3, fills the podcast's
 * track-info fields from the result and the item, redraws the layout, marks track info as showing
 * and shows dialog 2.
 */
package com.mivorio.dev430593.app473830;

final class Podcast13698$16
        implements TrackInfoListener
{
    Podcast13698$16(final Podcast13698 podcast, final AudioItem item)
    {
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info)
    {
        this.podcast.removeDialog(3);
        this.podcast.dismissTrackInfo();
        this.podcast.trackInfoTitle = item.title;
        // A null result blanks artist, album and year instead of keeping values left from an
        // earlier track.
        if (info != null)
        {
            this.podcast.trackInfoArtist = info.artist;
            this.podcast.trackInfoAlbum = info.album;
            this.podcast.trackInfoYear = info.year;
        }
        else
        {
            this.podcast.trackInfoArtist = "";
            this.podcast.trackInfoAlbum = "";
            this.podcast.trackInfoYear = "";
        }
        this.podcast.trackInfoShoutcast = "";
        this.podcast.trackInfoDescription = item.description;
        this.podcast.fillTrackInfoLayout();

        this.podcast.showingTrackInfo = true;
        this.podcast.setTrackImage();
        this.podcast.showDialog(2);
    }

    private final Podcast13698 podcast;
    private final AudioItem item;
}
