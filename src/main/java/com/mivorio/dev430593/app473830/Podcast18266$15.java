/*
 * Handles the stream-info result for one AudioItem: received info goes to Podcast18266.access$2700
 * together with that item, and for error codes -3 or -1 the response HTML is stored in
 * lastBadHtml.
 */
package com.mivorio.dev430593.app473830;

final class Podcast18266$15 implements StreamInfoTask.DownloadListener {
	
	final Podcast18266 this$0;
	final AudioItem val$newItem;
	
	Podcast18266$15(Podcast18266 podcast, AudioItem item) {
		super();
		this$0 = podcast;
		val$newItem = item;
	}

	@Override
	public final void onInfoReceived(ShoutcastInfo shoutcastinfo) {
		Podcast18266.access$2700(this$0, val$newItem, shoutcastinfo);
	}

	@Override
	public final void onError(String html, int errorCode) {
		// Keep the response for the -3 and -1 error codes
		if (errorCode == -3 || errorCode == -1) {
			this$0.lastBadHtml = html;
		}
	}
}
