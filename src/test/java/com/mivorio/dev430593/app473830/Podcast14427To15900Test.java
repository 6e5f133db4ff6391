package com.mivorio.dev430593.app473830;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;


/**
 * The screens Podcast14427, 14537, 15898, 15899, 15900, each opened from the home
 * screen: it plays an episode and opens an episode screen.
 */
@RunWith(RobolectricTestRunner.class)
public class Podcast14427To15900Test {

    private static final String[] SCREENS = {"14427", "14537", "15898", "15899", "15900"};


    @Test
    public void eachScreenPlaysAnEpisodeAndOpensItsEpisodeScreen() throws Exception {
        for (String number : SCREENS) {
            AppDriver driver = new AppDriver();
            driver.openFromHome("Podcast" + number);
            assertTrue(number + driver.texts(), driver.texts().contains("Episode 1: A low tone"));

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
        }
    }

    /** Each screen's own context menu streams the remote episode; its options menu goes to it. */
    @Test
    public void eachScreenStreamsFromItsContextMenuAndGoesToTheCurrentTrack() throws Exception {
        for (String number : SCREENS) {
            AppDriver driver = new AppDriver();
            driver.openFromHome("Podcast" + number);
            driver.step("long=1:Stream");
            driver.step("wait=500");
            AudioService service = driver.service(AudioService.class);
            assertTrue(number, service.isPlaying());
            assertEquals(number, "Episode 2: Seeds", service.getCurrentItem().title);

            driver.step("menu=Go to current track");
            assertEquals("Podcast" + number + "_Episode", driver.screen().getClass().getSimpleName());
            assertTrue(number, driver.texts().contains("A short recording fetched from the host."));
        }
    }

    /**
     * The repeat button cycles one, all, off and its mode is kept when the screen is opened again;
     * the shuffle button turns shuffle on and off.
     */
    @Test
    public void eachScreenCyclesRepeatAndTogglesShuffle() throws Exception {
        for (String number : SCREENS) {
            AppDriver driver = new AppDriver();
            driver.openFromHome("Podcast" + number);
            Playlist.RepeatMode[] repeats = {Playlist.RepeatMode.ONE_TRACK, Playlist.RepeatMode.ALL_TRACKS,
                    Playlist.RepeatMode.OFF};
            for (Playlist.RepeatMode expected : repeats) {
                driver.step("tap=indicator_repeat");
                assertEquals(number, expected, driver.service(AudioService.class).getPlaylist().repeatMode);
            }
            driver.step("tap=indicator_shuffle");
            assertTrue(number, driver.texts().contains("-- toast: Shuffle is on"));
            driver.step("tap=indicator_shuffle");
            assertTrue(number, driver.texts().contains("-- toast: Shuffle is off"));

            // The saved mode comes back when the screen is opened again.
            driver.step("tap=indicator_repeat");
            driver.step("back");
            driver.openFromHome("Podcast" + number);
            assertEquals(number, Playlist.RepeatMode.ONE_TRACK,
                    driver.service(AudioService.class).getPlaylist().repeatMode);
            // The mode is saved for all screens: back to off for the next one.
            driver.step("tap=indicator_repeat");
            driver.step("tap=indicator_repeat");
            assertEquals(number, Playlist.RepeatMode.OFF, driver.service(AudioService.class).getPlaylist().repeatMode);
        }
    }
}
