package com.mivorio.dev430593.app473830;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;

/**
 * Preference screen for the podcast settings. Keeps the summary of list
 * preferences in sync with their selected value.
 */
public class PodcastPreferencesFragment extends PreferenceFragmentCompat implements SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Must match the key PodcastPreferences.getDefaultPlayMode reads.
     */
    private static final String DEFAULT_PLAY_MODE_KEY = "DEFAULT_PLAY_MODE";

    /**
     * Set in onCreatePreferences and used in onResume without a null check, so the preference XML
     * must declare this key.
     */
    private ListPreference playModePreference;

    @Override
    public final void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        addPreferencesFromResource(R.xml.podcast_prefs);
        PreferenceFragmentSetup.apply(this);

        playModePreference = (ListPreference) findPreference(DEFAULT_PLAY_MODE_KEY);
    }

    @Override
    public void onPause() {
        super.onPause();
        final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        if (sharedPreferences != null) {
            // Unregistered here and registered in onResume, so changes are only observed while
            // visible and registrations stay paired.
            sharedPreferences.unregisterOnSharedPreferenceChangeListener(this);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Play Mode - Update summary.
        playModePreference.setSummary((CharSequence) playModePreference.getEntry().toString());

        // Push changes to summary when preference value is altered.
        final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        if (sharedPreferences != null) {
            sharedPreferences.registerOnSharedPreferenceChangeListener(this);
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Null for an unknown key, which fails the instanceof test and is ignored. Only list
        // preferences get their summary refreshed.
        final Preference changedPref = findPreference(key);
        if (changedPref instanceof ListPreference) {
            final ListPreference listPref = (ListPreference) changedPref;
            changedPref.setSummary(listPref.getEntry());
        }
    }
}
