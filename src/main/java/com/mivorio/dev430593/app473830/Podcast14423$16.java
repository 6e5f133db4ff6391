/*
 * When track info arrives for an AudioItem, closes one dialog, stops the track info listener and
 * fills the Podcast14423 track info fields from the item and the info before showing another
 * dialog.
 */
package com.mivorio.dev430593.app473830;

final class Podcast14423$16 implements TrackInfoListener
{
	final Podcast14423 podcast;
	final AudioItem item;
    
	Podcast14423$16(Podcast14423 podcast, AudioItem item)
	{
		this.podcast = podcast;
		this.item = item;
	}
    @Override
    public final void onTrackInfo(final ShoutcastInfo info)
    {
    	podcast.removeDialog(3);
    	podcast.stopTrackInfoListener();
    	
    	podcast.trackInfoTitle      = item.title;
    	
		if(info != null)
		{
	    	podcast.trackInfoArtist     = info.artist;
	    	podcast.trackInfoAlbum      = info.album;
	    	podcast.trackInfoYear       = info.year;
		}
		else {
			// A null info leaves artist, album and year empty rather than unset.
			podcast.trackInfoArtist = "";
	    	podcast.trackInfoAlbum  = "";
	    	podcast.trackInfoYear   = "";
		}

    	podcast.trackInfoShoutcast  = "";
    	podcast.trackInfoDescription = item.description;
    	podcast.resetTrackInfoScroll();
    	
    	podcast.showingTrackInfo = true;
    	podcast.resetTrackInfoScroll();
    	podcast.showDialog(2);
    }
}
