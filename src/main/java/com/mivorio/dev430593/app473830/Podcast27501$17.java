/*
 * Shows track info for one audio item using only its own title and description, with artist,
 * album, year and shoutcast left blank, then replaces dialog 3 with dialog 2.
 */
package com.mivorio.dev430593.app473830;

// Referenced classes of package com.mivorio.dev430593.app473830:
//            Podcast27501, AudioItem

final class Podcast27501$17 implements Runnable {
    final Podcast27501 this$0;
    final AudioItem val$item;

    @Override
    final public void run() {
        // Shows the same fields as the null-trackinfo case.
        this$0.removeDialog(3);
        // The steps run in the same order as when a lookup succeeds: dialog removed, fields
        // cleared, fields set, views refreshed, dialog shown.
        this$0.clearTrackInfo();
        this$0.trackTitle = val$item.title;
        this$0.trackArtist = "";
        this$0.trackAlbum = "";
        this$0.trackYear = "";
        this$0.trackShoutcast = "";
        this$0.trackDescription = val$item.description;
        this$0.refreshTrackInfoView();
        this$0.showingTrackInfo = true;
        this$0.updateTrackInfoViews();
        this$0.showDialog(2);
    }

    Podcast27501$17(Podcast27501 audioplayer, AudioItem audioitem) {
        this$0 = audioplayer;
        val$item = audioitem;
    }
}
