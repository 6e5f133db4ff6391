/*
 * Shows the item's title and description as track info with every other field empty, following the
 * same steps as the track info listener but as a Runnable with no lookup result.
 */
package com.mivorio.dev430593.app473830;

final class Podcast20865$17
  implements Runnable
{
  final Podcast20865 podcast;
  final AudioItem item;
  
  Podcast20865$17(Podcast20865 podcast, AudioItem item)
  {
    this.podcast = podcast;
    this.item = item;
  }
  
  @Override
  public final void run()
  {
    this.podcast.removeDialog(3);
    Podcast20865.clearTrackInfoState(this.podcast);
    this.podcast.trackInfoTitle = this.item.title;
    this.podcast.trackInfoArtist = "";
    this.podcast.trackInfoAlbum = "";
    this.podcast.trackInfoYear = "";
    this.podcast.trackInfoShoutcast = "";
    this.podcast.trackInfoDescription = this.item.description;
    Podcast20865.prepareTrackInfoView(this.podcast);
    this.podcast.showingTrackInfo = true;
    Podcast20865.notifyTrackInfoChanged(this.podcast);
    this.podcast.showDialog(2);
  }
}
