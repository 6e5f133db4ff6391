/*
 * Checks that choosing Download as the default play mode in the preferences screen changes what
 * PodcastPreferences reports, starting from Stream, on a fixed 400 by 720 dp screen.
 */
package com.mivorio.dev430593.app473830;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h720dp")
public class PodcastPreferencesTest {

    @Test
    public void playModeIsKept() throws Exception {
        AppDriver driver = new AppDriver();
        assertEquals(PlayerType.STREAM, PodcastPreferences.getDefaultPlayMode(RuntimeEnvironment.getApplication()));

        // The Preferences entry is reached from the options menu of the screen that the first home
        // row opens.
        driver.step("row=0");
        driver.step("menu=Preferences");
        assertEquals(PodcastPreferences.class, driver.screen().getClass());
        driver.step("tap=Default play mode");
        driver.step("pick=Download");
        assertTrue(driver.texts().contains("Download"));
        // The stored mode must change, not only the summary text on screen.
        assertEquals(PlayerType.DOWNLOAD, PodcastPreferences.getDefaultPlayMode(RuntimeEnvironment.getApplication()));
    }
}
