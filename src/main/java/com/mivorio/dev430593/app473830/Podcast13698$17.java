/*
 * Shows dialog 2 for one AudioItem without lookup data. After closing dialog 3, it takes the title
 * and description from the item, blanks the other track-info fields and redraws the layout.
 */
package com.mivorio.dev430593.app473830;

final class Podcast13698$17
        implements Runnable
{
    Podcast13698$17(final Podcast13698 podcast, final AudioItem item)
    {
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public final void run()
    {
        this.podcast.removeDialog(3);
        this.podcast.dismissTrackInfo();
        this.podcast.setTrackImage();
        this.podcast.trackInfoTitle = item.title;
        // Blanked so that values from an earlier track are not shown.
        this.podcast.trackInfoArtist = "";
        this.podcast.trackInfoAlbum = "";
        this.podcast.trackInfoYear = "";
        this.podcast.trackInfoShoutcast = "";
        this.podcast.trackInfoDescription = item.description;
        this.podcast.fillTrackInfoLayout();

        this.podcast.showingTrackInfo = true;
        this.podcast.showDialog(2);
    }

    private final Podcast13698 podcast;
    private final AudioItem item;
}
