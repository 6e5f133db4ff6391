/*
 * Listens to one item's Shoutcast info fetch: a result goes to Podcast22505.showTrackInfo with the
 * item, and error codes -3 or -1 keep the returned html as lastBadHtml.
 */
package com.mivorio.dev430593.app473830;

final class Podcast22505$15 implements com.mivorio.dev430593.app473830.ShoutcastInfoFetcher.DownloadListener
{
	final Podcast22505 podcast;
	final AudioItem item;
	
	Podcast22505$15(Podcast22505 podcast, AudioItem item)
	{
		this.podcast = podcast;
		this.item = item;
	}

	@Override
	public final void onError(String html, int errorCode)
	{
		if (errorCode == -3 || errorCode == -1)
		{
			podcast.lastBadHtml = html;
		}
	}

	@Override
	public final void onInfoReceived(com.mivorio.dev430593.app473830.ShoutcastInfo result)
	{
		Podcast22505.showTrackInfo(podcast, item, result);
	}
}
