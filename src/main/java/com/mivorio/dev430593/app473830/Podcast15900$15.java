/*
 * Download callback bound to one audio item: on success it passes the item and stream info to the
 * host's showTrackInfo; on error it keeps the returned HTML in lastBadHtml only for codes -3 and
 * -1, and ignores other codes.
 */
package com.mivorio.dev430593.app473830;

final class Podcast15900$15
    implements StreamInfoTask.DownloadListener
{

    final Podcast15900 this$0;
    final AudioItem val$item;

    Podcast15900$15(Podcast15900 podcast, AudioItem item)
    {
        this$0 = podcast;
        val$item = item;
    }

    @Override
    public final void onDownloadComplete(ShoutcastInfo streamInfo)
    {
        this$0.showTrackInfo(val$item, streamInfo);
    }

    @Override
    public final void onDownloadError(String html, int errorInfo)
    {
        if (errorInfo == -3 || errorInfo == -1)
            this$0.lastBadHtml = html;
    }
}
