/*
 * Fills the podcast's track-info fields for one item and shows them: after dialog 3 is removed and
 * the state is reset, title and description come from the item, and artist, album and year come
 * from the result, or become empty strings when it is null. The Shoutcast field is cleared, then
 * the view is prepared, marked as showing, refreshed and shown as dialog 2.
 */
package com.mivorio.dev430593.app473830;

final class Podcast23372$16 implements TrackInfoListener
{
	final Podcast23372 podcast;
	final AudioItem item;

	Podcast23372$16(Podcast23372 podcast, AudioItem item)
	{
		this.podcast = podcast;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(ShoutcastInfo result)
	{
		this.podcast.removeDialog(3);
		this.podcast.resetTrackInfoState();
		this.podcast.trackTitle = this.item.title;
		if (result != null)
		{
			this.podcast.trackArtist = result.artist;
			this.podcast.trackAlbum = result.album;
			this.podcast.trackYear = result.year;
		}
		else
		{
			this.podcast.trackArtist ="";
			this.podcast.trackAlbum = "";
			this.podcast.trackYear = "";
		}
		this.podcast.trackShoutcast= "";
		this.podcast.trackDescription = this.item.description;
		this.podcast.prepareTrackInfoView();
		this.podcast.showingTrackInfo = true;
		this.podcast.refreshTrackInfoView();
		this.podcast.showDialog(2);
	}
}
