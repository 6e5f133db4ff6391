/*
 * Shows track info for the captured item with only its title and description, leaving artist,
 * album, year and Shoutcast empty. It keeps the same order as the loaded-info listener: remove
 * dialog 3, clear loading, refresh views, mark ready, bind, then show dialog 2.
 */
package com.mivorio.dev430593.app473830;

final class Podcast13701$17 implements Runnable {
    final Podcast13701 this$0;
    final AudioItem val$selectedItem;

    Podcast13701$17(Podcast13701 podcast13701, AudioItem audioitem) {
        this.this$0 = podcast13701;
        val$selectedItem = audioitem;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        Podcast13701.clearTrackInfoLoading(this.this$0);
        this.this$0.trackInfoTitle = val$selectedItem.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = val$selectedItem.description;
        Podcast13701.refreshTrackInfoViews(this.this$0);
        this.this$0.trackInfoReady = true;
        Podcast13701.bindTrackInfo(this.this$0);
        this.this$0.showDialog(2);
    }
}
