/*
 * Fills the player's track-info fields for one audio item from a lookup result, then closes dialog
 * 3 and opens dialog 2 in its place.
 */
package com.mivorio.dev430593.app473830;

// Referenced classes of package com.mivorio.dev430593.app473830:
//            Podcast27501, AudioItem, TrackInfo, TrackInfoCallback
final class Podcast27501$16 implements TrackInfoCallback {
    final Podcast27501 this$0;
    final AudioItem val$item;

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        this$0.removeDialog(3);
        // Fields are cleared first so nothing from an earlier track remains; title and description
        // always come from the item itself, never from the lookup.
        this$0.clearTrackInfo();
        this$0.trackTitle = val$item.title;
        if (trackinfo != null) {
            this$0.trackArtist = trackinfo.artist;
            this$0.trackAlbum = trackinfo.album;
            this$0.trackYear = trackinfo.year;
        } else {
            this$0.trackArtist = "";
            this$0.trackAlbum = "";
            this$0.trackYear = "";
        }
        this$0.trackShoutcast = "";
        this$0.trackDescription = val$item.description;
        this$0.refreshTrackInfoView();
        this$0.showingTrackInfo = true;
        this$0.updateTrackInfoViews();
        this$0.showDialog(2);
    }

    Podcast27501$16(Podcast27501 audioplayer, AudioItem audioitem) {
        this$0 = audioplayer;
        val$item = audioitem;
    }
}
