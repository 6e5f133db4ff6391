/*
 * Stream-info listener bound to one radio and one AudioItem: received info goes to access$3100
 * with both, errors with code -3 or -1 store the URL in lastErrorUrl, and other codes are ignored.
 */
package com.mivorio.dev430593.app473830;

final class Radio162187$15 implements StreamInfoTask.DownloadListener {

  Radio162187$15(Radio162187 radio162187, AudioItem audioitem) {
      radio = radio162187;
      item = audioitem;
  }

    @Override
    public final void onInfoReceived(ShoutcastInfo info) {
      Radio162187.access$3100(radio, item, info);
    }

    @Override
    public final void onError(String url, int errorCode) {
          if(errorCode == -3)
              radio.lastErrorUrl = url;
          else if(errorCode == -1)
              radio.lastErrorUrl = url;
    }

    final Radio162187 radio;
    final AudioItem item;
}
