/*
 * Fills the podcast's track-info fields for one item from the received TrackInfo, then replaces
 * dialog 3 with dialog 2. The title and description always come from the item.
 */
package com.mivorio.dev430593.app473830;

final class Podcast15899$16 implements TrackInfoListener {
	final Podcast15899 podcast;
	final AudioItem item;

	Podcast15899$16(Podcast15899 podcast, AudioItem item) {
		this.podcast = podcast;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(final TrackInfo info) {
		podcast.removeDialog(3);
		Podcast15899.access$4700(podcast);
		podcast.trackInfoTitle = item.title;
		// A null TrackInfo blanks artist, album and year rather than keeping the earlier values.
		if (info != null) {
			podcast.trackInfoArtist = info.artist;
			podcast.trackInfoAlbum = info.album;
			podcast.trackInfoYear = info.year;
		} else {
			podcast.trackInfoArtist = "";
			podcast.trackInfoAlbum = "";
			podcast.trackInfoYear = "";
		}
		podcast.trackInfoShoutcast = "";
		podcast.trackInfoDescription = item.description;
		Podcast15899.access$4500(podcast);
		podcast.showingTrackInfo = true;
		Podcast15899.access$4900(podcast);
		podcast.showDialog(2);
	}
}
