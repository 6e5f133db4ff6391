/*
 * Receives stream info for one AudioItem and passes it with the item to Podcast15899.access$2700.
 */
package com.mivorio.dev430593.app473830;

final class Podcast15899$15 implements StreamInfoTask.DownloadListener {
	final Podcast15899 podcast;
	final AudioItem item;
	
	Podcast15899$15(Podcast15899 podcast, AudioItem item) {
		this.podcast = podcast;
		this.item = item;
	}

	@Override
	public final void onInfoDownloaded(ShoutcastInfo shoutcastInfo) {
		Podcast15899.access$2700(podcast, item, shoutcastInfo);
	}

	@Override
	public final void onError(String title, int errorCode) {
		switch (errorCode) {
		// Only codes -3 and -1 store the title in lastBadHtml; any other code is ignored.
		case -3:
		case -1:
			podcast.lastBadHtml = title;
		}
	}
}
