/*
 * Shows the track-info panel for one audio item without looked-up info, in the same order as the
 * TrackInfo callback: it removes dialog 3, resets and fills the fields, updates the views, marks
 * the info as showing, prepares the panel, then shows dialog 2.
 */
package com.mivorio.dev430593.app473830;

final class Podcast12337$17 implements Runnable
{
    final Podcast12337 this$0;
    final AudioItem val$audioItem;

    Podcast12337$17(Podcast12337 paramPodcast12337, AudioItem paramAudioItem)
    {
        this.this$0 = paramPodcast12337;
        this.val$audioItem = paramAudioItem;
    }

    @Override
    public final void run()
    {
        // Fallback with no track info: the title and description come from the audio item and
        // everything else is empty.
        this.this$0.removeDialog(3);
        this.this$0.resetTrackInfo();
        this.this$0.trackInfoTitle = this.val$audioItem.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$audioItem.description;
        this.this$0.updateTrackInfoViews();
        this.this$0.showingTrackInfo = true;
        this.this$0.prepareTrackInfoPanel();
        this.this$0.showDialog(2);
    }
}
