/*
 * Listener that receives TrackInfo for one AudioItem and shows it on the owner Podcast14537. It
 * follows the same order as TrackInfoFallbackTask: remove dialog 3, reset, fill the fields, update
 * the views, set showingTrackInfo, prepare, then show dialog 2. Title and description always come
 * from the item, while artist, album and year come from the loaded info.
 */
package com.mivorio.dev430593.app473830;

final class TrackInfoReadyListener
    implements TrackInfoListener
{
    final Podcast14537 owner;
    final AudioItem item;


    TrackInfoReadyListener(Podcast14537 owner, AudioItem item)
    {
        super();

        this.owner = owner;
        this.item = item;
    }


    @Override
    public final void onTrackInfoLoaded(TrackInfo info) {
        // Remove loading dialog and show track info dialog
        this.owner.removeDialog(3);

        Podcast14537.resetTrackInfoDialog(this.owner);

        this.owner.trackInfoTitle = this.item.title;
        // A null info yields the same blank fields as TrackInfoFallbackTask, so the dialog still
        // opens with the item's title and description.
        if (info != null) {
            this.owner.trackInfoArtist = info.artist;
            this.owner.trackInfoAlbum = info.album;
            this.owner.trackInfoYear = info.year;
        } else {
            this.owner.trackInfoArtist = "";
            this.owner.trackInfoAlbum = "";
            this.owner.trackInfoYear = "";
        }
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        Podcast14537.updateTrackInfoViews(this.owner);

        this.owner.showingTrackInfo = true;
        Podcast14537.prepareTrackInfoDialog(this.owner);
        this.owner.showDialog(2);
    }
}
