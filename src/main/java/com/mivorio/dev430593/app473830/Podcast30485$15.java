/*
 * Download listener bound to one Podcast30485 and AudioItem, passing ready stream info on with the
 * item.
 */
package com.mivorio.dev430593.app473830;

final class Podcast30485$15 implements StreamInfoTask.DownloadListener {
    final Podcast30485 podcast;
    final AudioItem item;

    Podcast30485$15(Podcast30485 podcast, AudioItem audioitem) {
        this.podcast = podcast;
        this.item = audioitem;
    }

    @Override
    public final void onItemReady(ShoutcastInfo info) {
        Podcast30485.access$2700(podcast, item, info);
    }

    @Override
    public final void onItemError(String html, int responseCode) {
        // Only codes -3 and -1 keep the HTML in lastBadHtml; other errors are dropped.
        if (responseCode == -3 || responseCode == -1) {
            podcast.lastBadHtml = html;
        }
    }
}
