/*
 * Runnable that opens the same info dialog for one AudioItem with only the station title and
 * subtitle set and every track field blanked.
 */
package com.mivorio.dev430593.app473830;

final class Radio162187$17 implements Runnable {

  Radio162187$17(Radio162187 radio162187, AudioItem audioitem) {
      radio = radio162187;
      item = audioitem;
  }

  @Override
  public final void run() {
      radio.removeDialog(3);

      Radio162187.access$5200(radio);
      Radio162187.access$5400(radio);

      radio.infoStationTitle = item.title;
      radio.infoArtist = "";
      radio.infoTrackTitle = "";
      radio.infoAlbum = "";
      radio.infoDetails = "";
      radio.infoStationSubtitle = item.subtitle;
      Radio162187.access$5000(radio);
      radio.infoDialogShown = true;

      radio.showDialog(2);
  }

  final Radio162187 radio;
  final AudioItem item;
}
