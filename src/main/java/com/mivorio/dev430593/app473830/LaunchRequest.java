package com.mivorio.dev430593.app473830;

import android.app.Activity;
import android.content.Intent;

/**
 * A screen to open from an activity, started by AdLoader after any interstitial it shows first.
 */
final class LaunchRequest {

    final Activity activity;
    final Intent intent;

    LaunchRequest(Activity activity, Intent intent) {
        this.activity = activity;
        this.intent = intent;
    }

    void start() {
        activity.startActivity(intent);
    }
}
