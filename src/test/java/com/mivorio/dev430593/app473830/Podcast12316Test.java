package com.mivorio.dev430593.app473830;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Podcast12316Test {

    @Test
    public void playsAndPausesAnEpisode() throws Exception {
        AppDriver driver = new AppDriver();
        driver.step("row=0");
        assertTrue(driver.texts().contains("Episode 1: A low tone"));

        driver.step("tap=play");
        driver.step("wait=500");
        assertTrue(driver.service(AudioService.class).isPlaying());

        driver.step("tap=pause");
        assertFalse(driver.service(AudioService.class).isPlaying());
    }

    @Test
    public void episodeScreenShowsTheTappedEpisode() throws Exception {
        AppDriver driver = new AppDriver();
        driver.step("row=0");
        driver.step("row=1");
        assertEquals(Podcast12316_Episode.class, driver.screen().getClass());
        assertTrue(driver.texts().contains("Episode 2: A high tone"));
        assertTrue(driver.texts().contains("Two seconds of a 660 Hz tone."));

        driver.step("back");
        assertEquals(Podcast12316.class, driver.screen().getClass());
    }
}
