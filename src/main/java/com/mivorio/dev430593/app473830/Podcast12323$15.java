/*
 * Passes the Shoutcast info downloaded for one audio item to the podcast screen, pairing it with
 * the item that was held since construction.
 */
package com.mivorio.dev430593.app473830;

	final class Podcast12323$15 implements ShoutcastInfoTask.DownloadListener
	{
		final Podcast12323 podcast;
		final AudioItem item;
		
		Podcast12323$15(Podcast12323 arg0, AudioItem paramTrackNumber) 
		{
			this.podcast = arg0;
			this.item = paramTrackNumber;
		}
		
		@Override
		public final void onDownloaded(final ShoutcastInfo si) {
			podcast.showTrackInfo(item, si);
		}

		@Override
		public final void onFailed(final String html, final int httpStatusCode) {
			// Keep the raw response for these error codes
			if ((httpStatusCode == -3) || (httpStatusCode == -1)) {
				// Any other failure code leaves the previously kept HTML in place.
				podcast.lastBadHtml = html;
			}
		}
	}
