/*
 * Handles the Shoutcast info download for one captured audio item: received info goes to
 * Podcast13701.showTrackInfo, an error with code -3 or -1 keeps its text in lastBadHtml, and all
 * other error codes are ignored.
 */
package com.mivorio.dev430593.app473830;

import com.mivorio.dev430593.app473830.ShoutcastInfoFetcher.DownloadListener;

final class Podcast13701$15 implements DownloadListener {
    final Podcast13701 this$0;
    final AudioItem val$selectedItem;

    Podcast13701$15(Podcast13701 podcast13701, AudioItem audioitem) {
        this.this$0 = podcast13701;
        val$selectedItem = audioitem;
    }

    @Override
    public final void onError(String s, int i) {
        if (i == -3 || i == -1) {
            this.this$0.lastBadHtml = s;
        }
    }

    @Override
    public final void onInfoReceived(ShoutcastInfo shoutcastinfo) {
        Podcast13701.showTrackInfo(this.this$0, val$selectedItem, shoutcastinfo);
    }
}
