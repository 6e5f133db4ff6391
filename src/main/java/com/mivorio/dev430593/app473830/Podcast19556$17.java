/*
 * Does the same as Podcast19556$16 with no tag data: artist, album, year and Shoutcast are blank,
 * and only the item's title and description are filled in before dialog 2 is shown.
 */
package com.mivorio.dev430593.app473830;

final class Podcast19556$17 implements Runnable {
    final Podcast19556 owner;
    final AudioItem item;

    Podcast19556$17(Podcast19556 podcast, AudioItem audioItem) {
        this.owner = podcast;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        this.owner.resetTrackInfoView();
        // Unlike in Podcast19556$16, setandView runs here before the fields are assigned.
        this.owner.setandView();
        this.owner.trackInfoTitle = this.item.title;
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoYear = "";
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        this.owner.showTrackInfoView();
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
    }
}
