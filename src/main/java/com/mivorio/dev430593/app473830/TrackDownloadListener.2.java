/*
 * Passes loaded stream info for one item to the podcast's showTrackInfo.
 */
package com.mivorio.dev430593.app473830;

final class TrackDownloadListener implements StreamInfoTask.DownloadListener {

    final Podcast18268 podcast ;
    
    final AudioItem item ;

    TrackDownloadListener(final Podcast18268 podcast, final AudioItem item) {
        super() ;
       
        this.podcast = podcast;
       
        this.item = item;
    }

    @Override
    public final void onInfoLoaded(ShoutcastInfo info) {
        podcast.showTrackInfo(item, info) ;
    }

    @Override
    public final void onError(String html, int error) {
        // Only error codes -3 and -1 keep the html in lastBadHtml; any other code is dropped with
        // no effect.
        if (error == -3 || error == -1) {    
            podcast.lastBadHtml = html ;         
        }
    }
}
