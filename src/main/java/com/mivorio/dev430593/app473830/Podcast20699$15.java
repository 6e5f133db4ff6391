/*
 * Passes the stream info download for one audio item to the podcast screen: success shows the
 * item's track info, and an error coded -3 or -1 keeps its message in lastBadHtml, while other
 * codes are ignored.
 */
package com.mivorio.dev430593.app473830;

final class Podcast20699$15
    implements StreamInfoTask.DownloadListener {

    Podcast20699$15(final Podcast20699 podcast, final AudioItem audioitem) {
        this.podcast = podcast;
        item = audioitem;
    }

    @Override
    public final void onInfoDownloaded(final ShoutcastInfo shoutcastinfo) {
        podcast.showTrackInfo(item, shoutcastinfo);
    }

    @Override
    public final void onDownloadError(final String s, final int i) {
        if (i == -3 || i == -1) {
            podcast.lastBadHtml = s;
        }
    }

    final Podcast20699 podcast;
    final AudioItem item;
}
