/*
 * Hosts the podcast preferences fragment in an activity with a toolbar whose up button closes it,
 * and reports screen and stop events to the app's tracking helpers. The static getDefaultPlayMode
 * reads the stored DEFAULT_PLAY_MODE string from the default shared preferences and converts it to
 * a PlayerType, falling back to STREAM.
 */
package com.mivorio.dev430593.app473830;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

/**
 * Activity that hosts the podcast preferences fragment.
 */
public class PodcastPreferences extends AppCompatActivity {

    /**
     * Get the current default play mode.
     */
    public static PlayerType getDefaultPlayMode(final Context context) {
        PlayerType output = PlayerType.STREAM;
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        if (preferences != null) {
            final String playerTypeKey = "DEFAULT_PLAY_MODE";
            final String playerTypeDefaultValue = PlayerType.STREAM.name();

            final String playerType = preferences.getString(playerTypeKey, playerTypeDefaultValue);
            // Uses the same key as the fragment's list preference, so that list's values must be
            // PlayerType names; any other stored string makes valueOf throw
            // IllegalArgumentException.
            output = PlayerType.valueOf(playerType);
        }
        return output;
    }

    protected Toolbar toolbar;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.podcast_preferences_layout);

        Fragment preferencesFragment = new PodcastPreferencesFragment();
        // Runs on every create, so after recreation a new fragment replaces the restored one.
        getSupportFragmentManager().beginTransaction().replace(R.id.podcast_pref_content, preferencesFragment).commit();

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        if(toolbar != null)
            setSupportActionBar(toolbar);

        final ActionBar actionBar = getSupportActionBar();
        if(actionBar != null) {
            actionBar.hide();
            actionBar.setDisplayShowCustomEnabled(false);
            actionBar.show();

            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);

            actionBar.setTitle(R.string.options_menu_preferences);
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Up closes the activity instead of navigating to a parent; the event still goes
                // on to super.
                finish();
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();
        FirebaseTracker.setScreen(this, "Podcast Settings");
    }

    @Override
    public void onStop() {
        super.onStop();
        ActivityEvents.onStop(this);
    }
}
