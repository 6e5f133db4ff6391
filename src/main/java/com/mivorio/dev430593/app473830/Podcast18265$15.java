/*
 * Download listener for one audio item: received Shoutcast info goes to
 * Podcast18265.showTrackInfo, and some errors keep their message.
 */
package com.mivorio.dev430593.app473830;

final class Podcast18265$15
  implements ShoutcastInfoDownloader.DownloadListener
{

    final Podcast18265 podcast;

    final AudioItem item;

    Podcast18265$15(Podcast18265 podcast, AudioItem audioitem)
    {
        this.podcast = podcast;
        item = audioitem;
    }

    @Override
    public final void onInfoReceived(ShoutcastInfo shoutcastinfo)
    {
        Podcast18265.showTrackInfo(podcast, item, shoutcastinfo);
    }

    @Override
    public final void onError(String s, int i)
    {
        // Only codes -3 and -1 store the message in lastBadHtml; other codes are dropped.
        if(i == -3 || i == -1)
        {
            podcast.lastBadHtml = s;
            return;
        } else
        {
            return;
        }
    }
}
