/*
 * Passes stream info for one audio item on to Podcast18271.showTrackInfo; on error code -3 or -1
 * it stores the failing stream link in lastErrorUrl, and it ignores other codes.
 */
package com.mivorio.dev430593.app473830;

final class TrackStreamListener implements StreamInfoTask.DownloadListener {
    final Podcast18271 podcast;
    final AudioItem item;

    TrackStreamListener(Podcast18271 podcast, AudioItem audioItem) {
	this.podcast = podcast;
	item = audioItem;
    }

    @Override
    public final void onInfo(ShoutcastInfo scInfo) {
	Podcast18271.showTrackInfo(podcast, item, scInfo);
    }

    @Override
    public final void onError(String streamLink, int why) {
	if (why == -3 || why == -1) {
	    podcast.lastErrorUrl = streamLink;
	}
    }
}
