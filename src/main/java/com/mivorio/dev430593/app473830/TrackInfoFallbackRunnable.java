/*
 * Shows track info using only the track's own data: it removes dialog 3, resets the owner's
 * fields, fills them from the track, refreshes the view and opens dialog 2.
 */
package com.mivorio.dev430593.app473830;

class TrackInfoFallbackRunnable implements Runnable
{
	final Podcast12320 	owner;
	final AudioItem 	track;
	
	TrackInfoFallbackRunnable(Podcast12320 owner, AudioItem track)
	{
		this.owner = owner;
		this.track = track;
	}
	
	@Override
	public final void run()
	{
		owner.removeDialog(3);
		Podcast12320.resetTrackInfo(owner);
		// Artist, album, year and shoutcast are set to empty strings rather than null, because the
		// view is refreshed from these fields straight after.
		owner.trackInfoTitle = track.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = track.description;
		Podcast12320.refreshTrackInfoView(owner);
		owner.showingTrackInfo = true;
		Podcast12320.showTrackInfoDialog(owner);
		owner.showDialog(2);
	}
}
