/*
 * Closes dialog 3 and shows a long toast saying that track info could not be fetched.
 */
package com.mivorio.dev430593.app473830;

import android.widget.Toast;

// Referenced classes of package com.mivorio.dev430593.app473830:
//            Podcast27501

final class Podcast27501$18 implements Runnable {
    final Podcast27501 this$0;

    @Override
    final public void run() {
        this$0.removeDialog(3);
        // The literal 1 is Toast.LENGTH_LONG.
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }

    Podcast27501$18(Podcast27501 audioplayer) {
        this$0 = audioplayer;
    }
}
