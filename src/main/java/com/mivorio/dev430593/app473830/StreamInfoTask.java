package com.mivorio.dev430593.app473830;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

/**
 * Reads the status of a Shoutcast stream from its server's /7.html page, whose body holds one
 * line "current listeners,status,peak listeners,max listeners,unique listeners,bitrate,song".
 * On failure the listener gets null; a DownloadListener also hears the stream's URL and why:
 * ERROR_UNREACHABLE when the page could not be read, ERROR_HTTP when the server answered with an
 * error status, ERROR_BAD_PAGE when the page holds no status line.
 */
public class StreamInfoTask extends MetadataTask
{
    static final int ERROR_UNREACHABLE = -1;
    static final int ERROR_HTTP = -2;
    static final int ERROR_BAD_PAGE = -3;

    /**
     * A TrackInfoListener that also hears of failures, with the URL of the stream asked about.
     */
    public interface DownloadListener extends TrackInfoListener
    {
        void onError(String uri, int code);
    }

    private String failedUri;
    private int errorCode;

    public StreamInfoTask(TrackInfoListener listener)
    {
        super(listener);
    }

    @Override
    protected ShoutcastInfo doInBackground(Object... uris)
    {
        String uri = (String) uris[0];
        String page;
        HttpURLConnection connection = null;
        try {
            URL streamUrl = new URL(uri);
            URL statusUrl = new URL(streamUrl.getProtocol(), streamUrl.getHost(), streamUrl.getPort(), "/7.html");
            connection = (HttpURLConnection) statusUrl.openConnection();
            // Shoutcast servers only show the status page to browsers.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return fail(uri, ERROR_HTTP);
            }
            page = read(connection.getInputStream());
        } catch (IOException e) {
            return fail(uri, ERROR_UNREACHABLE);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        ShoutcastInfo info = parse(page);
        return info != null ? info : fail(uri, ERROR_BAD_PAGE);
    }

    @Override
    protected void onPostExecute(ShoutcastInfo info)
    {
        if (info == null && listener instanceof DownloadListener) {
            ((DownloadListener) listener).onError(failedUri, errorCode);
        }
        super.onPostExecute(info);
    }

    private ShoutcastInfo fail(String uri, int code)
    {
        failedUri = uri;
        errorCode = code;
        return null;
    }

    /**
     * The status line inside the page's body, or null when there is none. The song title may
     * itself hold commas.
     */
    static ShoutcastInfo parse(String page)
    {
        String lower = page.toLowerCase(Locale.US);
        int start = lower.indexOf("<body>");
        int end = lower.indexOf("</body>");
        if (start < 0 || end < start) {
            return null;
        }
        String[] fields = page.substring(start + "<body>".length(), end).trim().split(",", 7);
        if (fields.length < 7) {
            return null;
        }
        ShoutcastInfo info = new ShoutcastInfo();
        try {
            info.currentListeners = Integer.parseInt(fields[0].trim());
            info.status = Integer.parseInt(fields[1].trim());
            info.peakListeners = Integer.parseInt(fields[2].trim());
            info.maxListeners = Integer.parseInt(fields[3].trim());
            info.uniqueListeners = Integer.parseInt(fields[4].trim());
            info.bitrate = Integer.parseInt(fields[5].trim());
        } catch (NumberFormatException e) {
            return null;
        }
        info.songTitle = fields[6].trim();
        return info;
    }

    private static String read(InputStream in) throws IOException
    {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            return out.toString("ISO-8859-1");
        } finally {
            in.close();
        }
    }
}
