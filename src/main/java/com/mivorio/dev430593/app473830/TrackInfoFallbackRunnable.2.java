/*
 * Shows track info for one item without looked-up metadata: it fills the owner's fields from the
 * item's title and description alone, then opens dialog 2.
 */
package com.mivorio.dev430593.app473830;

final class TrackInfoFallbackRunnable implements Runnable {
  final Podcast32239 owner;
  final AudioItem item;

  TrackInfoFallbackRunnable(Podcast32239 audioService, AudioItem audioItem) {
    this.owner = audioService;
    this.item = audioItem;
  }

  @Override
  public final void run() {
    owner.removeDialog(3);
    owner.playPausePlayIcon();

    owner.resetMediaPlayerStateTimer();
    owner.trackInfoTitle = item.title;
    // Artist, album, year and Shoutcast are cleared so values from an earlier track do not remain.
    owner.trackInfoArtist = "";
    owner.trackInfoAlbum = "";
    owner.trackInfoYear = "";
    owner.trackInfoShoutcast = "";
    owner.trackInfoDescription = item.description;

    owner.loadTrackInfo();
    owner.showingTrackInfo = true;
    owner.showDialog(2);
  }
}
