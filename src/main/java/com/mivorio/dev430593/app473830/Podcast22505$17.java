/*
 * Shows the track dialog with only the item's title and description and every other track field
 * blank, after removing dialog 3; it follows the track-info listener's steps without a fetched
 * result.
 */
package com.mivorio.dev430593.app473830;

final class Podcast22505$17 implements java.lang.Runnable
{
	final Podcast22505 podcast;
	final AudioItem item;
	
	Podcast22505$17(Podcast22505 podcast, AudioItem item)
	{
		this.podcast = podcast;
		this.item = item;
	}
	
	@Override
	public final void run()
	{
		podcast.removeDialog(3);
		Podcast22505.clearPreviousInfo(podcast);
		// show only what the item itself provides
		podcast.trackTitle = item.title;
		podcast.trackArtist = "";
		podcast.trackAlbum = "";
		podcast.trackYear = "";
		podcast.trackShoutcast = "";

		podcast.trackDescription = item.description;
		
		Podcast22505.updateTrackHeader(podcast);
		podcast.showingTrackInfo = true;
		Podcast22505.prepareTrackDialog(podcast);
		podcast.showDialog(2);
	}
}
