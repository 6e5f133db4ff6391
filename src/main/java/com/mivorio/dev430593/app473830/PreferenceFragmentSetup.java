package com.mivorio.dev430593.app473830;

import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceScreen;

/**
 * Look shared by the app's preference screens.
 */
final class PreferenceFragmentSetup {

    /**
     * The screen's preferences have no icons, so no room is kept for them.
     */
    static void apply(PreferenceFragmentCompat fragment) {
        PreferenceScreen screen = fragment.getPreferenceScreen();
        for (int i = 0; i < screen.getPreferenceCount(); i++) {
            screen.getPreference(i).setIconSpaceReserved(false);
        }
    }
}
