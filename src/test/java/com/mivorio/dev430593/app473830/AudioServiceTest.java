/*
 * Drives AudioService under Robolectric by handing it start intents and moving the main looper's
 * clock forward. setUp makes every media source report a fixed length and builds a three-track
 * remote playlist. It also registers the cache service's binder, then creates the service and
 * gives it that playlist. send() delivers one action and drains the looper, so the service's
 * posted work has run before a test asserts. finishTrack() moves time past a track's end, so the
 * service's completion handling picks the next track. Tests use setUp's playlist unless they
 * install their own with setPlaylist.
 */
package com.mivorio.dev430593.app473830;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest
{
    /**
     * Length that every shadowed player reports; finishTrack and the getDuration check both depend
     * on it.
     */
    private static final int TRACK_MILLIS = 3000;
    private AudioService service;
    private Playlist playlist;

    @Before
    public void setUp()
    {
        // The provider ignores the source, so every track in every test lasts 3000 ms and prepares
        // with zero delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(TRACK_MILLIS, 0));
        String[] files = {"http://localhost/a.mp3", "http://localhost/b.mp3", "http://localhost/c.mp3"};
        String[] titles = {"A", "B", "C"};
        String[] types = {"REMOTE_FILE", "REMOTE_FILE", "REMOTE_FILE"};
        // The titles array is passed twice, so each track's description equals its title.
        playlist = new Playlist.PlaylistExpander("test", "Test/list").expand(files, titles, titles, types).build();
        // The system would hand over the cache service's binder when AudioService binds to it.
        Application app = RuntimeEnvironment.getApplication();
        // This is registered before the service is built, so the binder is already in place for
        // any bind the service makes.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioCacheService.class),
                Robolectric.buildService(AudioCacheService.class).create().get().onBind(null));
        service = Robolectric.buildService(AudioService.class).create().get();
        service.setPlaylist(playlist);
    }

    /**
     * Actions that take no track are sent with index -1; every intent carries the same player
     * type.
     */
    private void send(String action, int index)
    {
        Intent intent = new Intent(action);
        intent.putExtra(AudioService.EXTRA_TRACK_INDEX, index);
        intent.putExtra(AudioService.EXTRA_PLAYER_TYPE, 2);
        service.onStartCommand(intent, 0, 1);
        // Draining the looper runs whatever the service posted while handling the command.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the playing track run to its end. */
    private void finishTrack()
    {
        // Adding 500 ms to the 3000 ms track gives 3500 ms, which is enough for completion to fire
        // and for the follow-up work to run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(TRACK_MILLIS + 500));
    }

    @Test
    public void playsPausesAndResumes()
    {
        // Index 1 picks "B"; the tracks are http REMOTE_FILE entries, so the service reports
        // streaming.
        send(AudioService.ACTION_PLAY, 1);
        assertTrue(service.isPlaying());
        assertTrue(service.isStreaming());
        assertEquals("B", service.getCurrentItem().title);
        assertEquals(1, service.currentIndex);
        assertEquals(AudioService.PlaybackState.Playing, playlist.state);
        assertEquals(TRACK_MILLIS, service.getDuration());

        send(AudioService.ACTION_PAUSE, -1);
        assertTrue(service.isPaused());
        send(AudioService.ACTION_PLAY, 1);
        assertTrue(service.isPlaying());
        send(AudioService.ACTION_STOP, -1);
        assertTrue(service.isStopped());
        // After a stop, the position reads -1 rather than 0.
        assertEquals(-1, service.getPosition());
    }

    @Test
    public void advancesToTheNextTrackAndStopsAtTheEnd()
    {
        // The test starts on B (index 1); its end moves to C, and C's end with repeat off stops
        // the service.
        send(AudioService.ACTION_PLAY, 1);
        finishTrack();
        assertEquals("C", service.getCurrentItem().title);
        assertTrue(service.isPlaying());
        finishTrack();
        assertTrue(service.isStopped());
    }

    @Test
    public void repeatAllWrapsAroundAndRepeatOneReplays()
    {
        // The test starts on the last track (index 2), so ALL_TRACKS must wrap to index 0 instead
        // of stopping.
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        send(AudioService.ACTION_PLAY, 2);
        finishTrack();
        assertEquals(0, service.currentIndex);
        assertTrue(service.isPlaying());

        // With ONE_TRACK, the end of track 0 replays track 0.
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        finishTrack();
        assertEquals(0, service.currentIndex);
        assertTrue(service.isPlaying());
    }

    @Test
    public void keepsTheRowTheScreenSetWhenTwoRowsHoldOneFile()
    {
        // Rows 0 and 2 hold the same file, so matching by uri alone would land on row 0.
        String[] files = {"http://localhost/a.mp3", "http://localhost/b.mp3", "http://localhost/a.mp3"};
        String[] types = {"REMOTE_FILE", "REMOTE_FILE", "REMOTE_FILE"};
        Playlist twoRows = new Playlist.PlaylistExpander("test", "Test/list").expand(files, files, files, types).build();
        service.setPlaylist(twoRows);
        send(AudioService.ACTION_PLAY, 2);

        // the screen hands over a new copy of the list with its own current row
        Playlist copy = new Playlist.PlaylistExpander("test", "Test/list").expand(files, files, files, types).build();
        copy.setCurrentIndex(2);
        // The copy's own current row, 2, must win over the first row with a matching uri; the
        // copy's index must also stay unchanged.
        service.setPlaylist(copy);
        assertEquals(2, copy.getCurrentIndex());
        assertEquals(2, service.currentIndex);
    }

    @Test
    public void sameAssetNameInAnotherPlaylistStartsAfresh()
    {
        // Both lists hold an asset with the same name, but in different folders.
        String[] files = {"episode_1.wav"};
        String[] types = {"ASSET"};
        Playlist first = new Playlist.PlaylistExpander("first", "Podcast12316/list").expand(files, files, files, types).build();
        Playlist second = new Playlist.PlaylistExpander("second", "Podcast12320/list").expand(files, files, files, types).build();
        service.setPlaylist(first);
        send(AudioService.ACTION_PLAY, 0);
        // The first list plays for 1000 ms before the pause, so a resume would give a position
        // greater than 0.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        send(AudioService.ACTION_PAUSE, -1);

        service.setPlaylist(second);
        assertEquals(0, second.getCurrentIndex());
        send(AudioService.ACTION_PLAY, 0);
        assertTrue(service.isPlaying());
        // Position 0 shows the second list started fresh instead of resuming the first list's
        // paused point.
        assertEquals(0, service.getPosition());
        assertEquals(second, service.getPlaylist());
    }

    @Test
    public void playWithoutIndexWaitingForItsPlaylistPlaysTheLoadedCurrentTrack()
    {
        Application app = RuntimeEnvironment.getApplication();
        Intent play = new Intent(AudioService.ACTION_PLAY);
        play.putExtra(AudioService.EXTRA_PLAYLIST_ID, "saved");
        play.putExtra(AudioService.EXTRA_PLAYLIST_LOAD_INTENT, PendingIntent.getService(app, 1,
                new Intent(app, Podcast12316_PlaylistManager.class), PendingIntent.FLAG_IMMUTABLE));
        // The PLAY intent has no track index, so the service has to wait for the list named
        // "saved".
        service.onStartCommand(play, 0, 1);

        // the playlist manager reports the saved list, its current track the second one
        String[] files = {"http://localhost/a.mp3", "http://localhost/b.mp3"};
        String[] types = {"REMOTE_FILE", "REMOTE_FILE"};
        Playlist saved = new Playlist.PlaylistExpander("saved", "Test/saved").expand(files, files, files, types).build();
        saved.setCurrentIndex(1);
        // Handing the list to the static callback lets the waiting PLAY go ahead; the list's
        // current index 1 decides the track.
        AudioService.onPlaylistLoaded(saved);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(service.isPlaying());
        assertEquals(saved, service.getPlaylist());
        // The files array also served as titles, so the uri is what tells the tracks apart.
        assertEquals("http://localhost/b.mp3", service.getCurrentItem().uri);
    }

    @Test
    public void shufflePicksAnotherTrack()
    {
        // With three tracks, each of the five completions must land on a different index than
        // before.
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        send(AudioService.ACTION_PLAY, 0);
        for (int i = 0; i < 5; i++) {
            int before = service.currentIndex;
            finishTrack();
            assertTrue(service.isPlaying());
            assertNotEquals(before, service.currentIndex);
        }
    }
}
