/*
 * A Runnable that removes dialog 3, clears the owner's previous track info and shows dialog 2 for
 * an AudioItem, using only the item's own title and description.
 */
package com.mivorio.dev430593.app473830;

final class TrackInfoFallbackTask implements Runnable {
   TrackInfoFallbackTask(final Podcast14427 owner, final AudioItem item) {
      this.owner = owner;
      this.item = item;
   }

   @Override
   public final void run() {
      owner.removeDialog(3);
      owner.clearTrackInfoDialog();
      owner.resetTrackInfoPanel();
      owner.trackInfoTitle = item.title;
      // Blanked so that values from a previously shown track do not appear.
      owner.trackInfoArtist = "";
      owner.trackInfoAlbum = "";
      owner.trackInfoYear = "";
      owner.trackInfoShoutcast = "";
      owner.trackInfoDescription = item.description;
      owner.updateTrackInfoLayout();
      owner.showingTrackInfo = true;
      owner.showDialog(2);
   }

   final Podcast14427 owner;
   final AudioItem item;
}
