package com.mivorio.dev430593.app473830;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;


/**
 * The screens of issue 10 (Podcast18270, 18271, 19556, 19602, 19604), each opened from the home
 * screen: it plays an episode and opens an episode screen.
 */
@RunWith(RobolectricTestRunner.class)
public class Issue10ScreensTest {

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
}
