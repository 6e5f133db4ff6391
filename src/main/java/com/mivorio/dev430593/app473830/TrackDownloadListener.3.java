/*
 * Passes a stream info download's outcome for one item back to the owning Podcast32239, which
 * shows any info received.
 */
package com.mivorio.dev430593.app473830;

final class TrackDownloadListener implements StreamInfoTask.DownloadListener {
  final AudioItem item;

  TrackDownloadListener(Podcast32239 audioService, AudioItem audioItem) {
    this.owner = audioService;
    this.item = audioItem;
  }

  final Podcast32239 owner;

  @Override
  public final void onFailure(String errorMsg, int responseCode) {
    // keep the message reported with these codes
    if (responseCode == -3 || responseCode == -1) {
      // Failures with other response codes leave the stored message unchanged.
      owner.lastBadHtml = errorMsg;
    }
  }

  @Override
  public final void onInfoReceived(ShoutcastInfo info) {
    owner.showTrackInfo(item, info);
  }
}
