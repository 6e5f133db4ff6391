/*
 * Takes a TrackInfo result for a track and shows it: it removes dialog 3, resets the owner's track
 * info fields, fills in the title and description from the track, refreshes the view, marks it as
 * showing and opens dialog 2.
 */
package com.mivorio.dev430593.app473830;

class TrackInfoLoadListener implements TrackInfoListener
{
	final Podcast12320 	owner;
	final AudioItem 	track;
	
	TrackInfoLoadListener(Podcast12320 owner, AudioItem track)
	{
		this.owner = owner;
		this.track = track;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		owner.removeDialog(3);
		Podcast12320.resetTrackInfo(owner);
		owner.trackInfoTitle = track.title;
		// A null result leaves artist, album and year as empty strings, the same as
		// TrackInfoFallbackRunnable, so the view never receives null for these fields.
		if (trackInfo != null)
		{
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		}
		else
		{
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = track.description;
		Podcast12320.refreshTrackInfoView(owner);
		owner.showingTrackInfo = true;
		Podcast12320.showTrackInfoDialog(owner);
		owner.showDialog(2);
	}
}
