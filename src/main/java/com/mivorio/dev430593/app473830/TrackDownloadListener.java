package com.mivorio.dev430593.app473830;

/**
 * Download listener that shows the track info of an item,
 * and keeps the error text of a failed download.
 */
final class TrackDownloadListener implements DownloadListener {

    final Podcast15898 podcast;
    final AudioItem item;

    /**
     * Class constructor
     * @param podcast the activity to report to
     * @param item the item being presented
     */
    TrackDownloadListener(Podcast15898 podcast, AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public final void onDownloaded(ShoutcastInfo info) {
        podcast.showTrackInfo(item, info);
    }

    @Override
    public final void onError(String errorHtml, int operationId) {
        // keep the error text only for these error codes
        switch (operationId) {
        // Only operation ids -3 and -1 keep the error text. Any other id leaves lastErrorHtml as
        // it was.
        case -3: case -1:
            podcast.lastErrorHtml = errorHtml;
            break;
        }
    }
}
