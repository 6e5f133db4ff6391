/*
 * A stream-info download listener tied to one activity and one audio item. It shows the received
 * info for that item, and on error type -3 or -1 it keeps the raw response in the activity's
 * lastBadHtml.
 */
package com.mivorio.dev430593.app473830;

final class Podcast20866$15 implements StreamInfoTask.DownloadListener
{
    final Podcast20866 outer;
    final AudioItem val$item;

    Podcast20866$15(Podcast20866 podcastActivity, AudioItem item)
    {
        outer= podcastActivity;
        val$item= item;
    }

    @Override
    public final void onInfoReceived(ShoutcastInfo info)
    {
        Podcast20866.showTrackInfo(outer, val$item, info);
    }

    @Override
    public final void onError(String rawInfo, int errorType)
    {
        if(errorType == -3 || errorType == -1)
        {
            outer.lastBadHtml= rawInfo;
        }
    }
}
