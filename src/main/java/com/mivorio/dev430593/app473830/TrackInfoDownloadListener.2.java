/*
 * Passes a track-info download result for one AudioItem to its Podcast14427 owner, and stores the
 * raw response on the owner when the response code is -3 or -1.
 */
package com.mivorio.dev430593.app473830;

final class TrackInfoDownloadListener implements DownloadListener {
   TrackInfoDownloadListener(final Podcast14427 owner, final AudioItem item) {
      this.owner = owner;
      this.item = item;
   }

   @Override
   public final void onResponse(String httpResponse, int responseCode) {
      if (responseCode == -3 || responseCode == -1)
         owner.lastBadHtml = httpResponse;
   }

   @Override
   public final void onResult(DownloadResult result) {
      owner.showTrackInfo(item, result);
   }

   final Podcast14427 owner;
   final AudioItem item;
}
