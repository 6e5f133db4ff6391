/*
 * Callback for one podcast screen and audio item: downloaded Shoutcast info is handed to the
 * owner's track info dialog. Error codes -3 and -1 keep the returned HTML in the owner's
 * lastBadHtml, and other codes are ignored.
 */
package com.mivorio.dev430593.app473830;

final class Podcast19556$15 implements ShoutcastInfoDownloader.DownloadListener {
    final Podcast19556 owner;
    final AudioItem item;

    Podcast19556$15(Podcast19556 podcast, AudioItem audioItem) {
        this.owner = podcast;
        this.item = audioItem;
    }

    @Override
    public final void onDownloaded(ShoutcastInfo info) {
        owner.setTrackInfoDialog(this.item, info);
    }

    @Override
    public final void onError(String html, int code) {
        if(code == -3 || code == -1) {
            this.owner.lastBadHtml = html;
        }

    }
}
