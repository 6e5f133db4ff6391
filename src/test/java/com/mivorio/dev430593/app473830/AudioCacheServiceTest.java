/*
 * Robolectric tests that drive AudioCacheService downloads against a local stub host and a slow
 * loopback HTTP server. setUp starts both servers, registers a receiver that records the progress
 * and cache broadcasts in order, and creates the first cache service. runStartedServices stands in
 * for the system: it takes each started intent, runs the matching helper service on the test
 * thread, and idles the main looper so results arrive. Each test then checks the cache state, the
 * files on disk, the recorded broadcasts and the foreground notification. The cancel test instead
 * drives FileDownloader through a ServiceController while the release latch holds the slow
 * response.
 */
package com.mivorio.dev430593.app473830;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * Downloads through AudioCacheService and FileDownloader from the stub host (stubs/host), the way
 * the podcast screens use them. The test plays the system: it creates the services started by the
 * code and runs their requests.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * 5 * 1024 * 1024 = 5,242,880 bytes; the slow server declares this length and sends 2,621,440
     * bytes before it waits.
     */
    private static final int BIG = 5 * 1024 * 1024;
    private static final String PROGRESS = "com.mivorio.dev430593.app473830.FileDownloader.broadcast.PROGRESS";

    /**
     * Count of one: the slow handler blocks after the first half until this is counted down, or
     * for at most 10 s.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    /**
     * Every received intent, in delivery order; lastBroadcast scans it from the start.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    /**
     * Every service made by startCache, so tearDown can destroy each one.
     */
    private final List<AudioCacheService> caches = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };
    private StubHost host;
    private HttpServer slowServer;
    private Application app;
    private AudioCacheService cache;

    @Before
    public void setUp() throws Exception {
        host = new StubHost(new File("stubs/host/data"), 0);
        // Sends half its body, then waits until the test lets the rest go
        slowServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // The length passed to sendResponseHeaders lets the downloader know the full size up
        // front; the result of await is ignored, so after 10 s the rest is sent anyway.
        slowServer.createContext("/slow.mp3", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            exchange.sendResponseHeaders(200, BIG);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(new byte[BIG / 2]);
                out.flush();
                release.await(10, TimeUnit.SECONDS);
                // BIG - BIG / 2 still covers the full length when BIG is odd; here it is
                // 2,621,440.
                out.write(new byte[BIG - BIG / 2]);
            } catch (InterruptedException e) {
                // The handler may only throw IOException, so the interrupt is wrapped.
                throw new IOException(e);
            }
        });
        slowServer.start();

        app = RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Both map file names used below are registered before any cache service is created.
        AudioCacheService.registerMap("audio_cache.dat", null);
        AudioCacheService.registerMap("Podcast12316_cache.dat", null);
        IntentFilter filter = new IntentFilter(PROGRESS);
        filter.addAction(AudioCacheService.BROADCAST_DOWNLOADED);
        filter.addAction(AudioCacheService.BROADCAST_ERROR);
        filter.addAction(AudioCacheService.BROADCAST_DELETED);
        filter.addAction(AudioCacheService.BROADCAST_LOADED);
        // Under IntentFilter matching, an intent that carries a category matches only if the
        // filter lists that category, so DEFAULT is added.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        cache = startCache();
    }

    @After
    public void tearDown() {
        // LocalBroadcastManager outlives the test: its receivers must go with it
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        for (AudioCacheService service : caches) {
            service.onDestroy();
        }
        // Unblocks a slow handler still waiting, so its exchange can end before the server stops.
        release.countDown();
        host.stop();
        // A delay of 0 stops the server without waiting for open exchanges.
        slowServer.stop(0);
    }

    private AudioCacheService startCache() {
        // Only create() runs, with no start command; the map file is chosen explicitly through
        // selectFile.
        AudioCacheService service = Robolectric.buildService(AudioCacheService.class).create().get();
        caches.add(service);
        service.selectFile("audio_cache.dat");
        // Runs any helper requests the new service started, so it is ready when returned.
        runStartedServices();
        return service;
    }

    /**
     * Runs every request started for the cache's helper services, delivers the broadcasts, and
     * returns the other started intents.
     */
    private List<Intent> runStartedServices() {
        List<Intent> others = new ArrayList<>();
        Intent intent;
        // getNextStartedService removes intents in start order; intents started while helpers run
        // join the queue and are handled by this same loop.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            // An intent with no component gets an empty name and ends up in the returned list.
            String name = intent.getComponent() != null ? intent.getComponent().getClassName() : "";
            if (name.equals(FileDownloader.class.getName())) {
                // Calling onHandleIntent directly finishes each request on the test thread before
                // the next intent is taken.
                Robolectric.buildService(FileDownloader.class, intent).create().get().onHandleIntent(intent);
            } else if (name.equals(AudioCacheLoader.class.getName())) {
                Robolectric.buildService(AudioCacheLoader.class, intent).create().get().onHandleIntent(intent);
            } else if (name.equals(AudioCacheSaver.class.getName())) {
                Robolectric.buildService(AudioCacheSaver.class, intent).create().get().onHandleIntent(intent);
            } else if (name.equals(AudioCacheUpdater.class.getName())) {
                Robolectric.buildService(AudioCacheUpdater.class, intent).create().get().onHandleIntent(intent);
            } else if (!name.equals(AudioCacheService.class.getName())) {
                others.add(intent);
            }
            // Idling after each request delivers its broadcasts and main-thread posts before the
            // next one runs.
            shadowOf(Looper.getMainLooper()).idle();
        }
        return others;
    }

    /**
     * Polls every 10 ms for up to 10 s, idling the main looper so posted results can arrive; the
     * final assert fails the test on timeout.
     */
    private void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    /**
     * Returns the latest matching intent, or null if none was received.
     */
    private Intent lastBroadcast(String action) {
        Intent found = null;
        for (Intent intent : broadcasts) {
            if (action.equals(intent.getAction())) {
                found = intent;
            }
        }
        return found;
    }

    @Test
    public void downloadsIntoTheCacheWithProgressAndNotification() throws Exception {
        String uri = host.baseAddress() + "/audio/seeds.mp3";
        assertTrue(cache.download(uri, false));
        // download only queues the request; nothing moves until the started FileDownloader intent
        // is run.
        assertEquals(CacheItem.CacheState.QUEUED, cache.getState(uri));
        assertEquals(app.getString(R.string.status_downloading),
                shadowOf(cache).getLastForegroundNotification().extras.getCharSequence("android.title").toString());

        runStartedServices();

        assertEquals(CacheItem.CacheState.DOWNLOADED, cache.getState(uri));
        assertTrue(cache.isCached(uri));
        byte[] track = Files.readAllBytes(new File("stubs/host/data/audio/seeds.mp3").toPath());
        assertArrayEquals(track, Files.readAllBytes(new File(cache.getFilePath(uri)).toPath()));
        Intent progress = lastBroadcast(PROGRESS);
        // The last progress broadcast reports every byte of the track, equal to its total.
        assertEquals(track.length, progress.getLongExtra(FileDownloader.EXTRA_PROGRESS_BYTES, 0));
        assertEquals(track.length, progress.getLongExtra(FileDownloader.EXTRA_TOTAL_BYTES, 0));
        assertEquals(cache.getFilePath(uri), lastBroadcast(AudioCacheService.BROADCAST_DOWNLOADED)
                .getStringExtra("com.mivorio.dev430593.app473830.extra.TO_PATH"));
        // Once the download ends, the foreground notification shown while queued is gone.
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void downloadAndPlaySendsThePlayIntentWhenDone() {
        String uri = host.baseAddress() + "/audio/seeds.mp3";
        Intent play = new Intent("com.mivorio.dev430593.app473830.audio.action.PLAY");
        play.setClassName(app, "com.mivorio.dev430593.app473830.AudioService");
        // Request code 7 and FLAG_IMMUTABLE; the service sends this intent as-is.
        PendingIntent playIntent = PendingIntent.getService(app, 7, play, PendingIntent.FLAG_IMMUTABLE);

        assertTrue(cache.downloadFile(uri, false, true, playIntent));
        List<Intent> started = runStartedServices();

        assertEquals(CacheItem.CacheState.DOWNLOADED, cache.getState(uri));
        // The play intent is the only start that is not a helper, so it is the single entry in the
        // returned list.
        assertEquals(1, started.size());
        assertEquals(play.getAction(), started.get(0).getAction());
    }

    @Test
    public void cancelStopsARunningDownload() throws Exception {
        // The path matches the context registered on the slow server, so the body stalls halfway.
        String uri = "http://localhost:" + slowServer.getAddress().getPort() + "/slow.mp3";
        assertTrue(cache.download(uri, false));
        // The request is taken by hand rather than through runStartedServices, which would block
        // the test thread on the stalled body.
        Intent request = shadowOf(app).getNextStartedService();
        ServiceController<FileDownloader> downloader = Robolectric.buildService(FileDownloader.class, request);
        // startCommand with start id 1 hands over the request; the test thread stays free, which
        // is why waitFor polls for progress.
        downloader.create().startCommand(0, 1);
        // A progress broadcast shows bytes are flowing before the cancel is sent.
        waitFor(() -> lastBroadcast(PROGRESS) != null);
        assertEquals(CacheItem.CacheState.DOWNLOADING, cache.getState(uri));

        cache.cancelDownload(uri);
        Intent cancel = shadowOf(app).getNextStartedService();
        assertEquals(FileDownloader.ACTION_CANCEL, cancel.getAction());
        // The cancel reaches the same downloader instance as a second start, id 2.
        downloader.withIntent(cancel).startCommand(0, 2);
        // The downloader stopped itself, so the system destroys it
        assertTrue(shadowOf(downloader.get()).isStoppedBySelf());
        downloader.destroy();
        // Lets the blocked server finish so the connection can close.
        release.countDown();

        File file = new File(cache.getFilePath(uri));
        // The partial file is removed off the test thread, so the test polls for it.
        waitFor(() -> !file.exists());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(CacheItem.CacheState.CANCELLED, cache.getState(uri));
        assertFalse(cache.isCached(uri));
    }

    @Test
    public void failedDownloadsAreReportedAsErrors() {
        // One path has no file on the stub host and the other serves an HTML page; both must end
        // in ERROR.
        String missing = host.baseAddress() + "/audio/missing.mp3";
        String page = host.baseAddress() + "/7.html";
        cache.download(missing, false);
        cache.download(page, false);
        runStartedServices();

        assertEquals(CacheItem.CacheState.ERROR, cache.getState(missing));
        assertEquals(CacheItem.CacheState.ERROR, cache.getState(page));
        assertFalse(cache.isCached(page));
        // The page must leave no file behind at its cache path.
        assertFalse(new File(cache.getFilePath(page)).exists());
        assertNotNull(lastBroadcast(AudioCacheService.BROADCAST_ERROR));
    }

    @Test
    public void cachedAndFailedDownloadsEndTheirNotificationAndNameTheirTrack() {
        String uri = host.baseAddress() + "/audio/seeds.mp3";
        cache.download(uri, false);
        runStartedServices();
        // Already in the cache: nothing is downloaded, so no download notification stays
        assertTrue(cache.download(uri, false));
        assertTrue(shadowOf(cache).isForegroundStopped());

        // The screens read the failed track and the reason from the error broadcast
        String missing = host.baseAddress() + "/audio/missing.mp3";
        cache.download(missing, false);
        runStartedServices();
        Intent error = lastBroadcast(AudioCacheService.BROADCAST_ERROR);
        assertEquals(missing, error.getStringExtra("com.mivorio.dev430593.app473830.extra.FROM_URI"));
        assertNotNull(error.getStringExtra("com.mivorio.dev430593.app473830.extra.ERROR_MESSAGE"));
    }

    @Test
    public void cacheMapIsSavedAndLoaded() throws Exception {
        String uri = host.baseAddress() + "/audio/seeds.mp3";
        cache.download(uri, false);
        runStartedServices();
        // Finishing a download writes the map to the app's private audio_cache.dat.
        assertTrue(app.getFileStreamPath("audio_cache.dat").exists());

        // A podcast's own cache file, written by another map, is merged in and removed
        AudioCacheMap podcastMap = new AudioCacheMap(10, null);
        podcastMap.setState("http://feed/other.mp3", CacheItem.CacheState.STOPPED);
        podcastMap.setProgress("http://feed/other.mp3", 42);
        podcastMap.save(app, "Podcast12316_cache.dat");

        // Destroying the service and running what it started lets any pending map save finish
        // before the new service loads.
        cache.onDestroy();
        runStartedServices();
        // Registered again so the new service starts from the saved file.
        AudioCacheService.registerMap("audio_cache.dat", null);
        AudioCacheService loaded = startCache();
        // The load completes inside startCache, so LOADED is the newest broadcast.
        assertEquals(AudioCacheService.BROADCAST_LOADED, broadcasts.get(broadcasts.size() - 1).getAction());
        assertEquals(CacheItem.CacheState.DOWNLOADED, loaded.getState(uri));
        assertTrue(loaded.isCached(uri));

        loaded.preload("Podcast12316_cache.dat");
        runStartedServices();
        // The podcast file is deleted after its entries are merged, which the test waits for.
        waitFor(() -> !app.getFileStreamPath("Podcast12316_cache.dat").exists());
        // The merged entry keeps the progress of 42 saved by the other map.
        assertEquals(42, loaded.getProgress("http://feed/other.mp3"));
        // The merge keeps the entries loaded earlier.
        assertEquals(CacheItem.CacheState.DOWNLOADED, loaded.getState(uri));
    }

    @Test
    public void deletesACachedFile() throws Exception {
        String uri = host.baseAddress() + "/audio/seeds.mp3";
        cache.download(uri, false);
        runStartedServices();
        File file = new File(cache.getFilePath(uri));
        assertTrue(file.exists());

        assertTrue(cache.deleteCachedFile(uri));
        // The deletion finishes off the test thread; the DELETED broadcast marks its end.
        waitFor(() -> lastBroadcast(AudioCacheService.BROADCAST_DELETED) != null);

        assertFalse(file.exists());
        assertFalse(cache.isCached(uri));
        // The entry stays in the map and returns to READY rather than being removed.
        assertEquals(CacheItem.CacheState.READY, cache.getState(uri));
    }
}
