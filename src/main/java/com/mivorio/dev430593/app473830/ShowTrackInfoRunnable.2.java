/*
 * Fills the podcast's track-info fields from the item's title and description alone, sets artist,
 * album, year and shoutcast to empty strings, then refreshes the view and swaps dialog 3 for
 * dialog 2.
 */
package com.mivorio.dev430593.app473830;

final class ShowTrackInfoRunnable implements Runnable {

    final Podcast18268 podcast ;
    
    final AudioItem item ;

    ShowTrackInfoRunnable(final Podcast18268 podcast, final AudioItem item) {
        super() ;
       
        this.podcast = podcast;
       
        this.item = item;
    }

    @Override
    public final void run() {
          podcast.removeDialog(3) ;

          podcast.resetTrackInfoLoading() ;
                    
          
          podcast.trackInfoTitle = item.title ;
          
          // These are set to empty strings rather than left alone, so values from an earlier track
          // are overwritten.
          podcast.trackInfoArtist = "" ;
          
          podcast.trackInfoAlbum = "" ;
          
          podcast.trackInfoYear = "" ;              
          
          podcast.trackInfoShoutcast = "" ;
          
          podcast.trackInfoDescription = item.description ;
          
          podcast.refreshTrackInfoView() ;
        
          podcast.showingTrackInfo = true ;

          podcast.prepareTrackInfoDialog() ;
          podcast.showDialog(2) ;        
    } 
}
