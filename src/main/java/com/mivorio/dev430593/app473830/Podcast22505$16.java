/*
 * Fills the podcast's track fields from a fetched TrackInfo and the item, then replaces dialog 3
 * with dialog 2.
 */
package com.mivorio.dev430593.app473830;

final class Podcast22505$16 implements com.mivorio.dev430593.app473830.Podcast22505_TrackInfoListener
{
	final Podcast22505 podcast;
	final AudioItem item;
	
	Podcast22505$16(Podcast22505 podcast, AudioItem item)
	{
		this.podcast = podcast;
		this.item = item;
	}

	@Override
	public final void onTrackInfoReceived(com.mivorio.dev430593.app473830.TrackInfo result)
	{
		podcast.removeDialog(3);
		Podcast22505.clearPreviousInfo(podcast);

		podcast.trackTitle = item.title;
		// A null result still opens the dialog, with artist, album and year blank; the Shoutcast
		// field is cleared in both cases.
		if (result != null) {
			podcast.trackArtist = result.artist;
			podcast.trackAlbum = result.album;
			podcast.trackYear = result.year;
		} else {
			podcast.trackArtist = "";
			podcast.trackAlbum = "";
			podcast.trackYear = "";
		}
		podcast.trackShoutcast = "";

		podcast.trackDescription = item.description;
		
		Podcast22505.updateTrackHeader(podcast);
		podcast.showingTrackInfo = true;
		Podcast22505.prepareTrackDialog(podcast);
		podcast.showDialog(2);
	}

}
