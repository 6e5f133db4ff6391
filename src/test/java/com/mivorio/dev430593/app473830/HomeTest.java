/*
 * Opens the app through AppDriver on a 400x720 dp screen and checks that the home screen lists
 * "Morning Tones". The test then opens that row as Podcast12316 with the same title and goes back
 * with "up".
 */
package com.mivorio.dev430593.app473830;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h720dp")
public class HomeTest {

    @Test
    public void homeListsTheScreensOpensOneAndUpReturns() throws Exception {
        AppDriver driver = new AppDriver();
        assertEquals(MivorioActivity.class, driver.screen().getClass());
        assertTrue(driver.texts().contains("Morning Tones"));

        // Row 0 of the home list is the Podcast12316 screen.
        driver.step("row=0");
        assertEquals(Podcast12316.class, driver.screen().getClass());
        assertEquals("Morning Tones", driver.screen().getTitle().toString());

        driver.step("up");
        assertEquals(MivorioActivity.class, driver.screen().getClass());
    }
}
