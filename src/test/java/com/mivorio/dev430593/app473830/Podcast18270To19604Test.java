package com.mivorio.dev430593.app473830;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;


/**
 * The screens Podcast18270, 18271, 19556, 19602, 19604, each opened from the home
 * screen: it plays an episode and opens an episode screen.
 */
@RunWith(RobolectricTestRunner.class)
public class Podcast18270To19604Test {

    private static final String[] SCREENS = {"18270", "18271", "19556", "19602", "19604"};



    @Test
    public void eachScreenPlaysAnEpisodeAndOpensItsEpisodeScreen() throws Exception {
        for (String number : SCREENS) {
            AppDriver driver = new AppDriver();
            driver.openFromHome("Podcast" + number);
            // The feed entry has been expanded through the screen's playlist manager.
            assertTrue(number, driver.rowOf(driver.screen().getString(R.string.class.getField("Podcast" + number
                    + "_activity_title").getInt(null)) + " 3: Seeds") >= 0);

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
            assertEquals(number, "Episode 1: A low tone", driver.service(AudioService.class).getCurrentItem().title);
        }
    }

    /**
     * An episode screen opened while another podcast plays keeps its own episode when that
     * podcast moves on to its next track.
     */
    @Test
    public void episodeScreenStaysOnItsEpisodeWhileAnotherListPlaysOn() throws Exception {
        for (String number : SCREENS) {
            AppDriver driver = new AppDriver();
            Playlist other = driver.openEpisodeWhileAnotherListPlays(
                    "Podcast" + (number.equals("18270") ? "18271" : "18270"), "Podcast" + number);
            // The other podcast's first episode ends and the service moves on to its next track.
            driver.step("wait=2500");
            assertTrue(number, driver.service(AudioService.class).getPlaylist() == other);
            assertTrue(number, driver.service(AudioService.class).currentIndex > 0);
            assertTrue(number, driver.texts().contains("Two seconds of a 440 Hz tone."));
        }
    }

    /**
     * Each screen reads an asset's tags through its own inline listener and shows the info
     * dialog, picked from the row's context menu.
     */
    @Test
    public void eachScreenShowsTheTrackInfoOfAnAsset() throws Exception {
        for (String number : SCREENS) {
            AppDriver driver = new AppDriver();
            driver.openFromHome("Podcast" + number);
            driver.step("long=" + driver.rowOf("Episode 1: A low tone") + ":Track info");
            driver.step("wait=500");
            assertTrue(number, driver.texts().contains("-- dialog:"));
            assertTrue(number, driver.texts().contains("Two seconds of a 440 Hz tone."));
            driver.step("back");
        }
    }

    /**
     * The repeat indicator cycles one track, all tracks, off; the shuffle indicator turns
     * shuffle on and off again. Each tap says so.
     */
    @Test
    public void eachScreenCyclesRepeatAndTogglesShuffle() throws Exception {
        for (String number : SCREENS) {
            AppDriver driver = new AppDriver();
            driver.openFromHome("Podcast" + number);
            int[] repeat = {R.string.repeating_current_song, R.string.repeating_all_songs, R.string.repeat_is_off};
            for (int message : repeat) {
                driver.step("tap=indicator_repeat");
                assertEquals(number, driver.screen().getString(message), ShadowToast.getTextOfLatestToast());
            }
            for (int message : new int[] {R.string.audio_shuffle_is_on, R.string.audio_shuffle_is_off}) {
                driver.step("tap=indicator_shuffle");
                assertEquals(number, driver.screen().getString(message), ShadowToast.getTextOfLatestToast());
            }
        }
    }
}
