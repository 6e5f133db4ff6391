/*
 * Listener that passes the Shoutcast info fetched for one AudioItem on to the podcast's track
 * display.
 */
package com.mivorio.dev430593.app473830;

final class Podcast19604$15 implements ShoutcastInfoLoader.DownloadListener {

	final Podcast19604 podcast;

	final AudioItem item;

	Podcast19604$15(Podcast19604 param, AudioItem param2) {
		podcast = param;
		item = param2;
	}

	@Override
	public final void onShoutcastInfo(ShoutcastInfo info) {
		podcast.showTrackInfo(item, info);
	}

	@Override
	public final void onError(String detail, int kind) {
		// Only kinds -3 and -1 keep the detail; any other error kind is ignored.
		if (kind == -3 || kind == -1) {
			podcast.lastBadHtml = detail;
		}
	}
}
