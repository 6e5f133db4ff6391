package com.mivorio.dev430593.app473830;

/**
 * What a track-info task found out about a track. For a Shoutcast stream: the figures of the
 * server's status line and the song playing now. For a file: its title, artist, album and year
 * tags. empty() is the one instance meaning "nothing found"; callers compare with it by identity.
 */
public class ShoutcastInfo
{
    private static final ShoutcastInfo EMPTY = new ShoutcastInfo();

    public int currentListeners;
    /** 1 while the stream is up, 0 when the server has no source. */
    public int status;
    public int peakListeners;
    public int maxListeners;
    public int uniqueListeners;
    public int bitrate;
    public String artist = "";
    public String album = "";
    public String year = "";
    String songTitle = "";

    public static ShoutcastInfo empty()
    {
        return EMPTY;
    }

    public String getSongTitle()
    {
        return songTitle;
    }

    /** The title tag, or the given title when the file has none (Podcast13698). */
    public String getTitle(String defaultTitle)
    {
        return songTitle.length() > 0 ? songTitle : defaultTitle;
    }

    /** The year tag as a number, 0 when it is missing or not a number (Podcast13698). */
    public int getYear()
    {
        try {
            return Integer.parseInt(year.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
