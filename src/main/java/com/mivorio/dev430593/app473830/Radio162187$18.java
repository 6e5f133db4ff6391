/*
 * Removes dialog 3 and shows the unable_to_get_track_info string in a toast; duration 1 is
 * Toast.LENGTH_LONG.
 */
package com.mivorio.dev430593.app473830;

import android.widget.Toast;

final class Radio162187$18 implements Runnable {

  Radio162187$18(Radio162187 radio162187) {
    radio = radio162187;
  }

  @Override
  public final void run() {
    radio.removeDialog(3);
    Toast.makeText(radio, R.string.unable_to_get_track_info, 1).show();
  }

  final Radio162187 radio;
}
