/*
 * Runnable that fills the owner's track info fields from the AudioItem alone, using its title and
 * description and blanking artist, album, year and shoutcast. It follows a fixed order: remove
 * dialog 3, reset the dialog, set the fields, update the views, set showingTrackInfo, prepare the
 * dialog, then show dialog 2.
 */
package com.mivorio.dev430593.app473830;

final class TrackInfoFallbackTask
        implements Runnable
{
    final Podcast14537 owner;
    final AudioItem item;


    TrackInfoFallbackTask(Podcast14537 owner, AudioItem item)
    {
        super();

        this.owner = owner;
        this.item = item;
    }


    @Override
    public final void run() {
        // Remove loading dialog and show track info dialog
        this.owner.removeDialog(3);

        Podcast14537.resetTrackInfoDialog(this.owner);

        this.owner.trackInfoTitle = this.item.title;
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoYear = "";
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        Podcast14537.updateTrackInfoViews(this.owner);

        this.owner.showingTrackInfo = true;
        Podcast14537.prepareTrackInfoDialog(this.owner);
        this.owner.showDialog(2);
    }
}
