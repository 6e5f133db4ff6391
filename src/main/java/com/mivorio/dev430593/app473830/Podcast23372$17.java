/*
 * Runs the same display steps as the track-info listener when there is no lookup result: only the
 * item's title and description are kept, artist, album, year and Shoutcast are set to empty
 * strings, and then the view is prepared, refreshed and shown as dialog 2.
 */
package com.mivorio.dev430593.app473830;

final class Podcast23372$17 implements Runnable
{
	final Podcast23372 podcast;
	final AudioItem item;

	Podcast23372$17(Podcast23372 podcast, AudioItem item)
	{
		this.podcast = podcast;
		this.item = item;
	}

	@Override
	public final void run()
	{
		this.podcast.removeDialog(3);
		this.podcast.resetTrackInfoState();
		this.podcast.trackTitle = this.item.title;
		this.podcast.trackArtist ="";
		this.podcast.trackAlbum = "";
		this.podcast.trackYear = "";
		this.podcast.trackShoutcast = "";
		this.podcast.trackDescription = this.item.description;
		this.podcast.prepareTrackInfoView();
		this.podcast.showingTrackInfo = true;
		this.podcast.refreshTrackInfoView();
		this.podcast.showDialog(2);
	}
}
