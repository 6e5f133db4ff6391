/*
 * Once track info arrives for an item, removes dialog 3, fills the podcast's track-info fields
 * from the item and the result, refreshes the view and shows dialog 2.
 */
package com.mivorio.dev430593.app473830;

final class TrackInfoLoadedListener implements TrackInfoListener {

    final Podcast18268 podcast ;
    
    final AudioItem item ;
    
    TrackInfoLoadedListener(final Podcast18268 podcast, final AudioItem item) {
       super() ;
       
       this.podcast = podcast ;
      
       this.item = item ;
    }
    
    @Override
    public final void onTrackInfoLoaded(TrackInfo ti) {
    	
    	  podcast.removeDialog(3) ; 
    	
          podcast.resetTrackInfoLoading() ;
          
          podcast.trackInfoTitle = item.title ;
          
          // A null result is allowed: artist, album and year then become empty strings, so nothing
          // from an earlier track is left behind.
          if (ti != null) {
        	  
              podcast.trackInfoArtist = ti.artist ;
              
              podcast.trackInfoAlbum = ti.album ;
              
              podcast.trackInfoYear = ti.year ;              
          } else {
        	  
              podcast.trackInfoArtist = "" ;
              
              podcast.trackInfoAlbum = "" ;
              
              podcast.trackInfoYear = "" ;              
          }
          
          // Shoutcast is always blanked here, whatever the result holds, and the description comes
          // from the item rather than from ti.
          podcast.trackInfoShoutcast = "" ;
          
          podcast.trackInfoDescription = item.description ;
          
          podcast.refreshTrackInfoView() ;
          
          podcast.showingTrackInfo = true ;
          
          // Here the fields are set and the view refreshed before prepareTrackInfoDialog.
          podcast.prepareTrackInfoDialog() ;
          
          podcast.showDialog(2) ;
    } 
}
