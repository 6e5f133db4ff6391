/*
 * Shows one podcast episode from a shared playlist and lets the user play, pause, stream,
 * download, rewind, delete or share it. In onStart the screen binds to AudioService for playback
 * and to AudioCacheService for downloads and stored positions; in onStop it drops both bindings
 * and its three local broadcast receivers. trackIndex picks the shown item in playlist, and most
 * actions resolve the episode through getCurrentFileUri. Before touching the player they also
 * check isSamePlaylist and player.currentIndex, so a different playlist that is already playing is
 * left alone. Broadcasts from the player, downloader and cache are filtered to the shown file and
 * then update the seek bar, status text, blink timer and menu visibility.
 */
package com.mivorio.dev430593.app473830;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.mivorio.dev430593.app473830.AudioService.PlaybackState;
import com.mivorio.dev430593.app473830.CacheItem.CacheState;

import java.util.Date;

/**
 * Detail screen for a single episode. It holds the bound service references and views that are
 * looked up lazily; onStop clears some of these so they are found again after a restart.
 */
public class Podcast14537_Episode extends MivorioActivity
{
	/**
	 * Player type sent with PLAY and START intents and compared with the type in STATE_CHANGED
	 * broadcasts. A broadcast without that extra falls back to PLAYER_TYPE_NONE and is treated as
	 * belonging to another player.
	 */
	private static final int PLAYER_TYPE_NONE = 0;
	private static final int PLAYER_TYPE_PODCAST = 2;
	/**
	 * Written to player.playerType. It has the same value, 2, as PLAYER_TYPE_PODCAST, so a
	 * playlist handed over here later passes the playerType check in onServiceConnected.
	 */
	private static final int MODE_PLAY = 2;

	/**
	 * Context menu item ids chosen by this class. addContextMenuItem skips an id the menu already
	 * holds, so each id shows up at most once.
	 */
	private static final int CONTEXT_MENU_ID_DOWNLOAD_PLAY = 11;
	private static final int CONTEXT_MENU_ID_DOWNLOAD = 12;
	private static final int CONTEXT_MENU_ID_CANCEL_DOWNLOAD = 13;
	private static final int CONTEXT_MENU_ID_STREAM = 14;
	private static final int CONTEXT_MENU_ID_PLAY = 15;
	private static final int CONTEXT_MENU_ID_PAUSE = 16;
	private static final int CONTEXT_MENU_ID_STOP = 17;
	private static final int CONTEXT_MENU_ID_REWIND = 18;
	private static final int CONTEXT_MENU_ID_DELETE = 19;

	/**
	 * Resolved once in onCreate while still -1, then used to name the category in the Show Track
	 * analytics event.
	 */
	int categoryId = -1;

	/**
	 * Index in playlist of the episode on screen; -1 means none is chosen yet. It is saved as
	 * "Track" in onSaveInstanceState and assigned by showTrack or by the restore in onCreate.
	 */
	private int trackIndex = -1;
	private boolean showShareItem = false;
	/**
	 * Flipped on every blink tick. The tick applies the current value before flipping it, so the
	 * time label alternates between shown and hidden.
	 */
	private boolean blinkVisible;

	/**
	 * Shared by all instances and queried in isParentReachable.
	 */
	private static MivorioActivity.ParentChecker activityHelper = new MivorioActivity.ParentChecker();

	/**
	 * Captured in onCreateOptionsMenu and null until the menu is built, so every helper
	 * null-checks these items before changing their visibility.
	 */
	private MenuItem goToCurrentTrackItem;
	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;
	private TextView statusTextView;
	private ProgressBar downloadProgress;
	private SeekBar seekBar;
	private TextView timeCurrentView;
	private TextView timeTotalView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private View buttonsView;
	/**
	 * Episode list shown on this screen. It may be swapped for the service's own instance when
	 * both describe the same list; from then on the current index and state are the ones the
	 * service updates.
	 */
	private Playlist playlist;
	/**
	 * serviceBound and cacheBound become true when the connection arrives. The matching
	 * BindRequested flags become true as soon as bindService is called, which stops onStart from
	 * binding twice and lets onStop unbind before the connection arrives.
	 */
	private boolean serviceBound;
	private boolean cacheBound;
	private boolean serviceBindRequested;
	private boolean cacheBindRequested;
	/**
	 * Live service instances taken from the binder. They are null while unbound and cleared in
	 * onStop and onServiceDisconnected, so every use checks for null first.
	 */
	private AudioService player;
	private AudioCacheService cache;

	private AudioServiceReceiver audioServiceReceiver;
	private FileDownloaderReceiver fileDownloaderReceiver;
	private AudioCacheServiceReceiver audioCacheServiceReceiver;
	private LocalBroadcastManager localBroadcastManager;

	/**
	 * Static gate for the download, cancel and delete options and for the download context
	 * entries; while it is false those stay hidden.
	 */
	private static boolean downloadEnabled = false;
	/**
	 * Mode used by the play button and the Play context entry, reloaded from PodcastPreferences in
	 * every onStart. In playTrack, STREAM plays an uncached remote file directly, and any other
	 * mode starts a download instead.
	 */
	private PlayerType streamMode = PlayerType.STREAM;
	/**
	 * Runs the delayed status restore after a cached file is deleted.
	 */
	private final Handler handler = new Handler();
	/**
	 * Tint for the play and pause icons and the control texts. applyToolbarColors replaces it with
	 * the theme color or the swatch foreground.
	 */
	private int toolbarTextColor = 0xdfffffff;
	private int toolbarSwatchColor;

	private PlayClickListener playListener = new PlayClickListener();
	private PauseClickListener pauseListener = new PauseClickListener();

	/**
	 * Reconciles this screen's playlist with the one the audio service holds once the player
	 * binds.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder service)
		{
			// The binder keeps a reference that is read with get(). When it yields null the
			// connection is ignored and serviceBound stays false.
			player = (AudioService)((ServiceBinder)service).serviceReference.get();
			if (player == null) return;

			serviceBound = true;
			// The seek bar is filled before the playlists are reconciled, so it first reflects
			// whatever the player already holds.
			setupSeekBar();

			if (playlist != null)
			{
				// got a playlist
				final Playlist currentPlaylist = player.getPlaylist();
				// A missing or empty service playlist means nothing is queued, so this screen's
				// playlist is handed over and marked with MODE_PLAY.
				if (currentPlaylist == null || currentPlaylist.size() == 0)
				{
					// no playlist or empty playlist - put current playlist into AudioService
					player.setPlaylist(playlist);
					player.playerType = MODE_PLAY;
				}
				else // got a non-empty playlist
				{
					// Taking the service's instance keeps the current index and playback state
					// that the service keeps up to date.
					if (playlist.isSamePlaylist(currentPlaylist))
					{
						// service is playing this same playlist - get current state
						playlist = currentPlaylist;
					}
					else // service is not playing the same playlist
					{
						// A different playlist is replaced only when the service is idle. While
						// the service is preparing, playing or paused it keeps its own list, and
						// this screen shows its episode without controlling the player.
						if (currentPlaylist.state != AudioService.PlaybackState.Preparing
							&& currentPlaylist.state != AudioService.PlaybackState.Playing
							&& currentPlaylist.state != AudioService.PlaybackState.Paused)
						{
							// not playing anything - put current playlist into AudioService
							player.setPlaylist(playlist);
							player.playerType = MODE_PLAY;
						}
					}
				}

				// Rebuilds the options menu so the go-to-current-track item matches the new
				// pairing.
				supportInvalidateOptionsMenu();

				if (player != null)
				{
					// When the service is paused on the shown track, the time label stops blinking
					// and stays visible.
					if (playlist.getCurrentIndex() == trackIndex && player.getState() == PlaybackState.Paused)
					{
						AudioItem activeTrack = playlist.getCurrentItem();
						if (activeTrack != null && activeTrack.isSameAs(player.getCurrentItem())) stopBlink();
					}
				}
			}
			else
			{
				// got no playlist - but the AudioService may already be playing one
				// so load the playlist if it belongs to this activity
				// compare class name and class name fragment with this activity's
				final Playlist currentPlaylist = player.getPlaylist();
				// With no playlist of its own, the screen takes a non-empty service playlist only
				// when the player type is 2 and the playlist's className equals this class name or
				// contains its classNameFragment. It then shows the service's current track.
				if (currentPlaylist != null && currentPlaylist.size() > 0
					&& player.playerType == PLAYER_TYPE_PODCAST)
				{
					final String className = getClass().getName();
					if (className.equals(currentPlaylist.className)
						|| className.contains(currentPlaylist.classNameFragment))
					{
						playlist = currentPlaylist;
						showTrack(playlist.getCurrentIndex());
					}
				}
			}

		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			// With player null, every isPlaying helper reports false until the service binds
			// again.
			serviceBound = false;
			player = null;
		}
	};

	/**
	 * On connect, selects the shared cache file and preloads this podcast's cache file, then
	 * refreshes the status, stored position and menu for the shown track.
	 */
	private ServiceConnection audioCacheServiceConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder service)
		{
			// cacheBound is set even when the reference yields null; the body below then does
			// nothing.
			cache = (AudioCacheService)((ServiceBinder)service).serviceReference.get();
			cacheBound = true;

			if (cache != null)
			{
				// selectFile runs before preload, and onStart repeats the same pair when already
				// bound. A LOADED broadcast for either file name makes the receiver refresh the
				// menu.
				cache.selectFile("audio_cache.dat");

				cache.preload("Podcast14537_cache.dat");

				AudioItem track = null;
				if (playlist != null)
				{
					track = playlist.getItem(trackIndex);
					if (track != null)
					{
						final String uri = track.uri;
						updateCacheStatus(uri);

						// This flag is true when the player sits on this exact track. In that case
						// the seek bar keeps the live player position instead of the stored one.
						boolean currentlyDownloading = false;
						if (player != null)
						{
							final Playlist current = player.getPlaylist();
							if (playlist.isSamePlaylist(current))
							{
								currentlyDownloading = player.currentIndex == trackIndex;
							}
						}

						if (!currentlyDownloading) restoreDownloadProgress(uri);
					}

					updateMenuItems();
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			cacheBound = false;
			cache = null;
		}
	};

	/**
	 * Blink tick, scheduled by BlinkTimer. It does nothing until setTimeCurrent has looked up
	 * timeCurrentView.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
	{
		@Override
		public void run()
		{
			if (timeCurrentView != null)
			{
				if (blinkVisible)
					timeCurrentView.setVisibility(View.VISIBLE);
				else
					timeCurrentView.setVisibility(View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Polls the player about once a second while it plays, moving the seek bar and time label for
	 * the shown track.
	 */
	private Runnable progressRunnable = new Runnable()
	{
		@Override
		public void run()
		{
			// Runs only while the player is playing or paused. A paused player still gets one
			// refresh here but no reschedule.
			if (seekBar != null && player != null && (player.isPlaying() || player.isPaused()))
			{
				boolean updateSeekbar = false;
				if (playlist != null)
				{
					final Playlist current = player.getPlaylist();
					// Only the shown track drives the seek bar. If another track from the same
					// playlist plays, the bar is left as is, but polling continues while the
					// player plays.
					if (playlist.isSamePlaylist(current))
						updateSeekbar = player.currentIndex == trackIndex;
				}

				if (updateSeekbar)
				{
					final int position = player.getPosition();
					// A position of 0 or below shows "0:00" instead of a formatted time.
					if (position > 0)
					{
						seekBar.setProgress(position);
						setTimeCurrent(TimeFormatter.formatTime(position));
					}
					else
					{
						seekBar.setProgress(0);
						setTimeCurrent("0:00");
					}
				}

				// Reschedules itself 1000 ms later while playing. Once the player pauses or stops
				// the chain ends, until setupSeekBar posts it again.
				if (player.isPlaying()) seekBar.postDelayed(progressRunnable, 1000);
			}
		}
	};

	/**
	 * Lazy lookup. onStop sets seekBar to null, so the view is found again after the activity
	 * restarts.
	 */
	private SeekBar getSeekBar()
	{
		if (seekBar == null) seekBar = (SeekBar)findViewById(R.id.seekbar);
		return seekBar;
	}

	/**
	 * STOPPED and READY clear the text; every other state shows its own label from
	 * CacheState.getLabel.
	 */
	private void setCacheStatusText(CacheState state)
	{
		if (statusTextView == null) statusTextView = (TextView)findViewById(R.id.status_text);
		if (statusTextView != null)
		{
			// don't show stopped and ready
			if (state == CacheState.STOPPED || state == CacheState.READY)
				statusTextView.setText("");
			else
				statusTextView.setText(state.getLabel(this));
		}
	}

	/**
	 * Adds an entry only when its id is absent, so calling this twice with one id still leaves a
	 * single entry.
	 */
	private static void addContextMenuItem(ContextMenu menu, int id, int titleId)
	{
		if (menu.findItem(id) == null) menu.add(Menu.NONE, id, Menu.NONE, titleId);
	}

	@Override
	protected boolean isParentReachable()
	{
		// Delegates to the shared ParentChecker with the key "material".
		return activityHelper.isReachable(this, "material");
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Reuses this activity for a new episode. The new intent replaces getIntent, the manager's
	 * current playlist replaces the held one when it exists, and TRACK_INDEX is shown when given;
	 * -1 leaves the screen as it was.
	 */
	@Override
	public void onNewIntent(Intent intent)
	{
		if (intent == null) return;

		setIntent(intent);

		Playlist list = Podcast14537_PlaylistManager.getCurrentPlaylist();
		if (list != null) playlist = list;

		int index = intent.getIntExtra("TRACK_INDEX", -1);
		if (index != -1) showTrack(index);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.podcast_episode_options_menu, menu);

		goToCurrentTrackItem = menu.findItem(R.id.goto_current_track);

		downloadItem = menu.findItem(R.id.download);
		cancelDownloadItem = menu.findItem(R.id.cancel_download);
		deleteItem = menu.findItem(R.id.delete);

		// Only when showShareItem is true is the share item pinned to the action bar with its
		// icon; otherwise it is removed from the menu.
		if (showShareItem)
		{
			final MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null)
			{
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null)
				{
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}

		// Passes the inflater and true on to the base activity's own overload.
		return super.onCreateOptionsMenu(menuInflater, menu, true);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// check if we need to adjust visibility of specific menu items
		if (goToCurrentTrackItem != null)
		{
			// The go-to item is visible only when the service holds this playlist and its current
			// index is set and differs from the shown track. Example: service on index 3 and
			// screen on 5 makes it visible; both on 5 hides it.
			if (playlist == null || player == null)
				goToCurrentTrackItem.setVisible(false);
			else
			{
				Playlist current = player.getPlaylist();
				boolean same = playlist.isSamePlaylist(current);
				final int selectedIndex = playlist.getCurrentIndex();
				goToCurrentTrackItem.setVisible(same && selectedIndex != -1
					&& selectedIndex != trackIndex);
			}
		}

		// Without downloads enabled, a bound cache or a playlist, all three cache items are
		// hidden.
		if (!downloadEnabled || cache == null || playlist == null)
		{
			if (downloadItem != null) downloadItem.setVisible(false);
			if (cancelDownloadItem != null) cancelDownloadItem.setVisible(false);
			if (deleteItem != null) deleteItem.setVisible(false);
			return super.onPrepareOptionsMenu(menu);
		}

		final String uri = getCurrentFileUri();
		final AudioItem item = playlist.getItem(trackIndex);

		// Downloadable means a remote item that is not yet cached. Download also needs
		// canDownload, and cancel needs a queued or downloading state. Delete depends only on the
		// file being cached, so it can show for a local file.
		boolean downloadable = item != null && item.isRemote() && !cache.isCached(uri);

		if (downloadItem != null) downloadItem.setVisible(downloadable && canDownload(uri));
		if (cancelDownloadItem != null)
		{
			cancelDownloadItem.setVisible(downloadable && isQueuedOrDownloading(uri));
		}
		if (deleteItem != null)
			deleteItem.setVisible(cache.isCached(getCurrentFileUri()));

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
			// Jumps to the track the playlist marks as current. With no current index it only
			// shows a toast; both paths consume the selection.
			case R.id.goto_current_track:
				if (playlist != null)
				{
					// get index of AudioPlayer's current track
					int currentTrackIndex = playlist.getCurrentIndex();

					if (currentTrackIndex != -1)
					{
						showTrack(currentTrackIndex);
						return true;
					}
					else // no current track
					{
						Toast.makeText(this, R.string.no_current_track,
							Toast.LENGTH_LONG).show();
						return true;
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					return true;
				}

			case R.id.download:
				// With the cache bound, the download is started directly. Otherwise a DOWNLOAD
				// intent with AUTOPLAY false starts AudioCacheService with the same uri.
				if (cache != null)
				{
					cache.download(getCurrentFileUri(), false);
				}
				else
				{
					Intent intent = new Intent("com.mivorio.dev430593.app473830.AudioCache.action.DOWNLOAD", null,
						getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.mivorio.dev430593.app473830.extra.FROM_URI", getCurrentFileUri());
					intent.putExtra("com.mivorio.dev430593.app473830.extra.AUTOPLAY", false);
					startService(intent);
				}
				return true;

			case R.id.delete:
				// Same pattern as download: a direct call when bound, otherwise a DELETE intent to
				// the cache service.
				if (cache != null)
				{
					cache.deleteCachedFile(getCurrentFileUri());
				}
				else
				{
					Intent intent = new Intent("com.mivorio.dev430593.app473830.AudioCache.action.DELETE", null,
						getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.mivorio.dev430593.app473830.extra.FROM_URI", getCurrentFileUri());
					startService(intent);
				}

				return true;

			case R.id.cancel_download:
				// Cancel works only through a bound cache; without one nothing happens, but the
				// item is still consumed.
				if (cache != null) cache.cancelDownload(getCurrentFileUri());
				return true;

			case R.id.preferences:
				startActivity(new Intent(this, PodcastPreferences.class));
				return true;

			case R.id.rewind:
				// Rewind acts only when the service holds this playlist. The player seeks to 0 and
				// the stored progress of the playlist's current item is reset, but the seek bar
				// resets only when that item is the shown track.
				if (isPlaylistPlayingThisEpisode())
				{
					player.seekTo(0);
					if (cache != null && playlist != null)
					{
						final AudioItem track = playlist.getCurrentItem();
						if (track != null) cache.setProgress(track.uri, 0);
					}
					final SeekBar seekBar = getSeekBar();
					if (seekBar != null && isPlayingThisTrack())
					{
						seekBar.setProgress(0);
						setTimeCurrent("0:00");
					}
				}
				return true;

			case R.id.stop:
				// STOP goes to the service only when it holds this playlist, so another podcast's
				// playback is not stopped from here.
				if (isPlaylistPlayingThisEpisode())
				{
					startService(new Intent("com.mivorio.dev430593.app473830.audio.action.STOP", null,
						getApplicationContext(), AudioService.class));
				}

				return true;

			// share the current episode as plain text
			case R.id.share:
				// The message is built from the track: the title, optional details in brackets, a
				// space, then the uri. Example: title "Ep 5", artist "A", album "B" and an
				// unparseable date give "Ep 5 (A, B) " followed by the uri.
				String message = "";
				String title = getTitle().toString();

				if (playlist != null)
				{
					AudioItem track = playlist.getItem(trackIndex);
					if (track != null)
					{
						String s = track.title;
						String artist = track.artist;
						String album = track.album;
						String date = track.date;

						boolean hasArtist = artist != null && artist.length() > 0;
						boolean hasAlbum = album != null && album.length() > 0;
						boolean hasDate = date != null && date.length() > 0;

						// The bracket lists artist, album and date in that order, separated by ",
						// ", each only when non-empty. A date that DateParser cannot parse is left
						// out, and a parsed one is shown abbreviated.
						if (hasArtist || hasAlbum || hasDate)
						{
							s += " (";
							if (hasArtist)
							{
								s += artist;
								if (hasAlbum) s += ", " + album;
								if (hasDate)
								{
									Date d = DateParser.parse(date);
									if (d != null) s += ", "
										+ DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_SHOW_DATE
										| DateUtils.FORMAT_ABBREV_ALL);
								}
							}
							else if (hasAlbum)
							{
								s += album;
								if (hasDate)
								{
									Date d = DateParser.parse(date);
									if (d != null) s += ", "
										+ DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_SHOW_DATE
										| DateUtils.FORMAT_ABBREV_ALL);
								}
							}
							else if (hasDate)
							{
								Date d = DateParser.parse(date);
								if (d != null) s += DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_SHOW_DATE
									| DateUtils.FORMAT_ABBREV_ALL);
							}

							s += ")";
						}

						s += " ";
						s += track.uri;
						message = s;
					}
				}
				else
				{
					// With no playlist the activity title is shared. A playlist without the
					// indexed track leaves the message empty.
					message = title;
				}

				Intent share = new Intent(Intent.ACTION_SEND);
				share.setType("text/plain");
				// The built text fills the listening_to format string before it goes to the system
				// share chooser.
				share.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, message));
				startActivity(share);
				return true;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
	{
		// Builds the long-press menu for the play button, pause button and buttons area, which are
		// registered in onCreate.
		super.onCreateContextMenu(menu, v, menuInfo);

		if (menu == null) return;

		menu.setHeaderTitle(R.string.audio_context_menu_title);

		// While the cache or playlist is missing, only the header title is shown.
		if (cache == null || playlist == null)
		{
			return;
		}

		AudioItem track = playlist.getItem(trackIndex);
		// Remote and not yet cached: download entries need downloadEnabled and canDownload, and
		// cancel needs a queued or downloading state. Pause and stop are added only when the
		// player is on this track.
		if (track != null && track.isRemote() && !cache.isCached(getCurrentFileUri()))
		{
			if (downloadEnabled)
			{
				if (canDownload(getCurrentFileUri()))
				{
					addContextMenuItem(menu, CONTEXT_MENU_ID_DOWNLOAD_PLAY, R.string.audio_context_menu_download_and_play);
					addContextMenuItem(menu, CONTEXT_MENU_ID_DOWNLOAD, R.string.audio_context_menu_download);
				}
			}

			if (isQueuedOrDownloading(getCurrentFileUri()))
			{
				addContextMenuItem(menu, CONTEXT_MENU_ID_CANCEL_DOWNLOAD, R.string.audio_context_menu_cancel_download);
			}

			boolean canStream = false;
			if (cache != null)
			{
				final CacheState state = cache.getState(getCurrentFileUri());
				// Stream is offered only when the cache state is none of STREAMING, DOWNLOADING,
				// DOWNLOADED, PLAYING or PAUSED. For example, QUEUED still allows it.
				canStream = state != CacheState.STREAMING && state != CacheState.DOWNLOADING
					&& state != CacheState.DOWNLOADED && state != CacheState.PLAYING && state != CacheState.PAUSED;
			}
			if (canStream)
			{
				addContextMenuItem(menu, CONTEXT_MENU_ID_STREAM, R.string.audio_context_menu_stream);
			}

			if (isPlayingThisTrack() && player.isPlaying())
			{
				addContextMenuItem(menu, CONTEXT_MENU_ID_PAUSE, R.string.audio_context_menu_pause);
			}

			if (isPlayingThisTrack() && (player.isPlaying() || player.isPaused()))
			{
				addContextMenuItem(menu, CONTEXT_MENU_ID_STOP, R.string.audio_context_menu_stop);
			}
		}
		else
		{
			// With no player, isPlayingThisTrack returns false, so the condition short-circuits
			// and Play is always added.
			if (player == null)
			{
				if (!isPlayingThisTrack() || !player.isPlaying())
				{
					addContextMenuItem(menu, CONTEXT_MENU_ID_PLAY, R.string.audio_context_menu_play);
				}
			}
			else
			{
				// Local, asset or cached tracks: Play unless this track is playing, Pause while it
				// plays, Stop while it plays or is paused.
				if (!isPlayingThisTrack() || !player.isPlaying())
				{
					addContextMenuItem(menu, CONTEXT_MENU_ID_PLAY, R.string.audio_context_menu_play);
				}

				if (isPlayingThisTrack() && player.isPlaying())
				{
					addContextMenuItem(menu, CONTEXT_MENU_ID_PAUSE, R.string.audio_context_menu_pause);
				}

				if (isPlayingThisTrack() && (player.isPlaying() || player.isPaused()))
				{
					addContextMenuItem(menu, CONTEXT_MENU_ID_STOP, R.string.audio_context_menu_stop);
				}
			}
		}

		// show rewind if playing
		if (seekBar != null)
		{
			// Rewind appears whenever the seek bar shows a position above 0, including a stored
			// position while the player is idle.
			int progress = seekBar.getProgress();
			if (progress > 0) addContextMenuItem(menu, CONTEXT_MENU_ID_REWIND, R.string.audio_context_menu_rewind);
		}

		// cache is known to be non-null here because of the early return above.
		if (cache.isCached(getCurrentFileUri()))
		{
			addContextMenuItem(menu, CONTEXT_MENU_ID_DELETE, R.string.audio_context_menu_delete);
		}
	}

	/**
	 * True when the service holds this playlist, whatever track it is on.
	 */
	private boolean isPlaylistPlayingThisEpisode()
	{
		return player != null && playlist != null && playlist.isSamePlaylist(player.getPlaylist());
	}

	/**
	 * Compares the playlist's own current index with the shown track, without asking the player.
	 */
	private boolean isCurrentTrack()
	{
		return playlist != null && playlist.getCurrentIndex() == trackIndex;
	}

	/**
	 * Stricter than isPlaylistPlayingThisEpisode: the player's currentIndex must also equal the
	 * shown track.
	 */
	private boolean isPlayingThisTrack()
	{
		return player != null && playlist != null && playlist.isSamePlaylist(player.getPlaylist())
			&& player.currentIndex == trackIndex;
	}

	private void pausePlayback()
	{
		// Marks the cache state PAUSED before sending PAUSE, so the stored state already matches.
		// It does nothing when another track or playlist is active.
		if (player != null && playlist != null && playlist.isSamePlaylist(player.getPlaylist())
			&& player.currentIndex == trackIndex)
		{
			if (cache != null) cache.setState(getCurrentFileUri(), CacheState.PAUSED);
			startService(new Intent("com.mivorio.dev430593.app473830.audio.action.PAUSE", null,
				getApplicationContext(), AudioService.class));
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// Cases that break out of this switch (stream, play, and download-and-play with a track)
		// reach the Play analytics event below; cases that return skip it.
		switch (item.getItemId())
		{
			case CONTEXT_MENU_ID_STREAM:
				playTrack(PlayerType.STREAM);
				break;

			case CONTEXT_MENU_ID_DOWNLOAD:
				if (cache != null)
					cache.download(getCurrentFileUri(), false);
				else
				{
					Intent intent = new Intent("com.mivorio.dev430593.app473830.AudioCache.action.DOWNLOAD", null,
						getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.mivorio.dev430593.app473830.extra.FROM_URI", getCurrentFileUri());
					intent.putExtra("com.mivorio.dev430593.app473830.extra.AUTOPLAY", false);
					startService(intent);
				}
				return true;

			case CONTEXT_MENU_ID_DOWNLOAD_PLAY:

				// Download-and-play builds a pending play intent with a fresh request code so the
				// track can start once downloaded. The cache gets it directly, or through the
				// AUTOPLAY_INTENT extra when not bound. Without a track it returns without
				// logging.
				if (playlist != null)
				{
					final AudioItem track = playlist.getItem(trackIndex);
					if (track != null)
					{
						final int requestCode = RequestCodes.next();
						final String title = track.title;
						final PendingIntent pendingIntent = Podcast14537.createPendingPlayIntent(this, playlist, trackIndex, title, requestCode);

						if (cache != null)
							cache.downloadFile(getCurrentFileUri(), false, true, pendingIntent);
						else
						{
							Intent intent = new Intent("com.mivorio.dev430593.app473830.AudioCache.action.DOWNLOAD", null,
								getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev430593.app473830.extra.FROM_URI", getCurrentFileUri());
							intent.putExtra("com.mivorio.dev430593.app473830.extra.AUTOPLAY", true);
							intent.putExtra("com.mivorio.dev430593.app473830.extra.AUTOPLAY_INTENT", pendingIntent);
							startService(intent);
						}
						break;
					}

				}

				return true;

			case CONTEXT_MENU_ID_STOP:
				if (isPlaylistPlayingThisEpisode())
				{
					Intent intent = new Intent("com.mivorio.dev430593.app473830.audio.action.STOP", null,
						getApplicationContext(), AudioService.class);
					startService(intent);
				}
				return true;

			case CONTEXT_MENU_ID_PAUSE:
				// pausePlayback repeats the same check, so this case can only pause the shown
				// track.
				if (isPlayingThisTrack()) pausePlayback();
				return true;

			case CONTEXT_MENU_ID_REWIND:
				if (isPlaylistPlayingThisEpisode())
				{
					player.seekTo(0);
					if (cache != null && playlist != null)
					{
						final AudioItem track = playlist.getCurrentItem();
						if (track != null) cache.setProgress(track.uri, 0);
					}
					final SeekBar seekBar = getSeekBar();
					if (seekBar != null && isPlayingThisTrack())
					{
						seekBar.setProgress(0);
						setTimeCurrent("0:00");
					}
				}
				return true;

			case CONTEXT_MENU_ID_PLAY:
				// Play uses the mode read from preferences, which can mean starting a download
				// instead of playback.
				playTrack(streamMode);
				break;

			case CONTEXT_MENU_ID_CANCEL_DOWNLOAD:
				if (cache != null) cache.cancelDownload(getCurrentFileUri());
				return true;

			case CONTEXT_MENU_ID_DELETE:
				if (cache != null)
					cache.deleteCachedFile(getCurrentFileUri());
				else
				{
					Intent intent = new Intent("com.mivorio.dev430593.app473830.AudioCache.action.DELETE", null,
						getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.mivorio.dev430593.app473830.extra.FROM_URI", getCurrentFileUri());
					startService(intent);
				}
				return true;

			default:
				return super.onContextItemSelected(item);
		}

		getActivityTitleForAnalytics();
		FirebaseTracker.logEvent("Podcast Episode", "Play", "Podcast14537");
		return true;
	}

	/**
	 * Attached to the play button, and to the buttons area while not playing.
	 */
	final class PlayClickListener implements View.OnClickListener
	{
		@Override
		public void onClick(View view)
		{
			playTrack(streamMode);

			getActivityTitleForAnalytics();
			FirebaseTracker.logEvent("Podcast Episode", "Play", "Podcast14537");
		}
	}

	/**
	 * Attached to the pause button, and to the buttons area while playing.
	 */
	final class PauseClickListener implements View.OnClickListener
	{
		@Override
		public void onClick(View view)
		{
			pausePlayback();
		}
	}

	@Override
	public void onBackPressed()
	{
		finish();
		super.onBackPressed();
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		// Read back as "Track" in onCreate.
		outState.putInt("Track", trackIndex);
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_episode_main);
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected boolean isDetailActivity()
	{
		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// Inflates the controls, wires the click listeners and context menus, restores trackIndex,
		// and loads the banner. Services and receivers are left to onStart.
		super.onCreate(savedInstanceState);
		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Podcast14537_activity_title);

		ViewStub controls = (ViewStub)findViewById(R.id.music_controls);
		if (controls != null)
		{
			// The stub inflates episode_controls. NO_ID keeps the inflated root's own id, and if
			// inflation yields nothing the stub is hidden.
			controls.setLayoutResource(R.layout.episode_controls);
			controls.setInflatedId(View.NO_ID);
			final View v = controls.inflate();
			if (v == null) controls.setVisibility(View.GONE);
		}

		if (playButton == null) playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null)
		{
			playButton.setOnClickListener(playListener);
			registerForContextMenu(playButton);
		}
		if (pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(pauseListener);
			registerForContextMenu(pauseButton);
		}
		if (buttonsView == null) buttonsView = findViewById(R.id.buttons);
		if (buttonsView != null) registerForContextMenu(buttonsView);

		if (categoryId == -1) categoryId = ActivityIdResolver.resolve(this, "com.mivorio.dev430593.app473830.Podcast14537");

		// restore the track index from savedInstanceState if we have one
		if (savedInstanceState != null)
		{
			// Restores the saved index; onStart shows it once the playlist has been loaded from
			// the manager.
			trackIndex = savedInstanceState.getInt("Track");
			if (playlist != null && trackIndex != -1)
			{
				// show the current track
				showTrack(trackIndex);
			}
		}

		if (playlist != null && trackIndex == -1)
		{
			//we're not loading anything - get intent extra data
			Intent intent = getIntent();

			if (intent != null)
			{
				int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);

				// did we get a playlist from PlaylistManager?
				Playlist playlistFromStorage = Podcast14537_PlaylistManager.getCurrentPlaylist();
				playlist = playlistFromStorage;

				showTrack(trackIndex);
			}
		}

		// Loads a banner into contentAdLayout; onDelayedAdLoad repeats this.
		AdLoader.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		// Hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// -1 means no swatch color yet, so the text color comes from the toolbar theme.
		applyToolbarColors(-1);
	}

	private void setupSeekBar()
	{
		// Finds the seek bar again, then fills it from the live player when it is prepared on the
		// shown track, or else from the cached progress. Afterwards it installs the drag listener
		// and sets the play/pause buttons.
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar == null || player == null) return;

		boolean playingThis = false;
		if (playlist != null && playlist.isSamePlaylist(player.getPlaylist()))
		{
			playingThis = player.currentIndex == trackIndex;
		}

		// Only a prepared player on the shown track supplies the maximum, position and total time;
		// any other player state leaves the maximum that showTrack set.
		if (player.isPrepared() && playingThis)
		{
			// player is ready - update seek bar
			seekBar.setMax(player.getDuration());
			final int position = player.getPosition();
			if (position > 0)
			{
				seekBar.setProgress(position);
				setTimeCurrent(TimeFormatter.formatTime(position));
			}
			else
			{
				seekBar.setProgress(0);
				setTimeCurrent("0:00");
			}

			final int duration = player.getDuration();
			// A duration of 0 or less shows "0:00" as the total.
			setTimeTotal(duration > 0 ? TimeFormatter.formatTime(duration) : "0:00");

			// Starts the once-a-second polling of progressRunnable while the player plays.
			if (player.isPlaying()) seekBar.postDelayed(progressRunnable, 1000);
		}
		else
		{
			// player is not ready yet
			AudioItem t = null;
			// Not prepared or another track: a stored position above 0 from the cache is shown, so
			// an episode resumes where it stopped.
			if (playlist != null) t = playlist.getItem(trackIndex);

			if (cache != null && t != null)
			{
				// player is not ready yet - but we may have a previous
				// position in cache
				int progress = cache.getProgress(t.uri);
				if (progress > 0)
				{
					seekBar.setProgress(progress);
					setTimeCurrent(TimeFormatter.formatTime(progress));
				}
				else
				{
					seekBar.setProgress(0);
					setTimeCurrent("0:00");
				}
			}
			else
			{
				// player not ready yet, not in cache
				seekBar.setProgress(0);
			}
		}

		// Drag listener; it only reacts to changes made by the user, not to setProgress calls from
		// code.
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
	{
		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
		{
			if (fromUser && player != null)
			{
				// don't seek unless we're playing the playlist this activity
				// represents
				boolean playingThis = false;
				if (playlist != null && playlist.isSamePlaylist(player.getPlaylist()))
				{
					playingThis = player.currentIndex == trackIndex;
				}

				// The player seeks only when it is on the shown track. Otherwise the drag moves
				// just the label and the stored progress, and playTrack later sends that position
				// as SEEK_TO.
				if (playingThis) player.seekTo(progress);

				setTimeCurrent(TimeFormatter.formatTime(progress));

				if (cache != null)
				{
					final String uri = getCurrentFileUri();
					cache.setProgress(uri, progress);
				}
			}
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar)
		{

		}

		@Override
		public void onStopTrackingTouch(SeekBar seekBar)
		{

		}
	});

		// player is non-null here because of the early return. Pause shows only while this exact
		// track is playing.
		setPlayPauseVisibility(player.isPlaying() && playingThis);
	}

	private void setPlayPauseVisibility(boolean playing)
	{
		// Shows exactly one of play and pause, and points taps on the buttons area at the opposite
		// action. Example: playing=true hides play, shows pause, and a tap on the area pauses.
		if (playButton == null) playButton = (ImageButton)findViewById(R.id.play);
		if (pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
		if (buttonsView == null) buttonsView = findViewById(R.id.buttons);

		if (buttonsView != null)
		{
			buttonsView.setOnClickListener(playing ? pauseListener : playListener);
		}

		if (playButton != null)
			playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
		if (pauseButton != null)
			pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
	}

	private void startAndBindAudioService(Intent intent)
	{
		// startService runs first so the intent's action reaches the service even when a binding
		// already exists; bindService is used only for the first binding.
		startService(intent);
		if (!serviceBound)
		{
			serviceBindRequested = true;
			bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
		}
		else
		{
			// service already bound - update seek bar to match new player
			setupSeekBar();
		}
	}

	/*
	 * play the current track with the given player type
	 *
	 * downloaded, local or cached files are played directly; otherwise the file is
	 * streamed in STREAM mode, or a download is started if it can be downloaded
	 */
	private void playTrack(PlayerType playerType)
	{
		// Needs a playlist and a valid trackIndex; otherwise nothing plays.
		if (playlist == null) return;

		if (!playlist.isValidIndex(trackIndex)) return;

		if (player != null)
		{
			// A bound player is handed this playlist and activated, which replaces whatever list
			// it held before.
			player.setPlaylist(playlist);
			player.playerType = MODE_PLAY;
			player.setActive(true);
		}

		// get the current file's url
		String uri = getCurrentFileUri();

		final AudioItem track = playlist.getItem(trackIndex);

		// This check comes before any intent is built, so an index without an item sends nothing.
		if (track == null) return;

		// Downloaded, local or live-stream tracks bypass all cache checks and play even when the
		// cache service is not bound.
		if (track.isLocalFile() || track.isAsset() || track.type.isLiveStream())
		{
			// downloaded or local - play it directly
			Intent intent = new Intent("com.mivorio.dev430593.app473830.audio.action.PLAY", null,
				getApplicationContext(), AudioService.class);
			// Every PLAY intent carries the track index, player type 2 and a SEEK_TO taken from
			// the seek bar. The same position is written to the cache so it survives a restart.
			intent.putExtra("com.mivorio.dev430593.app473830.extra.TRACK_INDEX", trackIndex);
			intent.putExtra("com.mivorio.dev430593.app473830.extra.PLAYER_TYPE", PLAYER_TYPE_PODCAST);
			final int seekTo = getSeekPosition();
			intent.putExtra("com.mivorio.dev430593.app473830.extra.SEEK_TO", seekTo);
			if (cache != null) cache.setProgress(track.uri, seekTo);

			setCacheStatusText(CacheState.PLAYING);
			startAndBindAudioService(intent);
			return;
		}

		// From here on only remote tracks continue; anything else returns without playing.
		if (track.type.isLiveStream() || !track.isRemote()) return;

		if (cache != null)
		{
			// A cached file plays as PLAYING, unless the player is already on this file and
			// reports streaming, in which case the status reads STREAMING.
			if (cache.isCached(uri))
			{
				Intent intent = new Intent("com.mivorio.dev430593.app473830.audio.action.PLAY", null,
					getApplicationContext(), AudioService.class);
				intent.putExtra("com.mivorio.dev430593.app473830.extra.TRACK_INDEX", trackIndex);
				intent.putExtra("com.mivorio.dev430593.app473830.extra.PLAYER_TYPE", PLAYER_TYPE_PODCAST);
				final int seekTo = getSeekPosition();
				intent.putExtra("com.mivorio.dev430593.app473830.extra.SEEK_TO", seekTo);
				cache.setProgress(track.uri, seekTo);

				CacheState state = CacheState.PLAYING;
				if (player != null)
				{
					final String playerFile = player.getCurrentItem().uri;
					if (isCurrentFile(playerFile))
					{
						final boolean streaming = player.isStreaming();
						if (streaming) state = CacheState.STREAMING;
					}
				}

				setCacheStatusText(state);
				startAndBindAudioService(intent);
			}
			else if (playerType == PlayerType.STREAM)
			{
				// not cached - stream it
				Intent intent = new Intent("com.mivorio.dev430593.app473830.audio.action.PLAY", null,
					getApplicationContext(), AudioService.class);
				intent.putExtra("com.mivorio.dev430593.app473830.extra.TRACK_INDEX", trackIndex);
				intent.putExtra("com.mivorio.dev430593.app473830.extra.PLAYER_TYPE", PLAYER_TYPE_PODCAST);
				final int seekTo = getSeekPosition();
				intent.putExtra("com.mivorio.dev430593.app473830.extra.SEEK_TO", seekTo);
				cache.setProgress(track.uri, seekTo);

				// An uncached file in STREAM mode shows STREAMING, unless the player is already on
				// this file and playing it from the cache.
				CacheState state = CacheState.STREAMING;
				if (player != null)
				{
					final String playerFile = player.getCurrentItem().uri;
					if (isCurrentFile(playerFile))
					{
						final boolean cached = player.isPlayingFromCache();
						if (cached) state = CacheState.PLAYING;
					}
				}

				setCacheStatusText(state);
				startAndBindAudioService(intent);
			}
			else
			{
				// not streaming - make sure it's able to be downloaded
				// and start downloading
				if (canDownload(uri))
				{
					// In download mode the uri must be non-empty and external storage available.
					// The seek position is stored first so later playback resumes there, and
					// download(uri, true) returning false shows an error toast.
					if (uri != null && uri.length() > 0)
					{
						if (StorageUtils.isExternalStorageAvailable())
						{
							cache.setProgress(track.uri, getSeekPosition());
							if (!cache.download(uri, true))
							{
								Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
							}
						}
						else
						{
							Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
						}
					}
				}
			}
		}
		else
		{
			// Without a bound cache, remote tracks cannot be played or downloaded, so only an
			// error toast is shown.
			Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
		}
	}

	/* return current play position */
	private int getSeekPosition()
	{
		// Without a seek bar the position is 0, so playback starts from the beginning.
		final SeekBar seekBar = getSeekBar();
		int seekTo = 0;
		if (seekBar != null) seekTo = seekBar.getProgress();

		return seekTo;
	}

	private void setStatusMessage(String message)
	{
		if (statusTextView == null) statusTextView = (TextView)findViewById(R.id.status_text);
		if (statusTextView != null) statusTextView.setText(message);
	}

	private boolean isCurrentFile(String file)
	{
		// Null and empty names never match, so the empty uri returned when no track is selected
		// matches nothing.
		return file != null && file.length() > 0 && file.equals(getCurrentFileUri());
	}

	private String getCurrentFileUri()
	{
		// Returns the shown item's uri, or an empty string when there is no playlist or no item at
		// trackIndex.
		if (playlist != null)
		{
			AudioItem item = playlist.getItem(trackIndex);
			if (item != null) return item.uri;
		}
		return "";
	}

	private CacheState resolveCacheStatus(String uri, CacheState defaultCacheStatus)
	{
		// Prefers the cache's own state and falls back to the given default only when the cache is
		// unbound or reports NONE. Example: cache says DOWNLOADED and the default is PLAYING, so
		// DOWNLOADED is returned.
		CacheState state = CacheState.NONE;

		if (cache != null)
			state = cache.getState(uri);

		if (state != CacheState.NONE)
			return state;

		return defaultCacheStatus; // we're streaming or playing
	}

	private CacheState getCacheState(String uri)
	{
		// NONE when the cache is unbound, which callers treat like a file the cache does not know.
		if (cache != null) return cache.getState(uri);
		return CacheState.NONE;
	}

	private void showDownloadProgress(int progress, int max)
	{
		// The bar stays visible only while progress is below max. Example: 40 of 100 shows it; 100
		// of 100 hides it.
		if (downloadProgress == null) downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
		if (downloadProgress != null)
		{
			downloadProgress.setMax(max);
			downloadProgress.setProgress(progress);
			downloadProgress.setVisibility(progress < max ? View.VISIBLE : View.GONE);
		}
	}

	/* store the player's position with the given cache state */
	private void storePlaybackState(String uri, CacheState state)
	{
		if (uri != null && cache != null && playlist != null)
		{
			int progress;
			// Unless the player is on this track the position is -1. Then only the state is
			// written and any stored progress is kept.
			if (isPlayingThisTrack())
				progress = player.getPosition();
			else
				progress = -1;

			if (progress != -1)
			{
				// Position and state are written together in one call; the -1 path below changes
				// only the state.
				cache.setProgressState(uri, progress, state);
				return;
			}
			cache.setState(uri, state);
		}
	}

	private void updatePlaybackState(PlaybackState state)
	{
		// Maps a state broadcast for the shown track onto the controls. Playing refreshes the seek
		// bar and blinks; Paused stops blinking; Stopped resets the bar; Preparing shows buffering
		// for remote, uncached items.
		setPlayPauseVisibility(state == PlaybackState.Playing);
		if (state == PlaybackState.Playing)
		{
			setupSeekBar();

			startBlink();
			String uri = getCurrentFileUri();
			CacheState status = resolveCacheStatus(uri, CacheState.PLAYING);
			setCacheStatusText(status);
		}
		else if (state == PlaybackState.Paused)
		{
			stopBlink();
			setCacheStatusText(CacheState.PAUSED);
		}
		else if (state == PlaybackState.Stopped)
		{
			resetSeekBar();
			startBlink();

			String uri = getCurrentFileUri();
			// After a stop, the cache state (for example DOWNLOADED) takes precedence; STOPPED is
			// used only when the cache reports NONE, and setCacheStatusText then clears the text.
			CacheState status = resolveCacheStatus(uri, CacheState.STOPPED);
			setCacheStatusText(status);
		}
		else if (state == PlaybackState.Preparing)
		{
			startBlink();

			// if is still downloading set status text
			if (playlist != null)
			{
				AudioItem item = playlist.getItem(trackIndex);
				if (item != null && item.isRemote() && (cache == null || !cache.isCached(item.uri)))
				{
					setStatusMessage(getString(R.string.buffering));
				}
			}
		}
	}

	private void refreshPlaybackState()
	{
		// Same mapping as updatePlaybackState, but the state is read from the bound player rather
		// than from a broadcast.
		if (player == null) return;
		// When the player is on another track or playlist, the controls show idle: the play button
		// and a blinking time.
		if (!isPlayingThisTrack())
		{
			setPlayPauseVisibility(false);
			startBlink();
			return;
		}

		setPlayPauseVisibility(player.isPlaying());
		final AudioService.PlaybackState state = player.getState();
		if (state == AudioService.PlaybackState.Playing)
		{
			// ready and playing - update seek bar
			setupSeekBar();

			startBlink();
			String uri = getCurrentFileUri();
			CacheState status = resolveCacheStatus(uri, CacheState.PLAYING);
			setCacheStatusText(status);
		}
		else if (state == AudioService.PlaybackState.Paused)
		{
			stopBlink();
			setCacheStatusText(CacheState.PAUSED);
		}
		else if (state == AudioService.PlaybackState.Stopped)
		{
			// stopped - reset everything
			resetSeekBar();
			startBlink();

			String uri = getCurrentFileUri();

			CacheState status = resolveCacheStatus(uri, CacheState.STOPPED);
			setCacheStatusText(status);
		}
		else if (state == AudioService.PlaybackState.Preparing)
		{
			startBlink();

			// if is still downloading set status text
			if (playlist != null)
			{
				AudioItem item = playlist.getItem(trackIndex);
				if (item != null && item.isRemote())
				{
					boolean isCached = false;
					if (cache != null) isCached = cache.isCached(item.uri);
					if (!isCached) setStatusMessage(getString(R.string.buffering));
				}
			}
		}
	}

	private void resetSeekBar()
	{
		// Sets the bar to 0 and the label to "0:00" but leaves the maximum alone.
		final SeekBar seekBar = getSeekBar();

		if (seekBar != null) seekBar.setProgress(0);
		setTimeCurrent("0:00");
	}

	private void stopBlink()
	{
		// Forces the time label visible, so a tick that had hidden it does not leave it hidden.
		if (blinkTimer != null) blinkTimer.stop();
		if (timeCurrentView != null) timeCurrentView.setVisibility(View.VISIBLE);
	}

	private void startBlink()
	{
		// Runs only after timeCurrentView has been looked up; before that no blink starts.
		if (blinkTimer != null && timeCurrentView != null)
		{
			blinkTimer.start();
			timeCurrentView.setVisibility(View.VISIBLE);
		}
	}

	private void updateCacheStatus(String uri)
	{
		// Does nothing while the cache is unbound, leaving the old status text in place.
		if (cache != null)
		{
			final CacheState state = cache.getState(uri);
			setCacheStatusText(state);
		}
	}

	private boolean isQueuedOrDownloading(String uri)
	{
		// False when the cache is unbound, so cancel options stay hidden then.
		if (cache == null) return false;
		CacheState state = cache.getState(uri);
		return state == CacheState.QUEUED || state == CacheState.DOWNLOADING;
	}

	private boolean isDownloading(String uri)
	{
		if (cache == null) return false;
		CacheState state = cache.getState(uri);
		return state == CacheState.DOWNLOADING;
	}

	private void hideDownloadProgress()
	{
		if (downloadProgress == null) downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
		if (downloadProgress != null) downloadProgress.setVisibility(View.GONE);
	}

	private void setTimeCurrent(String time)
	{
		if (timeCurrentView == null) timeCurrentView = (TextView)findViewById(R.id.time_current);
		if (timeCurrentView != null) timeCurrentView.setText(time);
	}

	private void setTimeTotal(String time)
	{
		if (timeTotalView == null) timeTotalView = (TextView)findViewById(R.id.time_total);
		if (timeTotalView != null) timeTotalView.setText(time);
	}

	private boolean canDownload(String uri)
	{
		// Allowed unless the state is QUEUED, DOWNLOADING, DOWNLOADED or PLAYING. Example: NONE,
		// PAUSED or STREAMING return true, and an unbound cache returns false.
		if (cache == null) return false;
		final CacheState state = cache.getState(uri);
		return state != CacheState.QUEUED && state != CacheState.DOWNLOADING
			&& state != CacheState.DOWNLOADED && state != CacheState.PLAYING;
	}

	/* need to show/hide download options based on file's
	 * cache state
	 */
	private void updateMenuItems()
	{
		// Without a cache or playlist, every visible cache item is hidden.
		if (cache == null || playlist == null)
		{
			boolean invalidate = false;
			if (downloadItem != null && downloadItem.isVisible())
			{
				downloadItem.setVisible(false);
				invalidate = true;
			}

			if (cancelDownloadItem != null && cancelDownloadItem.isVisible())
			{
				cancelDownloadItem.setVisible(false);
				invalidate = true;
			}

			if (deleteItem != null && deleteItem.isVisible())
			{
				deleteItem.setVisible(false);
				invalidate = true;
			}

			if (invalidate) supportInvalidateOptionsMenu();

			return;
		}

		final String uri = getCurrentFileUri();
		final AudioItem item = playlist.getItem(trackIndex);

		// Same visibility rules as onPrepareOptionsMenu, but the menu is rebuilt only when at
		// least one item actually changes, so frequent progress broadcasts do not rebuild it each
		// time.
		final boolean downloadable = item != null && item.isRemote() && !cache.isCached(uri);

		boolean invalidate = false;
		if (downloadItem != null)
		{
			boolean currentlyVisible = downloadItem.isVisible();
			boolean shouldBeVisible = downloadable && canDownload(uri);

			if (currentlyVisible != shouldBeVisible)
			{
				downloadItem.setVisible(shouldBeVisible);
				invalidate = true;
			}
		}

		if (cancelDownloadItem != null)
		{
			boolean currentlyVisible = cancelDownloadItem.isVisible();
			boolean shouldBeVisible = downloadable && isQueuedOrDownloading(uri);

			if (currentlyVisible != shouldBeVisible)
			{
				cancelDownloadItem.setVisible(shouldBeVisible);
				invalidate = true;
			}
		}

		if (deleteItem != null)
		{
			boolean currentlyVisible = deleteItem.isVisible();
			boolean shouldBeVisible = cache.isCached(getCurrentFileUri());

			if (currentlyVisible != shouldBeVisible)
			{
				deleteItem.setVisible(shouldBeVisible);
				invalidate = true;
			}
		}

		if (invalidate) supportInvalidateOptionsMenu();
	}

	private void restoreDownloadProgress(String uri)
	{
		// Reads cache.getProgress for the uri onto the seek bar. A value of 0 or less resets the
		// bar to 0 and "0:00".
		if (cache == null) return;

		int progress = cache.getProgress(uri);
		if (progress > 0)
		{
			final SeekBar s = getSeekBar();
			if (s != null)
			{
				s.setProgress(progress);
				setTimeCurrent(TimeFormatter.formatTime(progress));
			}
		}
		else
			resetSeekBar();
	}

	private void updateGoToTrackItem()
	{
		// Visible when the service holds this playlist and the playlist's current index differs
		// from the shown track. The menu is rebuilt only on a change.
		if (goToCurrentTrackItem == null) return;

		final boolean currentlyVisible = goToCurrentTrackItem.isVisible();
		final boolean shouldBeVisible = player != null
			&& trackIndex != -1 && isPlaylistPlayingThisEpisode() && !isCurrentTrack();
		if (currentlyVisible != shouldBeVisible)
		{
			goToCurrentTrackItem.setVisible(shouldBeVisible);
			supportInvalidateOptionsMenu();
		}
	}

	public class AudioServiceReceiver extends BroadcastReceiver
	{
		/**
		 * Handles player broadcasts: state and position updates apply only to the shown track, and
		 * a track change moves the screen with the service.
		 */
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();

			if ("com.mivorio.dev430593.app473830.broadcast.STATE_CHANGED".equals(action))
			{
				// The STATE extra must name a PlaybackState constant, because valueOf below throws
				// for any other string.
				final String state = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.STATE");
				final int playerType = intent.getIntExtra("com.mivorio.dev430593.app473830.extra.PLAYER_TYPE", PLAYER_TYPE_NONE);

				AudioItem item = intent.getParcelableExtra("com.mivorio.dev430593.app473830.extra.CURRENT_ITEM");

				if (playerType == PLAYER_TYPE_PODCAST)
				{
					if (playlist != null && item != null)
					{
						// A broadcast concerns the shown track when the playlist's current index
						// equals trackIndex and the broadcast item matches the playlist's current
						// item.
						boolean isPlayingThisTrack = playlist.getCurrentIndex() == trackIndex
							&& item.isSameAs(playlist.getCurrentItem());

						if (isPlayingThisTrack)
						{
							updatePlaybackState(PlaybackState.valueOf(state));

							if (PlaybackState.valueOf(state) == PlaybackState.Playing)
								updateGoToTrackItem();

							return;
						}
					}
				}

				// Any other state change (another player type, another track or no item) resets
				// the controls to idle: seek bar at 0, play button visible, time blinking.
				resetSeekBar();
				setPlayPauseVisibility(false);
				startBlink();
			}
			else if ("com.mivorio.dev430593.app473830.broadcast.POSITION_CHANGED".equals(action))
			{
				final String file = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.FILE");
				// Only the shown file's position is applied. It also updates the stored progress,
				// so the position survives the screen closing.
				if (isCurrentFile(file))
				{
					final int position = intent.getIntExtra("com.mivorio.dev430593.app473830.extra.SEEK_POSITION", 0);
					final SeekBar seekBar = getSeekBar();
					if (seekBar != null)
					{
						seekBar.setProgress(position);
						setTimeCurrent(TimeFormatter.formatTime(position));
					}

					if (cache != null) cache.setProgress(file, position);
				}
			}
			else if ("com.mivorio.dev430593.app473830.broadcast.TRACK_CHANGED".equals(action))
			{
				// This local trackIndex shadows the field, so the comparison below names the field
				// through Podcast14537_Episode.this.
				final int trackIndex = intent.getIntExtra("com.mivorio.dev430593.app473830.extra.TRACK_INDEX", -1);
				// The screen follows the service to its new track when it differs from the shown
				// one and the service plays this playlist.
				if (trackIndex != Podcast14537_Episode.this.trackIndex && isPlaylistPlayingThisEpisode())
					showTrack(trackIndex);
			}
			else if ("com.mivorio.dev430593.app473830.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				// nothing to update
			}
			else if ("com.mivorio.dev430593.app473830.broadcast.ERROR".equals(action))
			{
				// Shown only while the player is bound.
				if (player != null) setCacheStatusText(CacheState.ERROR);
			}
		}
	}

	public class FileDownloaderReceiver extends BroadcastReceiver
	{
		/**
		 * Reports downloader progress, cancel and error for the shown file; broadcasts with an
		 * empty FROM_URI or another file are ignored.
		 */
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();

			if ("com.mivorio.dev430593.app473830.FileDownloader.broadcast.PROGRESS".equals(action))
			{
				final String from = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.FROM_URI");
				if (from == null || from.length() == 0) return;
				if (from.equals(getCurrentFileUri()))
				{
					final long position = intent.getLongExtra("com.mivorio.dev430593.app473830.extra.PROGRESS_BYTES", 0);
					final long total = intent.getLongExtra("com.mivorio.dev430593.app473830.extra.TOTAL_BYTES", 0);

					// With a known total, the text shows bytes of total and the bar uses
					// toProgressUnits for both. With a total of 0 only the bytes so far are shown,
					// and the bar is left unchanged.
					if (total > 0)
					{
						final String text = TimeFormatter.formatProgress(context, position, total, context.getString(R.string.downloading_x_of_y_bytesize));
						setStatusMessage(text);
						showDownloadProgress(TimeFormatter.toProgressUnits(position), TimeFormatter.toProgressUnits(total));
					}
					else
					{
						final String text = TimeFormatter.formatProgress(context, position, context.getString(R.string.downloading_x_bytesize));
						setStatusMessage(text);
					}

					updateMenuItems();
				}
			}
			else if ("com.mivorio.dev430593.app473830.FileDownloader.broadcast.CANCELLED".equals(action))
			{
				final String from = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.FROM_URI");
				if (from == null || from.length() == 0) return;
				if (from.equals(getCurrentFileUri()))
				{
					setCacheStatusText(CacheState.CANCELLED);
					hideDownloadProgress();
					updateMenuItems();
				}
			}
			else if ("com.mivorio.dev430593.app473830.FileDownloader.broadcast.ERROR".equals(action))
			{
				String from = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.FROM_URI");
				if (from == null || from.length() == 0) return;
				if (from.equals(getCurrentFileUri()))
				{
					String errorMessage = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.ERROR_MESSAGE");
					// A non-empty error message is shown inside the error_message format;
					// otherwise the generic ERROR label is used.
					if (errorMessage != null && errorMessage.length() > 0)
					{
						String message = context.getString(R.string.error_message, errorMessage);
						setStatusMessage(message);
					}
					else
						setCacheStatusText(CacheState.ERROR);

					hideDownloadProgress();
					updateMenuItems();
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		/**
		 * Handles cache broadcasts for the shown file and refreshes its status and menu items.
		 */
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();
			if ("com.mivorio.dev430593.app473830.AudioCache.broadcast.LOADED".equals(action))
			{
				final String filename = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.FILENAME");
				// LOADED counts only for the two cache files this screen selects and preloads.
				if (filename != null
						&& (filename.equals("audio_cache.dat") || filename
						.equals("Podcast14537_cache.dat")))
				{
					updateMenuItems();
				}
			}
			else if ("com.mivorio.dev430593.app473830.AudioCache.broadcast.DOWNLOADING".equals(action))
			{
				final String from = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.FROM_URI");
				if (from != null && from.length() > 0)
				{
					if (from.equals(getCurrentFileUri()))
					{
						updateMenuItems();
					}
				}
			}
			else if ("com.mivorio.dev430593.app473830.AudioCache.broadcast.DOWNLOADED".equals(action)
							 || "com.mivorio.dev430593.app473830.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
			{
				final String from = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.FROM_URI");

				if (from != null && from.length() > 0)
				{
					if (from.equals(getCurrentFileUri()))
					{
						// Both a finished download and a file that was already cached hide the
						// progress bar and show DOWNLOADED, then store the player's position if it
						// is on this track.
						hideDownloadProgress();
						updateMenuItems();

						setCacheStatusText(CacheState.DOWNLOADED);

						// save the player's position with the downloaded state
						storePlaybackState(from, CacheState.DOWNLOADED);
					}
				}
			}
			else if ("com.mivorio.dev430593.app473830.AudioCache.broadcast.DELETED".equals(action))
			{
				final String from = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.FROM_URI");
				if (from != null && from.length() > 0)
				{
					if (from.equals(getCurrentFileUri()))
					{
						// The deleted message stays for 4500 ms, then the status is restored from
						// the player or the cache and the menu is refreshed.
						setStatusMessage(context.getString(R.string.status_deleted));
						if (handler != null)
						{
							handler.postDelayed(new Runnable()
							{
								@Override
								public void run()
								{
									// Restore order: a playing player shows PLAYING and a paused
									// one PAUSED; otherwise the cache's state for the file is
									// used.
									if (player != null)
									{
										if (player.isPlaying())
											setCacheStatusText(CacheState.PLAYING);
										else if (player.isPaused())
											setCacheStatusText(CacheState.PAUSED);
										else if (cache != null)
											setCacheStatusText(cache
												                   .getState(getCurrentFileUri()));
									}
									else
									{
										if (cache != null)
											setCacheStatusText(cache
												                   .getState(getCurrentFileUri()));
									}
									updateMenuItems();
								}

							}, 4500);
						}
						Toast.makeText(Podcast14537_Episode.this, context.getString(R.string.downloaded_file_deleted),
							Toast.LENGTH_LONG).show();
					}
				}
			}
			else if ("com.mivorio.dev430593.app473830.AudioCache.broadcast.CANCELLED".equals(action))
			{
				final String from = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.FROM_URI");
				if (from != null && from.length() > 0)
				{
					if (from.equals(getCurrentFileUri()))
					{
						setCacheStatusText(CacheState.CANCELLED);
						updateMenuItems();
					}
				}
			}
			else if ("com.mivorio.dev430593.app473830.AudioCache.broadcast.ERROR".equals(action))
			{
				final String from = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.FROM_URI");
				if (from != null && from.length() > 0)
				{
					if (from.equals(getCurrentFileUri()))
					{
						String errorMessage = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.ERROR_MESSAGE");

						if (errorMessage != null && errorMessage.length() > 0)
						{
							errorMessage = context.getString(R.string.error_message, errorMessage);
							setStatusMessage(errorMessage);
						}
						else
							setCacheStatusText(CacheState.ERROR);

						updateMenuItems();
					}
				}
			}
			else if ("com.mivorio.dev430593.app473830.AudioCache.broadcast.STATUS_CHANGE".equals(action))
			{
				final String file = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.FILE");
				if (file != null && file.length() > 0)
				{
					if (file.equals(getCurrentFileUri()))
					{
						final String state = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.STATUS");
						if (state != null)
						{
							// STATUS must name a CacheState constant, because valueOf throws for
							// any other string.
							final CacheState status = CacheState.valueOf(state);
							setCacheStatusText(status);
							updateMenuItems();
						}
					}
				}
			}
		}
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		// Repeats the banner load that onCreate performs.
		AdLoader.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	private void showTrack(int index)
	{
		// Fills the screen for one episode. trackIndex changes only after the item exists, so an
		// invalid index leaves the current screen untouched.
		if (playlist == null) return;

		final AudioItem item = playlist.getItem(index);
		if (item == null) return;

		trackIndex = index;

		String title = item.title;
		String description = item.description;
		String date = "";

		if (item.date != null && item.date.length() > 0)
		{
			// A parseable date is shown relative to now in abbreviated form; an unparseable one is
			// shown as the raw text.
			final Date d = DateParser.parse(item.date);
			final Date now = new Date();
			if (d != null)
			{
				date = DateUtils.getRelativeTimeSpanString(d.getTime(), now.getTime(),
					DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
			}
			else
				date = item.date;
		}

		TextView titleView = (TextView)findViewById(R.id.title_text);
		if (titleView != null) titleView.setText(title);

		// show track #
		TextView trackView = (TextView)findViewById(R.id.track_text);
		if (trackIndex != -1 && playlist != null)
		{
			// Shown as one-based. Example: index 0 in a 12-item playlist gives the arguments 1 and
			// 12.
			String trackText = getString(R.string.x_of_y, trackIndex + 1, playlist.size());
			if (trackView != null)
			{
				trackView.setText(trackText);
				trackView.setVisibility(View.VISIBLE);
			}
		}
		else
		{
			if (trackView != null) trackView.setVisibility(View.GONE);
		}

		TextView dateView = (TextView)findViewById(R.id.date_text);
		if (date == null || date.length() == 0)
		{
			if (dateView != null) dateView.setVisibility(View.GONE);
		}
		else
		{
			if (dateView != null)
			{
				dateView.setText(date);
				dateView.setVisibility(View.VISIBLE);
			}
		}

		TextView descriptionView = (TextView)findViewById(R.id.description_text);
		// A null description shows the no_description text; an empty one is shown as empty.
		if (descriptionView != null)
			descriptionView.setText(description == null ? getString(R.string.no_description) : description);

		TextView artistHeader = (TextView)findViewById(R.id.artist_heading);
		View artistLine = findViewById(R.id.artist_line);
		TextView artist = (TextView)findViewById(R.id.artist_text);
		String artistText = item.artist != null ? item.artist : "";
		// The artist heading, divider and text are shown together only for a non-empty artist.
		if (artistText.length() > 0)
		{
			if (artistHeader != null) artistHeader.setVisibility(View.VISIBLE);
			if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
			if (artist != null)
			{
				artist.setText(artistText);
				artist.setVisibility(View.VISIBLE);
			}
		}
		else
		{
			if (artistHeader != null) artistHeader.setVisibility(View.GONE);
			if (artistLine != null) artistLine.setVisibility(View.GONE);
			if (artist != null) artist.setVisibility(View.GONE);
		}

		updateCacheStatus(item.uri);
		CacheState state = getCacheState(item.uri);
		// The progress bar stays only while this file is downloading.
		if (state != CacheState.DOWNLOADING) hideDownloadProgress();

		if (item.duration > 0)
		{
			setTimeTotal(TimeFormatter.formatDuration(item.duration));
			// getSeekBar fills the seekBar field used here. Example: a duration of 90 sets a
			// maximum of 90000; a duration of 0 keeps the previous maximum.
			if (getSeekBar() != null) seekBar.setMax(item.duration * 1000);
		}
		// The stored position goes on first; refreshPlaybackState may then replace it with live
		// player data when the player is on this track.
		restoreDownloadProgress(item.uri);

		updateGoToTrackItem();
		updateMenuItems();
		refreshPlaybackState();

		getActivityTitleForAnalytics();
		String category = ActivityIdResolver.getName(this, categoryId);
		// Logs a Show Track event with the resolved category name and the episode title.
		FirebaseTracker.logEvent("Podcast (" + category + ")", "Show Track", title);
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Podcast14537_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Podcast Episode";
	}

	@Override
	public void onStop()
	{
		// Releases the bindings and the receivers, and asks the cache to save before its reference
		// is dropped.
		super.onStop();

		AudioCacheService.requestSave(this, cache);

		// Unbinds even when only requested, because bindService was already called; the flags are
		// then reset so onStart binds again.
		if (serviceBound || serviceBindRequested)
		{
			unbindService(audioServiceConnection);
			serviceBound = false;
			serviceBindRequested = false;
			player = null;
		}

		if (cacheBound || cacheBindRequested)
		{
			unbindService(audioCacheServiceConnection);
			cacheBound = false;
			cacheBindRequested = false;
			cache = null;
		}

		if (audioServiceReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (fileDownloaderReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(fileDownloaderReceiver);
			fileDownloaderReceiver = null;
		}

		if (audioCacheServiceReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(audioCacheServiceReceiver);
			audioCacheServiceReceiver = null;
		}

		// Dropping these views makes the lazy getters look them up again after the next start.
		statusTextView = null;

		seekBar = null;
	}

	@Override
	protected void onToolbarSwatchReady(int backColor, int foreColor)
	{
		// -1 means no swatch background, so the controls and header keep their colors and only the
		// foreground is applied.
		if (backColor != -1)
		{
			toolbarSwatchColor = backColor;

			LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
			if (controls != null) controls.setBackgroundColor(toolbarSwatchColor);

			LinearLayout header = (LinearLayout)findViewById(R.id.episode_header);
			if (header != null) header.setBackgroundColor(toolbarSwatchColor);
		}

		applyToolbarColors(foreColor);
	}

	private void applyToolbarColors(int foreColor)
	{
		// -1 asks for the toolbar theme's text color. If the theme attribute resolves to 0, the
		// previous toolbarTextColor is kept.
		if (foreColor == -1)
		{
			int textThemeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
			if (textThemeId != 0)
			{
				foreColor = ThemeUtils.getTextColor(ThemeUtils.resolveThemeValue(this, textThemeId));
				toolbarTextColor = foreColor;
			}
		}
		else
		{
			toolbarTextColor = foreColor;
		}

		ImageView play = (ImageView)findViewById(R.id.play);
		if (play != null) play.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);

		ImageView pause = (ImageView)findViewById(R.id.pause);
		if (pause != null) pause.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);

		TextView current = (TextView)findViewById(R.id.time_current);
		if (current != null) current.setTextColor(toolbarTextColor);

		TextView status = (TextView)findViewById(R.id.status_text);
		if (status != null) status.setTextColor(toolbarTextColor);

		TextView total = (TextView)findViewById(R.id.time_total);
		if (total != null) total.setTextColor(toolbarTextColor);

		TextView track = (TextView)findViewById(R.id.track_text);
		if (track != null) track.setTextColor(toolbarTextColor);

		TextView date = (TextView)findViewById(R.id.date_text);
		if (date != null) date.setTextColor(toolbarTextColor);
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		// Parent class names come from the activity_000_classes resource array.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	public void onDestroy()
	{
		// Stops the blink timer before teardown so no tick is left running.
		stopBlink();
		super.onDestroy();
	}

	@Override
	public void onStart()
	{
		// Loads the playlist from the manager if none is held, then shows the saved track or the
		// intent's TRACK_INDEX. It also reads the play mode, binds both services, registers the
		// receivers and fills the seek bar.
		super.onStart();

		if (playlist == null) playlist = Podcast14537_PlaylistManager.getCurrentPlaylist();
		if (playlist != null)
		{
			if (trackIndex != -1)
			{
				// show the current track
				showTrack(trackIndex);
			}
			else
			{
				// we're not loading anything - get intent extra data
				Intent intent = getIntent();

				if (intent != null)
				{
					int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);

					if (trackIndex != -1) showTrack(trackIndex);
				}
			}
		}

		streamMode = PodcastPreferences.getDefaultPlayMode(this);

		// The player service is bound with a START intent without being started. The cache service
		// is both started and bound, with BIND_IMPORTANT.
		if (!serviceBound && !serviceBindRequested)
		{
			serviceBindRequested = true;

			Intent intent = new Intent("com.mivorio.dev430593.app473830.audio.action.START", null,
				getApplicationContext(), AudioService.class);
			intent.putExtra("com.mivorio.dev430593.app473830.extra.PLAYER_TYPE", PLAYER_TYPE_PODCAST);
			bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
		}

		if (!cacheBound && !cacheBindRequested)
		{
			cacheBindRequested = true;

			Intent intent = new Intent("com.mivorio.dev430593.app473830.AudioCache.action.START", null,
				getApplicationContext(), AudioCacheService.class);
			startService(intent);
			bindService(intent, audioCacheServiceConnection, BIND_AUTO_CREATE | BIND_IMPORTANT);
		}
		else if (cacheBound && cache != null)
		{
			cache.selectFile("audio_cache.dat");
			cache.preload("Podcast14537_cache.dat");
		}

		// Each receiver is created and registered once per start; onStop unregisters it and sets
		// it to null.
		if (audioServiceReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev430593.app473830.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.mivorio.dev430593.app473830.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.mivorio.dev430593.app473830.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.mivorio.dev430593.app473830.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.mivorio.dev430593.app473830.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
				localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
		}

		if (fileDownloaderReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev430593.app473830.FileDownloader.broadcast.DOWNLOADED");
			intentFilter.addAction("com.mivorio.dev430593.app473830.FileDownloader.broadcast.PROGRESS");
			intentFilter.addAction("com.mivorio.dev430593.app473830.FileDownloader.broadcast.CANCELLED");
			intentFilter.addAction("com.mivorio.dev430593.app473830.FileDownloader.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			fileDownloaderReceiver = new FileDownloaderReceiver();
			if (fileDownloaderReceiver != null)
				localBroadcastManager.registerReceiver(fileDownloaderReceiver, intentFilter);
		}

		if (audioCacheServiceReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev430593.app473830.AudioCache.broadcast.DOWNLOADED");
			intentFilter.addAction("com.mivorio.dev430593.app473830.AudioCache.broadcast.STATUS_CHANGE");
			intentFilter.addAction("com.mivorio.dev430593.app473830.AudioCache.broadcast.LOADED");
			intentFilter.addAction("com.mivorio.dev430593.app473830.AudioCache.broadcast.DOWNLOADING");
			intentFilter.addAction("com.mivorio.dev430593.app473830.AudioCache.broadcast.ALREADY_IN_CACHE");
			intentFilter.addAction("com.mivorio.dev430593.app473830.AudioCache.broadcast.DELETED");
			intentFilter.addAction("com.mivorio.dev430593.app473830.AudioCache.broadcast.CANCELLED");
			intentFilter.addAction("com.mivorio.dev430593.app473830.AudioCache.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			audioCacheServiceReceiver = new AudioCacheServiceReceiver();
			if (audioCacheServiceReceiver != null)
				localBroadcastManager.registerReceiver(audioCacheServiceReceiver, intentFilter);
		}

		// If player is still null, this only refreshes the view reference; onServiceConnected
		// calls it again once bound.
		setupSeekBar();
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	@Override
	public void onPause()
	{
		super.onPause();
	}

}
