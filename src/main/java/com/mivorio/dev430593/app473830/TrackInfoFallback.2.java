/*
 * Runnable that removes dialog 3, calls the access helpers, fills the track fields from the item
 * alone, leaving artist, album, year and shoutcast empty, then marks track info as shown and opens
 * dialog 2.
 */
package com.mivorio.dev430593.app473830;

final class TrackInfoFallback implements Runnable {
	final Podcast27502 podcast;
	final AudioItem item;

	TrackInfoFallback(Podcast27502 podcast, AudioItem item) {
		this.podcast = podcast;
		this.item = item;
	}

	@Override
	public final void run() {
		podcast.removeDialog(3);
		Podcast27502.access$4700(podcast);
		Podcast27502.access$4900(podcast);

		podcast.trackTitle = item.title;
		podcast.trackArtist = "";
		podcast.trackAlbum = "";
		podcast.trackYear = "";
		podcast.trackShoutcast = "";
		podcast.trackDescription = item.description;
		Podcast27502.access$4500(podcast);
		podcast.showingTrackInfo = true;
		podcast.showDialog(2);
	}
}
