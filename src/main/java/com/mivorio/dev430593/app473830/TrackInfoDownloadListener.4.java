/*
 * Handles callbacks from a ShoutcastInfoDownloader for one audio item: downloaded info goes to
 * Podcast18264.showTrackInfo, and some result codes keep the raw response on the podcast.
 */
package com.mivorio.dev430593.app473830;

final class TrackInfoDownloadListener implements ShoutcastInfoDownloader.DownloadListener {
    final AudioItem item;
    final Podcast18264 podcast;

    TrackInfoDownloadListener(Podcast18264 podcast, AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public final void onInfoDownloaded(ShoutcastInfo shoutcastInfo) {
        Podcast18264.showTrackInfo(podcast, item, shoutcastInfo);
    }

    // Keeps the response for result codes -3 and -1
    @Override
    public final void onDownloadResult(String htmlTrack, int token) {
        // Any other code leaves lastBadHtml as it was.
        if (token == -3 || token == -1) {
            podcast.lastBadHtml = htmlTrack;
        }
    }
}
