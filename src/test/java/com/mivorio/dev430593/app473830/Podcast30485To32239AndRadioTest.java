package com.mivorio.dev430593.app473830;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;


/**
 * The screens Podcast30485, Podcast32239, Radio162187, each opened from the home
 * screen: the podcasts play an episode and open an episode screen; the radio plays and stops its
 * live stream and shows the stream's Shoutcast status as track info.
 */
@RunWith(RobolectricTestRunner.class)
public class Podcast30485To32239AndRadioTest {


    @Test
    public void eachPodcastPlaysAnEpisodeAndOpensItsEpisodeScreen() throws Exception {
        String[][] screens = {{"30485", "Episode 3: Seeds under glass"}, {"32239", "Episode 3: Night birds"}};
        for (String[] screen : screens) {
            String number = screen[0];
            AppDriver driver = new AppDriver();
            driver.openFromHome("Podcast" + number);
            // The feed entry is expanded into the feed's episodes.
            assertTrue(number, driver.texts().contains(screen[1]));

            driver.step("tap=play");
            driver.step("wait=500");
            assertTrue(number, driver.service(AudioService.class).isPlaying());
            driver.step("tap=stop");

            // Rows 0 and 1 come from the feed; row 2 is the asset episode.
            driver.step("row=2");
            if (!driver.screen().getClass().getSimpleName().endsWith("_Episode")) {
                driver.step("back");  // closes the interstitial shown before the screen opens
            }
            assertEquals("Podcast" + number + "_Episode", driver.screen().getClass().getSimpleName());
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
     * The podcasts' repeat indicator cycles through the modes, a screen opened again loads its
     * playlist with the saved mode, and the shuffle indicator turns shuffle on.
     */
    @Test
    public void eachPodcastCyclesRepeatKeepsTheSavedModeAndTurnsShuffleOn() throws Exception {
        for (String number : new String[] {"30485", "32239"}) {
            AppDriver driver = new AppDriver();
            driver.openFromHome("Podcast" + number);
            driver.step("tap=indicator_repeat");
            assertEquals(number, "Repeating the current episode", ShadowToast.getTextOfLatestToast());
            driver.step("tap=indicator_repeat");
            assertEquals(number, "Repeating all episodes", ShadowToast.getTextOfLatestToast());

            driver.step("back");
            driver.openFromHome("Podcast" + number);
            driver.step("tap=indicator_repeat");
            assertEquals(number, "Repeat is off", ShadowToast.getTextOfLatestToast());

            driver.step("tap=play");
            driver.step("tap=indicator_shuffle");
            assertEquals(number, "Shuffle is on", ShadowToast.getTextOfLatestToast());
            assertEquals(number, Playlist.ShuffleMode.SHUFFLE, driver.service(AudioService.class).getShuffleMode());
        }
    }

    /**
     * With Download as the default play mode, Play on Podcast30485's episode screen downloads a
     * remote episode into the cache instead of streaming it.
     */
    @Test
    public void podcast30485EpisodePlayDownloadsARemoteEpisodeInDownloadMode() throws Exception {
        AppDriver driver = new AppDriver();
        driver.openFromHome("Podcast30485");
        driver.step("menu=Preferences");
        driver.step("tap=Default play mode");
        driver.step("pick=Download");
        driver.step("back");
        driver.step("row=" + driver.rowOf("Episode 4: Mulch in autumn"));
        if (!driver.screen().getClass().getSimpleName().endsWith("_Episode")) {
            driver.step("back");  // closes the interstitial shown before the screen opens
        }
        driver.step("tap=play");
        driver.step("wait=500");
        assertTrue(driver.texts().toString(), driver.texts().contains("Downloaded"));
    }

    @Test
    public void radioPlaysAndStopsItsLiveStreamAndShowsItsStreamInfo() throws Exception {
        AppDriver driver = new AppDriver();
        driver.openFromHome("Radio162187");

        driver.step("row=0");
        driver.step("wait=500");
        AudioService service = driver.service(AudioService.class);
        assertTrue(service.isPlaying());
        assertTrue(service.getCurrentItem().uri.endsWith("/audio/stream.mp3"));
        driver.step("tap=stop");
        assertFalse(service.isPlaying());

        driver.step("long=0:Track info");
        driver.step("wait=500");
        String texts = driver.texts().toString();
        assertTrue(texts, texts.contains("Sample Radio - Morning Show"));
    }

    /**
     * The radio's repeat indicator moves on from the current mode (one track, all tracks, off) and
     * its shuffle indicator turns shuffle on and off again.
     */
    @Test
    public void radioIndicatorsCycleRepeatAndToggleShuffle() throws Exception {
        AppDriver driver = new AppDriver();
        driver.openFromHome("Radio162187");
        Playlist playlist = driver.service(AudioService.class).getPlaylist();

        Playlist.RepeatMode[] cycle = {Playlist.RepeatMode.ONE_TRACK, Playlist.RepeatMode.ALL_TRACKS,
                Playlist.RepeatMode.OFF};
        for (Playlist.RepeatMode expected : cycle) {
            driver.step("tap=indicator_repeat");
            assertEquals(expected, playlist.repeatMode);
        }

        driver.step("tap=indicator_shuffle");
        assertEquals(Playlist.ShuffleMode.SHUFFLE, playlist.shuffleMode);
        driver.step("tap=indicator_shuffle");
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, playlist.shuffleMode);
    }
}
