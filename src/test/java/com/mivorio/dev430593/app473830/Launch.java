package com.mivorio.dev430593.app473830;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

/**
 * {@code java ... Launch STEP...}: runs {@link Start} outside surefire with the given steps.
 */
public class Launch {
    public static void main(String[] args) {
        System.setProperty("steps", String.join("\n", args));
        System.setProperty("robolectric.usePreinstrumentedJars", "false");
        if (System.getProperty("robolectric.graphicsMode") == null) {
            // real pixels for the PNGs where native graphics exist (x86_64); texts only elsewhere
            boolean x86 = System.getProperty("os.arch").matches("amd64|x86_64");
            System.setProperty("robolectric.graphicsMode", x86 ? "NATIVE" : "LEGACY");
        }
        Result result = new JUnitCore().run(Start.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }
}
