/*
 * Listens for the stream-info download of one AudioItem on behalf of a Podcast13698 instance and
 * passes a completed result, with that item, to onGotCompleteStreamInfo.
 */
package com.mivorio.dev430593.app473830;

final class Podcast13698$15
        implements StreamInfoTask.DownloadListener
{
    Podcast13698$15(final Podcast13698 podcast, final AudioItem item)
    {
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public final void onDownloaded(ShoutcastInfo shoutcastInfo)
    {
        this.podcast.onGotCompleteStreamInfo(item, shoutcastInfo);
    }

    @Override
    public final void onDownloadError(String badDownload, int errorCode)
    {
        // Only error codes -3 and -1 keep the failed download text in lastBadHtml; any other code
        // is ignored.
        if (errorCode == -3 || errorCode == -1)
        {
            this.podcast.lastBadHtml = badDownload;
        }
    }

    private final Podcast13698 podcast;
    private final AudioItem item;
}
