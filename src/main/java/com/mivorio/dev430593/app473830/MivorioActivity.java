package com.mivorio.dev430593.app473830;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * Base of every screen: content, toolbar, Up to the parent screen, analytics of the screen.
 * Started by itself (the launcher, named in R.array.activity_000_classes) it is the home screen:
 * the list of the app's screens (R.array.activity_titles / activity_classes), each opened by a tap.
 */
public class MivorioActivity extends AppCompatActivity {

    /**
     * Tells whether the parent screen a screen names can be opened, so Up is offered.
     */
    public static class ParentChecker {

        /**
         * True when one of the screen's parent classes is an activity of this app. flavor names
         * the look of the parent screen; this build has only the "material" one.
         */
        public boolean isReachable(MivorioActivity activity, String flavor) {
            for (String className : activity.getParentClassNamesArray()) {
                Intent intent = new Intent().setClassName(activity, className);
                if (activity.getPackageManager().resolveActivity(intent, 0) != null) {
                    return true;
                }
            }
            return false;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FirebaseTracker.firebaseAnalytics = com.google.firebase.analytics.FirebaseAnalytics.getInstance(this);
        setContentView();

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (isToolbarEnabled() && toolbar != null) {
            setSupportActionBar(toolbar);
            getSupportActionBar().setDisplayHomeAsUpEnabled(isParentReachable());
        }
        // Ads are loaded once the screen is laid out.
        getWindow().getDecorView().post(new Runnable() {
            @Override
            public void run() {
                if (!isFinishing()) {
                    onDelayedAdLoad();
                }
            }
        });
    }

    /**
     * The screen's own onCreate has set up its views: it gets the toolbar's colour and the text
     * colour on it, from the toolbar theme.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (isToolbarEnabled()) {
            int color = ThemeUtils.resolveThemeValue(this, ThemeUtils.resolveAttr(this, R.attr.toolbar_theme));
            if (getHandleCustomWindowColor()) {
                getWindow().setStatusBarColor(color);
            }
            onToolbarSwatchReady(color, ThemeUtils.getTextColor(color));
        }
    }

    /**
     * Sets the screen's layout. The home screen: the list of the app's screens.
     */
    protected void setContentView() {
        setContentView(R.layout.home);
        final String[] classNames = getResources().getStringArray(R.array.activity_classes);
        ListView list = (ListView) findViewById(R.id.list);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1,
                getResources().getStringArray(R.array.activity_titles)));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                startActivity(new Intent().setClassName(MivorioActivity.this, classNames[position]));
            }
        });
    }

    protected void setToolbarTitle(int titleId) {
        setTitle(titleId);
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Called once the toolbar is set up, with its colour and the colour of text on it.
     */
    protected void onToolbarSwatchReady(int color, int textColor) {
    }

    /**
     * True: the status bar takes the toolbar's colour.
     */
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Class names of the screens Up leads to; the first one is opened.
     */
    public String[] getParentClassNamesArray() {
        return new String[0];
    }

    protected boolean isParentReachable() {
        return false;
    }

    /**
     * True for a screen opened from another screen's list: Up closes it and returns there.
     */
    protected boolean isDetailActivity() {
        return false;
    }

    protected String getActivityTitleForAnalytics() {
        return getString(R.string.app_name);
    }

    protected String getActivityTypeForAnalytics() {
        return "Home";
    }

    /**
     * Called once the screen is laid out; screens show their ads here.
     */
    public void onDelayedAdLoad() {
        AdLoader.loadInterstitial(this);
    }

    /**
     * Ends a screen's onCreateOptionsMenu, whose items the screen has inflated; show tells
     * whether the menu is shown.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean show) {
        return super.onCreateOptionsMenu(menu) && show;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            if (!isDetailActivity()) {
                Intent intent = new Intent().setClassName(this, getParentClassNamesArray()[0]);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);
            }
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onStart() {
        super.onStart();
        FirebaseTracker.setScreen(this, getActivityTypeForAnalytics() + " (" + getActivityTitleForAnalytics() + ")");
    }

    @Override
    protected void onStop() {
        super.onStop();
        ActivityEvents.onStop(this);
    }
}
