/*
 * Shows one podcast episode from a loaded playlist: its title, date, artist and description, play
 * and pause buttons, a seek bar, a status line and the download, cancel and delete actions.
 * onStart picks the playlist and the shown track, binds to AudioService (playback) and
 * AudioCacheService (downloads, stored positions and cache states), and registers three local
 * broadcast receivers; onStop undoes all of that. trackIndex is the shared selection that every
 * helper reads. The test "same playlist as the service and the service's currentIndex equals
 * trackIndex" decides whether the seek bar follows the live service position or the position
 * stored in the cache service. The receivers and the two service connections call back into the
 * same helpers (loadTrack, updateSeekBar, showStatus, updateMenuItems), so the screen follows
 * whichever source changed.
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
 * An episode detail screen with a toolbar. Most view references are looked up lazily and cached in
 * fields. onStop clears statusView and seekBar so they are looked up again on the next start.
 */
public class Podcast18271_Episode extends com.mivorio.dev430593.app473830.MivorioActivity {

	/**
	 * This is a static field, so every instance shares it. While it is false, onPrepareOptionsMenu
	 * hides the download, cancel and delete options-menu items. It also keeps the download entries
	 * out of the context menu.
	 */
	private static boolean downloadEnabled;

	/**
	 * One checker for all instances. isParentReachable asks it whether the parent screen can be
	 * reached under the "material" key.
	 */
	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
	/**
	 * Stays -1 until onCreate resolves it once. loadTrack then uses it to name the podcast in the
	 * "Show Track" analytics event.
	 */
	int analyticsId = -1;
	/**
	 * Holds the last swatch color that onToolbarSwatchReady received, other than -1. It is painted
	 * behind the controls panel and the episode header.
	 */
	private int toolbarSwatch;
	/**
	 * This tint goes on the play and pause icons and on the time, status, track and date texts.
	 * applyToolbarColor replaces it with the given color, or with the theme's text color when -1
	 * is passed. The initial value stays only when -1 is passed and the theme attribute resolves
	 * to 0.
	 */
	private int toolbarColor = -536870913;
	/**
	 * Taken from Podcast18271_PlaylistManager, or adopted from the bound AudioService. When the
	 * service already holds an equivalent playlist, that instance replaces ours so both share one
	 * current index.
	 */
	private Playlist playlist;
	/**
	 * Index of the episode on screen, with -1 meaning none. loadTrack sets it only for an index
	 * whose item exists. It is saved under "Track" and restored in onCreate.
	 */
	private int trackIndex = -1;
	private AudioService audioService;
	private MenuItem gotoCurrentItem;
	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;
	/**
	 * serviceBound turns true only after onServiceConnected gets a live service.
	 * serviceBindRequested turns true as soon as bindService is called, so onStart and
	 * startAndBind do not bind twice while a connection is pending. onStop clears both.
	 */
	private boolean serviceBound;
	private boolean serviceBindRequested;
	/**
	 * Same role as serviceBindRequested, for the cache service connection.
	 */
	private boolean cacheBindRequested;
	private LocalBroadcastManager broadcastManager;
	private AudioServiceReceiver audioServiceReceiver;
	private FileDownloaderReceiver fileDownloaderReceiver;
	private AudioCacheServiceReceiver audioCacheReceiver;
	/**
	 * When true, the share item is forced into the action bar with its own icon; when false, it is
	 * removed from the menu.
	 */
	private boolean showShare = true;
	/**
	 * Used by the play button and by context entry 15. onStart reloads it from the podcast
	 * preferences each time, so STREAM holds only until the first start.
	 */
	private PlayerType playMode = PlayerType.STREAM;
	private TextView timeTotalView;
	private TextView statusView;
	private ProgressBar downloadProgress;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private View buttonsView;
	private AudioCacheService audioCacheService;
	private boolean cacheBound;
	/**
	 * Runs the delayed status restore that follows a DELETED broadcast on the main thread.
	 */
	private final Handler handler = new Handler();
	/**
	 * Next visibility the blinker applies to the current-time text. It flips on every tick.
	 */
	private boolean blinkVisible;
	private PlayClickListener playClickListener = new PlayClickListener();
	private PauseClickListener pauseClickListener = new PauseClickListener();
	/**
	 * Each tick of the BlinkTimer sets the current-time text to the state stored in blinkVisible
	 * and then flips the flag. Starting from false, the first tick hides the text, the next shows
	 * it, and so on. Ticks do nothing until timeCurrentView has been looked up.
	 */
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (timeCurrentView != null) {
				if (blinkVisible) {
					timeCurrentView.setVisibility(View.VISIBLE);
				} else {
					timeCurrentView.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});
	private SeekBar seekBar;
	private TextView timeCurrentView;
	/**
	 * Reconciles our playlist with the service's playlist on connect. On disconnect it drops the
	 * reference, so every helper that checks audioService for null treats playback as unavailable.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
			audioService = null;
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// The binder carries a reference to the service. If it yields null, the connection is
			// ignored and serviceBound stays false.
			ServiceBinder binder = (ServiceBinder) service;
			audioService = (AudioService) binder.serviceReference.get();
			if (audioService == null) {
				return;
			}

			serviceBound = true;
			// Runs before the playlist reconciliation below, so the seek bar and buttons reflect
			// the service state as it was at connect time.
			updateSeekBar();

			if (playlist != null) {
				Playlist current = audioService.getPlaylist();
				// The service has nothing queued, so our playlist becomes its playlist. Player
				// type 2 is the same type that all PLAY and START intents in this class send.
				if (current == null || current.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
				} else if (playlist.isSamePlaylist(current)) {
					playlist = current;
				} else {
					if (current.state != PlaybackState.Preparing && current.state != PlaybackState.Playing && current.state != PlaybackState.Paused) {
						// The service playlist is not the same and it isn't actively playing something,
						// so ours becomes its current playlist.
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
				}
				// Rebuilds the options menu so the go-to-current item reflects the reconciled
				// playlist.
				supportInvalidateOptionsMenu();
				// When the service is paused on the shown track and its item matches, blinking
				// stops so the paused time stays visible.
				if (audioService != null && playlist.getCurrentIndex() == trackIndex && audioService.getState() == PlaybackState.Paused) {
					AudioItem trackInfo = playlist.getCurrentItem();
					if (trackInfo != null && trackInfo.isSameAs(audioService.getCurrentItem())) {
						stopBlink();
					}
				}
			} else {
				// When this screen has no playlist yet, it takes over the service's playlist. That
				// happens only for player type 2 and when this class's name equals, or contains,
				// the names the playlist records. The screen then loads whatever track the service
				// is on.
				Playlist current = audioService.getPlaylist();
				if (current != null && current.size() > 0 && audioService.playerType == 2) {
					String className = getClass().getName();
					if (className.equals(current.className) || (className.contains(current.classNameFragment))) {
						playlist = current;
						loadTrack(playlist.getCurrentIndex());
					}
				}
			}
		}
	};
	/**
	 * On connect, points the cache service at its files. It then refreshes the status, position
	 * and menu for the shown track.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			audioCacheService = null;
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			ServiceBinder serviceBinder = (ServiceBinder) binder;
			audioCacheService = (AudioCacheService) serviceBinder.serviceReference.get();
			cacheBound = true;
			if (audioCacheService != null) {
				// Selects the shared cache file and preloads this podcast's own file. onStart
				// repeats the same pair when it finds the connection already bound.
				audioCacheService.selectFile("audio_cache.dat");
				audioCacheService.preload("Podcast18271_cache.dat");
				if (playlist != null) {
					AudioItem trackInfo = playlist.getItem(trackIndex);
					if (trackInfo != null) {
						updateStatusFor(trackInfo.uri);
						// If the service is on this very track, the live position wins and
						// updateSeekBar handles it. Otherwise the seek bar is set from the
						// position the cache service stored for the episode's uri.
						boolean useServiceProgress = false;
						if (audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentIndex == trackIndex) {
							useServiceProgress = true;
						}
						if (!useServiceProgress) {
							restoreProgress(trackInfo.uri);
						}
					}
					updateMenuItems();
				}
			}
		}
	};
	/**
	 * Copies the service position onto the seek bar and current-time text. It reschedules itself
	 * every 1000 ms only while the service is playing, so a pause ends the loop until
	 * updateSeekBar posts it again.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (seekBar == null || audioService == null) {
				return;
			}

			if (audioService.isPlaying() || audioService.isPaused()) {
				boolean useServiceProgress = false;
				// Another track or playlist playing in the service must not move this screen's
				// bar. In that case the runnable only keeps itself alive.
				if (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentIndex == trackIndex) {
					useServiceProgress = true;
				}
				if (useServiceProgress) {
					int position = audioService.getPosition();
					// Positions are in the same unit as the seek bar maximum. A position of 0 or
					// less shows "0:00".
					if (position > 0) {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.formatTime(position));
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}

				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};

	@Override
	protected boolean isDetailActivity() {
		return true;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/**
	 * Delegates to the shared parentChecker with the "material" key.
	 */
	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray() {
		// The activity class names accepted as parents of this screen come from a string array
		// resource.
		return getResources().getStringArray(com.mivorio.dev430593.app473830.R.array.activity_000_classes);
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(com.mivorio.dev430593.app473830.R.string.Podcast18271_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Podcast Episode";
	}

	/**
	 * Keeps references to the four items whose visibility onPrepareOptionsMenu, updateGotoItem and
	 * updateMenuItems change later. findItem gives null for an id missing from the menu resource,
	 * and every user checks for that.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_episode_options_menu, menu);

		gotoCurrentItem = menu.findItem(R.id.goto_current_track);
		downloadItem = menu.findItem(R.id.download);
		cancelDownloadItem = menu.findItem(R.id.cancel_download);
		deleteItem = menu.findItem(R.id.delete);

		if (showShare) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		// The base class finishes building the menu, with the inflater passed along and its flag
		// set to true.
		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Intent intent;
		switch (item.getItemId()) {

			// Builds the shared text from the shown episode. The title is followed by artist,
			// album and publication date in parentheses, then a space and the episode uri. For
			// example, title "Ep 5", artist "Ann", no album and a date that parses gives "Ep 5
			// (Ann, <short date>) <uri>". A date that fails to parse is left out.
			case R.id.share:
				String title = "";
				String activityTitle = getTitle().toString();
				if (playlist != null) {
					AudioItem episode = playlist.getItem(trackIndex);
					if (episode != null) {
						String episodeTitle = episode.title;
						String artist = episode.artist;
						String album = episode.album;
						String pubDate = episode.date;
						boolean haveArtist = artist != null && artist.length() > 0;
						boolean haveAlbum = album != null && album.length() > 0;
						boolean havePubDate = pubDate != null && pubDate.length() > 0;
						if (haveArtist || haveAlbum || havePubDate) {
							Date publicationDate;
							episodeTitle = episodeTitle + " (";
							if (haveArtist) {
								episodeTitle = episodeTitle + artist;
								// The album is added only after an artist, separated by a comma.
								// Without an artist, the album opens the parentheses on its own,
								// as in the branch below.
								if (haveAlbum) {
									episodeTitle = episodeTitle + ", " + album;
								}
								if (havePubDate) {
									publicationDate = DateParser.parse(pubDate);
									if (publicationDate != null) {
										episodeTitle += ", " + DateUtils.formatDateTime(this, publicationDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
									}
								}
							} else if (haveAlbum) {
								episodeTitle = episodeTitle + album;
								if (havePubDate) {
									publicationDate = DateParser.parse(pubDate);
									if (publicationDate != null) {
										episodeTitle += ", " + DateUtils.formatDateTime(this, publicationDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
									}
								}
							} else if (havePubDate) {
								Date parsedDate = DateParser.parse(pubDate);
								if (parsedDate != null) {
									episodeTitle = episodeTitle + DateUtils.formatDateTime(this, parsedDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
								}
							}
							episodeTitle = episodeTitle + ")";
						}
						episodeTitle = episodeTitle + " ";
						title = episodeTitle + episode.uri;
					}
					activityTitle = title;
				}
				// A plain-text share. The listening_to string wraps the built title.
				intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, activityTitle));
				startActivity(intent);
				return true;

			case R.id.preferences:
				intent = new Intent(this, PodcastPreferences.class);
				startActivity(intent);
				return true;

			// Has effect only when the cache service is bound. There is no intent fallback here,
			// unlike download and delete.
			case R.id.cancel_download:
				if (audioCacheService != null) {
					audioCacheService.cancelDownload(getCurrentFile());
				}
				return true;

			// Calls the bound cache service directly. When unbound, it sends a DOWNLOAD intent
			// with the episode uri and AUTOPLAY false instead, which starts the cache service.
			case R.id.download:
				if (audioCacheService != null) {
					audioCacheService.download(getCurrentFile(), false);
				} else {
					intent = new Intent("com.mivorio.dev430593.app473830.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.mivorio.dev430593.app473830.extra.FROM_URI", getCurrentFile());
					intent.putExtra("com.mivorio.dev430593.app473830.extra.AUTOPLAY", false);
					startService(intent);
				}
				return true;

			// Same fallback pattern as download, with the DELETE action.
			case R.id.delete:
				if (audioCacheService != null) {
					audioCacheService.deleteCachedFile(getCurrentFile());
				} else {
					intent = new Intent("com.mivorio.dev430593.app473830.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.mivorio.dev430593.app473830.extra.FROM_URI", getCurrentFile());
					startService(intent);
				}
				return true;

			// Works only while the service holds this playlist. It seeks the service to 0 and
			// clears the stored position of the playlist's current item. The bar is reset only
			// when that item is also the one shown here.
			case R.id.rewind:
				if (isPlaylistActive()) {
					audioService.seekTo(0);
					if (audioCacheService != null && playlist != null) {
						AudioItem episode = playlist.getCurrentItem();
						if (episode != null) {
							audioCacheService.setProgress(episode.uri, 0);
						}
					}
					if (getSeekBar() != null && isCurrentPlaying()) {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
				return true;

			// Stopping goes through a STOP intent to the service rather than through the bound
			// reference.
			case R.id.stop:
				if (isPlaylistActive()) {
					intent = new Intent("com.mivorio.dev430593.app473830.audio.action.STOP", null, getApplicationContext(), AudioService.class);
					startService(intent);
				}
				return true;

			// Jumps to the track the playlist marks as current. -1 means the playlist has none,
			// and a toast says so.
			case R.id.goto_current_track:
				if (playlist != null) {
					int current = playlist.getCurrentIndex();
					if (current != -1) {
						loadTrack(current);
					} else {
						Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}

				return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Shown only when the service holds this playlist, the playlist has a current track, and
		// that track differs from the one on screen.
		if (gotoCurrentItem != null) {
			if (playlist != null && audioService != null) {
				boolean playlistMatches = playlist.isSamePlaylist(audioService.getPlaylist());
				int currentTrackIndex = playlist.getCurrentIndex();
				gotoCurrentItem.setVisible(playlistMatches && currentTrackIndex != -1 && currentTrackIndex != trackIndex);
			} else {
				gotoCurrentItem.setVisible(false);
			}
		}

		// The same rules as updateMenuItems: download and cancel only for a remote episode not yet
		// cached, delete only for a cached remote one. Here they are applied unconditionally and
		// also depend on downloadEnabled.
		if (downloadEnabled && audioCacheService != null && playlist != null) {
			String from = getCurrentFile();
			boolean isDownloadable = false;
			AudioItem episode = playlist.getItem(trackIndex);
			if (episode != null && episode.isRemote() && !audioCacheService.isCached(from)) {
				isDownloadable = true;
			}
			if (downloadItem != null) {
				downloadItem.setVisible(isDownloadable && canDownload(from));
			}
			if (cancelDownloadItem != null) {
				cancelDownloadItem.setVisible(isDownloadable && isQueuedOrDownloading(from));
			}
			if (deleteItem != null) {
				deleteItem.setVisible(episode != null && episode.isRemote() && audioCacheService.isCached(getCurrentFile()));
			}
		} else {
			if (downloadItem != null) {
				downloadItem.setVisible(false);
			}
			if (cancelDownloadItem != null) {
				cancelDownloadItem.setVisible(false);
			}
			if (deleteItem != null) {
				deleteItem.setVisible(false);
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Returns the shown episode's uri, or "" when there is no playlist or no item at trackIndex.
	 * Callers compare it with non-empty uris, so "" never matches a broadcast.
	 */
	private String getCurrentFile() {
		String from = "";
		if (playlist != null) {
			AudioItem episode = playlist.getItem(trackIndex);
			if (episode != null) {
				from = episode.uri;
			}
		}
		return from;
	}

	/**
	 * NONE stands for "unknown" whenever the cache service is not bound.
	 */
	private CacheState getCacheStatus(String file) {
		CacheState status = CacheState.NONE;
		if (audioCacheService != null) {
			status = audioCacheService.getState(file);
		}
		return status;
	}

	@Override
	protected void onRestoreInstanceState(Bundle state) {
		super.onRestoreInstanceState(state);
	}

	@Override
	public void onBackPressed() {
		// finish is called before the default back handling.
		finish();
		super.onBackPressed();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Podcast18271_activity_title);
		// Fills the music_controls stub with the episode_controls layout. If inflation gives no
		// view, the stub is hidden.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.episode_controls);
			// NO_ID lets the inflated root keep the id from its own layout instead of taking one
			// from the stub.
			stub.setInflatedId(View.NO_ID);
			View controlsPanel = stub.inflate();
			if (controlsPanel == null) {
				stub.setVisibility(View.GONE);
			}
		}

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(playClickListener);
			// Long-pressing the play button, pause button or button area opens the context menu
			// that onCreateContextMenu builds.
			registerForContextMenu(playButton);
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(pauseClickListener);
			registerForContextMenu(pauseButton);
		}

		if (buttonsView == null) {
			buttonsView = findViewById(R.id.buttons);
		}
		if (buttonsView != null) {
			registerForContextMenu(buttonsView);
		}

		// The guard keeps the id from being resolved more than once per instance.
		if (analyticsId == -1) {
			analyticsId = ActivityIdResolver.resolve(this, "com.mivorio.dev430593.app473830.Podcast18271");
		}

		// Restores the index saved under "Track". Bundle.getInt returns 0 when the key is missing.
		if (savedInstanceState != null) {
			trackIndex = savedInstanceState.getInt("Track");
			if (playlist != null && trackIndex != -1) {
				loadTrack(trackIndex);
			}
		}

		// With a playlist but no track yet, the TRACK_INDEX extra picks the track. The playlist is
		// re-read from the manager first. If the extra is missing, loadTrack(-1) finds no item and
		// changes nothing.
		if (playlist != null && trackIndex == -1) {
			Intent intent = getIntent();
			if (intent != null) {
				int newTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
				playlist = Podcast18271_PlaylistManager.getLoadedPlaylist();
				loadTrack(newTrackIndex);
			}
		}

		AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		// Tells the system that when the user presses the volume buttons while in this activity to adjust the music volume.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		// -1 selects the toolbar theme's text color, until onToolbarSwatchReady supplies one.
		applyToolbarColor(-1);
	}

	@Override
	protected void onToolbarSwatchReady(int swatchRgb, int titleColor) {
		// A swatch of -1 leaves both backgrounds as they are. The title color is applied either
		// way, and -1 there again means the theme color.
		if (swatchRgb != -1) {
			toolbarSwatch = swatchRgb;
			LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
			if (controls != null) {
				controls.setBackgroundColor(toolbarSwatch);
			}
			LinearLayout episodeHeader = (LinearLayout) findViewById(R.id.episode_header);
			if (episodeHeader != null) {
				episodeHeader.setBackgroundColor(toolbarSwatch);
			}
		}
		applyToolbarColor(titleColor);
	}

	/**
	 * Resolves the tint, then applies it to each control the layout contains. A lookup that finds
	 * nothing is skipped.
	 */
	private void applyToolbarColor(int newColor) {
		if (newColor == -1) {
			// Fall back to the title color of the toolbar theme.
			int themeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
			// A theme attribute that resolves to 0 keeps the previous toolbarColor.
			if (themeId != 0) {
				toolbarColor = ThemeUtils.getTextColor(ThemeUtils.resolveThemeValue(this, themeId));
			}
		} else {
			toolbarColor = newColor;
		}

		final ImageView playIcon = ((ImageView) findViewById(R.id.play));
		if (playIcon != null) {
			playIcon.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
		}
		final ImageView pauseIcon = ((ImageView) findViewById(R.id.pause));
		if (pauseIcon != null) {
			pauseIcon.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
		}
		TextView timeCurrent = ((TextView) findViewById(R.id.time_current));
		if (timeCurrent != null) {
			timeCurrent.setTextColor(toolbarColor);
		}
		TextView statusText = ((TextView) findViewById(R.id.status_text));
		if (statusText != null) {
			statusText.setTextColor(toolbarColor);
		}
		TextView timeTotal = ((TextView) findViewById(R.id.time_total));
		if (timeTotal != null) {
			timeTotal.setTextColor(toolbarColor);
		}
		TextView titleText = (TextView) findViewById(R.id.track_text);
		if (titleText != null) {
			titleText.setTextColor(toolbarColor);
		}
		TextView dateText = (TextView) findViewById(R.id.date_text);
		if (dateText != null) {
			dateText.setTextColor(toolbarColor);
		}
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		if (menu == null) {
			return;
		}
		menu.setHeaderTitle(R.string.audio_context_menu_title);
		if (audioCacheService != null && playlist != null) {
			AudioItem episode = playlist.getItem(trackIndex);
			// Remote episode not in the cache: offer download (with or without autoplay), cancel
			// or stream, depending on its cache state.
			if (episode != null && episode.isRemote() && !audioCacheService.isCached(getCurrentFile())) {
				if (downloadEnabled && canDownload(getCurrentFile())) {
					addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
					addMenuItem(menu, 12, R.string.audio_context_menu_download);
				}
				if (isQueuedOrDownloading(getCurrentFile())) {
					addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
				}
				boolean showItem = false;
				String file = getCurrentFile();
				if (audioCacheService != null) {
					CacheState state = audioCacheService.getState(file);
					// Streaming is offered only when the cache state is none of streaming,
					// downloading, downloaded, playing or paused. With the service unbound this
					// stays false.
					showItem = (state != CacheState.STREAMING && state != CacheState.DOWNLOADING && state != CacheState.DOWNLOADED && state != CacheState.PLAYING && state != CacheState.PAUSED);
				}
				if (showItem) {
					addMenuItem(menu, 14, R.string.audio_context_menu_stream);
				}
				// isCurrentPlaying is checked first, so audioService cannot be null when isPlaying
				// is called.
				if (isCurrentPlaying() && audioService.isPlaying()) {
					addMenuItem(menu, 16, R.string.audio_context_menu_pause);
				}
				if (isCurrentPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
					addMenuItem(menu, 17, R.string.audio_context_menu_stop);
				}
			} else {
				// Local or cached episode: play is offered unless this very track is playing now.
				if (audioService == null || !isCurrentPlaying() || !audioService.isPlaying()) {
					addMenuItem(menu, 15, R.string.audio_context_menu_play);
				}
				if (isCurrentPlaying() && audioService.isPlaying()) {
					addMenuItem(menu, 16, R.string.audio_context_menu_pause);
				}
				if (isCurrentPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
					addMenuItem(menu, 17, R.string.audio_context_menu_stop);
				}
			}
			// Rewind appears once the bar has moved past 0.
			if (seekBar != null && seekBar.getProgress() > 0) {
				addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
			}
			// Delete appears for any cached file, whichever branch ran above.
			if (audioCacheService.isCached(getCurrentFile())) {
				addMenuItem(menu, 19, R.string.audio_context_menu_delete);
			}
		}
	}

	/**
	 * Play (15), stream (14) and download-and-play (11) break out of the switch so the play
	 * analytics event is logged. Every other entry returns on its own.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {
		Intent intent;
		int id = menuItem.getItemId();
		switch (id) {
			case 15:
				// 15 uses the preferred play mode. 14 forces streaming even when that preference
				// is download.
				playCurrentTrack(playMode);
				break;
			case 14:
				playCurrentTrack(PlayerType.STREAM);
				break;
			case 11:
				if (playlist != null) {
					AudioItem episode = playlist.getItem(trackIndex);
					if (episode != null) {
						// A fresh request code keeps this pending intent separate from earlier
						// ones built from the same intent. The cache service fires it to start
						// playback once the download finishes.
						int requestCode = RequestCodes.next();
						PendingIntent playPendingIntent = com.mivorio.dev430593.app473830.Podcast18271.getPlayPendingIntent(this, playlist, trackIndex, episode.title, requestCode);
						if (audioCacheService != null) {
							audioCacheService.downloadFile(getCurrentFile(), false, true, playPendingIntent);
						} else {
							intent = new Intent("com.mivorio.dev430593.app473830.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev430593.app473830.extra.FROM_URI", getCurrentFile());
							intent.putExtra("com.mivorio.dev430593.app473830.extra.AUTOPLAY", true);
							intent.putExtra("com.mivorio.dev430593.app473830.extra.AUTOPLAY_INTENT", playPendingIntent);
							startService(intent);
						}
					} else {
						return true;
					}
				} else {
					return true;
				}
				break;
			case 13:
				if (audioCacheService != null) {
					audioCacheService.cancelDownload(getCurrentFile());
				}
				return true;
			case 12:
				if (audioCacheService != null) {
					audioCacheService.download(getCurrentFile(), false);
				} else {
					intent = new Intent("com.mivorio.dev430593.app473830.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.mivorio.dev430593.app473830.extra.FROM_URI", getCurrentFile());
					intent.putExtra("com.mivorio.dev430593.app473830.extra.AUTOPLAY", false);
					startService(intent);
				}
				return true;
			case 19:
				if (audioCacheService != null) {
					audioCacheService.deleteCachedFile(getCurrentFile());
				} else {
					intent = new Intent("com.mivorio.dev430593.app473830.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.mivorio.dev430593.app473830.extra.FROM_URI", getCurrentFile());
					startService(intent);
				}
				return true;
			case 17:
				if (isPlaylistActive()) {
					intent = new Intent("com.mivorio.dev430593.app473830.audio.action.STOP", null, getApplicationContext(), AudioService.class);
					startService(intent);
				}
				return true;
			case 18:
				if (isPlaylistActive()) {
					audioService.seekTo(0);
					if (audioCacheService != null && playlist != null) {
						AudioItem episode = playlist.getCurrentItem();
						if (episode != null) {
							audioCacheService.setProgress(episode.uri, 0);
						}
					}
					if (getSeekBar() != null && isCurrentPlaying()) {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
				return true;
			case 16:
				if (isCurrentPlaying()) {
					pausePlayback();
				}
				return true;
			default:
				return super.onContextItemSelected(menuItem);
		}
		// The analytics event is logged only after a play request reaches this point.
		getActivityTitleForAnalytics();
		FirebaseTracker.logEvent("Podcast Episode", "Play", "Podcast18271");
		return true;
	}

	/**
	 * Adds an entry only if its id is not already there, so repeated calls cannot create
	 * duplicates.
	 */
	private static void addMenuItem(ContextMenu menu, int id, int titleId) {
		if (menu.findItem(id) == null) {
			menu.add(0, id, 0, titleId);
		}
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_episode_main);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onDestroy() {
		stopBlink();
		super.onDestroy();
	}

	/**
	 * A new launch while this screen is open replaces the intent. The manager's playlist is used
	 * if it has one, and a TRACK_INDEX other than -1 switches the shown episode.
	 */
	@Override
	public void onNewIntent(Intent intent) {
		if (intent != null) {
			setIntent(intent);
			Playlist loadedPlaylist = Podcast18271_PlaylistManager.getLoadedPlaylist();
			if (loadedPlaylist != null) {
				playlist = loadedPlaylist;
			}
			int thisIndex = intent.getIntExtra("TRACK_INDEX", -1);
			if (thisIndex != -1) {
				loadTrack(thisIndex);
			}
		}
	}

	/**
	 * Does nothing unless the playlist has an item at index. Otherwise it adopts the index, fills
	 * every text view, refreshes status, progress and menu, syncs the play state and logs a "Show
	 * Track" event.
	 */
	private void loadTrack(int index) {
		if (playlist != null) {
			String title = "";
			String description = "";
			String publicationDateString = "";

			AudioItem trackInfo = playlist.getItem(index);
			if (trackInfo != null) {
				trackIndex = index;
				title = trackInfo.title;
				description = trackInfo.description;

				if (trackInfo.date != null && trackInfo.date.length() > 0) {
					Date publicationDate = DateParser.parse(trackInfo.date);
					Date now = new Date();
					if (publicationDate != null) {
						// A parsed date becomes a relative span at minute resolution, with
						// abbreviated units and month, measured from now. A date that does not
						// parse is shown as raw text.
						publicationDateString = DateUtils.getRelativeTimeSpanString(publicationDate.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
					} else {
						publicationDateString = trackInfo.date;
					}
				}

				TextView titleText = (TextView) findViewById(R.id.title_text);
				if (titleText != null) {
					titleText.setText(title);
				}

				String trackText = "";
				TextView trackTextView = (TextView) findViewById(R.id.track_text);
				if (trackIndex != -1 && playlist != null) {
					// Shows a one-based position. Index 2 in a 10-item playlist passes 3 and 10 to
					// the x_of_y string.
					trackText = getString(R.string.x_of_y, trackIndex + 1, playlist.size());
					if (trackTextView != null) {
						trackTextView.setText(trackText);
						trackTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (trackTextView != null) {
						trackTextView.setVisibility(View.GONE);
					}
				}

				TextView pubDateText = (TextView) findViewById(R.id.date_text);
				if (publicationDateString != null && publicationDateString.length() > 0) {
					if (pubDateText != null) {
						pubDateText.setText(publicationDateString);
						pubDateText.setVisibility(View.VISIBLE);
					}
				} else {
					if (pubDateText != null) {
						pubDateText.setVisibility(View.GONE);
					}
				}

				TextView descText = (TextView) findViewById(R.id.description_text);
				if (descText != null) {
					// A null description shows the no_description text. An empty one shows as
					// empty.
					descText.setText(description == null ? getString(R.string.no_description) : description);
				}

				TextView artistHeading = (TextView)findViewById(R.id.artist_heading);
				View artistLine = findViewById(R.id.artist_line);
				TextView artistsText = (TextView) findViewById(R.id.artist_text);
				// A null artist counts as empty, which hides the heading, the divider line and the
				// text.
				String artist = trackInfo.artist != null ? trackInfo.artist : "";
				if (artist.length() > 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistsText != null) {
						artistsText.setText(artist);
						artistsText.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if (artistsText != null) {
						artistsText.setVisibility(View.GONE);
					}
				}

				String file = trackInfo.uri;
				updateStatusFor(file);
				// The download bar stays visible only while the cache reports this episode as
				// downloading. Progress broadcasts then keep it updated.
				if (getCacheStatus(file) != CacheState.DOWNLOADING) {
					hideDownloadProgress();
				}

				// The bar maximum is the duration times 1000, the unit used by service positions.
				// A duration of 90 gives a maximum of 90000. When the duration is 0 or less, the
				// maximum and total time stay as they were.
				if (trackInfo.duration > 0) {
					setTotalTime(TimeFormatter.formatDuration(trackInfo.duration));
					SeekBar seekBar = getSeekBar();
					if (seekBar != null) {
						seekBar.setMax(trackInfo.duration * 1000);
					}
				}
				// The stored position is restored first. syncPlaybackState then overrides the
				// display when the service is on this track.
				restoreProgress(file);

				updateGotoItem();
				updateMenuItems();
				syncPlaybackState();

				getActivityTitleForAnalytics();
				// The event category names the podcast through analyticsId, and the label is the
				// episode title.
				FirebaseTracker.logEvent("Podcast (" + ActivityIdResolver.getName(this, analyticsId) + ")", "Show Track", title);
			}
		}
	}

	/**
	 * Shown only while the service holds this playlist and the playlist's current track is not the
	 * one on screen. The menu is rebuilt only when the visibility actually changes.
	 */
	private void updateGotoItem() {
		if (gotoCurrentItem != null) {
			boolean visible = gotoCurrentItem.isVisible();
			boolean wantVisible = audioService != null && trackIndex != -1 && isPlaylistActive() && !isCurrentTrack();
			if (visible != wantVisible) {
				gotoCurrentItem.setVisible(wantVisible);
				supportInvalidateOptionsMenu();
			}
		}
	}

	/**
	 * Download and cancel items apply only to remote episodes not yet in the cache, delete to
	 * cached ones. Each visibility change triggers a single menu rebuild at the end.
	 */
	private void updateMenuItems() {
		boolean invalidateMenu = false;
		if (audioCacheService != null && playlist != null) {
			AudioItem item;
			boolean isDownloadable = false;

			String fileToDownload = getCurrentFile();
			item = playlist.getItem(trackIndex);
			if (item != null && item.isRemote() && !audioCacheService.isCached(fileToDownload)) {
				isDownloadable = true;
			}
			if (downloadItem != null) {
				boolean visible = downloadItem.isVisible();
				boolean wantVisible = isDownloadable && canDownload(fileToDownload);
				if (visible != wantVisible) {
					downloadItem.setVisible(wantVisible);
					invalidateMenu = true;
				}
			}
			if (cancelDownloadItem != null) {
				boolean visible = cancelDownloadItem.isVisible();
				boolean wantVisible = isDownloadable && isQueuedOrDownloading(fileToDownload);
				if (visible != wantVisible) {
					cancelDownloadItem.setVisible(wantVisible);
					invalidateMenu = true;
				}
			}
			if (deleteItem != null) {
				boolean visible = deleteItem.isVisible();
				boolean wantVisible = item != null && item.isRemote() && audioCacheService.isCached(getCurrentFile());
				if (visible != wantVisible) {
					deleteItem.setVisible(wantVisible);
					invalidateMenu = true;
				}
			}
		} else {
			// Without a cache service or playlist, all three items are hidden. A rebuild happens
			// only if one of them was visible.
			if (downloadItem != null && downloadItem.isVisible()) {
				downloadItem.setVisible(false);
				invalidateMenu = true;
			}
			if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
				cancelDownloadItem.setVisible(false);
				invalidateMenu = true;
			}
			if (deleteItem != null && deleteItem.isVisible()) {
				deleteItem.setVisible(false);
				invalidateMenu = true;
			}
		}

		if (invalidateMenu) {
			supportInvalidateOptionsMenu();
		}
	}

	/**
	 * True when the bound service holds a playlist that isSamePlaylist accepts as this one,
	 * whatever track it is on.
	 */
	private boolean isPlaylistActive() {
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * Compares with the playlist's own current index, not with the service's, and does not need
	 * the service.
	 */
	private boolean isCurrentTrack() {
		return playlist != null && playlist.getCurrentIndex() == trackIndex;
	}

	/**
	 * Stricter than isPlaylistActive: the service must also be positioned on the shown track. It
	 * does not check whether audio is actually playing.
	 */
	private boolean isCurrentPlaying() {
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentIndex == trackIndex;
	}

	/**
	 * Null and empty strings never count as the current file.
	 */
	private boolean isCurrentFile(String file) {
		return file != null && file.length() > 0 && file.equals(getCurrentFile());
	}

	/**
	 * Chooses how to play the shown track. Local files, resources and live streams play directly.
	 * A remote episode plays from the cache if cached, streams in STREAM mode, and otherwise is
	 * downloaded first, with playback starting only from the download.
	 */
	private void playCurrentTrack(PlayerType playerType) {
		if (playlist != null && playlist.isValidIndex(trackIndex)) {
			if (audioService != null) {
				// The playlist is handed to the service before any intent, so the TRACK_INDEX in
				// the intent refers to this playlist.
				audioService.setPlaylist(playlist);
				audioService.playerType = 2;
				audioService.setActive(true);
			}
			AudioItem episode = playlist.getItem(trackIndex);
			if (episode != null) {
				int seekTo;
				Intent intent;
				if (episode.isLocalFile() || episode.isAsset() || episode.type.isLiveStream()) {
					intent = new Intent("com.mivorio.dev430593.app473830.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
					intent.putExtra("com.mivorio.dev430593.app473830.extra.TRACK_INDEX", trackIndex);
					intent.putExtra("com.mivorio.dev430593.app473830.extra.PLAYER_TYPE", 2);
					// Playback starts where the seek bar stands. That position is also stored for
					// the episode so it survives leaving the screen.
					seekTo = getSeekPosition();
					intent.putExtra("com.mivorio.dev430593.app473830.extra.SEEK_TO", seekTo);
					if (audioCacheService != null) {
						audioCacheService.setProgress(episode.uri, seekTo);
					}
					showStatus(CacheState.PLAYING);
					startAndBind(intent);
				} else if (!episode.type.isLiveStream() && episode.isRemote()) {
					if (audioCacheService != null) {
						if (audioCacheService.isCached(episode.uri)) {
							intent = new Intent("com.mivorio.dev430593.app473830.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
							intent.putExtra("com.mivorio.dev430593.app473830.extra.TRACK_INDEX", trackIndex);
							intent.putExtra("com.mivorio.dev430593.app473830.extra.PLAYER_TYPE", 2);
							seekTo = getSeekPosition();
							intent.putExtra("com.mivorio.dev430593.app473830.extra.SEEK_TO", seekTo);
							audioCacheService.setProgress(episode.uri, seekTo);
							// Shows STREAMING only when the service is already on this file and
							// reports streaming. Otherwise it shows PLAYING.
							showStatus(audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isStreaming() ? CacheState.STREAMING : CacheState.PLAYING);
							startAndBind(intent);
						} else if (playerType == PlayerType.STREAM) {
							intent = new Intent("com.mivorio.dev430593.app473830.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
							intent.putExtra("com.mivorio.dev430593.app473830.extra.TRACK_INDEX", trackIndex);
							intent.putExtra("com.mivorio.dev430593.app473830.extra.PLAYER_TYPE", 2);
							seekTo = getSeekPosition();
							intent.putExtra("com.mivorio.dev430593.app473830.extra.SEEK_TO", seekTo);
							audioCacheService.setProgress(episode.uri, seekTo);
							// Shows PLAYING when the service is already on this file and playing
							// it from the cache. Otherwise it shows STREAMING.
							showStatus((audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isPlayingFromCache()) ? CacheState.PLAYING : CacheState.STREAMING);
							startAndBind(intent);
						} else if (canDownload(episode.uri)) {
							String url = episode.uri;
							if (url != null && url.length() > 0) {
								// Downloads need external storage. Without it, the only result is
								// a toast.
								if (StorageUtils.isExternalStorageAvailable()) {
									seekTo = getSeekPosition();
									audioCacheService.setProgress(episode.uri, seekTo);
									if (!audioCacheService.download(url, true)) {
										Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
									}
								} else {
									Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
								}
							}
						}
					} else {
						Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
					}
				}
			}
		}
	}

	private int getSeekPosition() {
		// 0 means no seek bar, or a bar at its start. Either way playback begins from the start.
		int seekTo = 0;
		SeekBar seekBar = getSeekBar();
		if (seekBar != null) {
			seekTo = seekBar.getProgress();
		}
		return seekTo;
	}

	private void pausePlayback() {
		// A pause is sent only when the service is on this exact track. That keeps the button from
		// pausing a different episode.
		boolean setPaused = false;
		if (audioService != null && playlist != null) {
			boolean playlistMatches = playlist.isSamePlaylist(audioService.getPlaylist());
			if (playlistMatches && audioService.currentIndex == trackIndex) {
				setPaused = true;
			}
		}

		if (setPaused) {
			if (audioCacheService != null) {
				// The cache state is marked PAUSED before the PAUSE intent, so status queries
				// already answer PAUSED before the service confirms.
				audioCacheService.setState(getCurrentFile(), CacheState.PAUSED);
			}
			Intent pauseIntent = new Intent("com.mivorio.dev430593.app473830.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
			startService(pauseIntent);
		}
	}

	/**
	 * Makes the buttons, blink and status match the service. It follows the same per-state steps
	 * as the STATE_CHANGED broadcast, so the screen looks the same whether it learns the state on
	 * load or by broadcast.
	 */
	private void syncPlaybackState() {
		// The service is busy with another track or playlist, or with nothing. This screen shows a
		// play button and a blinking time.
		if (audioService != null && !isCurrentPlaying()) {
			updatePlayButtons(false);
			startBlink();
		} else if (audioService != null) {
			boolean isPlaying = audioService.isPlaying();
			updatePlayButtons(isPlaying);
			CacheState state;
			PlaybackState playbackState = audioService.getState();
			if (playbackState == PlaybackState.Playing) {
				updateSeekBar();
				startBlink();
				// A known cache state such as STREAMING or DOWNLOADED wins. PLAYING is only the
				// default when the cache knows nothing (NONE).
				state = resolveCacheStatus(getCurrentFile(), CacheState.PLAYING);
				showStatus(state);
			} else if (playbackState == PlaybackState.Paused) {
				stopBlink();
				showStatus(CacheState.PAUSED);
			} else if (playbackState == PlaybackState.Stopped) {
				resetProgress();
				startBlink();
				state = resolveCacheStatus(getCurrentFile(), CacheState.STOPPED);
				showStatus(state);
			} else if (playbackState == PlaybackState.Preparing) {
				startBlink();
				if (playlist != null) {
					AudioItem episode = playlist.getItem(trackIndex);
					// "Buffering" is shown only for a remote episode that must come over the
					// network, meaning one not in the cache or with no cache service to ask.
					if (episode != null && episode.isRemote() && (audioCacheService == null || !audioCacheService.isCached(episode.uri))) {
						showStatusText(getString(R.string.buffering));
					}
				}
			}
		}
	}

	private boolean isDownloading(String file) {
		if (audioCacheService == null) {
			return false;
		}
		CacheState state = audioCacheService.getState(file);
		return state == CacheState.DOWNLOADING;
	}

	private boolean isQueuedOrDownloading(String file) {
		if (audioCacheService == null) {
			return false;
		}
		CacheState state = audioCacheService.getState(file);
		return state == CacheState.QUEUED || state == CacheState.DOWNLOADING;
	}

	/**
	 * Allows a download unless the file is queued, downloading, downloaded or playing. NONE,
	 * STREAMING and PAUSED all allow it. An unbound cache service never allows it.
	 */
	private boolean canDownload(String file) {
		if (audioCacheService == null) {
			return false;
		}
		CacheState state = audioCacheService.getState(file);
		return state != CacheState.QUEUED && state != CacheState.DOWNLOADING && state != CacheState.DOWNLOADED && state != CacheState.PLAYING;
	}

	private void showStatus(CacheState state) {
		if (statusView == null) {
			statusView = (TextView) findViewById(R.id.status_text);
		}
		if (statusView != null) {
			// STOPPED and READY clear the status line. Every other state shows its own label.
			if (state == CacheState.STOPPED || state == CacheState.READY) {
				statusView.setText("");
			} else {
				statusView.setText(state.getLabel(this));
			}
		}
	}

	/**
	 * For example, NONE with a default of STOPPED gives STOPPED, while DOWNLOADED stays
	 * DOWNLOADED.
	 */
	private CacheState resolveCacheStatus(String file, CacheState defaultStatus) {
		CacheState status = getCacheStatus(file);
		if (status == CacheState.NONE) {
			status = defaultStatus;
		}
		return status;
	}

	private void showStatusText(String status) {
		if (statusView == null) {
			statusView = (TextView) findViewById(R.id.status_text);
		}
		if (statusView != null) {
			statusView.setText(status);
		}
	}

	private void hideDownloadProgress() {
		if (downloadProgress == null) {
			downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
		}
		if (downloadProgress != null) {
			downloadProgress.setVisibility(View.GONE);
		}
	}

	/**
	 * Caches the view on first use. startBlink and stopBlink rely on that, since they act only
	 * once timeCurrentView is set.
	 */
	private void setCurrentTime(String timeString) {
		if (timeCurrentView == null) {
			timeCurrentView = (TextView) findViewById(R.id.time_current);
		}
		if (timeCurrentView != null) {
			timeCurrentView.setText(timeString);
		}
	}

	private void setTotalTime(String timeString) {
		if (timeTotalView == null) {
			timeTotalView = (TextView) findViewById(R.id.time_total);
		}
		if (timeTotalView != null) {
			timeTotalView.setText(timeString);
		}
	}

	/**
	 * Stops the timer and makes sure the time is left visible, whatever the last tick did.
	 */
	private void stopBlink() {
		if (blinker != null) {
			blinker.stop();
		}
		if (timeCurrentView != null) {
			timeCurrentView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Only one of the two buttons is visible at a time. The surrounding button area gets the
	 * listener for the action of the visible button, so tapping anywhere in it acts like that
	 * button.
	 */
	private void updatePlayButtons(boolean isPlaying) {
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (buttonsView == null) {
			buttonsView = findViewById(R.id.buttons);
		}
		if (buttonsView != null) {
			buttonsView.setOnClickListener(isPlaying ? pauseClickListener : playClickListener);
		}
		if (playButton != null) {
			playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
		}
		if (pauseButton != null) {
			pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * Does nothing until timeCurrentView has been found, for example by an earlier setCurrentTime.
	 */
	private void startBlink() {
		if (blinker != null && timeCurrentView != null) {
			blinker.start();
			timeCurrentView.setVisibility(View.VISIBLE);
		}
	}

	private void resetProgress() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTime("0:00");
	}

	/**
	 * Always looks the bar up again, unlike getSeekBar. While the service is prepared on this
	 * track, it takes the maximum, position and total from the service and starts the 1000 ms
	 * updater if playing. Otherwise it shows the position stored in the cache. A new change
	 * listener is installed on every call.
	 */
	private void updateSeekBar() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null && audioService != null) {
			boolean isPlayingCurrentItem = (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentIndex == trackIndex);
			if (audioService.isPrepared() && isPlayingCurrentItem) {
				seekBar.setMax(audioService.getDuration());
				String timeString;
				int time = audioService.getPosition();
				if (time > 0) {
					seekBar.setProgress(time);
					timeString = TimeFormatter.formatTime(time);
				} else {
					seekBar.setProgress(0);
					timeString = "0:00";
				}
				setCurrentTime(timeString);
				time = audioService.getDuration();
				if (time > 0) {
					timeString = TimeFormatter.formatTime(time);
				} else {
					timeString = "0:00";
				}
				setTotalTime(timeString);
				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000);
				}
			} else {
				// This branch leaves the bar maximum and total time as loadTrack set them. Only
				// the position changes.
				AudioItem item = null;
				if (playlist != null) {
					item = playlist.getItem(trackIndex);
				}
				if (audioCacheService != null && item != null) {
					String timeString;
					int time = audioCacheService.getProgress(item.uri);
					if (time > 0) {
						seekBar.setProgress(time);
						timeString = TimeFormatter.formatTime(time);
					} else {
						seekBar.setProgress(0);
						timeString = "0:00";
					}
					setCurrentTime(timeString);
				} else {
					seekBar.setProgress(0);
				}
			}

			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {
				}

				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {
				}

				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					// Only user drags matter. Updates made in code through setProgress pass
					// fromUser false and are ignored here.
					if (fromUser && audioService != null) {
						boolean isPlayingCurrentItem = (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentIndex == trackIndex);
						if (isPlayingCurrentItem) {
							// The service is moved only when it is on this track. The stored
							// position is updated either way, so a later play starts from the
							// dragged spot.
							audioService.seekTo(progress);
						}

						setCurrentTime(TimeFormatter.formatTime(progress));
						if (audioCacheService != null) {
							audioCacheService.setProgress(getCurrentFile(), progress);
						}
					}
				}
			});

			// Recomputed after the listener is set. This is the outer isPlayingCurrentItem, not
			// the one inside the listener.
			boolean isPlaying = audioService.isPlaying() && isPlayingCurrentItem;
			updatePlayButtons(isPlaying);
		}
	}

	/**
	 * Finds the bar on first use. onStop clears the field, so the next call after a restart finds
	 * it again.
	 */
	private SeekBar getSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		return seekBar;
	}

	/**
	 * With no position saved (0) the bar returns to the start. Nothing changes when the cache
	 * service is not bound.
	 */
	private void restoreProgress(String file) {
		if (audioCacheService != null) {
			int progress = audioCacheService.getProgress(file);
			if (progress > 0) {
				SeekBar seekBar = getSeekBar();
				if (seekBar != null) {
					seekBar.setProgress(progress);
					setCurrentTime(TimeFormatter.formatTime(progress));
				}
			} else {
				resetProgress();
			}
		}
	}

	/**
	 * With no cache service, the status line keeps its old text.
	 */
	private void updateStatusFor(String file) {
		if (audioCacheService != null) {
			CacheState state = audioCacheService.getState(file);
			showStatus(state);
		}
	}

	/**
	 * Starting the service keeps it running independently of this binding. It binds only when no
	 * connection exists yet; otherwise the seek bar is refreshed right away from the bound
	 * service.
	 */
	private void startAndBind(Intent serviceIntent) {
		startService(serviceIntent);
		if (!serviceBound) {
			serviceBindRequested = true;
			bindService(serviceIntent, audioConnection, Context.BIND_AUTO_CREATE);
		} else {
			updateSeekBar();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onSaveInstanceState(Bundle state) {
		super.onSaveInstanceState(state);
		// The next onCreate reads this key and reselects the track after recreation.
		state.putInt("Track", trackIndex);
	}

	/**
	 * Picks the track first, from the restored index or the intent. It then binds both services
	 * and registers the receivers. updateSeekBar comes last, so it runs with whichever references
	 * are already there; the connections refresh the screen again once they arrive.
	 */
	@Override
	public void onStart() {
		super.onStart();
		if (playlist == null) {
			playlist = Podcast18271_PlaylistManager.getLoadedPlaylist();
		}
		if (playlist != null) {
			int thisIndex;
			if (trackIndex != -1) {
				thisIndex = trackIndex;
				loadTrack(thisIndex);
			} else {
				Intent intent = getIntent();
				if (intent != null) {
					thisIndex = intent.getIntExtra("TRACK_INDEX", -1);
					if (thisIndex != -1) {
						loadTrack(thisIndex);
					}
				}
			}
		}

		playMode = PodcastPreferences.getDefaultPlayMode(this);

		// Bound but not started with START, so this binding alone does not keep the playback
		// service running after onStop.
		if (!serviceBound && !serviceBindRequested) {
			serviceBindRequested = true;
			Intent serviceIntent = new Intent("com.mivorio.dev430593.app473830.audio.action.START", null, getApplicationContext(), AudioService.class);
			serviceIntent.putExtra("com.mivorio.dev430593.app473830.extra.PLAYER_TYPE", 2);
			bindService(serviceIntent, audioConnection, Context.BIND_AUTO_CREATE);
		}

		// The cache service is both started and bound, so it keeps running after onStop unbinds.
		// BIND_IMPORTANT asks the system to treat it as important as this client.
		if (!cacheBound && !cacheBindRequested) {
			cacheBindRequested = true;
			Intent cacheServiceIntent = new Intent("com.mivorio.dev430593.app473830.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
			startService(cacheServiceIntent);
			bindService(cacheServiceIntent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
		} else if (cacheBound && audioCacheService != null) {
			audioCacheService.selectFile("audio_cache.dat");
			audioCacheService.preload("Podcast18271_cache.dat");
		}

		// Each receiver is registered once per start. onStop unregisters it and sets the field
		// back to null, which allows registration on the next start.
		if (audioServiceReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev430593.app473830.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.mivorio.dev430593.app473830.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.mivorio.dev430593.app473830.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.mivorio.dev430593.app473830.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.mivorio.dev430593.app473830.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
			}
		}

		if (fileDownloaderReceiver == null) {
			final IntentFilter filter = new IntentFilter("com.mivorio.dev430593.app473830.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.mivorio.dev430593.app473830.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.mivorio.dev430593.app473830.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev430593.app473830.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			fileDownloaderReceiver = new FileDownloaderReceiver();
			if (fileDownloaderReceiver != null) {
				broadcastManager.registerReceiver(fileDownloaderReceiver, filter);
			}
		}

		if (audioCacheReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev430593.app473830.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("com.mivorio.dev430593.app473830.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("com.mivorio.dev430593.app473830.AudioCache.broadcast.LOADED");
			filter.addAction("com.mivorio.dev430593.app473830.AudioCache.broadcast.DOWNLOADING");
			filter.addAction("com.mivorio.dev430593.app473830.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addAction("com.mivorio.dev430593.app473830.AudioCache.broadcast.DELETED");
			filter.addAction("com.mivorio.dev430593.app473830.AudioCache.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev430593.app473830.AudioCache.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioCacheReceiver = new AudioCacheServiceReceiver();
			if (audioCacheReceiver != null) {
				broadcastManager.registerReceiver(audioCacheReceiver, filter);
			}
		}

		// With neither service bound yet, this only looks up the seek bar.
		updateSeekBar();
	}

	@Override
	public void onStop() {
		super.onStop();

		// Asks the cache service to save before the reference is dropped below.
		AudioCacheService.requestSave(this, audioCacheService);

		if (serviceBound || serviceBindRequested) {
			// Unbinds even if only a request was pending. Both flags are then reset so the next
			// onStart binds afresh.
			unbindService(audioConnection);
			serviceBound = false;
			serviceBindRequested = false;
			audioService = null;
		}
		if (cacheBound || cacheBindRequested) {
			unbindService(cacheConnection);
			cacheBound = false;
			cacheBindRequested = false;
			audioCacheService = null;
		}

		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (fileDownloaderReceiver != null) {
			broadcastManager.unregisterReceiver(fileDownloaderReceiver);
			fileDownloaderReceiver = null;
		}
		if (audioCacheReceiver != null) {
			broadcastManager.unregisterReceiver(audioCacheReceiver);
			audioCacheReceiver = null;
		}

		// The view references are cleared so the next start looks them up again instead of holding
		// on to old views.
		statusView = null;
		seekBar = null;
	}

	/**
	 * Handles playback broadcasts. State and position changes are applied only when they concern
	 * the track on screen, and the screen follows track changes within this playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			CacheState state;
			if ("com.mivorio.dev430593.app473830.broadcast.STATE_CHANGED".equals(action)) {
				String newState = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.STATE");
				int playerType = intent.getIntExtra("com.mivorio.dev430593.app473830.extra.PLAYER_TYPE", 0);
				AudioItem episode = (AudioItem) intent.getParcelableExtra("com.mivorio.dev430593.app473830.extra.CURRENT_ITEM");
				// Applies the new state only when player type 2 sent it, the playlist's current
				// index is the shown track, and the broadcast item matches the playlist's current
				// item.
				if (playerType == 2 && playlist != null && episode != null && playlist.getCurrentIndex() == trackIndex && episode.isSameAs(playlist.getCurrentItem())) {
					// The state text must name a PlaybackState constant. valueOf throws for an
					// unknown or null name.
					PlaybackState audioState = PlaybackState.valueOf(newState);
					boolean isPlaying = (audioState == PlaybackState.Playing);
					updatePlayButtons(isPlaying);
					if (audioState == PlaybackState.Playing) {
						updateSeekBar();
						startBlink();
						state = resolveCacheStatus(getCurrentFile(), CacheState.PLAYING);
						showStatus(state);
					} else if (audioState == PlaybackState.Paused) {
						stopBlink();
						showStatus(CacheState.PAUSED);
					} else if (audioState == PlaybackState.Stopped) {
						resetProgress();
						startBlink();
						state = resolveCacheStatus(getCurrentFile(), CacheState.STOPPED);
						showStatus(state);
					} else if (audioState == PlaybackState.Preparing) {
						startBlink();
						if (playlist != null) {
							AudioItem item = playlist.getItem(trackIndex);
							if (item != null && item.isRemote() && (audioCacheService == null || !audioCacheService.isCached(item.uri))) {
								showStatusText(getString(R.string.buffering));
							}
						}
					}

					if (audioState == PlaybackState.Playing) {
						updateGotoItem();
					}
				} else {
					resetProgress();
					updatePlayButtons(false);
					startBlink();
				}
			} else if ("com.mivorio.dev430593.app473830.broadcast.POSITION_CHANGED".equals(action)) {
				String file = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.FILE");
				// Only positions for the shown file are applied. Each one is also stored, so the
				// last known position survives after playback stops.
				if (isCurrentFile(file)) {
					int position = intent.getIntExtra("com.mivorio.dev430593.app473830.extra.SEEK_POSITION", 0);
					SeekBar seekBar = getSeekBar();
					if (seekBar != null) {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.formatTime(position));
					}
					if (audioCacheService != null) {
						audioCacheService.setProgress(file, position);
					}
				}
			} else if ("com.mivorio.dev430593.app473830.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// The episode screen shows no now-playing text.
			} else if ("com.mivorio.dev430593.app473830.broadcast.TRACK_CHANGED".equals(action)) {
				int index = intent.getIntExtra("com.mivorio.dev430593.app473830.extra.TRACK_INDEX", -1);
				// Follows the service when it moves to another track of this playlist, so this
				// screen always shows what is playing.
				if (index != trackIndex && isPlaylistActive()) {
					loadTrack(index);
				}
			} else if ("com.mivorio.dev430593.app473830.broadcast.ERROR".equals(action)) {
				// The error is shown only while the service is bound.
				if (audioService != null) {
					showStatus(CacheState.ERROR);
				}
			}
		}
	}

	/**
	 * Shows download progress, cancellation and errors for the shown episode's file only.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev430593.app473830.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String from = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.FROM_URI");
				if (from != null && from.length() > 0 && from.equals(getCurrentFile())) {
					long progress = intent.getLongExtra("com.mivorio.dev430593.app473830.extra.PROGRESS_BYTES", 0);
					long total = intent.getLongExtra("com.mivorio.dev430593.app473830.extra.TOTAL_BYTES", 0);
					// With a known total, both byte counts go through toProgressUnits for the
					// progress bar. The bar hides once the current count reaches the total.
					if (total > 0) {
						String statusText = TimeFormatter.formatProgress(context, progress, total, context.getString(R.string.downloading_x_of_y_bytesize));
						showStatusText(statusText);
						int currentK = TimeFormatter.toProgressUnits(progress);
						int totalK = TimeFormatter.toProgressUnits(total);
						if (downloadProgress == null) {
							downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
						}
						if (downloadProgress != null) {
							downloadProgress.setMax(totalK);
							downloadProgress.setProgress(currentK);
							downloadProgress.setVisibility(currentK < totalK ? View.VISIBLE : View.GONE);
						}
					} else {
						// An unknown total of 0 or less gives only a byte count in the status
						// line, with no bar update.
						String statusText = TimeFormatter.formatProgress(context, progress, context.getString(R.string.downloading_x_bytesize));
						showStatusText(statusText);
					}
					// Menu items are refreshed on each progress event, so download and cancel
					// follow the cache state during the download.
					updateMenuItems();
				}
			} else if ("com.mivorio.dev430593.app473830.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String from = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.FROM_URI");
				if (from != null && from.length() > 0 && from.equals(getCurrentFile())) {
					showStatus(CacheState.CANCELLED);
					hideDownloadProgress();
					updateMenuItems();
				}
			} else if ("com.mivorio.dev430593.app473830.FileDownloader.broadcast.ERROR".equals(action)) {
				String from = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.FROM_URI");
				if (from != null && from.length() > 0 && from.equals(getCurrentFile())) {
					String errorMessage = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.ERROR_MESSAGE");
					if (errorMessage != null && errorMessage.length() > 0) {
						showStatusText(context.getString(R.string.error_message, errorMessage));
					} else {
						showStatus(CacheState.ERROR);
					}
					hideDownloadProgress();
					updateMenuItems();
				}
			}
		}
	}

	/**
	 * Follows cache service events for the shown episode's file, plus cache-file load events. It
	 * updates the status line, the download bar and the menu items.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(final Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev430593.app473830.AudioCache.broadcast.DOWNLOADING".equals(action)) {
				String from = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.FROM_URI");
				// Only the menu changes. The download and cancel items follow the new state.
				if (from != null && from.length() > 0 && from.equals(getCurrentFile())) {
					updateMenuItems();
				}
			} else if ("com.mivorio.dev430593.app473830.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.mivorio.dev430593.app473830.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				String from = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.FROM_URI");
				if (from != null && from.length() > 0 && from.equals(getCurrentFile())) {
					hideDownloadProgress();
					updateMenuItems();
					showStatus(CacheState.DOWNLOADED);
					// Stores the service's position together with the DOWNLOADED state in one
					// call; -1 stands for "no service bound or on another track", and then only
					// the state is set.
					if (audioCacheService != null && playlist != null) {
						// -1 marks "no position to store". That happens when the service is
						// unbound or on another track; only the DOWNLOADED state is then set.
						int position = -1;
						if (audioService != null && isCurrentPlaying()) {
							position = audioService.getPosition();
						}
						if (position != -1) {
							audioCacheService.setProgressState(from, position, CacheState.DOWNLOADED);
						} else {
							audioCacheService.setState(from, CacheState.DOWNLOADED);
						}
					}
				}
			} else if ("com.mivorio.dev430593.app473830.AudioCache.broadcast.DELETED".equals(action)) {
				String from = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.FROM_URI");
				if (from != null && from.length() > 0 && from.equals(getCurrentFile())) {
					// The deleted text stays for 4500 ms. After that, the status line returns to
					// the playback state or the cache state, and the menu is refreshed.
					showStatusText(context.getString(R.string.status_deleted));
					if (handler != null) {
						Runnable r = new Runnable() {

							@Override
							public void run() {
								// Without a service, or when it neither plays nor pauses, the
								// cache state for the file is shown. That happens only when the
								// cache service is still bound at that moment.
								if (audioService == null) {
									if (audioCacheService != null) {
										showStatus(audioCacheService.getState(getCurrentFile()));
									}
								} else {
									if (audioService.isPlaying()) {
										showStatus(CacheState.PLAYING);
									} else if (audioService.isPaused()) {
										showStatus(CacheState.PAUSED);
									} else {
										if (audioCacheService != null) {
											showStatus(audioCacheService.getState(getCurrentFile()));
										}
									}
								}
								updateMenuItems();
							}

						};
						handler.postDelayed(r, 4500);
					}
					Toast.makeText(Podcast18271_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
				}
			} else if ("com.mivorio.dev430593.app473830.AudioCache.broadcast.CANCELLED".equals(action)) {
				String from = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.FROM_URI");
				if (from != null && from.length() > 0 && from.equals(getCurrentFile())) {
					showStatus(CacheState.CANCELLED);
					updateMenuItems();
				}
			} else if ("com.mivorio.dev430593.app473830.AudioCache.broadcast.ERROR".equals(action)) {
				String from = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.FROM_URI");
				if (from != null && from.length() > 0 && from.equals(getCurrentFile())) {
					String errorMessage = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.ERROR_MESSAGE");
					if (errorMessage != null && errorMessage.length() > 0) {
						showStatusText(context.getString(R.string.error_message, errorMessage));
					} else {
						showStatus(CacheState.ERROR);
					}
					updateMenuItems();
				}
			} else if ("com.mivorio.dev430593.app473830.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				// This action carries the file under FILE, not FROM_URI.
				String from = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.FILE");
				if (from != null && from.length() > 0 && from.equals(getCurrentFile())) {
					String statusText = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.STATUS");
					if (statusText != null) {
						// The status text must name a CacheState constant. valueOf throws for any
						// other name.
						CacheState state = CacheState.valueOf(statusText);
						showStatus(state);
						updateMenuItems();
					}
				}
			} else if ("com.mivorio.dev430593.app473830.AudioCache.broadcast.LOADED".equals(action)) {
				String cacheFileName = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.FILENAME");
				// Only the two cache files this screen selects and preloads trigger a menu
				// refresh.
				if (cacheFileName != null && (cacheFileName.equals("audio_cache.dat") || cacheFileName.equals("Podcast18271_cache.dat"))) {
					updateMenuItems();
				}
			}
		}
	}

	final class PlayClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			// Plays with the preferred mode, then logs the same play analytics event as the
			// context menu entries.
			playCurrentTrack(playMode);

			getActivityTitleForAnalytics();
			FirebaseTracker.logEvent("Podcast Episode", "Play", "Podcast18271");
		}
	}

	final class PauseClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			// Has effect only when the service is on the shown track.
			pausePlayback();
		}
	}

}
