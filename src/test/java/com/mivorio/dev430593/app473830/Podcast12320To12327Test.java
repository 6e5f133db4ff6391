package com.mivorio.dev430593.app473830;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;


/**
 * The screens Podcast12320, 12321, 12322, 12323, 12327, each opened from the home
 * screen: it plays an episode and opens an episode screen.
 */
@RunWith(RobolectricTestRunner.class)
public class Podcast12320To12327Test {

    private static final String[] SCREENS = {"12320", "12321", "12322", "12323", "12327"};



    @Test
    public void eachScreenPlaysAnEpisodeAndOpensItsEpisodeScreen() throws Exception {
        for (String number : SCREENS) {
            AppDriver driver = new AppDriver();
            driver.openFromHome("Podcast" + number);
            assertTrue(number, driver.texts().contains("Episode 1: A low tone"));
            // The feed entry has been expanded through the screen's playlist manager.
            assertTrue(number, driver.rowOf("Episode 3: First steps") >= 0);

            driver.step("tap=play");
            driver.step("wait=500");
            assertTrue(number, driver.service(AudioService.class).isPlaying());
            driver.step("tap=stop");

            driver.step("row=0");
            if (driver.screen().getClass().getSimpleName().equals("AdActivity")) {
                driver.step("back");  // closes the interstitial shown before the screen opens
            }
            Activity episode = driver.screen();
            assertEquals("Podcast" + number + "_Episode", episode.getClass().getSimpleName());
            assertTrue(number, driver.texts().contains("Two seconds of a 440 Hz tone."));

            // The episode screen plays its own (asset) episode.
            driver.step("tap=play");
            driver.step("wait=500");
            AudioService service = driver.service(AudioService.class);
            assertTrue(number, service.isPlaying());
            assertEquals(number, "Episode 1: A low tone", service.getCurrentItem().title);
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
     * Each tap on the repeat indicator moves on to the next mode: one track, all tracks, off; a
     * tap on the shuffle indicator turns shuffle on.
     */
    @Test
    public void eachScreenCyclesTheRepeatModeAndTurnsShuffleOn() throws Exception {
        for (String number : SCREENS) {
            AppDriver driver = new AppDriver();
            driver.openFromHome("Podcast" + number);
            driver.step("tap=play");
            driver.step("wait=500");
            Playlist playing = driver.service(AudioService.class).getPlaylist();
            driver.step("tap=indicator_repeat");
            assertEquals(number, Playlist.RepeatMode.ONE_TRACK, playing.repeatMode);
            driver.step("tap=indicator_repeat");
            assertEquals(number, Playlist.RepeatMode.ALL_TRACKS, playing.repeatMode);
            driver.step("tap=indicator_repeat");
            assertEquals(number, Playlist.RepeatMode.OFF, playing.repeatMode);

            driver.step("tap=indicator_shuffle");
            assertEquals(number, Playlist.ShuffleMode.SHUFFLE, playing.shuffleMode);
        }
    }
}
