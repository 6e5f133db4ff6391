/*
 * Drives the Podcast12316 screen through AppDriver after opening it from home row 0. The tests
 * check that its list holds both asset and feed episodes and that play and pause reach
 * AudioService. They also open an episode screen, skipping an interstitial if one shows, and check
 * the status text. The last test checks that the repeat indicator's toasts cycle and that the mode
 * survives reopening the screen.
 */
package com.mivorio.dev430593.app473830;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.android.gms.ads.AdActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h720dp")
public class Podcast12316Test {

    @Test
    public void listsTheEpisodesAndTheFeedsAndPlaysOne() throws Exception {
        AppDriver driver = new AppDriver();
        driver.step("row=0");
        // the asset episodes, and the feed's episodes from the stub host
        assertTrue(driver.texts().contains("Episode 1: A low tone"));
        assertTrue(driver.texts().contains("Episode 4: Watering in summer"));

        driver.step("tap=play");
        // The wait gives the service time to start the track before the check.
        driver.step("wait=500");
        assertTrue(driver.service(AudioService.class).isPlaying());

        driver.step("tap=pause");
        assertFalse(driver.service(AudioService.class).isPlaying());
    }

    @Test
    public void episodeScreenShowsAndPlaysTheTappedEpisode() throws Exception {
        AppDriver driver = new AppDriver();
        driver.step("row=0");
        // Row 3 of the list is "Episode 2: A high tone", which opens its episode screen.
        driver.step("row=3");
        if (driver.screen() instanceof AdActivity) {
            driver.step("back");  // closes the interstitial shown before the screen opens
        }
        assertEquals(Podcast12316_Episode.class, driver.screen().getClass());
        assertTrue(driver.texts().contains("Episode 2: A high tone"));
        assertTrue(driver.texts().contains("Two seconds of a 660 Hz tone."));

        driver.step("tap=play");
        driver.step("wait=500");
        assertEquals("Episode 2: A high tone", driver.service(AudioService.class).getCurrentItem().title);
        assertTrue(driver.service(AudioService.class).isPlaying());

        // paused and played again, the status follows the player
        driver.step("tap=pause");
        // The status text follows the pause, and after the next play it shows "Playing" with
        // "Paused" gone.
        assertTrue(driver.texts().contains("Paused"));
        driver.step("tap=play");
        driver.step("wait=300");
        assertTrue(driver.texts().contains("Playing"));
        assertFalse(driver.texts().contains("Paused"));
    }

    @Test
    public void repeatAndShuffleIndicatorsCycleAndTheRepeatModeIsKept() throws Exception {
        AppDriver driver = new AppDriver();
        driver.step("row=0");
        driver.step("tap=indicator_repeat");
        // Starting from off, the first tap gives one-track repeat and the second gives all tracks.
        assertEquals("Repeating the current episode", ShadowToast.getTextOfLatestToast());
        driver.step("tap=indicator_repeat");
        assertEquals("Repeating all episodes", ShadowToast.getTextOfLatestToast());

        // opened again, the screen loads its playlist with the saved mode, so the cycle goes on
        driver.step("back");
        driver.step("row=0");
        driver.step("tap=indicator_repeat");
        // A third tap after reopening shows "Repeat is off", which means ALL_TRACKS was kept
        // across the reopen.
        assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());

        // Play starts first, so the service holds the playlist whose shuffle mode is checked.
        driver.step("tap=play");
        driver.step("tap=indicator_shuffle");
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, driver.service(AudioService.class).getShuffleMode());
    }
}
