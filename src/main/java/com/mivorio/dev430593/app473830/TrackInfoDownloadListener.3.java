/*
 * Receives the result of a StreamInfoTask for one AudioItem on behalf of a Podcast14537 screen. A
 * loaded page is handed to Podcast14537.showTrackInfo, and for error codes -1 and -3 the failing
 * URL is stored in the owner's lastErrorPage.
 */
package com.mivorio.dev430593.app473830;

final class TrackInfoDownloadListener
        implements StreamInfoTask.DownloadListener
{
    final Podcast14537 owner;
    final AudioItem item;

    TrackInfoDownloadListener(Podcast14537 owner, AudioItem item)
    {
        super();

        this.owner = owner;
        this.item = item;
    }


    @Override
    public final void onInfoLoaded(WebPageInfo info) {
        Podcast14537.showTrackInfo(owner, this.item, info);
    }


    @Override
    public final void onError(String url, int error) {
        // Remember the page for these two error codes
        if (error == -3 ||
                error == -1) {
            this.owner.lastErrorPage = url;
        }
    }
}
