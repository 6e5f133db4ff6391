/*
 * Listens for a track-info download for one audio item: a finished download goes to the outer
 * object's onTrackInfoReady with that item, and only error codes -3 and -1 keep the returned html
 * in lastBadHtml.
 */
package com.mivorio.dev430593.app473830;

final class Podcast12337$15 implements Downloader.DownloadListener
{
    final Podcast12337 this$0;
    final AudioItem val$audioItem;

    Podcast12337$15(Podcast12337 paramPodcast12337, AudioItem paramAudioItem)
    {
        this.this$0 = paramPodcast12337;
        this.val$audioItem = paramAudioItem;
    }

    @Override
    public final void onDownloadError(String html, int error)
    {
        if ((error == -3) || (error == -1))
            this.this$0.lastBadHtml = html;
    }

    @Override
    public final void onDownloadFinished(DownloadResult result)
    {
        this.this$0.onTrackInfoReady(this.val$audioItem, result);
    }
}
