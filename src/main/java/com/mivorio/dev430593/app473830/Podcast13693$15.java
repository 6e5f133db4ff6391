/*
 * Download listener for one AudioItem. A successful download passes the info to the outer object's
 * showTrackInfo. A failure with code -3 or -1 stores the returned HTML in its lastBadHtml field,
 * and other codes are ignored.
 */
package com.mivorio.dev430593.app473830;

final class Podcast13693$15 implements StreamInfoTask.DownloadListener {
	private final AudioItem item;
    Podcast13693$15(Podcast13693 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

  	@Override
    public final void onInfoDownloaded(ShoutcastInfo info) {
		outer.showTrackInfo(item, info);
    }
    
    @Override
    public final void onDownloadFailed(String html, int err_code) {

    	if (err_code == -3 || err_code == -1) {
    		outer.lastBadHtml = html;
    	}
    }

    private final Podcast13693 outer;
}
