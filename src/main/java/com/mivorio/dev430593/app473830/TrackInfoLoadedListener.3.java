/*
 * Receives looked-up metadata for one item, fills the owner's track info fields from it, then
 * closes dialog 3 and opens dialog 2.
 */
package com.mivorio.dev430593.app473830;

final class TrackInfoLoadedListener implements TrackInfoListener {
  final Podcast32239 owner;
  final AudioItem item;

  TrackInfoLoadedListener(Podcast32239 audioService, AudioItem audioItem) {
    this.owner = audioService;
    this.item = audioItem;
  }

  @Override
  public final void onTrackInfoLoaded(TrackInfo result) {
    owner.removeDialog(3);
    owner.playPausePlayIcon();

    owner.trackInfoTitle = item.title;
    // A null result still opens the dialog, with empty artist, album and year in place of earlier
    // values.
    if (result != null) {
      owner.trackInfoArtist = result.artist;
      owner.trackInfoAlbum = result.album;
      owner.trackInfoYear = result.year;
    } else {
      owner.trackInfoArtist = "";
      owner.trackInfoAlbum = "";
      owner.trackInfoYear = "";
    }
    owner.trackInfoShoutcast = "";
    owner.trackInfoDescription = item.description;

    owner.loadTrackInfo();
    owner.showingTrackInfo = true;
    owner.resetMediaPlayerStateTimer();
    owner.showDialog(2);
  }
}
