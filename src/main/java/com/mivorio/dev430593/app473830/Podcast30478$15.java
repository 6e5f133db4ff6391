/*
 * Download listener bound to one podcast screen and audio item. Results are passed on with both,
 * and some errors record the failing filename.
 */
package com.mivorio.dev430593.app473830;

final class Podcast30478$15 implements StreamInfoTask.DownloadListener {
	
		final Podcast30478 podcast;
		final AudioItem item;
		
		Podcast30478$15(Podcast30478 podcast, AudioItem item) {
			this.podcast = podcast;
			this.item = item;
		}

		@Override
		public final void onResult(ShoutcastInfo result) {
		    Podcast30478.access$2700(podcast, item, result);
		}

		@Override
		public final void onError(String filename, int error) {
		    // Only error codes -3 and -1 store the filename in lastFailedUrl. Other codes leave it
		    // as it was.
		    if (error == -3 || error == -1)
		    	podcast.lastFailedUrl = filename;
		}
		
	}
