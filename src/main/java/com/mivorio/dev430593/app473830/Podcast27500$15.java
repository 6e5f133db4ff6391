package com.mivorio.dev430593.app473830;

/**
 * Receives the result of the stream info download for an audio item
 */
final class TrackInfoDownloadListener implements StreamInfoTask.DownloadListener {
    final Podcast27500 podcast;
    final AudioItem item;

    TrackInfoDownloadListener(Podcast27500 podcast, AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public final void onInfoDownloaded(ShoutcastInfo shoutcastInfo) {
        podcast.showTrackInfo(item, shoutcastInfo);
    }

    @Override
    public final void onDownloadFailed(String html, int statusCode) {
        // Only codes -3 and -1 store the HTML. Any other failure code is ignored, and lastBadHtml
        // keeps its previous value.
        switch (statusCode) {
            // keep the HTML for these failure codes
            case -3:
            case -1:
                podcast.lastBadHtml = html;
                break;
        }
    }
}
