/*
 * Runs download requests one at a time on the IntentService worker thread. Each start intent
 * carries a source URI, a target path and options; onHandleIntent reads them and calls
 * downloadFile, which fetches the file through HttpUtils under a Wi-Fi lock. Status goes out as
 * local broadcasts (downloading, progress, downloaded, error, cancelled), each copying the request
 * intent's extras and adding its own. Cancel intents are acted on in onStartCommand, on the main
 * thread before queuing, by setting the volatile cancelled flags on the service and on the current
 * DownloadProgressListener. The fromUri and timestamp fields describe the job in progress, so a
 * cancel can be matched against it.
 */
package com.mivorio.dev430593.app473830;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {

    /**
     * Obtained in onCreate; every send method depends on it.
     */
    android.support.v4.content.LocalBroadcastManager broadcastManager;
    /**
     * Listener for the download in progress, replaced for each job; volatile because
     * onStartCommand and onDestroy set its flag from another thread.
     */
    volatile DownloadProgressListener listener;
    /**
     * Set by a matching cancel or by onDestroy; checked after downloadFile returns to choose the
     * cancelled broadcast over the downloaded one.
     */
    private volatile boolean cancelled;
    /**
     * Source and timestamp of the job being handled, written on the worker thread and read by
     * onStartCommand.
     */
    private volatile long timestamp;
    private volatile String fromUri;
    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * Returns the written or existing file, or null when an input is null or an IOException occurs
     * (an error broadcast is then sent). An IllegalArgumentException is not caught here and leaves
     * the method.
     */
    private File downloadFile(String fromUri, String toPath, String acceptHeader, Collection<String> unacceptedTypes, boolean overwrite, Intent requestIntent) {
        if (fromUri == null || toPath == null)
            return null;

        File toFile = new File(toPath);
        if (toFile.isDirectory()) {
            String filename = URLUtil.guessFileName(fromUri, null, null);
            if (filename == null) {
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            } else {
                toFile = new File(toFile, filename);
            }
        }

        // An existing file is returned without any network access, and onHandleIntent then reports
        // it as downloaded.
        if (!overwrite && toFile.exists()) {
            return toFile;
        }

        WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // Full mode keeps the Wi-Fi radio active for the length of the transfer.
        WifiManager.WifiLock wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader");
        try {
            if (wifiLock != null) {
                // Not reference counted, so the single release in finally undoes the acquire.
                wifiLock.setReferenceCounted(false);
                try {
                    wifiLock.acquire();
                } catch (UnsupportedOperationException e) {
                    e.printStackTrace();
                }
            }

            final String outFilename = toFile.getAbsolutePath();
            sendDownloadingBroadcast(fromUri, outFilename, requestIntent);

            // The listener gets its own copy of the request intent and is stored in the field so a
            // cancel from the main thread can reach it.
            listener = new DownloadProgressListener(fromUri, new Intent(requestIntent));
            DownloadProgressListener progressListener = listener;
            if (fromUri == null) {
                throw new IllegalArgumentException("spec cannot be null");
            }
            HttpURLConnection connection = HttpUtils.openConnection(fromUri, acceptHeader, null, 30000, 60000);
            if (connection == null) {
                throw new IOException("Unable to open connection.");
            }
            if (connection != null) {
                // FileNotFoundException is an IOException, so a rejected content type ends in the
                // catch below with an error broadcast and a null result.
                if (unacceptedTypes != null && HttpUtils.hasUnacceptableContentType(connection, unacceptedTypes)) {
                    connection.disconnect();
                    throw new FileNotFoundException("Unacceptable content-type.");
                }
                HttpUtils.saveToFile(connection, toFile, progressListener);
            }
            return toFile;
        } catch (IOException e) {
            e.printStackTrace();
            sendErrorBroadcast(fromUri, e.getMessage(), requestIntent);
        } finally {
            // Checked before release because acquire may have failed or the lock may be missing.
            if (wifiLock != null && wifiLock.isHeld()) {
                wifiLock.release();
            }
        }
        return null;
    }

    private void sendCancelledBroadcast(String fromUri, Intent requestIntent) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev430593.app473830.FileDownloader.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        if (requestIntent != null && requestIntent.getExtras() != null)
            intent.putExtras(requestIntent.getExtras());

        // Put after the copied extras, so this value overrides any same key from the request.
        intent.putExtra(EXTRA_FROM_URI, fromUri);

        broadcastManager.sendBroadcast(intent);
    }

    private void sendDownloadingBroadcast(String fromUri, String toPath, Intent requestIntent) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev430593.app473830.FileDownloader.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        if (requestIntent != null)
            intent.putExtras(requestIntent.getExtras());

        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, toPath);

        broadcastManager.sendBroadcast(intent);
    }

    private void sendErrorBroadcast(String fromUri, String errorMessage, Intent requestIntent) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev430593.app473830.FileDownloader.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        if (requestIntent != null && requestIntent.getExtras() != null)
            intent.putExtras(requestIntent.getExtras());

        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);

        broadcastManager.sendBroadcast(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Created here, before any intent reaches onHandleIntent.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Marks the running download as cancelled so its next progress callback reports the
        // cancellation.
        cancelled = true;
        if (listener != null)
            listener.cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Cancel requests are handled in onStartCommand and are not download jobs.
        if (ACTION_CANCEL.equals(intent.getAction()))
            return;
        fromUri = intent.getStringExtra(EXTRA_FROM_URI);
        // Zero when absent, which disables the timestamp test in onStartCommand.
        timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
        String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
        ArrayList<String> unacceptedTypes = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
        // Overwriting is the default when the extra is missing.
        boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);

        if (fromUri == null || toPath == null) {
            sendErrorBroadcast(fromUri, getString(R.string.error_invalid_parameters), intent);
            return;
        }

        File file = downloadFile(fromUri, toPath, acceptHeader, unacceptedTypes, overwrite, intent);
        // Cancellation is checked first, so a job stopped part-way is reported as cancelled even
        // if a file came back. A null file otherwise means an error broadcast was already sent.
        if (cancelled) {
            sendCancelledBroadcast(fromUri, intent);
        } else if (file != null) {
            sendDownloadedBroadcast(fromUri, file.getAbsolutePath(), intent);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (action != null && action.equals(ACTION_CANCEL)) {
                String requestedUri = intent.getStringExtra(EXTRA_FROM_URI);
                long requestTimestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);

                // False only when both timestamps are set and the cancel is older; a cancel
                // stamped 100 against a job stamped 200 is ignored, so a stale cancel cannot stop
                // a newer request for the same URI.
                boolean timestampOk = !(requestTimestamp != 0 && timestamp != 0 && requestTimestamp < timestamp);

                // A cancel without a URI stops whatever is running; an empty URI never matches.
                if (requestedUri == null || (requestedUri.length() > 0 && requestedUri.equals(fromUri) && timestampOk)) {
                    cancelled = true;
                    if (listener != null)
                        listener.cancelled = true;
                    sendCancelledBroadcast(fromUri, intent);
                    stopSelf();
                }
            }
        }
        // Cancel intents are still passed on and queued; onHandleIntent discards them.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Bridges HttpUtils progress callbacks to progress broadcasts and carries the per-download
     * cancel flag.
     */
    final class DownloadProgressListener implements HttpUtils.ProgressCallback {
        private String fromUri;
        private Intent requestIntent;
        private long totalBytes;
        volatile boolean cancelled;

        DownloadProgressListener(String fromUri, Intent requestIntent) {
            this.fromUri = fromUri;
            this.requestIntent = requestIntent;
        }

        // 5% of the total size, but never less than 2 MB
        @Override
        public final int getChunkSize() {
            // With 100 MB total this gives 5 MB; with 10 MB, 5% is 0.5 MB, so 2 MB is used. Before
            // setTotalBytes is called, totalBytes is 0 and the result is 2 MB.
            return Math.max((int)(totalBytes * 0.05), 2*1024*1024);
        }

        @Override
        public final boolean onProgress(long receivedBytes) {
            // No progress is broadcast after cancellation; the flag is returned to HttpUtils
            // either way.
            if (!cancelled) {
                FileDownloader.this.sendProgressBroadcast(fromUri, receivedBytes, totalBytes, requestIntent);
            }
            return cancelled;
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }
    }

    /**
     * Sent with the absolute path of the final file, which may include a name guessed from the
     * URI.
     */
    private void sendDownloadedBroadcast(String fromUri, String toPath, Intent requestIntent) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev430593.app473830.FileDownloader.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        if (requestIntent != null)
            intent.putExtras(requestIntent.getExtras());

        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, toPath);

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Reports bytes received so far against the total given to setTotalBytes.
     */
    private void sendProgressBroadcast(String fromUri, long progressBytes, long totalBytes, Intent requestIntent) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev430593.app473830.FileDownloader.broadcast.PROGRESS");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        if (requestIntent != null)
            intent.putExtras(requestIntent.getExtras());

        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_PROGRESS_BYTES, progressBytes);
        intent.putExtra(EXTRA_TOTAL_BYTES, totalBytes);

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Intent action and extra keys that callers use to build requests and read broadcasts.
     */
    public static final String ACTION_CANCEL = "com.mivorio.dev430593.app473830.FileDownloader.action.CANCEL";

    public static final String EXTRA_FROM_URI = "com.mivorio.dev430593.app473830.extra.FROM_URI";
    public static final String EXTRA_TIMESTAMP = "com.mivorio.dev430593.app473830.extra.TIMESTAMP";
    public static final String EXTRA_TO_PATH = "com.mivorio.dev430593.app473830.extra.TO_PATH";
    public static final String EXTRA_ACCEPT_HEADER = "com.mivorio.dev430593.app473830.extra.ACCEPT_HEADER";
    public static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.mivorio.dev430593.app473830.extra.UNACCEPTABLE_MIME_TYPES";
    public static final String EXTRA_OVERWRITE = "com.mivorio.dev430593.app473830.extra.OVERWRITE";

    public static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev430593.app473830.extra.ERROR_MESSAGE";
    public static final String EXTRA_PROGRESS_BYTES = "com.mivorio.dev430593.app473830.extra.PROGRESS_BYTES";
    public static final String EXTRA_TOTAL_BYTES = "com.mivorio.dev430593.app473830.extra.TOTAL_BYTES";
}
