/*
 * Fills the outer object's track-info fields when track info arrives for one audio item, then
 * shows the info panel. Title and description always come from the audio item; artist, album and
 * year come from the TrackInfo, or become empty strings when it is null. Dialog 3 is removed
 * first, and dialog 2 is shown only after the views are updated and the panel prepared.
 */
package com.mivorio.dev430593.app473830;

final class Podcast12337$16
    implements TrackInfoCallback
{
    final Podcast12337 this$0;
    final AudioItem val$audioItem;

    Podcast12337$16(Podcast12337 paramPodcast12337, AudioItem paramAudioItem)
    {
        this.this$0 = paramPodcast12337;
        this.val$audioItem = paramAudioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo info)
    {
        this.this$0.removeDialog(3);
        this.this$0.resetTrackInfo();
        this.this$0.trackInfoTitle = this.val$audioItem.title;
        if (info != null)
        {
            this.this$0.trackInfoArtist = info.artist;
            this.this$0.trackInfoAlbum = info.album;
            this.this$0.trackInfoYear = info.year;
        }
        else
        {
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$audioItem.description;
        this.this$0.updateTrackInfoViews();
        this.this$0.showingTrackInfo = true;
        this.this$0.prepareTrackInfoPanel();
        this.this$0.showDialog(2);
    }
}
