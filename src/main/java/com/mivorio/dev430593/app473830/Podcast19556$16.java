/*
 * Fills the owner's track info fields from the item's title and description and from the received
 * tags. It then removes dialog 3 and shows the track info view and dialog 2.
 */
package com.mivorio.dev430593.app473830;

final class Podcast19556$16 implements TrackInfoListener {
    final Podcast19556 owner;
    final AudioItem item;

    Podcast19556$16(Podcast19556 podcast, AudioItem audioItem) {
        this.owner = podcast;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        this.owner.removeDialog(3);
        this.owner.resetTrackInfoView();
        this.owner.trackInfoTitle = this.item.title;
        // A null info leaves artist, album and year as empty strings rather than null. The
        // Shoutcast field is always empty on this path.
        if(info != null) {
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
        this.owner.showTrackInfoView();
        this.owner.showingTrackInfo = true;
        this.owner.setandView();
        this.owner.showDialog(2);
    }
}
