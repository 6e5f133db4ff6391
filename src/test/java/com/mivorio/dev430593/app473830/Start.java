package com.mivorio.dev430593.app473830;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;

/**
 * Not a unit test (surefire skips the name): the app started for a person by {@link Launch}.
 * Takes the steps of the "steps" property (one a line), printing after each the texts on screen
 * and writing target/screens/NN.png.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h720dp")
public class Start {

    @Test
    public void run() throws Exception {
        AppDriver driver = new AppDriver();
        File folder = new File("target/screens");
        folder.mkdirs();
        String[] steps = System.getProperty("steps", "").split("\n");
        for (int i = 0; i <= steps.length; i++) {
            if (i > 0) {
                if (steps[i - 1].isEmpty()) {
                    continue;
                }
                driver.step(steps[i - 1]);
            }
            System.out.println("== " + (i == 0 ? "start" : steps[i - 1]) + ": "
                    + driver.screen().getClass().getSimpleName());
            for (String text : driver.texts()) {
                System.out.println("   " + text);
            }
            File png = new File(folder, String.format("%02d.png", i));
            driver.png(png);
            System.out.println("   (" + png + ")");
        }
    }
}
