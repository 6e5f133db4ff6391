/*
 * Track info callback that removes dialog 3, fills the podcast's trackInfo fields from the item
 * and the lookup result, then shows dialog 2.
 */
package com.mivorio.dev430593.app473830;

	final class Podcast30478$16 implements TrackInfoListener {
	
		final Podcast30478 podcast;
		final AudioItem item;
		
		Podcast30478$16(Podcast30478 podcast, AudioItem item) {
			this.podcast = podcast;
			this.item = item;
		}

		@Override
		public final void onTrackInfo(TrackInfo trackInfo) {
		    podcast.removeDialog(3);
		    Podcast30478.access$4700(podcast);
		    podcast.trackInfoTitle = item.title;
			// When the result is null, artist, album and year are set to empty strings instead of
			// keeping earlier values.
			if (trackInfo != null) {
				podcast.trackInfoArtist = trackInfo.artist;
				podcast.trackInfoAlbum = trackInfo.album;
				podcast.trackInfoYear = trackInfo.year;
			} else {
				podcast.trackInfoArtist = ""; //$NON-NLS-1$
				podcast.trackInfoAlbum = ""; //$NON-NLS-1$
				podcast.trackInfoYear = ""; //$NON-NLS-1$
			}
			podcast.trackInfoShoutcast = ""; //$NON-NLS-1$
			podcast.trackInfoDescription = item.description;
			Podcast30478.access$4500(podcast);
			// The flag is set before dialog 2 is shown.
			podcast.showingTrackInfo = true;
			Podcast30478.access$4900(podcast);
			podcast.showDialog(2);
		}
		
	}
