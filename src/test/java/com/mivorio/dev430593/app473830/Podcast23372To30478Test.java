package com.mivorio.dev430593.app473830;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;


/**
 * The screens Podcast23372, 27500, 27501, 27502, 30478, each opened from the home
 * screen: it plays an episode and opens an episode screen.
 */
@RunWith(RobolectricTestRunner.class)
public class Podcast23372To30478Test {

    private static final String[] SCREENS = {"23372", "27500", "27501", "27502", "30478"};


    @Test
    public void eachScreenPlaysAnEpisodeAndOpensItsEpisodeScreen() throws Exception {
        for (String number : SCREENS) {
            AppDriver driver = new AppDriver();
            driver.openFromHome("Podcast" + number);
            // The feed entry is expanded into the feed's episodes.
            assertTrue(number, driver.texts().contains("Episode 3: Seeds in spring"));

            driver.step("tap=play");
            driver.step("wait=500");
            assertTrue(number, driver.service(AudioService.class).isPlaying());
            driver.step("tap=stop");

            driver.step("row=1");
            if (driver.screen().getClass().getSimpleName().equals("AdActivity")) {
                // The interstitial loaded meanwhile is shown first; closing it opens the screen.
                driver.step("back");
            }
            Activity episode = driver.screen();
            assertEquals("Podcast" + number + "_Episode", episode.getClass().getSimpleName());
            assertTrue(number, driver.texts().contains("Less often, but deeper."));
        }
    }

    /**
     * Podcast23372 reads an asset's tags through its own listener (Podcast23372$16) and shows
     * the info dialog. Its context menu offers no track-info entry, so the entry (group 6, item =
     * row) is picked as the menu would hand it over.
     */
    @Test
    public void podcast23372ShowsTheTrackInfoOfAnAsset() throws Exception {
        AppDriver driver = new AppDriver();
        driver.openFromHome("Podcast" + "23372");
        Activity screen = driver.screen();
        // Row 2 is the asset episode (rows 0 and 1 come from the expanded feed).
        screen.onContextItemSelected(new RoboMenu(screen).add(6, 2, 0, "Track info"));
        driver.step("wait=500");
        assertTrue(driver.texts().contains("-- dialog:"));
        assertTrue(driver.texts().contains("Episode 1: A low tone"));
        assertTrue(driver.texts().contains("Two seconds of a 440 Hz tone."));
    }
    /**
     * While another podcast plays on and moves to its next track, an open episode screen keeps
     * showing its own episode.
     */
    @Test
    public void episodeScreenStaysOnItsEpisodeWhileAnotherPodcastChangesTrack() throws Exception {
        for (int i = 0; i < SCREENS.length; i++) {
            String number = SCREENS[i];
            AppDriver driver = new AppDriver();
            driver.openEpisodeWhileAnotherListPlays("Podcast" + SCREENS[(i + 1) % SCREENS.length], "Podcast" + number);
            assertTrue(number, driver.texts().contains("Episode 1: A low tone"));
            // The other podcast's first track ends after 2 s and its second one starts.
            driver.step("wait=2500");
            assertTrue(number, driver.texts().contains("Episode 1: A low tone"));
        }
    }

    /**
     * Tapping the repeat indicator moves from the current mode to the next one (off, one track,
     * all tracks, off); the saved mode is shared, so each screen starts where the last one left.
     */
    @Test
    public void repeatIndicatorCyclesThroughTheModes() throws Exception {
        Playlist.RepeatMode[] cycle = {Playlist.RepeatMode.OFF, Playlist.RepeatMode.ONE_TRACK,
                Playlist.RepeatMode.ALL_TRACKS};
        for (String number : SCREENS) {
            AppDriver driver = new AppDriver();
            driver.openFromHome("Podcast" + number);
            for (int tap = 0; tap < 3; tap++) {
                Playlist.RepeatMode before = driver.service(AudioService.class).getPlaylist().repeatMode;
                driver.step("tap=indicator_repeat");
                assertEquals(number, cycle[(java.util.Arrays.asList(cycle).indexOf(before) + 1) % 3],
                        driver.service(AudioService.class).getPlaylist().repeatMode);
            }
        }
    }
}
