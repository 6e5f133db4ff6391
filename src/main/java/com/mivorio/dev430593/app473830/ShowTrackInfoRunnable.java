package com.mivorio.dev430593.app473830;

/**
 * Runnable for displaying the track info of an item without downloaded info.
 *
 * @see Runnable
 */
final class ShowTrackInfoRunnable implements Runnable {
    final Podcast12322 activity;
    final AudioItem item;

    /**
     * Default constructor initialises values passed in.
     *
     * @param activity  owning activity
     * @param item      AudioItem the track info belongs to
     */
    ShowTrackInfoRunnable(Podcast12322 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        // dialog 3 is the progress dialog, dialog 2 shows the track info
        activity.removeDialog(3);
        activity.updateTitle();

        activity.showCurrentTrack();
        activity.trackInfoTitle = item.title;
        // Empty strings rather than null, as in TrackInfoReadyListener when no info was
        // downloaded.
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription =  item.description;
        activity.showItemControls();
        activity.showingTrackInfo = true;

        activity.showDialog(2);
    }
}
