package com.mivorio.dev430593.app473830;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Reads the dates found in feeds and track lists: RFC 822 as in RSS pubDate, with or without the
 * day name and seconds, ISO dates and bare years.
 */
public final class DateParser
{
    private static final String[] FORMATS = {
            "EEE, d MMM yyyy HH:mm:ss Z",
            "EEE, d MMM yyyy HH:mm:ss z",
            "EEE, d MMM yyyy HH:mm Z",
            "d MMM yyyy HH:mm:ss Z",
            "EEE, d MMM yyyy",
            "yyyy-MM-dd'T'HH:mm:ssZ",
            "yyyy-MM-dd",
            "yyyy"
    };

    private DateParser()
    {
    }

    /**
     * Returns null when the text matches none of the formats.
     */
    public static Date parse(String text)
    {
        if (text == null) {
            return null;
        }
        String trimmed = text.trim();
        for (String format : FORMATS) {
            SimpleDateFormat parser = new SimpleDateFormat(format, Locale.US);
            parser.setLenient(false);
            try {
                return parser.parse(trimmed);
            } catch (ParseException e) {
                // try the next format
            }
        }
        return null;
    }
}
