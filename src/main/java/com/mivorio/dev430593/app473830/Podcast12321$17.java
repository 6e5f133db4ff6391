/*
 * Shows dialog 2 with only the item's title and description, clearing the artist, album, year and
 * Shoutcast fields to empty strings. It calls the same Podcast12321 helpers as Podcast12321$16,
 * but access$4900 runs before the fields are set rather than after.
 */
package com.mivorio.dev430593.app473830;

final class Podcast12321$17 implements Runnable {
   final Podcast12321 podcast;
   final AudioItem item;

   Podcast12321$17(Podcast12321 podcast, AudioItem item) {
      this.podcast = podcast;
      this.item = item;
   }

   @Override
   public final void run() {
      this.podcast.removeDialog(3);
      Podcast12321.access$4700(this.podcast);
      Podcast12321.access$4900(this.podcast);
      this.podcast.trackInfoTitle = this.item.title;
      this.podcast.trackInfoArtist = "";
      this.podcast.trackInfoAlbum = "";
      this.podcast.trackInfoYear = "";
      this.podcast.trackInfoShoutcast = "";
      this.podcast.trackInfoDescription = this.item.description;
      Podcast12321.access$4500(this.podcast);
      this.podcast.showingTrackInfo = true;
      this.podcast.showDialog(2);
   }
}
