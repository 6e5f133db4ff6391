/*
 * Passes stream track info for one AudioItem to its Podcast14423; on error codes -3 or -1 it keeps
 * the returned HTML in lastBadHtml, and it ignores other codes.
 */
package com.mivorio.dev430593.app473830;

final class Podcast14423$15 implements StreamInfoTask.DownloadListener
{
	final Podcast14423 podcast;
	final AudioItem item;
    
	Podcast14423$15(Podcast14423 podcast, AudioItem item)
	{
		this.podcast = podcast;
		this.item = item;
	}
	@Override
    public final void onTrackInfo(ShoutcastInfo info)
	{
		podcast.showTrackInfo(item, info);
	}
	@Override
	public final void onError(String html, int errorCode)
	{
		switch(errorCode) {
		case -3:
		case -1:
			podcast.lastBadHtml = html;
			break;
		}
	}

}
