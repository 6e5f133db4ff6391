package com.mivorio.dev430593.app473830;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.support.v7.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;


/**
 * The screens Podcast12337, 13693, 13698, 13701, 14423, each opened from the home
 * screen: it lists its episodes and the feed's, plays an episode and opens an episode screen.
 */
@RunWith(RobolectricTestRunner.class)
public class Podcast12337To14423Test {

    private static final String[] SCREENS = {"12337", "13693", "13698", "13701", "14423"};


    @Test
    public void eachScreenPlaysAnEpisodeAndOpensItsEpisodeScreen() throws Exception {
        for (String number : SCREENS) {
            AppDriver driver = new AppDriver();
            driver.openFromHome("Podcast" + number);
            // the feed entry expanded into the feed's episodes from the stub host, then the asset
            // and the remote file (further down the list than the screen shows)
            assertTrue(number, driver.texts().contains("Episode 3: Seeds in spring"));
            RecyclerView list = (RecyclerView) driver.screen().findViewById(R.id.recycler);
            assertEquals(number, 4, list.getAdapter().getItemCount());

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
            assertTrue(number, driver.texts().contains("What to sow first, and when."));
        }
    }

    @Test
    public void repeatAndShuffleIndicatorsCycleThroughTheirModes() throws Exception {
        for (String number : SCREENS) {
            AppDriver driver = new AppDriver();
            driver.openFromHome("Podcast" + number);
            AudioService service = driver.service(AudioService.class);
            for (String mode : new String[] {"ONE_TRACK", "ALL_TRACKS", "OFF"}) {
                driver.step("tap=indicator_repeat");
                assertEquals(number, mode, driver.screen().getSharedPreferences(
                        "com.mivorio.dev430593.app473830.SoundBoardActivity", Context.MODE_PRIVATE)
                        .getString("REPEAT_MODE", null));
                assertEquals(number, Playlist.RepeatMode.valueOf(mode), service.getPlaylist().repeatMode);
            }
            driver.step("tap=indicator_shuffle");
            assertEquals(number, Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
            driver.step("tap=indicator_shuffle");
            assertEquals(number, Playlist.ShuffleMode.SEQUENTIAL, service.getShuffleMode());
        }
    }
}
