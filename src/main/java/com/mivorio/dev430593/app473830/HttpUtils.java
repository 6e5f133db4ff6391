/*
 * Opens HTTP connections, checks a response's content type and streams its body into a file while
 * a callback watches progress and may stop the transfer. saveToFile always disconnects the
 * connection it is given, so it must be the last call made on that connection.
 */
package com.mivorio.dev430593.app473830;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;

/**
 * HTTP requests of the downloader.
 */
public final class HttpUtils
{
    /**
     * getChunkSize is read again after each report, so the gap between reports may change during a
     * transfer.
     */
    public interface ProgressCallback
    {
        // Bytes to receive between two onProgress calls
        int getChunkSize();

        // Returns true to stop the transfer
        boolean onProgress(long receivedBytes);

        void setTotalBytes(long totalBytes);
    }

    public static HttpURLConnection openConnection(String url, String acceptHeader, String userAgent,
                                                   int connectTimeout, int readTimeout) throws IOException
    {
        // Only http or https URLs pass this cast.
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(connectTimeout);
        connection.setReadTimeout(readTimeout);
        if (acceptHeader != null) {
            connection.setRequestProperty("Accept", acceptHeader);
        }
        if (userAgent != null) {
            connection.setRequestProperty("User-Agent", userAgent);
        }
        return connection;
    }

    /**
     * True when the response's content type, without its parameters, is one of types.
     */
    public static boolean hasUnacceptableContentType(HttpURLConnection connection, Collection<String> types)
    {
        String contentType = connection.getContentType();
        // A response without a Content-Type header counts as acceptable.
        if (contentType == null) {
            return false;
        }
        // Parameters are cut off and case is lowered, so "Text/HTML; charset=UTF-8" becomes
        // "text/html"; the entries in types must be lower case to match.
        int semicolon = contentType.indexOf(';');
        if (semicolon >= 0) {
            contentType = contentType.substring(0, semicolon);
        }
        return types.contains(contentType.trim().toLowerCase());
    }

    /**
     * Writes the response body to file, reporting progress after each chunk and at the end. A
     * failed or stopped transfer leaves no file behind. An error status throws.
     */
    public static void saveToFile(HttpURLConnection connection, File file, ProgressCallback callback) throws IOException
    {
        boolean stopped = false;
        try {
            // The length is -1 when the server sends none.
            callback.setTotalBytes(connection.getContentLength());
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[8192];
                long received = 0;
                long nextReport = callback.getChunkSize();
                int count;
                while (!stopped && (count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                    received += count;
                    // With a chunk size of 65536 and reads of up to 8192 bytes, the first report
                    // comes at the first read that reaches 65536, and the next at that count plus
                    // 65536. A chunk size of 0 reports after every read.
                    if (received >= nextReport) {
                        stopped = callback.onProgress(received);
                        nextReport = received + callback.getChunkSize();
                    }
                }
                if (!stopped) {
                    // The final report can repeat the last count when the body ended right at a
                    // report.
                    stopped = callback.onProgress(received);
                }
            } finally {
                out.close();
                in.close();
            }
        } catch (IOException e) {
            // The partial file is removed before the error goes on to the caller.
            file.delete();
            throw e;
        } finally {
            connection.disconnect();
        }
        if (stopped) {
            file.delete();
        }
    }
}
