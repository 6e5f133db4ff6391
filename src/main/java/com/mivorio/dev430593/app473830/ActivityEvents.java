package com.mivorio.dev430593.app473830;

import android.app.Activity;

/**
 * Screen events that reach the analytics.
 */
final class ActivityEvents {

    /**
     * A screen left the foreground.
     */
    static void onStop(Activity activity) {
        FirebaseTracker.logEvent("Screen", "Stop", activity.getClass().getSimpleName());
    }
}
