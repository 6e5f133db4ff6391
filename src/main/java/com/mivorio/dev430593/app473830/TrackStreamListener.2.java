/*
 * Download listener for one item: stream info is handed with the item to access$2700, and status
 * text is kept as lastErrorHtml only for codes -3 and -1.
 */
package com.mivorio.dev430593.app473830;

final class TrackStreamListener implements DownloadListener {
	final Podcast27502 podcast;
	final AudioItem item;

	TrackStreamListener(Podcast27502 podcast, AudioItem item) {
		this.podcast = podcast;
		this.item = item;
	}

	@Override
	public final void onStreamInfo(ShoutcastInfo info) {
		Podcast27502.access$2700(podcast, item, info);
	}

	@Override
	public final void onStatus(String text, int status) {
		if (status == -3 || status == -1) {
			podcast.lastErrorHtml = text;
		}
	}
}
