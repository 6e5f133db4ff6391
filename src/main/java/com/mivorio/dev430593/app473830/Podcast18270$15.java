/*
 * On a finished download, passes the AudioItem and the ShoutcastInfo to Podcast18270. For status
 * codes -3 or -1, it keeps the message as the stream error.
 */
package com.mivorio.dev430593.app473830;

final class Podcast18270$15 implements ShoutcastInfoFetcher.DownloadListener {
	Podcast18270$15(Podcast18270 podcast18270, AudioItem audioitem) {
		outer = podcast18270;
		item = audioitem;
	}

	@Override
	public final void onDownloadComplete(ShoutcastInfo shoutcastinfo) {
		Podcast18270.access$2700(outer, item, shoutcastinfo);
	}

	@Override
	public final void onDownloadStatus(String s, int i) {
		if (i == -3 || i == -1)
			outer.streamErrorMessage = s;
	}

	final Podcast18270 outer;
	final AudioItem item;
}
