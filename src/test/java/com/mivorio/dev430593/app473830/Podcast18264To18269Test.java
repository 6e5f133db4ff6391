package com.mivorio.dev430593.app473830;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;


/**
 * The screens Podcast18264, 18265, 18266, 18268, 18269, each opened from the home
 * screen: it expands its feed, plays an episode, and opens an episode screen that plays its
 * episode.
 */
@RunWith(RobolectricTestRunner.class)
public class Podcast18264To18269Test {

    private static final String[] SCREENS = {"18264", "18265", "18266", "18268", "18269"};



    @Test
    public void eachScreenPlaysAnEpisodeAndOpensItsEpisodeScreen() throws Exception {
        for (String number : SCREENS) {
            AppDriver driver = new AppDriver();
            driver.openFromHome("Podcast" + number);
            // The feed entry has been expanded through the screen's playlist manager.
            String title = driver.screen().getTitle().toString();
            assertTrue(number, driver.texts().contains("Episode 3: " + title + " extra"));

            driver.step("tap=play");
            driver.step("wait=500");
            assertTrue(number, driver.service(AudioService.class).isPlaying());
            driver.step("tap=stop");

            driver.step("row=" + driver.rowOf("Episode 1: A low tone"));
            if (driver.screen().getClass().getSimpleName().equals("AdActivity")) {
                driver.step("back");  // closes the interstitial shown before the screen opens
            }
            Activity episode = driver.screen();
            assertEquals("Podcast" + number + "_Episode", episode.getClass().getSimpleName());
            assertTrue(number, driver.texts().contains("Two seconds of a 440 Hz tone."));

            // The episode screen plays its own (asset) episode.
            driver.step("tap=play");
            driver.step("wait=500");
            assertTrue(number, driver.service(AudioService.class).isPlaying());
        }
    }

    @Test
    public void episodeScreenStaysOnItsEpisodeWhileAnotherListPlaysOn() throws Exception {
        for (String number : SCREENS) {
            AppDriver driver = new AppDriver();
            Playlist other = driver.openEpisodeWhileAnotherListPlays(
                    "Podcast" + (number.equals("18264") ? "18265" : "18264"), "Podcast" + number);
            // The other list's first episode ends and the service moves on to its next track.
            driver.step("wait=2500");
            assertTrue(number, driver.service(AudioService.class).getPlaylist() == other);
            assertTrue(number, driver.service(AudioService.class).currentIndex > 0);
            assertTrue(number, driver.texts().contains("Two seconds of a 440 Hz tone."));
        }
    }

    @Test
    public void repeatIndicatorCyclesThroughAllModes() throws Exception {
        for (String number : SCREENS) {
            AppDriver driver = new AppDriver();
            driver.openFromHome("Podcast" + number);
            driver.step("tap=play");
            Playlist playing = driver.service(AudioService.class).getPlaylist();
            driver.step("tap=indicator_repeat");
            assertEquals(number, Playlist.RepeatMode.ONE_TRACK, playing.repeatMode);
            driver.step("tap=indicator_repeat");
            assertEquals(number, Playlist.RepeatMode.ALL_TRACKS, playing.repeatMode);
            driver.step("tap=indicator_repeat");
            assertEquals(number, Playlist.RepeatMode.OFF, playing.repeatMode);
        }
    }
}
