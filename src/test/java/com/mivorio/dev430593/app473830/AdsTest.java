/*
 * Robolectric tests of the ad flow: an interstitial shown before a screen pauses playback and
 * resumes it once dismissed, a disabled network goes straight to the screen, the banner layout
 * stays empty, and screens and events reach analytics, and Glide reads the app's decode format.
 * Static ad state is reset before and after each test because Robolectric keeps statics between
 * tests.
 */
package com.mivorio.dev430593.app473830;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.widget.LinearLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;
import com.google.android.gms.ads.AdActivity;
import com.google.firebase.analytics.FirebaseAnalytics;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.lang.reflect.Method;

@RunWith(RobolectricTestRunner.class)
public class AdsTest {

    private Application app;
    private ShadowApplication shadowApp;
    private MivorioActivity home;

    @Before
    public void setUp() {
        // Each test starts without an interstitial a previous test may have loaded.
        AdLoader.interstitial = new NullInterstitialA();
        app = RuntimeEnvironment.getApplication();
        shadowApp = shadowOf(app);
    }

    @After
    public void tearDown() {
        // The network switches are static, so a network disabled by one test would otherwise stay
        // disabled.
        AdNetworkSettings.getInstance().networkEnabled.clear();
    }

    /** Home starts: its delayed ad load loads an interstitial, which the stand-in reports loaded. */
    private void startHome() {
        home = Robolectric.buildActivity(MivorioActivity.class).setup().get();
        // Idling runs the home screen's delayed ad load; clearing the queues leaves only what the
        // test's own actions start.
        shadowOf(Looper.getMainLooper()).idle();
        shadowApp.clearNextStartedActivities();
        shadowApp.clearStartedServices();
    }

    @Test
    public void interstitialShowsBeforeScreenWithAudioPausedAndResumed() {
        // A track plays: the system's part (creating the services, handing over the cache binder)
        // is done here.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        String[] files = {"http://localhost/a.mp3"};
        String[] titles = {"A"};
        Playlist playlist = new Playlist.PlaylistExpander("test", "Test/list")
                .expand(files, titles, titles, new String[] {"REMOTE_FILE"}).build();
        // Binding AudioCacheService hands back the binder of a service created here.
        shadowApp.setComponentNameAndServiceForBindService(new ComponentName(app, AudioCacheService.class),
                Robolectric.buildService(AudioCacheService.class).create().get().onBind(null));
        AudioService service = Robolectric.buildService(AudioService.class).create().get();
        service.setPlaylist(playlist);
        service.onStartCommand(new Intent(AudioService.ACTION_PLAY), 0, 1);
        startHome();
        assertTrue(service.isPlaying());

        Intent screen = new Intent().setClassName(home, "com.mivorio.dev430593.app473830.Podcast12316_Episode");
        AdLoader.launch(home, new LaunchRequest(home, screen));

        // The ad opens and the screen does not yet.
        Intent adIntent = shadowApp.getNextStartedActivity();
        assertEquals(AdActivity.class.getName(), adIntent.getComponent().getClassName());
        assertNull(shadowApp.getNextStartedActivity());
        // The command AdLoader started is handed to AudioService by hand with start id 2; idling
        // lets it pause.
        service.onStartCommand(shadowApp.getNextStartedService(), 0, 2);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(service.isPaused());

        // The ad is dismissed.
        ActivityController<AdActivity> ad = Robolectric.buildActivity(AdActivity.class, adIntent).setup();
        ad.get().finish();
        // The ad is finished and driven down to destroy; only then is the screen expected to
        // start.
        ad.pause().stop().destroy();

        assertEquals(screen.getComponent(), shadowApp.getNextStartedActivity().getComponent());
        // The resume command is delivered with start id 3.
        service.onStartCommand(shadowApp.getNextStartedService(), 0, 3);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(service.isPlaying());
    }

    @Test
    public void disabledNetworkShowsNothing() {
        // With admob off, launch opens the screen directly and starts no service, so playback is
        // not paused.
        AdNetworkSettings.getInstance().networkEnabled.put("admob", false);
        startHome();
        Intent screen = new Intent().setClassName(home, "com.mivorio.dev430593.app473830.Podcast12316_Episode");
        AdLoader.launch(home, new LaunchRequest(home, screen));

        assertEquals(screen.getComponent(), shadowApp.getNextStartedActivity().getComponent());
        assertNull(shadowApp.getNextStartedService());
    }

    @Test
    public void nullBannerLeavesAdLayoutEmpty() {
        startHome();
        LinearLayout adLayout = new LinearLayout(home);
        AdLoader.loadBanner(home, adLayout);
        assertEquals(0, adLayout.getChildCount());
    }

    @Test
    public void screenStartAndEventReachAnalytics() {
        startHome();
        FirebaseAnalytics analytics = FirebaseAnalytics.getInstance(app);
        // The last screen logged is home, named with app_name in parentheses.
        assertEquals("Home (" + home.getString(R.string.app_name) + ")",
                analytics.screens.get(analytics.screens.size() - 1));

        FirebaseTracker.logEvent("Podcast", "Play", "Podcast12316");
        // The category becomes the event name and the action goes into the "action" parameter.
        int last = analytics.eventNames.size() - 1;
        assertEquals("Podcast", analytics.eventNames.get(last));
        assertEquals("Play", analytics.eventParams.get(last).getString("action"));
    }

    @Test
    public void glideReadsGlideConfiguration() throws Exception {
        // getDecodeFormat is not public, so it is read through reflection.
        Method getDecodeFormat = Glide.class.getDeclaredMethod("getDecodeFormat");
        getDecodeFormat.setAccessible(true);
        assertEquals(DecodeFormat.PREFER_ARGB_8888, getDecodeFormat.invoke(Glide.get(app)));
    }
}
