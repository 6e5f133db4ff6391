package com.mivorio.dev430593.app473830;

import android.content.Context;
import android.text.format.Formatter;

/**
 * Texts for play times and download sizes, and the scale download sizes take on a ProgressBar.
 */
public final class TimeFormatter
{
    private TimeFormatter()
    {
    }

    /**
     * A time in milliseconds as "m:ss", or "h:mm:ss" from one hour on.
     */
    public static String formatTime(int millis)
    {
        return formatDuration(millis / 1000);
    }

    /**
     * A time in seconds as "m:ss", or "h:mm:ss" from one hour on. For example 75 gives "1:15".
     */
    public static String formatDuration(int seconds)
    {
        int hours = seconds / 3600;
        int minutes = (seconds / 60) % 60;
        int secs = seconds % 60;
        if (hours > 0) {
            return String.format("%d:%02d:%02d", hours, minutes, secs);
        }
        return String.format("%d:%02d", minutes, secs);
    }

    /**
     * Fills a format such as "Downloading %1$s of %2$s" with both sizes in readable units.
     */
    public static String formatProgress(Context context, long progressBytes, long totalBytes, String format)
    {
        return String.format(format, Formatter.formatFileSize(context, progressBytes),
                Formatter.formatFileSize(context, totalBytes));
    }

    /**
     * Fills a format such as "Downloading %1$s" with the size in readable units.
     */
    public static String formatProgress(Context context, long progressBytes, String format)
    {
        return String.format(format, Formatter.formatFileSize(context, progressBytes));
    }

    /**
     * ProgressBar takes ints, so byte counts are shown on it in kilobytes.
     */
    public static int toProgressUnits(long bytes)
    {
        return (int) (bytes / 1024L);
    }
}
