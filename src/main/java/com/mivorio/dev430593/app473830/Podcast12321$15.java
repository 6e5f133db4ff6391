/*
 * Download listener for one AudioItem. A result is passed with the item to
 * Podcast12321.access$2700. For error codes -3 or -1, the html is kept in lastBadHtml; other codes
 * are ignored.
 */
package com.mivorio.dev430593.app473830;

final class Podcast12321$15 implements StreamInfoTask.DownloadListener {
   final Podcast12321 podcast;
   final AudioItem item;

   Podcast12321$15(Podcast12321 podcast, AudioItem item) {
      this.podcast = podcast;
      this.item = item;
   }

   @Override
   public final void onResult(ShoutcastInfo info) {
      Podcast12321.access$2700(this.podcast, this.item, info);
   }

   @Override
   public final void onError(String html, int code) {
      if (code == -3 || code == -1) {
         this.podcast.lastBadHtml = html;
      }

   }
}
