/*
 * Shows the same track-info dialog as Podcast15899$16, but without a TrackInfo. Only the item's
 * title and description are filled in, and the other fields are blanked.
 */
package com.mivorio.dev430593.app473830;

final class Podcast15899$17 implements Runnable {
	final Podcast15899 podcast;
	final AudioItem item;

	Podcast15899$17(Podcast15899 podcast, AudioItem item) {
		this.podcast = podcast;
		this.item = item;
	}

	@Override
	public final void run() {
		podcast.removeDialog(3);
		Podcast15899.access$4700(podcast);
		Podcast15899.access$4900(podcast);
		podcast.trackInfoTitle = item.title;
		podcast.trackInfoArtist = "";
		podcast.trackInfoAlbum = "";
		podcast.trackInfoYear = "";
		podcast.trackInfoShoutcast = "";
		podcast.trackInfoDescription = item.description;
		Podcast15899.access$4500(podcast);
		podcast.showingTrackInfo = true;
		podcast.showDialog(2);
	}
}
