/*
 * Fills the track-info fields of Podcast12321 for one AudioItem, then shows dialog 2 after
 * removing dialog 3. Title and description always come from the item. Artist, album and year come
 * from info, or become empty strings when info is null. The Shoutcast field is always cleared.
 */
package com.mivorio.dev430593.app473830;

final class Podcast12321$16 implements TrackInfoListener {
   final Podcast12321 podcast;
   final AudioItem item;

   Podcast12321$16(Podcast12321 podcast, AudioItem item) {
      this.podcast = podcast;
      this.item = item;
   }

   @Override
   public final void onTrackInfo(TrackInfo info) {
      this.podcast.removeDialog(3);
      Podcast12321.access$4700(this.podcast);
      this.podcast.trackInfoTitle = this.item.title;
      if (info != null) {
         this.podcast.trackInfoArtist = info.artist;
         this.podcast.trackInfoAlbum = info.album;
         this.podcast.trackInfoYear = info.year;
      } else {
         this.podcast.trackInfoArtist = "";
         this.podcast.trackInfoAlbum = "";
         this.podcast.trackInfoYear = "";
      }

      this.podcast.trackInfoShoutcast = "";
      this.podcast.trackInfoDescription = this.item.description;
      Podcast12321.access$4500(this.podcast);
      this.podcast.showingTrackInfo = true;
      Podcast12321.access$4900(this.podcast);
      this.podcast.showDialog(2);
   }
}
