package com.mivorio.dev430593.app473830;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;


/**
 * The screens of issue 10 (Podcast18270, 18271, 19556, 19602, 19604), each opened from the home
 * screen: it plays an episode and opens an episode screen.
 */
@RunWith(RobolectricTestRunner.class)
public class Issue10ScreensTest {

    private static final String[] SCREENS = {"18270", "18271", "19556", "19602", "19604"};


    /** The list position of the episode with that title. */
    private static int rowOf(AppDriver driver, String title) {
        RecyclerView list = (RecyclerView) driver.screen().findViewById(R.id.recycler);
        PlaylistAdapter adapter = (PlaylistAdapter) list.getAdapter();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            if (title.equals(adapter.getItem(i).title)) {
                return i;
            }
        }
        throw new AssertionError("No row " + title);
    }

    @Test
    public void eachScreenPlaysAnEpisodeAndOpensItsEpisodeScreen() throws Exception {
        for (String number : SCREENS) {
            AppDriver driver = new AppDriver();
            driver.openFromHome("Podcast" + number);
            // The feed entry has been expanded through the screen's playlist manager.
            rowOf(driver, driver.screen().getString(R.string.class.getField("Podcast" + number
                    + "_activity_title").getInt(null)) + " 3: Seeds");

            driver.step("tap=play");
            driver.step("wait=500");
            assertTrue(number, driver.service(AudioService.class).isPlaying());
            driver.step("tap=stop");

            driver.step("row=" + rowOf(driver, "Episode 1: A low tone"));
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
     * dialog. The context menus offer no track-info entry, so the entry (group 6, item = row) is
     * picked as the menu would hand it over.
     */
    @Test
    public void eachScreenShowsTheTrackInfoOfAnAsset() throws Exception {
        for (String number : SCREENS) {
            AppDriver driver = new AppDriver();
            driver.openFromHome("Podcast" + number);
            Activity screen = driver.screen();
            int row = rowOf(driver, "Episode 1: A low tone");
            screen.onContextItemSelected(new RoboMenu(screen).add(6, row, 0, "Track info"));
            driver.step("wait=500");
            assertTrue(number, driver.texts().contains("-- dialog:"));
            assertTrue(number, driver.texts().contains("Two seconds of a 440 Hz tone."));
            ShadowDialog.getLatestDialog().dismiss();
        }
    }
}
