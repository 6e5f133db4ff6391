/*
 * Keeps one active AudioCacheMap, the current map, tied to a cache file name, and hands loading,
 * saving, downloading and path updates to the AudioCacheLoader, AudioCacheSaver, FileDownloader
 * and AudioCacheUpdater services by starting them with intents. Their results come back as local
 * broadcasts to four inner receivers that onCreate registers. The receivers update the map's
 * states, the set of pending downloads and a foreground counter, then send the outcome again under
 * this service's own BROADCAST_* actions. A static registry of maps keyed by file name lets
 * findMap return a map by name. The map is written out when lastChangeTime is newer than
 * lastSaveTime.
 */
package com.mivorio.dev430593.app473830;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements CacheSnapshot
{
    /**
     * Name of the cache file the current map belongs to, empty until a file is selected; downloads
     * are tagged with it, and FileDownloaderReceiver compares that tag with it to decide whether a
     * result is ours.
     */
    private String currentFileName = "";
    /**
     * When non-empty, a saver result (SAVED, CANCELLED or ERROR) for savingFileName starts a
     * loader for this name and clears it; startLoader and a LOADED result for the same name also
     * clear it.
     */
    private String pendingFileName = "";
    /**
     * Set by startLoader and cleared by the loader's results; CANCELLED, FILE_NOT_FOUND and ERROR
     * results are acted on only when their file name matches it, and startLoader ignores a second
     * request for the same name while it is set.
     */
    private String loadingFileName;
    /**
     * Set by startSaver and cleared by each saver result that matches it; while set, startSaver
     * ignores further requests for the same name, and saver results for any other name are
     * dropped.
     */
    private String savingFileName;
    /**
     * When non-null, statusListener calls it after each STATUS_CHANGE broadcast, so it sees every
     * state change of the current map.
     */
    private CacheSnapshot.StatusCallback externalListener;
    /**
     * URIs whose downloads were started here or reported as DOWNLOADING; it is set back to null
     * whenever its last entry is removed, so every reader must allow for null.
     */
    private Set<String> pendingDownloads;
    /**
     * Stays at zero or above, because every place that decrements it resets it to zero when it
     * drops below.
     */
    private int foregroundCount;
    private NotificationManager notificationManager;
    /**
     * Built lazily by getNotificationBuilder and reused, so the foreground notification and the
     * progress updates come from the same builder.
     */
    private NotificationCompat.Builder notificationBuilder;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Updated on every status change and after loads; hasChanged compares it with lastSaveTime,
     * and both start at zero, so nothing is saved before the first change.
     */
    private long lastChangeTime;
    /**
     * Set only when the saver reports SAVED for the file in savingFileName; a cancelled or failed
     * save leaves it unchanged, so hasChanged stays true and a later saveIfChanged tries again.
     */
    private long lastSaveTime;
    /**
     * Assigned in onCreate; every broadcast helper and receiver registration uses it, so none of
     * them may run before onCreate.
     */
    LocalBroadcastManager broadcastManager;

    /**
     * Static, so registered maps outlive any one service instance; it stays null until the first
     * registerMap, and findMap returns null until then.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * Capacity given to each AudioCacheMap this class creates.
     */
    static int getDefaultCapacity()
    {
        return 1024;
    }

    private void showForeground(Notification notification)
    {
        // Each call here is matched by one decrement when a download ends (CANCELLED, ERROR,
        // DOWNLOADED, or an updater result), or at once when downloadFile starts no download. The
        // service leaves the foreground only when the count reaches zero, and the count is clamped
        // there.
        ++foregroundCount;
        // The same notification id is used by the PROGRESS handler, so its updates replace this
        // foreground notification instead of adding another.
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Used on the paths of downloadFile that start no download; unlike the receivers' own
     * end-of-download handling, it does not call saveIfChanged when the count reaches zero.
     */
    private void releaseForeground()
    {
        --foregroundCount;
        if (foregroundCount <= 0) {
            foregroundCount = 0;
            stopForeground(true);
        }
    }

    /**
     * With a live instance, this saves directly through saveIfChanged; otherwise it starts the
     * service with SAVE_CACHE and ONLY_IF_CHANGED set. It puts no FILENAME extra, so
     * onStartCommand falls back to currentFileName and saves only if hasChanged is true.
     */
    static void requestSave(Context context, AudioCacheService acs)
    {
        if (acs != null) {
            acs.saveIfChanged();
        } else {
            Intent intent = new Intent("com.mivorio.dev430593.app473830.AudioCache.action.SAVE_CACHE", null, context.getApplicationContext(), AudioCacheService.class);
            intent.putExtra("com.mivorio.dev430593.app473830.extra.ONLY_IF_CHANGED", true);
            context.startService(intent);
        }
    }

    /**
     * Null or empty keys are ignored. A null map removes the key instead of being stored, because
     * ConcurrentHashMap rejects null values. The registry is created on first use, so a call with
     * a valid key is enough to set it up.
     */
    public static void registerMap(String key, AudioCacheMap map)
    {
        if (key != null && key.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if (cacheMaps != null) {
                if (map != null) {
                    cacheMaps.put(key, map);
                } else {
                    cacheMaps.remove(key);
                }
            }
        }
    }

    /**
     * Stores a true "notfound_" flag for the name in the private "AudioCacheService" preferences,
     * and preload checks that flag before starting a merge. apply writes the change in the
     * background. Null or empty names are ignored.
     */
    private static void markNotFound(Context context, String filename)
    {
        if (filename != null && filename.length() > 0) {
            SharedPreferences sp = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (sp != null) {
                SharedPreferences.Editor editor = sp.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Registers the map under the file name before starting AudioCacheSaver, so findMap returns it
     * for that name during the save, then records savingFileName so a second request for the same
     * file is ignored until a saver result clears it. ContextCompat starts the saver as a plain
     * service on platforms older than foreground-service support.
     */
    private void startSaver(String filename, AudioCacheMap map)
    {
        if (filename != null && filename.length() > 0 && map != null && !filename.equals(savingFileName)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            registerMap(filename, map);
            intent.putExtra("com.mivorio.dev430593.app473830.extra.FILENAME", filename);
            savingFileName = filename;
            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * If no map is registered under the name, it creates an empty one, registers it and starts a
     * loader; the later LOADED result for the current name calls this again and adopts whatever is
     * registered then. If a map is found, it takes over this service's listeners, and with replace
     * set it merges the old current map into it first. Example: selectFile("a") with no file
     * chosen yet finds nothing, so it registers a new map and loads "a"; when LOADED "a" arrives,
     * the registered map is found again. currentFileName is updated on both paths.
     */
    private void selectMap(String filename, boolean replace)
    {
        AudioCacheMap map = findMap(filename);

        if (map == null) {
            currentMap = new AudioCacheMap(getDefaultCapacity(), mapListener);
            currentMap.statusCallback = statusListener;
            AudioCacheService.registerMap(filename, currentMap);
            startLoader(filename);
        } else {
            map.deleteListener = mapListener;
            map.statusCallback = statusListener;
            if (replace && currentMap != null && map != currentMap) {
                map.mergeFrom(currentMap);
            }
            currentMap = map;
        }
        currentFileName = filename;
    }

    /**
     * Returns null for a null or empty name and before anything has been registered.
     */
    public static AudioCacheMap findMap(String filename)
    {
        if (filename != null && filename.length() > 0 && cacheMaps != null) {
            return cacheMaps.get(filename);
        }
        return null;
    }

    /**
     * Saves only when changes are newer than the last save. startSaver then ignores an empty
     * currentFileName, a null map, or a save already running for that file.
     */
    private void saveIfChanged()
    {
        if (hasChanged()) {
            System.currentTimeMillis();
            startSaver(currentFileName, currentMap);
        }
    }

    /**
     * Example: with lastChangeTime 5000 and lastSaveTime 3000 it returns true; after a SAVED
     * result sets lastSaveTime to the current time it returns false until the next status change
     * or load.
     */
    private boolean hasChanged()
    {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Created on first use with the "audio_cache" channel, which onCreate creates on Android O and
     * later. Because the builder is shared, a setting made by one caller, such as the progress bar
     * set on PROGRESS, stays on later notifications until a caller changes it.
     */
    private NotificationCompat.Builder getNotificationBuilder()
    {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }

        return notificationBuilder;
    }

    /**
     * Saves the current map under whatever name is passed in. selectFile uses it to write out the
     * outgoing map before a switch, and SAVE_CACHE uses it with an explicit or fallback name.
     */
    private void saveFile(String filename)
    {
        startSaver(filename, currentMap);
    }

    /**
     * Returns -1 when there is no current map, which is the case only after onDestroy has cleared
     * it.
     */
    @Override public final int getProgress(String key)
    {
        if (currentMap != null) {
            return currentMap.getProgress(key);
        }
        return -1;
    }

    public final void setProgress(String key, int progress)
    {
        if (currentMap != null) {
            currentMap.setProgress(key, progress);
        }
    }

    /**
     * Sets progress and state together in one call to the map instead of two separate calls.
     */
    public final void setProgressState(String key, int progress, CacheItem.CacheState state)
    {
        if (currentMap != null) {
            currentMap.setProgressAndState(key, progress, state);
        }
    }

    public final void setState(String key, CacheItem.CacheState state)
    {
        if (currentMap != null) {
            currentMap.setState(key, state);
        }
    }

    /**
     * Carries the source URI and the local path. It is sent after a DOWNLOADED result for a URI
     * the current map knows and after each updater SAVED result.
     */
    final void broadcastDownloaded(String fromUri, String toPath)
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DOWNLOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev430593.app473830.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev430593.app473830.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * A download without overwrite or an autoplay PendingIntent; it returns whatever downloadFile
     * returns.
     */
    public final boolean download(String fromUri, boolean autoplay)
    {
        return downloadFile(fromUri, false, autoplay, null);
    }

    /**
     * Without a current map, every key reports NONE.
     */
    @Override
    public final CacheItem.CacheState getState(String filename)
    {
        if (currentMap != null) {
            return currentMap.getState(filename);
        }
        return CacheItem.CacheState.NONE;
    }

    /**
     * Returns an empty string when there is no current map.
     */
    public final String getCacheDirectory()
    {
        if (currentMap != null) {
            return currentMap.getCacheDirectory();
        }
        return "";
    }

    /**
     * Sent when a cached file is removed, either by deleteCachedFile or through the map's delete
     * listener.
     */
    final void broadcastDeleted(String fromUri, String toPath)
    {
        Intent intent = new Intent();
        intent.setAction(AudioCacheService.BROADCAST_DELETED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev430593.app473830.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev430593.app473830.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Passes both arguments to the map's setCached unchanged; nothing happens when there is no
     * current map.
     */
    public final void setAvailable(String key, boolean scheduleForSave)
    {
        if (currentMap != null) {
            currentMap.setCached(key, scheduleForSave);
        }
    }

    /**
     * Handles the saver's three outcomes the same way apart from what it broadcasts. Only a result
     * for savingFileName counts, and each such result clears savingFileName and then starts a
     * loader for pendingFileName if one is waiting. Only SAVED moves lastSaveTime forward.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();

            if ("com.mivorio.dev430593.app473830.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.FILENAME");
                if (filename != null && filename.equals(savingFileName)) {
                    // Recording the save time makes hasChanged false until the next status change
                    // or load.
                    AudioCacheService.this.lastSaveTime = System.currentTimeMillis();
                    Intent savedIntent = new Intent();
                    savedIntent.setAction(AudioCacheService.BROADCAST_SAVED);
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra("com.mivorio.dev430593.app473830.extra.FILENAME", filename);
                    AudioCacheService.this.broadcastManager.sendBroadcast(savedIntent);
                    // Cleared before the pending load starts, so a save for this same file can be
                    // started again.
                    AudioCacheService.this.savingFileName = "";
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        startLoader(pendingFileName);
                        pendingFileName = "";
                    }
                }
            } else if ("com.mivorio.dev430593.app473830.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.FILENAME");
                if (filename != null && filename.equals(savingFileName)) {
                    broadcastCancelled(filename);
                    savingFileName = "";
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        startLoader(pendingFileName);
                        pendingFileName = "";
                    }
                }
            } else if ("com.mivorio.dev430593.app473830.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.FILENAME");
                if (filename != null && filename.equals(savingFileName)) {
                    broadcastError();
                    savingFileName = "";
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        startLoader(pendingFileName);
                        pendingFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Handles loader results in two modes. With MERGE_AND_DELETE, sent by preload, a loaded file
     * other than the current one is merged with the current map, becomes the current map, and its
     * own file and registry entry are removed. Without it, only a LOADED result for
     * currentFileName is applied, through selectMap. Failures in merge mode are not reported to
     * listeners.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();

            if ("com.mivorio.dev430593.app473830.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    if (intent.getBooleanExtra("com.mivorio.dev430593.app473830.extra.MERGE_AND_DELETE", false)) {
                        boolean change = false;
                        // A merge of the current file itself is skipped, since it would delete the
                        // current cache file below.
                        if (filename != null && filename.length() > 0 && !filename.equals(currentFileName)) {
                            AudioCacheMap map = AudioCacheService.findMap(filename);
                            if (map != null) {
                                if (map != null) {
                                    map.deleteListener = mapListener;
                                    map.statusCallback = statusListener;
                                    if (map != currentMap && currentMap != null) {
                                        // The current map's entries are merged into the loaded
                                        // map, and the loaded map then becomes the current map.
                                        map.mergeFrom(currentMap);
                                    }
                                    currentMap = map;
                                    // Registers the merged map under the current file name, so the
                                    // next save of that name writes the merged entries.
                                    AudioCacheService.registerMap(currentFileName, currentMap);
                                }
                                // getFileStreamPath resolves the name inside the app's private
                                // files directory; the deletion runs in the background and its
                                // result is not used.
                                File file = AudioCacheService.this.getFileStreamPath(filename);
                                final String fullPath = file.getAbsolutePath();
                                if (file.exists()) {
                                    new AsyncFileDeleter(new AsyncFileDeleter.DeleteCallback()
                                    {
                                        @Override
                                        public void onComplete(boolean succeeded)
                                        {
                                        }
                                    }).execute(fullPath);
                                }
                                // Marking the file as not found makes later preload calls skip it,
                                // and removing it from the registry keeps findMap from returning
                                // the merged-away map under its old name.
                                markNotFound(AudioCacheService.this, filename);
                                if (filename != null && filename.length() > 0 && cacheMaps != null) {
                                    cacheMaps.remove(filename);
                                }
                                change = true;
                            }
                        }
                        // The change time is moved forward so the next saveIfChanged writes the
                        // merged map; the LOADED broadcast carries the name of the file that was
                        // merged in.
                        if (change) {
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    } else if (filename.equals(currentFileName)) {
                        // With replace true, the registered map takes over the current map's
                        // listeners, and if it differs from the current map, the current map's
                        // entries are merged into it.
                        selectMap(filename, true);
                        if (filename.equals(pendingFileName)) {
                            pendingFileName = "";
                        }
                        // Counts as a change, so the loaded and merged map is saved on the next
                        // saveIfChanged.
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                        loadingFileName = "";
                    }
                }
            } else if ("com.mivorio.dev430593.app473830.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.FILENAME");
                if (filename != null && filename.equals(loadingFileName)) {
                    broadcastCancelled(filename);
                    loadingFileName = "";
                }
            } else if ("com.mivorio.dev430593.app473830.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.FILENAME");
                if (intent.getBooleanExtra("com.mivorio.dev430593.app473830.extra.MERGE_AND_DELETE", false)) {
                    AudioCacheService.markNotFound(AudioCacheService.this, filename);
                } else {
                    if (filename != null && filename.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            } else if ("com.mivorio.dev430593.app473830.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.FILENAME");
                if (intent.getBooleanExtra("com.mivorio.dev430593.app473830.extra.MERGE_AND_DELETE", false)) {
                    // Errors while merging are not reported
                } else {
                    if (filename != null && filename.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Used for both loader and saver cancellations and carries only the file name.
     */
    final void broadcastCancelled(String filename)
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev430593.app473830.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Ignores null, empty, or the name already being loaded. loadingFileName is set before the
     * service starts so repeat requests are dropped at once, and a matching pendingFileName is
     * cleared because its load is now under way.
     */
    final void startLoader(String filename)
    {
        if (filename != null && filename.length() > 0 && !filename.equals(loadingFileName)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.mivorio.dev430593.app473830.extra.FILENAME", filename);
            loadingFileName = filename;
            startService(intent);
            if (filename.equals(pendingFileName)) {
                pendingFileName = "";
            }
        }
    }

    /**
     * Sent after a normal load of the current file and after a successful merge.
     */
    final void broadcastLoaded(String filename)
    {
        Intent intent = new Intent();
        intent.setAction(AudioCacheService.BROADCAST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev430593.app473830.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * The name must not be null, since length() is called on it directly. Names flagged as not
     * found and the current file are skipped; otherwise a loader is started with MERGE_AND_DELETE,
     * and loadingFileName is not set, so a preload neither blocks nor is blocked by a normal load.
     */
    public final void preload(String filename)
    {
        boolean skip = false;

        if (filename.length() > 0) {
            if (filename.length() > 0) {
                SharedPreferences sp = AudioCacheService.this.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
                if (sp != null) {
                    skip = sp.getBoolean("notfound_" + filename, false);
                }
            }
            if (!skip && !filename.equals(currentFileName)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.mivorio.dev430593.app473830.extra.FILENAME", filename);
                intent.putExtra("com.mivorio.dev430593.app473830.extra.MERGE_AND_DELETE", true);
                startService(intent);
            }
        }
    }

    /**
     * A generic error with an empty FILE extra and no message.
     */
    final void broadcastError()
    {
        Intent intent = new Intent();
        intent.setAction(AudioCacheService.BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev430593.app473830.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * The name must be non-null. Selecting the current name does nothing. If no file was chosen
     * yet, the map built so far is merged into any map already registered under the new name.
     * Otherwise the outgoing map is registered and saved under its old name, then the new one is
     * selected without merging. Example: current "a", selectFile("b") saves "a", then loads or
     * adopts "b". With no current map it goes straight to selectMap without merging.
     */
    public final void selectFile(String filename)
    {
        if (filename.length() > 0) {
            if (currentMap != null) {
                if (filename.equals(currentFileName)) {
                    return;
                }
                if (currentFileName == null || currentFileName.length() <= 0) {
                    selectMap(filename, true);
                    return;
                }
                // We're switching from one map to another, so that means we need
                // to save.
                AudioCacheService.registerMap(currentFileName, currentMap);
                saveFile(currentFileName);
            }

            selectMap(filename, false);
        }
    }

    /**
     * Created lazily; a set, so a URI added twice, first by downloadFile and then on DOWNLOADING,
     * is held only once.
     */
    private void addPending(String key)
    {
        // Indicate that download activity requires us to stay alive
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(key);
    }

    /**
     * False for a null key or when nothing is pending.
     */
    final boolean isPending(String key)
    {
        return (pendingDownloads != null && key != null && pendingDownloads.contains(key));
    }

    /**
     * A URI already pending returns true without touching the foreground count. Otherwise the
     * count is raised first, and every path that starts no download lowers it again before
     * returning. A cached entry whose file still exists is reported as READY and ALREADY_IN_CACHE.
     * A cached entry with a missing file, or overwrite set, falls through to a new download. It
     * returns false when there is no map, the URI is null or empty, or external storage is
     * unavailable.
     */
    public final boolean downloadFile(String fromUri, boolean overwrite, boolean autoplay, PendingIntent play)
    {
        if (isPending(fromUri)) {
            return true;
        }

        // Keep the service in the foreground while the download is active
        Notification notification = getNotificationBuilder()
                .setContentText("")
                .build();
        showForeground(notification);

        if (currentMap != null && fromUri != null && fromUri.length() > 0) {
            if (!overwrite && currentMap.isCached(fromUri)) {
                String currentPath = currentMap.getFilePath(fromUri);
                if (new File(currentPath).exists()) {
                    currentMap.setState(fromUri, CacheItem.CacheState.READY);
                    broadcastAlreadyCached(fromUri, currentPath);
                    releaseForeground();
                    return true;
                }
            }
            if (StorageUtils.isExternalStorageAvailable()) {
                // The state moves to QUEUED before the downloader starts, and cancelDownload acts
                // only on QUEUED or DOWNLOADING entries.
                currentMap.setState(fromUri, CacheItem.CacheState.QUEUED);
                File file = new File(currentMap.getCacheDirectory());
                file.mkdirs();
                // The generated file name is stored in the map first, so getFilePath on the next
                // lines returns the target path for this download.
                String filename = currentMap.generateFileName(fromUri);
                currentMap.setFileName(fromUri, filename);
                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.mivorio.dev430593.app473830.extra.FROM_URI", fromUri);
                intent.putExtra("com.mivorio.dev430593.app473830.extra.TO_PATH", currentMap.getFilePath(fromUri));
                intent.putExtra("com.mivorio.dev430593.app473830.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.mivorio.dev430593.app473830.extra.AUTOPLAY", autoplay);
                // FileDownloaderReceiver compares this tag, as carried on the downloader's
                // broadcasts, with currentFileName to decide whether a result belongs to the
                // current cache.
                intent.putExtra("com.mivorio.dev430593.app473830.extra.AUDIO_CACHE_FILENAME", currentFileName);
                intent.putExtra("com.mivorio.dev430593.app473830.extra.TIMESTAMP", System.currentTimeMillis());
                if (play != null) {
                    intent.putExtra("com.mivorio.dev430593.app473830.extra.AUTOPLAY_INTENT", play);
                }
                intent.putExtra("com.mivorio.dev430593.app473830.extra.OVERWRITE", overwrite);
                ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                unacceptableMimeTypes.add("text/html");
                intent.putStringArrayListExtra("com.mivorio.dev430593.app473830.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
                startService(intent);
                // The foreground count raised above stays raised while the download runs; a later
                // CANCELLED, ERROR or DOWNLOADED result, or an updater result, for this pending
                // URI lowers it again.
                addPending(fromUri);
                return true;
            }
        }
        releaseForeground();
        return false;
    }

    /**
     * Tells listeners that no download was needed and gives them the existing path.
     */
    private void broadcastAlreadyCached(String fromUri, String toPath)
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ALREADY_IN_CACHE);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev430593.app473830.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev430593.app473830.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sends a CANCEL request only for entries that are QUEUED or DOWNLOADING. It changes no local
     * state; the bookkeeping happens when the downloader's CANCELLED broadcast arrives.
     */
    public final void cancelDownload(String fromUri)
    {
        if (currentMap != null && fromUri != null && fromUri.length() > 0) {
            CacheItem.CacheState state = currentMap.getState(fromUri);
            if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING) {
                Intent intent = new Intent("com.mivorio.dev430593.app473830.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                intent.putExtra("com.mivorio.dev430593.app473830.extra.FROM_URI", fromUri);
                intent.putExtra("com.mivorio.dev430593.app473830.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("com.mivorio.dev430593.app473830.extra.AUDIO_CACHE_FILENAME", currentFileName);
                startService(intent);
            }
        }
    }

    /**
     * Returns true as soon as a cached entry is found, before the background delete finishes; the
     * outcome arrives later as a DELETED or error broadcast. If the file is already missing, the
     * entry is reset to not cached and READY with no broadcast. An entry with an empty path
     * returns true and changes nothing.
     */
    public final boolean deleteCachedFile(final String fromUri)
    {
        if (currentMap != null && fromUri != null && fromUri.length() > 0) {
            if (StorageUtils.isExternalStorageAvailable()) {
                if (currentMap.isCached(fromUri)) {
                    final String path = currentMap.getFilePath(fromUri);
                    if (path != null && path.length() > 0) {
                        if (new File(path).exists()) {
                            new AsyncFileDeleter(new AsyncFileDeleter.DeleteCallback() {
                                @Override public void onComplete(boolean succeeded)
                                {
                                    // After a successful delete the entry stays in the map as not
                                    // cached and READY, so the URI can be downloaded again.
                                    if (succeeded) {
                                        currentMap.setCached(fromUri, false);
                                        currentMap.setState(fromUri, CacheItem.CacheState.READY);
                                        broadcastDeleted(fromUri, path);
                                    } else {
                                        broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, path));
                                    }
                                }
                            }).execute(path);
                        } else {
                            currentMap.setCached(fromUri, false);
                            currentMap.setState(fromUri, CacheItem.CacheState.READY);
                        }
                    }
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Returns CacheItem.empty() instead of null when there is no current map.
     */
    public final CacheItem getCacheItem(String fileUri)
    {
        if (currentMap != null) {
            return currentMap.getItem(fileUri);
        }
        return CacheItem.empty();
    }

    public final boolean hasEntry(String fileUri)
    {
        if (currentMap != null) {
            return currentMap.hasEntry(fileUri);
        }
        return false;
    }

    public final boolean isCached(String fileUri)
    {
        if (currentMap != null) {
            return currentMap.isCached(fileUri);
        }
        return false;
    }

    public final String getFilePath(String fileUri)
    {
        if (currentMap != null) {
            return currentMap.getFilePath(fileUri);
        }
        return "";
    }

    public final String getAlternatePath(String fileUri)
    {
        if (currentMap != null) {
            return currentMap.getAlternatePath(fileUri);
        }
        return "";
    }

    /**
     * The URL is put under both FILE and FROM_URI, so receivers that read either key find it.
     */
    final void broadcastErrorMessage(String url, String errorMessage)
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev430593.app473830.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra("com.mivorio.dev430593.app473830.extra.FILE", url);
        intent.putExtra("com.mivorio.dev430593.app473830.extra.FROM_URI", url);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Given to each AudioCacheMap created here and attached to every map adopted by selectMap or a
     * merge; it turns the map's delete results into DELETED broadcasts or error broadcasts.
     */
    private AudioCacheMap.DeleteResultListener mapListener = new AudioCacheMap.DeleteResultListener()
    {
        @Override public void onDeleteResult(String fromUri, String toFile, boolean success)
        {
            if (success) {
                broadcastDeleted(fromUri, toFile);
            } else {
                broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, toFile));
            }
        }
    };

    /**
     * Java runs field initializers in source order, so mapListener above is already set here.
     * statusListener is declared below and is still null at this point, which is why onCreate
     * attaches it.
     */
    private AudioCacheMap currentMap = new AudioCacheMap(getDefaultCapacity(), mapListener);

    /**
     * Every status change counts as a change for hasChanged, so downloads and cancellations lead
     * to a save when the last pending download ends or the service is destroyed.
     */
    private CacheSnapshot.StatusCallback statusListener = new CacheSnapshot.StatusCallback()
    {
        @Override
        public void onStatusChanged(String uri, CacheItem.CacheState state)
        {
            lastChangeTime = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction(BROADCAST_STATUS_CHANGE);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.mivorio.dev430593.app473830.extra.STATUS", state.name());
            intent.putExtra("com.mivorio.dev430593.app473830.extra.FILE", uri);
            broadcastManager.sendBroadcast(intent);

            // Notify users of our map if they requested notifications
            if (externalListener != null) {
                externalListener.onStatusChanged(uri, state);
            }
        }
    };

    /**
     * A result is handled when it is tagged with currentFileName or the current map already has an
     * entry for its URI. currentMap is used without a null check, which relies on onDestroy
     * unregistering this receiver before it clears the map.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();
            String filename = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.AUDIO_CACHE_FILENAME");
            boolean ours = (filename != null && filename.equals(currentFileName));

            if ("com.mivorio.dev430593.app473830.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (ours || currentMap.hasEntry(uri)) {
                        long transferred = intent.getLongExtra("com.mivorio.dev430593.app473830.extra.PROGRESS_BYTES", 0);
                        long total = intent.getLongExtra("com.mivorio.dev430593.app473830.extra.TOTAL_BYTES", 0);
                        String filePath = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.TO_PATH");
                        // Reduces the path to its last segment for the notification text. Example:
                        // "/storage/x/song.mp3" becomes "song.mp3"; the backslash is tried only
                        // when there is no slash, and a null path leaves the text empty.
                        String shortFilename = "";
                        if (filePath != null) {
                            shortFilename = filePath;
                            int lastSlash = shortFilename.lastIndexOf('/');
                            if (lastSlash < 0) {
                                lastSlash = shortFilename.lastIndexOf('\\');
                            }
                            if (lastSlash >= 0) {
                                shortFilename = shortFilename.substring(lastSlash + 1);
                            }
                        }
                        // The byte counts are cast to int for the progress bar, with total as the
                        // maximum and transferred as the current value.
                        Notification notification = getNotificationBuilder()
                                .setContentText(shortFilename)
                                .setProgress((int)total, (int)transferred, false)
                                .build();
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            } else if ("com.mivorio.dev430593.app473830.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    // The state changes to CANCELLED; the pending entry is removed and the
                    // foreground count lowered only for downloads tagged with this cache or still
                    // pending, and the last one ending triggers a save and leaves the foreground.
                    if (ours || currentMap.hasEntry(uri)) {
                        currentMap.setState(uri, CacheItem.CacheState.CANCELLED);
                        if (ours || isPending(uri)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(uri);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            // If this was the last pending action, stop our background status
                            --foregroundCount;
                            if (foregroundCount <= 0) {
                                foregroundCount = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev430593.app473830.FileDownloader.broadcast.ERROR".equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (ours || currentMap.hasEntry(uri)) {
                        currentMap.setState(uri, CacheItem.CacheState.ERROR);
                        String errorMessage = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.ERROR_MESSAGE");
                        // A downloader message is passed on when present; otherwise the generic
                        // error without a message is sent.
                        if (errorMessage != null && errorMessage.length() > 0) {
                            Intent errorIntent = new Intent();
                            errorIntent.setAction(BROADCAST_ERROR);
                            errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            errorIntent.putExtra("com.mivorio.dev430593.app473830.extra.ERROR_MESSAGE", errorMessage);
                            errorIntent.putExtra("com.mivorio.dev430593.app473830.extra.FROM_URI", uri);
                            AudioCacheService.this.broadcastManager.sendBroadcast(errorIntent);
                        } else {
                            AudioCacheService.this.broadcastError();
                        }

                        if (ours || isPending(uri)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(uri);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            // If this was the last pending action, stop our background status
                            --foregroundCount;
                            if (foregroundCount <= 0) {
                                foregroundCount = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev430593.app473830.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (ours || currentMap.hasEntry(uri)) {
                        String cachePath = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.TO_PATH");
                        currentMap.setCached(uri, true);
                        currentMap.setState(uri, CacheItem.CacheState.DOWNLOADED);
                        // Playback is started only when autoplay was requested and a PendingIntent
                        // came with the result; a PendingIntent that was already cancelled is
                        // ignored.
                        if (intent.getBooleanExtra("com.mivorio.dev430593.app473830.extra.AUTOPLAY", false)) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivorio.dev430593.app473830.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException e)
                                {
                                    // Nothing to do
                                }
                            }
                        }
                        // Read before the URI is removed from the pending set, since isPending
                        // would return false afterwards.
                        boolean wasPending = ours || isPending(uri);
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(uri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(uri, cachePath);
                        // If this was the last pending action, stop our background status, and write our
                        // cache file
                        if (wasPending) {
                            --foregroundCount;
                            if (foregroundCount <= 0) {
                                foregroundCount = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // Let the updater record the download path in the cache file it belongs to
                    if (!ours) {
                        String cachePath = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.TO_PATH");
                        if (filename != null && !filename.isEmpty() && uri != null && !uri.isEmpty() && cachePath != null && !cachePath.isEmpty()) {
                            Intent svcIntent = new Intent("com.mivorio.dev430593.app473830.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                svcIntent.putExtras(intent.getExtras());
                            }
                            svcIntent.putExtra("com.mivorio.dev430593.app473830.extra.AUDIO_CACHE_FILENAME", filename);
                            svcIntent.putExtra("com.mivorio.dev430593.app473830.extra.KEY", uri);
                            svcIntent.putExtra("com.mivorio.dev430593.app473830.extra.PATH", cachePath);
                            ContextCompat.startForegroundService(AudioCacheService.this, svcIntent);
                        }
                    }
                }
            } else if ("com.mivorio.dev430593.app473830.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (ours || currentMap.hasEntry(uri)) {
                        String cachePath = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.TO_PATH");
                        currentMap.setState(uri, CacheItem.CacheState.DOWNLOADING);
                        // A URI reported as DOWNLOADING is added to the pending set, so its later
                        // result lowers the foreground count.
                        addPending(uri);
                        Intent downloadingIntent = new Intent();
                        downloadingIntent.setAction(BROADCAST_DOWNLOADING);
                        downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        downloadingIntent.putExtra("com.mivorio.dev430593.app473830.extra.FROM_URI", uri);
                        downloadingIntent.putExtra("com.mivorio.dev430593.app473830.extra.TO_PATH", cachePath);
                        AudioCacheService.this.broadcastManager.sendBroadcast(downloadingIntent);
                    }
                }
            }
        }
    }

    /**
     * Handles the updater's outcomes. SAVED always sends DOWNLOADED, and can start playback when
     * the result carries AUTOPLAY and a PendingIntent. Each outcome for a URI still pending
     * removes it and lowers the foreground count, saving and leaving the foreground when the count
     * reaches zero.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();
            if ("com.mivorio.dev430593.app473830.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.KEY");
                if (uri != null && uri.length() > 0) {
                    String path = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.PATH");

                    // Start playback if it was requested along with the download
                    if (intent.getBooleanExtra("com.mivorio.dev430593.app473830.extra.AUTOPLAY", false)) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivorio.dev430593.app473830.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e)
                            {
                                // Nothing to do
                            }
                        }
                    }

                    if (AudioCacheService.this.isPending(uri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(uri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        broadcastDownloaded(uri, path);

                        // If this was the last pending action, stop our background status, and write our
                        // cache file
                        --foregroundCount;
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(uri, path);
                    }
                }
            } else if ("com.mivorio.dev430593.app473830.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.KEY");
                if (uri != null && uri.length() > 0 && AudioCacheService.this.isPending(uri)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(uri);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }

                    // If this was the last pending action, stop our background status, and write our
                    // cache file
                    --foregroundCount;
                    if (foregroundCount <= 0) {
                        foregroundCount = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            } else if ("com.mivorio.dev430593.app473830.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.KEY");
                if (uri != null && uri.length() > 0 && AudioCacheService.this.isPending(uri)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(uri);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }

                    // If this was the last pending action, stop our background status, and write our
                    // cache file
                    --foregroundCount;
                    if (foregroundCount <= 0) {
                        foregroundCount = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        // Binders get this instance through ServiceBinder and call its public methods directly.
        return new ServiceBinder<AudioCacheService>(this);
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        // Obtained first, because the receiver registrations below and every broadcast helper use
        // it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // On Android O and later, notifications need a channel; this one is low importance, hidden
        // on the lock screen, and has no badge, lights or vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel mChannel = new NotificationChannel("audio_cache",
                    getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            // Configure the notification channel.
            mChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            mChannel.setShowBadge(false);
            mChannel.enableLights(false);
            mChannel.enableVibration(false);
            notificationManager.createNotificationChannel(mChannel);
        }

        // Ensures a real, writable map is current, then attaches the status callback that the
        // field initializer could not set.
        if (currentMap == null || currentMap == AudioCacheMap.EMPTY) {
            currentMap = new AudioCacheMap(getDefaultCapacity(), mapListener);
        }
        currentMap.statusCallback = statusListener;

        // Each receiver is created and registered only once per instance; the saver and loader
        // registrations also reset the tracked names, so no save or load looks as if it is still
        // running.
        if (downloaderReceiver == null) {
            IntentFilter downloaderFilter = new IntentFilter("com.mivorio.dev430593.app473830.FileDownloader.broadcast.DOWNLOADED");
            downloaderFilter.addAction("com.mivorio.dev430593.app473830.FileDownloader.broadcast.DOWNLOADING");
            downloaderFilter.addAction("com.mivorio.dev430593.app473830.FileDownloader.broadcast.PROGRESS");
            downloaderFilter.addAction("com.mivorio.dev430593.app473830.FileDownloader.broadcast.CANCELLED");
            downloaderFilter.addAction("com.mivorio.dev430593.app473830.FileDownloader.broadcast.ERROR");
            downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, downloaderFilter);
            }
        }
        if (saverReceiver == null) {
            IntentFilter saverFilter = new IntentFilter("com.mivorio.dev430593.app473830.AudioCacheSaver.broadcast.SAVED");
            saverFilter.addAction("com.mivorio.dev430593.app473830.AudioCacheSaver.broadcast.CANCELLED");
            saverFilter.addAction("com.mivorio.dev430593.app473830.AudioCacheSaver.broadcast.ERROR");
            saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, saverFilter);
                savingFileName = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter loaderFilter = new IntentFilter("com.mivorio.dev430593.app473830.AudioCacheLoader.broadcast.LOADED");
            loaderFilter.addAction("com.mivorio.dev430593.app473830.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderFilter.addAction("com.mivorio.dev430593.app473830.AudioCacheLoader.broadcast.CANCELLED");
            loaderFilter.addAction("com.mivorio.dev430593.app473830.AudioCacheLoader.broadcast.ERROR");
            loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, loaderFilter);
                loadingFileName = "";
            }
        }
        if (updaterReceiver == null) {
            IntentFilter updaterFilter = new IntentFilter("com.mivorio.dev430593.app473830.AudioCacheUpdater.broadcast.SAVED");
            updaterFilter.addAction("com.mivorio.dev430593.app473830.AudioCacheUpdater.broadcast.CANCELLED");
            updaterFilter.addAction("com.mivorio.dev430593.app473830.AudioCacheUpdater.broadcast.ERROR");
            updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, updaterFilter);
            }
        }
    }

    @Override
    public void onDestroy()
    {
        // Receivers are unregistered first, so no late broadcast reaches a handler after
        // currentMap is cleared below.
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // Runs while currentMap is still set, because saveIfChanged reads it.
        saveIfChanged();

        // Listeners are removed because the map can still be held in the static registry and must
        // not call back into this destroyed instance.
        if (currentMap != null) {
            currentMap.statusCallback = null;
            currentMap.deleteListener = null;
        }
        currentMap = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory()
    {
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent originalIntent, int flags, int startId)
    {
        // START_NOT_STICKY: if the process is killed, the system does not restart the service just
        // to redeliver work.
        int ret = Service.START_NOT_STICKY;
        Intent intent = originalIntent;
        // The intent and its action must be non-null, because equals is called on the action
        // directly.
        String action = intent.getAction();

        // START and SET_ITEM do nothing here; starting the service with them only creates it if it
        // is not already running.
        if (action.equals("com.mivorio.dev430593.app473830.AudioCache.action.START")) {
            // Nothing to do
        } else if (action.equals("com.mivorio.dev430593.app473830.AudioCache.action.SAVE_CACHE")) {
            // Without an explicit name, the current file is saved; with one, the current map is
            // saved under that name.
            String filename = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.FILENAME");
            if (filename == null || filename.length() == 0) {
                if (currentFileName != null && currentFileName.length() > 0) {
                    filename = currentFileName;
                }
            }
            // With ONLY_IF_CHANGED set, nothing is saved unless hasChanged is true; without it,
            // the save always starts.
            boolean writeOnChange = intent.getBooleanExtra("com.mivorio.dev430593.app473830.extra.ONLY_IF_CHANGED", false);
            if (!writeOnChange || hasChanged()) {
                saveFile(filename);
            }
        } else if (action.equals("com.mivorio.dev430593.app473830.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.FILENAME");
            if (filename == null || filename.length() == 0) {
                if (currentFileName != null && currentFileName.length() > 0) {
                    filename = currentFileName;
                }
            }
            // Falls back to the current file; startLoader ignores an empty result or a load
            // already running for the same name.
            startLoader(filename);
        } else if (action.equals("com.mivorio.dev430593.app473830.AudioCache.action.SET_ITEM")) {
            // Nothing to do
        } else if (action.equals("com.mivorio.dev430593.app473830.AudioCache.action.DOWNLOAD")) {
            String fromUri = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.mivorio.dev430593.app473830.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.mivorio.dev430593.app473830.extra.AUTOPLAY", false);
            PendingIntent play = intent.getParcelableExtra("com.mivorio.dev430593.app473830.extra.AUTOPLAY_INTENT");

            // The returned success flag is not used; callers learn the outcome from the
            // broadcasts.
            downloadFile(fromUri, overwrite, autoplay, play);
        } else if (action.equals("com.mivorio.dev430593.app473830.AudioCache.action.DELETE")) {
            String fromUri = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.FROM_URI");

            // The result is likewise reported only through the DELETED or error broadcasts.
            deleteCachedFile(fromUri);
        }

        return ret;
    }

    @Override
    public boolean onUnbind(Intent intent)
    {
        // Returning true makes the system call onRebind, rather than onBind, when clients bind
        // again.
        return true;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent)
    {
        // Only the default handling; removing the task does not stop or save anything here.
        super.onTaskRemoved(rootIntent);
    }

    // Broadcast sent when the status of an url in the map is updated
    public static final String BROADCAST_STATUS_CHANGE = "com.mivorio.dev430593.app473830.AudioCache.broadcast.STATUS_CHANGE";
    // Broadcast sent when an error occurs
    public static final String BROADCAST_ERROR = "com.mivorio.dev430593.app473830.AudioCache.broadcast.ERROR";
    // Broadcast sent when a requested operation is cancelled
    public static final String BROADCAST_CANCELLED = "com.mivorio.dev430593.app473830.AudioCache.broadcast.CANCELLED";
    // Broadcast sent when a url starts downloading
    public static final String BROADCAST_DOWNLOADING = "com.mivorio.dev430593.app473830.AudioCache.broadcast.DOWNLOADING";
    // Broadcast sent when a url download is completed
    public static final String BROADCAST_DOWNLOADED = "com.mivorio.dev430593.app473830.AudioCache.broadcast.DOWNLOADED";
    // Broadcast sent when a url is already in the cache, with the path
    public static final String BROADCAST_ALREADY_IN_CACHE = "com.mivorio.dev430593.app473830.AudioCache.broadcast.ALREADY_IN_CACHE";
    // Broadcast sent when a cached file has been deleted
    public static final String BROADCAST_DELETED = "com.mivorio.dev430593.app473830.AudioCache.broadcast.DELETED";
    // Broadcast sent when the cache has been successfully loaded
    public static final String BROADCAST_LOADED = "com.mivorio.dev430593.app473830.AudioCache.broadcast.LOADED";
    // Broadcast sent when the cache has been successfully saved
    public static final String BROADCAST_SAVED = "com.mivorio.dev430593.app473830.AudioCache.broadcast.SAVED";
}
