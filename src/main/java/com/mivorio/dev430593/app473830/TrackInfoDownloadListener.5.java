/*
 * Passes a successful ShoutcastInfo result with its item to podcast.showTrackInfo; for error codes
 * -3 and -1 it keeps the returned html in podcast.lastBadHtml, and any other error is ignored.
 */
package com.mivorio.dev430593.app473830;

final class TrackInfoDownloadListener extends Object 
	implements Downloader.DownloadListener {

	final Podcast19870 podcast;
	final AudioItem item;
	
	TrackInfoDownloadListener(final Podcast19870 podcast, AudioItem item) {
		super();
		this.podcast = podcast;
		this.item = item;
	}
	@Override
	public void onSuccess(final ShoutcastInfo shoutcastInfo) {
		podcast.showTrackInfo(item, shoutcastInfo);
	}
	@Override
	public void onError(String html, int error) {
		// Remember the html returned with these errors
		if (error == -3 ||
				error == -1) {
			podcast.lastBadHtml = html;
		}
	}
}
