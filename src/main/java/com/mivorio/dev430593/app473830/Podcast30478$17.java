/*
 * Runnable that removes dialog 3, fills only the title and description from the item, clears the
 * other track info fields, and shows dialog 2.
 */
package com.mivorio.dev430593.app473830;

final class Podcast30478$17 implements Runnable {
	
		final Podcast30478 podcast;
		final AudioItem item;
		
		Podcast30478$17(Podcast30478 podcast, AudioItem item) {
			this.podcast = podcast;
			this.item = item;
		}

		@Override
		public final void run() {
		    podcast.removeDialog(3);
		    Podcast30478.access$4700(podcast);
		    
		    // Unlike the track info callback, this calls access$4900 before the fields are filled
		    // and before showingTrackInfo is set.
		    Podcast30478.access$4900(podcast);
		    podcast.trackInfoTitle = item.title;
			podcast.trackInfoArtist = ""; //$NON-NLS-1$
			podcast.trackInfoAlbum = ""; //$NON-NLS-1$
			podcast.trackInfoYear = ""; //$NON-NLS-1$
			podcast.trackInfoShoutcast = ""; //$NON-NLS-1$
			podcast.trackInfoDescription = item.description;
			Podcast30478.access$4500(podcast);
			podcast.showingTrackInfo = true;
			podcast.showDialog(2);
		}
		
	}
