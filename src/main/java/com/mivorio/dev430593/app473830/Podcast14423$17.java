/*
 * Shows track info for an AudioItem without any stream data: it closes one dialog, stops the
 * listener and shows another dialog with the item's title and description and with artist, album,
 * year and Shoutcast cleared.
 */
package com.mivorio.dev430593.app473830;

final class Podcast14423$17 implements Runnable
{
	final Podcast14423 podcast;
	final AudioItem item;
    
	Podcast14423$17(Podcast14423 podcast, AudioItem item)
	{
		this.podcast = podcast;
		this.item = item;
	}
    @Override
    public final void run()
    {
    	podcast.removeDialog(3);
    	podcast.stopTrackInfoListener();
    	podcast.resetTrackInfoScroll();
    	
    	podcast.trackInfoTitle      = item.title;
    	podcast.trackInfoArtist     = "";
    	podcast.trackInfoAlbum      = "";
    	podcast.trackInfoYear       = "";
    	podcast.trackInfoShoutcast  = "";
    	podcast.trackInfoDescription = item.description;
    	podcast.resetTrackInfoScroll();
    	
    	podcast.showingTrackInfo = true;
    	podcast.showDialog(2);
    }
}
