/*
 * Listens for stream info on one audio item. A result is passed with the podcast and item to
 * access$2700, an error of type -3 or -1 keeps its HTML in podcast.lastErrorHtml, and any other
 * error type is dropped.
 */
package com.mivorio.dev430593.app473830;

final class Podcast18269$15 implements StreamInfoTask.DownloadListener {
    final Podcast18269 podcast;

    final AudioItem item;

    Podcast18269$15(
        final Podcast18269 podcast,
        final AudioItem item)
    {
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public final void onDownloaded(final ShoutcastInfo result) {
        Podcast18269.access$2700(podcast, item, result);
    }

    @Override
    public final void onError(final String errorHtml, final int errorType) {
        if (errorType == -3 || errorType == -1) {
            podcast.lastErrorHtml = errorHtml;
        }
    }
}
