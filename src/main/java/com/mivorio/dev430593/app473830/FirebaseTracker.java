/*
 * Static helpers that pass screen names and events to FirebaseAnalytics, and quietly do nothing
 * while the firebaseAnalytics field is null.
 */
package com.mivorio.dev430593.app473830;

import android.app.Activity;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

public final class FirebaseTracker {

    static FirebaseAnalytics firebaseAnalytics;

    static void setScreen(Activity activity, String screenTitle) {
        if(firebaseAnalytics != null)
            firebaseAnalytics.setCurrentScreen(activity, screenTitle, null);
    }

    static void logEvent(String category, String action, String label) {

        if (firebaseAnalytics != null) {

            // The category becomes the event name, while action and label go in as string
            // parameters.
            Bundle eventParameters = new Bundle();
            eventParameters.putString("label", label);
            eventParameters.putString("action", action);
            eventParameters.putString("value", String.valueOf((Object) null));

            firebaseAnalytics.logEvent(category, eventParameters);
        }
    }
}
