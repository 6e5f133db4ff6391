package com.mivorio.dev430593.app473830;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;


/**
 * The screens Podcast19870, 20699, 20865, 20866, 22505, each opened from the home
 * screen: its feed entry is expanded (the feed's episodes come first), it plays an episode and
 * opens the episode screen of its asset episode (row 2).
 */
@RunWith(RobolectricTestRunner.class)
public class Podcast19870To22505Test {

    private static final String[] SCREENS = {"19870", "20699", "20865", "20866", "22505"};


    @Test
    public void eachScreenPlaysAnEpisodeAndOpensItsEpisodeScreen() throws Exception {
        for (String number : SCREENS) {
            AppDriver driver = new AppDriver();
            driver.openFromHome("Podcast" + number);
            assertTrue(number, driver.texts().contains("Episode 3: Seeds in spring"));

            driver.step("tap=play");
            driver.step("wait=500");
            assertTrue(number, driver.service(AudioService.class).isPlaying());
            driver.step("tap=stop");

            driver.step("row=2");
            if (!driver.screen().getClass().getSimpleName().endsWith("_Episode")) {
                driver.step("back");  // closes the interstitial shown before the screen opens
            }
            assertEquals("Podcast" + number + "_Episode", driver.screen().getClass().getSimpleName());
            assertTrue(number, driver.texts().contains("Two seconds of a 440 Hz tone."));

            // 20866 and 22505 play only once the playlist takes the track as its current one
            driver.step("tap=play");
            driver.step("wait=500");
            assertEquals(number, "Episode 1: A low tone", driver.service(AudioService.class).getCurrentItem().title);
            assertTrue(number, driver.service(AudioService.class).isPlaying());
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
     * Tapped repeatedly, each screen's repeat indicator cycles one track, all tracks, off, and its
     * shuffle indicator switches shuffle on and off.
     */
    @Test
    public void eachScreenCyclesRepeatAndShuffleFromItsIndicators() throws Exception {
        for (String number : SCREENS) {
            AppDriver driver = new AppDriver();
            driver.openFromHome("Podcast" + number);
            driver.step("tap=play");
            Playlist playlist = driver.service(AudioService.class).getPlaylist();
            // the screen starts from the mode saved by the one before
            for (int taps = 0; taps < 3 && playlist.repeatMode != Playlist.RepeatMode.ONE_TRACK; taps++) {
                driver.step("tap=indicator_repeat");
            }
            assertEquals(number, Playlist.RepeatMode.ONE_TRACK, playlist.repeatMode);
            driver.step("tap=indicator_repeat");
            assertEquals(number, Playlist.RepeatMode.ALL_TRACKS, playlist.repeatMode);
            driver.step("tap=indicator_repeat");
            assertEquals(number, Playlist.RepeatMode.OFF, playlist.repeatMode);

            Playlist.ShuffleMode order = playlist.shuffleMode;
            driver.step("tap=indicator_shuffle");
            assertTrue(number, playlist.shuffleMode != order);
            driver.step("tap=indicator_shuffle");
            assertEquals(number, order, playlist.shuffleMode);
        }
    }
}
