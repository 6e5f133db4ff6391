package com.mivorio.dev430593.app473830;

import android.app.Activity;
import android.content.Context;

import java.util.Arrays;

/**
 * Screens by their place in the home list (R.array.activity_classes, R.array.activity_titles).
 */
final class ActivityIdResolver {

    /**
     * Place of the given screen in the home list, -1 when it is not listed.
     */
    static int resolve(Activity activity) {
        return resolve(activity, activity.getClass().getName());
    }

    /**
     * Place of the screen with the given class name in the home list, -1 when it is not listed.
     */
    static int resolve(Context context, String className) {
        return Arrays.asList(context.getResources().getStringArray(R.array.activity_classes)).indexOf(className);
    }

    /**
     * Title of the screen at the given place in the home list.
     */
    static String getName(Context context, int index) {
        return context.getResources().getStringArray(R.array.activity_titles)[index];
    }
}
