/*
 * Called when a TrackInfo lookup completes; fills the owner's fields with title and description
 * from the AudioItem and artist, album and year from the TrackInfo, then shows dialog 2.
 */
package com.mivorio.dev430593.app473830;

final class TrackInfoLoadCallback implements TrackInfoCallback {
   TrackInfoLoadCallback(final Podcast14427 owner, final AudioItem item) {
      this.owner = owner;
      this.item = item;
   }

   @Override
   public final void onTrackInfo(TrackInfo info) {
      owner.removeDialog(3);
      owner.clearTrackInfoDialog();
      owner.trackInfoTitle = item.title;
      if (info != null) {
         owner.trackInfoArtist = info.artist;
         owner.trackInfoAlbum = info.album;
         owner.trackInfoYear = info.year;
      }
      else {
         owner.trackInfoArtist = "";
         owner.trackInfoAlbum = "";
         owner.trackInfoYear = "";
      }
      owner.trackInfoShoutcast = "";
      owner.trackInfoDescription = item.description;
      owner.updateTrackInfoLayout();
      owner.showingTrackInfo = true;
      owner.resetTrackInfoPanel();
      owner.showDialog(2);
   }

   final Podcast14427 owner;
   final AudioItem item;
}
