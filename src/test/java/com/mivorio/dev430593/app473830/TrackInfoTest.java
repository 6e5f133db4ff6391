/*
 * Tests the background tasks that gather track info and the service that sets a downloaded track
 * as the ringtone, all against a StubHost started fresh for each test. The test is itself the
 * tasks' listener: onTrackInfo and onError record what a task reported, and finish waits for the
 * task and then delivers that report. Tag reading relies on Robolectric's shadow
 * MediaMetadataRetriever, which returns only metadata registered for a matching DataSource.
 */
package com.mivorio.dev430593.app473830;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest implements StreamInfoTask.DownloadListener
{
    /**
     * Serves stubs/host/data on a free loopback port; it is replaced in setUp and stopped in
     * tearDown.
     */
    private StubHost host;
    /**
     * Set only by onTrackInfo; it stays null when a task reports an error.
     */
    private ShoutcastInfo result;
    /**
     * Set only by onError, together with errorCode; it stays null after a successful task.
     */
    private String failedUri;
    private int errorCode;

    @Override
    public void onTrackInfo(ShoutcastInfo info)
    {
        result = info;
    }

    @Override
    public void onError(String uri, int code)
    {
        failedUri = uri;
        errorCode = code;
    }

    @Before
    public void setUp() throws IOException
    {
        host = new StubHost(new File("stubs/host/data"), 0);
    }

    @After
    public void tearDown()
    {
        host.stop();
    }

    /** Waits for a started task and lets it report on the main thread. */
    private void finish(AsyncTask<?, ?, ?> task) throws Exception
    {
        // Blocks until the task's background work is done.
        task.get();
        // The task's report is posted to the main looper, so the listener fields stay unset until
        // the looper is idled.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void streamInfoComesFromTheServersStatusPage() throws Exception
    {
        finish(new StreamInfoTask(this).execute(host.baseAddress() + "/audio/stream.mp3"));
        // The expected numbers and title are the values in the stub folder's 7.html status page.
        assertEquals(1, result.currentListeners);
        assertEquals(1, result.status);
        assertEquals(12, result.peakListeners);
        assertEquals(100, result.maxListeners);
        assertEquals(128, result.bitrate);
        assertEquals("Sample Radio - Morning Show", result.getSongTitle());
        assertNull(failedUri);
    }

    @Test
    public void pageWithoutStatusLineIsReportedAsBad() throws Exception
    {
        File root = Files.createTempDirectory("bad").toFile();
        // Only 7.html exists in this folder, yet the requested path is /live, so the task reads
        // the status page at the host root; this page has no status line.
        Files.write(new File(root, "7.html").toPath(), "<html><body>no status</body></html>".getBytes());
        StubHost badHost = new StubHost(root, 0);
        String uri = badHost.baseAddress() + "/live";
        finish(new StreamInfoTask(this).execute(uri));
        badHost.stop();
        assertNull(result);
        assertEquals(uri, failedUri);
        assertEquals(StreamInfoTask.ERROR_BAD_PAGE, errorCode);
    }

    @Test
    public void assetTagsAreRead() throws Exception
    {
        Context context = RuntimeEnvironment.getApplication();
        AssetFileDescriptor descriptor = context.getAssets().openFd("Podcast12316/episode_1.wav");
        // The DataSource is keyed by the asset's descriptor, offset and length, so the shadow
        // retriever only returns these tags when AssetInfoTask opens the same region.
        DataSource source = DataSource.toDataSource(descriptor.getFileDescriptor(),
                descriptor.getStartOffset(), descriptor.getLength());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "A low tone");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Sample Artist");
        finish(new AssetInfoTask(this).execute(descriptor));
        assertEquals("A low tone", result.getSongTitle());
        assertEquals("Sample Artist", result.artist);
        // No year was registered, and a missing tag comes back as an empty string, not null.
        assertEquals("", result.year);
    }

    @Test
    public void remoteFileTagsAreReadAndMissingTagsGiveEmpty() throws Exception
    {
        String uri = host.baseAddress() + "/audio/seeds.mp3";
        // Remote sources are keyed by the URI and an empty header map.
        DataSource source = DataSource.toDataSource(uri, new HashMap<String, String>());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Morning Tones");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2025");
        finish(new RemoteInfoTask(this).execute(uri));
        assertEquals("Morning Tones", result.album);
        assertEquals("2025", result.year);

        String other = host.baseAddress() + "/audio/watering.mp3";
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(other, new HashMap<String, String>()),
                MediaMetadataRetriever.METADATA_KEY_GENRE, "Nature");
        finish(new RemoteInfoTask(this).execute(other));
        // With only a genre tag registered, the task reports the shared ShoutcastInfo.empty()
        // instance itself.
        assertSame(ShoutcastInfo.empty(), result);
    }

    @Test
    public void trackIsSetAsRingtone() throws IOException
    {
        Context context = RuntimeEnvironment.getApplication();
        setAsRingtone(context, "seeds");

        Uri ringtone = RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE);
        assertNotNull(ringtone);
        InputStream in = context.getContentResolver().openInputStream(ringtone);
        int size = 0;
        while (in.read() != -1) {
            size++;
        }
        in.close();
        // The expected count is the byte size of the stub folder's seeds.mp3, read back one byte
        // at a time through the content resolver.
        assertEquals(32109, size);
    }

    @Test
    public void failedRingtoneDownloadLeavesNoMediaStoreRow()
    {
        Context context = RuntimeEnvironment.getApplication();
        // missing.mp3 is not in the stub folder, so the host answers 404.
        setAsRingtone(context, "missing");

        assertNull(RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE));
        ShadowContentResolver resolver = shadowOf(context.getContentResolver());
        // The service inserted a single MediaStore row and then deleted it, and no default
        // ringtone was set.
        assertEquals(1, resolver.getInsertStatements().size());
        assertEquals(1, resolver.getDeletedUris().size());
    }

    /** Runs SetRingtoneService for the stub host's audio file NAME.mp3 as the ringtone. */
    private void setAsRingtone(Context context, String name)
    {
        AudioItem item = new AudioItem(host.baseAddress() + "/audio/" + name + ".mp3", name, "",
                AudioItem.TrackType.REMOTE_FILE);
        Intent intent = new Intent(context, SetRingtoneService.class);
        intent.putExtra(SetRingtoneService.EXTRA_AUDIO_ITEM, item);
        intent.putExtra(SetRingtoneService.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        // onHandleIntent is called directly, so the whole download and MediaStore work finishes
        // before this method returns.
        Robolectric.buildService(SetRingtoneService.class).create().get().onHandleIntent(intent);
    }
}
