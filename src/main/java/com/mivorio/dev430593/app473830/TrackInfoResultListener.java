/*
 * Handles a track-info result for one item by removing dialog 3, taking title and description from
 * the item and artist, album and year from the info, then opening dialog 2. Unlike
 * TrackInfoFallback, access$4900 runs after the fields are filled.
 */
package com.mivorio.dev430593.app473830;

final class TrackInfoResultListener implements TrackInfoListener {
	final Podcast27502 podcast;
	final AudioItem item;

	TrackInfoResultListener(Podcast27502 podcast, AudioItem item) {
		this.podcast = podcast;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		podcast.removeDialog(3);
		Podcast27502.access$4700(podcast);
		
		podcast.trackTitle = item.title;
		// A null result still opens the dialog, with the three info fields set to empty strings.
		if (info != null) {
			podcast.trackArtist = info.artist;
			podcast.trackAlbum = info.album;
			podcast.trackYear = info.year;
		} else {
			podcast.trackArtist = "";
			podcast.trackAlbum = "";
			podcast.trackYear = "";
		}
		podcast.trackShoutcast = "";
		podcast.trackDescription = item.description;
		Podcast27502.access$4500(podcast);
		podcast.showingTrackInfo = true;
		Podcast27502.access$4900(podcast);
		podcast.showDialog(2);
	}
}
