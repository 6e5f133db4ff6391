/*
 * Handles the result of a stream info download for one audio item: a result goes, with the stored
 * Podcast20865 instance and item, to Podcast20865.showTrackInfo, and the error string is kept in
 * lastBadHtml only for codes -3 and -1, while other codes are ignored.
 */
package com.mivorio.dev430593.app473830;

final class Podcast20865$15
  implements StreamInfoTask.DownloadListener
{
  final Podcast20865 podcast;
  final AudioItem item;
  
  Podcast20865$15(Podcast20865 podcast, AudioItem item)
  {
    this.podcast = podcast;
    this.item = item;
  }
  
  @Override
  public final void onResult(ShoutcastInfo paramShoutcastInfo)
  {
    Podcast20865.showTrackInfo(this.podcast, this.item, paramShoutcastInfo);
  }
  
  @Override
  public final void onError(String paramString, int paramInt)
  {
    if ((paramInt == -3) || (paramInt == -1)) {
      this.podcast.lastBadHtml = paramString;
    }
  }
}
