/*
 * Receives the result of a stream info download for an owner and a track. Success passes all three
 * to Podcast12320.showTrackInfo; an error stores the returned HTML in owner.lastBadHtml, but only
 * for status codes -3 and -1.
 */
package com.mivorio.dev430593.app473830;

class TrackInfoDownloadListener implements StreamInfoTask.DownloadListener 
{
	final Podcast12320 	owner;
	final AudioItem 	track;
	
	TrackInfoDownloadListener(Podcast12320 owner, AudioItem track)
	{
		this.owner = owner;
		this.track = track;
	}

	@Override
	public final void onInfoDownloaded(ShoutcastInfo info) 
	{
		Podcast12320.showTrackInfo(owner, track, info);
	}

	@Override
	public final void onError(String html, int statusCode)
	{
		if (statusCode == -3 || statusCode == -1)
			owner.lastBadHtml = html;
	}
}
