/*
 * Holds a Podcast19602 instance and one AudioItem so that download callbacks are routed back to
 * that instance with the item attached.
 */
package com.mivorio.dev430593.app473830;

/*
 * Receives shoutcast info and status messages for an audio item.
 */
final class Podcast19602$15 implements ShoutcastInfoDownloader.DownloadListener {
	@Override
	public final void onInfo(ShoutcastInfo a_events)
	{
		// The item captured at construction is passed along with the info.
		Podcast19602.access$2700(podcast, item, a_events);
	}
	
	@Override
	public final void onMessage(String a_msg, int a_result)
	{
		// Only result codes -3 and -1 keep the message, in lastBadHtml, where each one overwrites
		// the last; other codes are ignored.
		if (a_result == -3 || a_result == -1)
		{
			podcast.lastBadHtml = a_msg;
		}
	}

	Podcast19602$15(Podcast19602 paramMivorioHTML5Activity, AudioItem paramAudioItem)
	{
		podcast = paramMivorioHTML5Activity;
		item = paramAudioItem;
	}

	final Podcast19602 podcast;
	final AudioItem item;
}
