package com.mivorio.dev430593.app473830;

/**
 * DownloadListener for retrieving SHOUTcast stream info of an item.
 *
 * @see StreamInfoTask.DownloadListener
 */
final class ShoutcastDownloadListener implements StreamInfoTask.DownloadListener {
    final Podcast12322 activity;
    final AudioItem item;

    /**
     * Default constructor initialises values passed in.
     *
     * @param activity  owning activity
     * @param item      AudioItem the info belongs to
     */
    ShoutcastDownloadListener(Podcast12322 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onInfoDownloaded(ShoutcastInfo info) {
        // Shows the info against the item given at construction, whatever is playing now.
        activity.showTrackInfo(item, info);
    }

    @Override
    public final void onPageDownloaded(String html, int pageType) {
        // Only these two page types replace lastHtml. Other types leave the previous html in
        // place.
        if ((pageType == -3) || (pageType == -1)) {
            activity.lastHtml = html;
        }
    }
}
