/*
 * Handles stream-info download callbacks for one audio item: track info is passed with the item to
 * the podcast's showTrackInfo, and for error codes -3 and -1 the returned HTML is stored in
 * lastBadHtml, while other codes are ignored.
 */
package com.mivorio.dev430593.app473830;

final class Podcast23372$15 implements StreamInfoTask.DownloadListener
{
	final Podcast23372 podcast;
	final AudioItem item;

	Podcast23372$15(Podcast23372 podcast, AudioItem item)
	{
		this.podcast = podcast;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(ShoutcastInfo info)
	{
		this.podcast.showTrackInfo(this.item, info);
	}

	@Override
	public final void onError(String html, int errorCode)
	{
		// Keep the page for these two error codes
		if (errorCode == -3 || errorCode == -1)
		{
			this.podcast.lastBadHtml = html;
		}
	}
}
