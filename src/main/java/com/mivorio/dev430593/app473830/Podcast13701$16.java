/*
 * Fills Podcast13701's track-info fields for the captured item once track info loads, then shows
 * dialog 2. Dialog 3 is removed first, a null result leaves artist, album and year empty, and the
 * Shoutcast field is always cleared.
 */
package com.mivorio.dev430593.app473830;

final class Podcast13701$16 implements TrackInfoListener {
    final Podcast13701 this$0;
    final AudioItem val$selectedItem;

    Podcast13701$16(Podcast13701 podcast13701, AudioItem audioitem) {
        this.this$0 = podcast13701;
        val$selectedItem = audioitem;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo trackinfo) {
        this.this$0.removeDialog(3);
        Podcast13701.clearTrackInfoLoading(this.this$0);
        this.this$0.trackInfoTitle = val$selectedItem.title;
        if (trackinfo != null) {
            this.this$0.trackInfoArtist = trackinfo.artist;
            this.this$0.trackInfoAlbum = trackinfo.album;
            this.this$0.trackInfoYear = trackinfo.year;
        } else {
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = val$selectedItem.description;
        Podcast13701.refreshTrackInfoViews(this.this$0);
        // Set after the views are refreshed and before bindTrackInfo and showDialog run.
        this.this$0.trackInfoReady = true;
        Podcast13701.bindTrackInfo(this.this$0);
        this.this$0.showDialog(2);
    }
}
