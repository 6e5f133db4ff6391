/*
 * Tests Playlist building and the screens' playlist managers against a StubHost serving
 * stubs/host/data. setUp stores the host's address under "stub_host" so that feed entries resolve
 * to it; the first item's uri starts with that address. tearDown stops the host after each test.
 * skeleton() returns an expander with only a name and a detail class, which each test then fills
 * with tracks. The manager tests call onHandleIntent directly, so each intent runs to completion
 * before its status is read.
 */
package com.mivorio.dev430593.app473830;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest
{
    /**
     * Prefix of the extra keys the manager reads; the expand intent appends FILES_RES_ID and the
     * other key names to it.
     */
    private static final String EXTRA = "com.mivorio.dev430593.app473830.PlaylistManager.extra.";
    private Context context;
    private StubHost host;

    @Before
    public void setUp() throws IOException
    {
        context = RuntimeEnvironment.getApplication();
        host = new StubHost(new File("stubs/host/data"), 0);
        // commit() writes synchronously, so the address is stored before any test builds a
        // playlist.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
            .putString("stub_host", host.baseAddress()).commit();
    }

    @After
    public void tearDown()
    {
        host.stop();
    }

    private Playlist.PlaylistExpander skeleton()
    {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(context);
        // The build takes the folder "Podcast12316" from the part of this name before the slash,
        // as the asserts on folder show.
        expander.name = "Podcast12316/podcast_playlist_22";
        expander.detailActivityClassName = "com.mivorio.dev430593.app473830.Podcast12316_Episode";
        return expander;
    }

    @Test
    public void playlistBuiltFromResourcesExpandsTheFeed()
    {
        // The resource arrays contain an entry that expands, so four rows become four items: feed
        // episodes, then the asset at index 2.
        assertTrue(Playlist.isExpandable(context, R.array.Podcast12316_track_types, R.array.Podcast12316_track_files));
        Playlist playlist = skeleton().addTracks(context, R.array.Podcast12316_track_files,
            R.array.Podcast12316_track_titles, R.array.Podcast12316_track_descriptions,
            R.array.Podcast12316_track_types).build();

        assertEquals(4, playlist.size());
        AudioItem first = playlist.getItem(0);
        assertEquals(host.baseAddress() + "/audio/seeds.mp3", first.uri);
        assertTrue(first.isRemote() && !first.type.isLiveStream());
        assertEquals("Episode 3: Seeds in spring", first.title);
        assertEquals("Sample Radio", first.artist);
        assertEquals("Morning Tones", first.album);
        assertEquals("2025", first.year);
        // The feed gives this episode a duration of 2.
        assertEquals(2, first.duration);
        assertEquals("Ann Gardener", playlist.getItem(1).artist);
        AudioItem asset = playlist.getItem(2);
        assertTrue(asset.isAsset());
        assertEquals("episode_1.wav", asset.uri);
        assertEquals("Podcast12316", playlist.folder);
        assertEquals("Podcast12316_Episode", playlist.classNameFragment);
        assertEquals(0, playlist.getCurrentIndex());
    }

    @Test
    public void missingFeedFailsTheBuild()
    {
        String[] one = {"x"};
        // The build returns null rather than a partial list when a feed file cannot be read.
        assertNull(skeleton().expand(new String[]{"feeds/missing.xml"}, one, one, new String[]{"FEED"}).build());
    }

    @Test
    public void managerExpandsSavesAndLoads()
    {
        Podcast12316_PlaylistManager manager = Robolectric.buildService(Podcast12316_PlaylistManager.class).create().get();
        // The manager starts from the skeleton and expands into it, saving to the JSON file
        // afterwards because SAVE_AFTER_EXPANDING is true.
        Podcast12316_PlaylistManager.setCurrentPlaylist(skeleton().build());
        Intent expand = new Intent("com.mivorio.dev430593.app473830.Podcast12316.PlaylistManager.action.EXPAND");
        expand.putExtra(EXTRA + "FILES_RES_ID", R.array.Podcast12316_track_files);
        expand.putExtra(EXTRA + "TITLES_RES_ID", R.array.Podcast12316_track_titles);
        expand.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Podcast12316_track_descriptions);
        expand.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Podcast12316_track_types);
        expand.putExtra(EXTRA + "FILENAME", "Podcast12316_playlist.json");
        expand.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        manager.onHandleIntent(expand);

        assertEquals(PlaylistStatus.SAVED, Podcast12316_PlaylistManager.readStatus(manager));
        Playlist expanded = Podcast12316_PlaylistManager.getCurrentPlaylist();
        assertEquals(4, expanded.size());

        // Clearing the current list forces the load below to rebuild it from the saved file.
        Podcast12316_PlaylistManager.setCurrentPlaylist(null);
        manager.onHandleIntent(Podcast12316_PlaylistManager.buildLoadIntent(context, "Podcast12316_playlist.json"));
        assertEquals(PlaylistStatus.FRESH, Podcast12316_PlaylistManager.readStatus(manager));
        Playlist loaded = Podcast12316_PlaylistManager.getCurrentPlaylist();
        assertNotSame(expanded, loaded);
        // The loaded list is a new object but counts as the same playlist, item by item, down to
        // the titles and the folder.
        assertTrue(loaded.isSamePlaylist(expanded));
        assertEquals(4, loaded.size());
        for (int i = 0; i < 4; i++)
        {
            assertTrue(AudioItem.areSame(expanded.getItem(i), loaded.getItem(i)));
            assertEquals(expanded.getItem(i).title, loaded.getItem(i).title);
        }
        assertEquals("Podcast12316", loaded.folder);
    }

    @Test
    public void loadingAMissingFileReportsNotFound()
    {
        Podcast12316_PlaylistManager manager = Robolectric.buildService(Podcast12316_PlaylistManager.class).create().get();
        // A file name that was never saved gives NOT_FOUND, not an error.
        manager.onHandleIntent(Podcast12316_PlaylistManager.buildLoadIntent(context, "none.json"));
        assertEquals(PlaylistStatus.NOT_FOUND, Podcast12316_PlaylistManager.readStatus(manager));
    }

    @Test
    public void aPlaylistFileWithoutItsTimeFailsToLoad() throws IOException
    {
        Podcast12337_PlaylistManager manager = Robolectric.buildService(Podcast12337_PlaylistManager.class).create().get();
        try (OutputStream out = manager.openFileOutput("bad.json", Context.MODE_PRIVATE))
        {
            // The file lacks the time line a saved playlist holds, so loading it gives
            // ERROR_LOADING.
            out.write("no time\n".getBytes(StandardCharsets.UTF_8));
        }
        manager.onHandleIntent(Podcast12337_PlaylistManager.createLoadIntent(manager, "bad.json"));
        assertEquals(PlaylistStatus.ERROR_LOADING, Podcast12337_PlaylistManager.getStatus(manager));
    }

    @Test
    public void advancingFollowsRepeatAndShuffle()
    {
        String[] three = {"a.wav", "b.wav", "c.wav"};
        Playlist playlist = skeleton().expand(three, three, three, new String[]{"ASSET", "ASSET", "ASSET"}).build();
        // Manual advance over three items succeeds twice, then returns false and stays on the last
        // index, 2.
        assertTrue(playlist.next(Playlist.AdvanceMode.MANUAL));
        assertTrue(playlist.next(Playlist.AdvanceMode.MANUAL));
        assertFalse(playlist.next(Playlist.AdvanceMode.MANUAL));
        assertEquals(2, playlist.getCurrentIndex());

        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // With ALL_TRACKS, an automatic advance from 2 wraps to 0, and previous() from 0 wraps
        // back to 2.
        assertTrue(playlist.next(Playlist.AdvanceMode.AUTOMATIC));
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(playlist.previous());
        assertEquals(2, playlist.getCurrentIndex());

        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // With ONE_TRACK, an automatic advance keeps index 2.
        playlist.next(Playlist.AdvanceMode.AUTOMATIC);
        assertEquals(2, playlist.getCurrentIndex());

        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        // With shuffle on, each manual advance must move to a different index.
        for (int i = 0; i < 10; i++)
        {
            int before = playlist.getCurrentIndex();
            playlist.next(Playlist.AdvanceMode.MANUAL);
            assertNotEquals(before, playlist.getCurrentIndex());
        }
    }
}
