/*
 * Shows one podcast episode from a playlist and lets the user play, pause, stop, rewind, stream,
 * download, cancel or delete it. In onStart the activity binds to AudioService for playback and to
 * AudioCacheService for cached files, stored progress and per-URL cache states; it also registers
 * three local broadcast receivers. onStop saves the cache, drops both bindings and unregisters the
 * receivers. The shared state is playlist plus trackIndex, which getCurrentUrl turns into the
 * episode URI; most cache and download broadcasts are ignored unless their URI equals it.
 * showTrack fills the views, restores stored progress and then lets syncWithService apply the live
 * player state, while menus and status text are recomputed from cache state as broadcasts arrive.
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

import java.util.Date;

public class Podcast19870_Episode extends MivorioActivity {

	/**
	 * Bound cache service, set in audioCacheServiceConnection and cleared on disconnect or in
	 * onStop. Many actions fall back to sending an explicit intent to AudioCacheService while it
	 * is null.
	 */
	private AudioCacheService audioCacheService;

	/**
	 * True once the cache connection has delivered a binder; onStart uses it together with
	 * audioCacheBinding to avoid binding twice.
	 */
	private boolean audioCacheBound;

	/**
	 * Set as soon as bindService is requested, before any callback, so a second onStart does not
	 * issue another bind; onStop unbinds when either flag is set and then clears both.
	 */
	private boolean audioCacheBinding;

	/**
	 * Gates the download entries in the context menu and the options menu; being static, one value
	 * is shared by every instance of this activity.
	 */
	private static boolean downloadEnabled;

	/**
	 * On connect it unwraps the service, selects and preloads the two cache files, and shows the
	 * current track's cache status. It restores the stored progress only when the audio service is
	 * not already positioned on this track, so a live position is not overwritten.
	 */
	private ServiceConnection audioCacheServiceConnection = new ServiceConnection() {

		public void onServiceConnected(ComponentName className, IBinder binder) {
			ServiceBinder serviceBinder = (ServiceBinder) binder;
			// The reference can yield null; the null check below skips all setup in that case.
			audioCacheService = (AudioCacheService) serviceBinder.serviceReference.get();
			audioCacheBound = true;

			if (audioCacheService != null) {
				// The same selectFile/preload pair is issued from onStart when the service is
				// already bound; a LOADED broadcast naming either file later triggers
				// updateMenuItems.
				audioCacheService.selectFile("audio_cache.dat");
				audioCacheService.preload("Podcast19870_cache.dat");

				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null) {
						updateCacheStatus(audioItem.uri);
						// True only when the audio service holds the same playlist and sits at
						// this trackIndex; in that case the seek bar already follows playback.
						boolean fromPlaylist = (audioService != null &&
							playlist.isSamePlaylist(audioService.getPlaylist()) &&
							audioService.currentIndex == trackIndex);

						if (!fromPlaylist) {
							restoreCachedProgress(audioItem.uri);
						}
					}

					// Runs after the status update so the download, cancel and delete entries
					// reflect the cache state that has just become readable.
					updateMenuItems();
				}
			}
		}

		public void onServiceDisconnected(ComponentName name) {
			audioCacheBound = false;
			audioCacheService = null;
		}
	};

	/**
	 * Assigned in onCreate; it must exist before onStart registers the receivers.
	 */
	private LocalBroadcastManager localBroadcastManager;

	/**
	 * Set when a bind to AudioService is requested, either from onStart or from startAudioService,
	 * and cleared in onStop.
	 */
	private boolean serviceBinding;

	/**
	 * Bound playback service, or null before connecting and after onStop or disconnect; nearly
	 * every playback check starts with a null test on it.
	 */
	private AudioService audioService;

	private boolean serviceBound;

	/**
	 * Shared by all instances and used only by isParentReachable.
	 */
	private static ParentChecker helper = new ParentChecker();

	/**
	 * Created with the activity, so it posts to the thread that built it; used for the delayed
	 * status restore after a delete.
	 */
	private final Handler handler = new Handler();

	/**
	 * -1 means not yet resolved; onCreate resolves it once, and showTrack passes it to
	 * ActivityIdResolver.getName for the analytics event name.
	 */
	int analyticsId = -1;

	/**
	 * Called when the activity is first created.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The base onCreate runs before any view lookup here, so the content view from
		// setContentView is expected to be in place by the time findViewById is called.
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Podcast19870_activity_title);

		// Since our music controls are displayed in a stub, we need
		// to inflate that stub.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		// The stub exists only until it is inflated, so on a layout without it this block is
		// skipped.
		if (stub != null) {
			stub.setLayoutResource(R.layout.episode_controls);
			// With View.NO_ID the inflated root keeps the id from its own layout.
			stub.setInflatedId(View.NO_ID);
			// If inflation yields no view, the stub is hidden so it takes no space.
			if (stub.inflate() == null) {
				stub.setVisibility(View.GONE);
			}
		}

		// Buttons are looked up only if not already cached. Registering them for context menus
		// makes a long press open onCreateContextMenu.
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(playClickListener);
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

		// The class-name string is passed to the resolver as given; the id is reused for analytics
		// in showTrack.
		if (analyticsId == -1) {
			analyticsId = ActivityIdResolver.resolve(this, "com.mivorio.dev430593.app473830.Podcast19870");
		}

		// Bundle.getInt returns 0 when "Track" is missing; onSaveInstanceState stores -1 if no
		// track was ever shown. onStart shows the restored index once a playlist is available.
		if (savedInstanceState != null) {
			trackIndex = savedInstanceState.getInt("Track");
			if (playlist != null && trackIndex != -1) {
				showTrack(trackIndex);
			}
		}

		// Falls back to the launching intent's TRACK_INDEX extra, with -1 as the default;
		// showTrack ignores indices that have no item.
		if (playlist != null && trackIndex == -1) {
			Intent intent = getIntent();
			if (intent != null) {
				int index = intent.getIntExtra("TRACK_INDEX", -1);
				playlist = Podcast19870_PlaylistManager.getCurrentPlaylist();
				showTrack(index);
			}
		}

		// Loads the banner into contentAdLayout. The lines after it route hardware volume keys to
		// the music stream and apply the default tint through applyTintColor(-1).
		AdLoader.loadBanner(this,(LinearLayout)this.findViewById(R.id.contentAdLayout));

		// Set volume change to affect audio stream.

		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Standard play button color
		applyTintColor(-1);
	}

	@Override
	public String[] getParentClassNamesArray() {
		// Reads the parent class names from the string array resource activity_000_classes.
		return this.getResources().getStringArray(
			R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable() {
		// Delegates to the shared static helper, passing the key "material" unchanged.
		return helper.isReachable(this, "material");
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdLoader.loadBanner(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Podcast Episode";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Podcast19870_activity_title);
	}

	@Override
	protected boolean isDetailActivity() {
		return true;
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_episode_main);
	}

	/**
	 * Adds an entry only if the menu has no item with that id yet, so entries already present are
	 * not duplicated.
	 */
	static private void addMenuItem(ContextMenu menu, int id, int resId) {
		if (menu.findItem(id) == null) {
			menu.add(Menu.NONE, id, Menu.NONE, resId);
		}
	}

	/**
	 * Builds the long-press menu from the cache state and player state of the shown track, using
	 * the numeric ids 11 to 19 that onContextItemSelected handles.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		if (menu == null)
			return;
		menu.setHeaderTitle(R.string.audio_context_menu_title);
		// Without a cache service or a playlist, only the header title is shown.
		if (audioCacheService == null || playlist == null)
			return;
		AudioItem audioItem = playlist.getItem(trackIndex);
		// True when there is no item, when the item is not remote, or when its URL is already
		// cached. In those cases only play, pause and stop apply. For example, a remote episode
		// that is not cached takes the else branch and gets the download and stream entries.
		boolean streamOnly = (audioItem == null || !audioItem.isRemote() || audioCacheService.isCached(getCurrentUrl()));
		if (streamOnly) {
			// Play is offered unless this exact track is the one the service is currently playing.
			if (audioService == null || (!isPlayingThisTrack() || !audioService.isPlaying())) {
				addMenuItem(menu, 15, R.string.audio_context_menu_play);
			}
			if (audioService != null) {
				if (isPlayingThisTrack() && audioService.isPlaying()) {
					addMenuItem(menu, 16, R.string.audio_context_menu_pause);
				}
				// Stop needs this track to be loaded in the service and either playing or paused.
				if (isPlayingThisTrack() && (audioService.isPlaying() || audioService.isPaused())) {
					addMenuItem(menu, 17, R.string.audio_context_menu_stop);
				}
			}
		}
		else {
			// Both download entries require the static switch and a cache state that
			// isDownloadable accepts.
			if (downloadEnabled && isDownloadable(getCurrentUrl())) {
				addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
				addMenuItem(menu, 12, R.string.audio_context_menu_download);
			}

			if (isQueuedOrDownloading(getCurrentUrl())) {
				addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
			}

			// Stream is offered only when the cache state is none of the five listed. For example,
			// a DOWNLOADING or PAUSED entry hides it, while NONE shows it.
			boolean canStream = false;
			if (audioCacheService != null) {
				CacheItem.CacheState cacheState = audioCacheService.getState(getCurrentUrl());
				canStream = cacheState != CacheItem.CacheState.STREAMING &&
					cacheState != CacheItem.CacheState.DOWNLOADING &&
					cacheState != CacheItem.CacheState.DOWNLOADED &&
					cacheState != CacheItem.CacheState.PLAYING &&
					cacheState != CacheItem.CacheState.PAUSED;
			}
			if (canStream) {
				addMenuItem(menu, 14, R.string.audio_context_menu_stream);
			}
			if (audioService != null) {
				if (isPlayingThisTrack() && audioService.isPlaying()) {
					addMenuItem(menu, 16, R.string.audio_context_menu_pause);
				}
				if (isPlayingThisTrack() && (audioService.isPlaying() || audioService.isPaused())) {
					addMenuItem(menu, 17, R.string.audio_context_menu_stop);
				}
			}
		}

		// Rewind appears only after the seek bar has moved past 0.
		if (seekBar != null && seekBar.getProgress() > 0) {
			addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
		}

		// Reached only when audioCacheService is non-null, because the check above returned early
		// otherwise.
		if (audioCacheService.isCached(getCurrentUrl())) {
			addMenuItem(menu, 19, R.string.audio_context_menu_delete);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {

		Intent intent;
		// Item ids 11 to 19 match those added in onCreateContextMenu; any other id goes to the
		// base class.
		switch (item.getItemId()) {

			case 15:
				// Plays in the default mode that onStart reads from PodcastPreferences.
				playEpisode(playerMode);
				getActivityTitleForAnalytics();
				FirebaseTracker.logEvent("Podcast Episode", "Play", "Podcast19870");
				return true;

			// Download and then play. A PendingIntent for playing this track is built with a fresh
			// request code from RequestCodes.next(), because PendingIntents that differ only in
			// extras would otherwise match an existing one.
			case 11:
				if (playlist != null) {
					final AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null) {
						int requestId = RequestCodes.next();
						final PendingIntent pendingIntent = Podcast19870.createPendingPlayIntent(this, playlist, trackIndex, audioItem.title, requestId);

						if (audioCacheService != null) {
							// The bound service receives the URL and the PendingIntent directly.
							// Without the service, the same request goes through a DOWNLOAD intent
							// with AUTOPLAY set to true.
							audioCacheService.downloadFile(getCurrentUrl(), false, true, pendingIntent);
						}
						else {
							intent = new Intent("com.mivorio.dev430593.app473830.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev430593.app473830.extra.FROM_URI", getCurrentUrl());
							intent.putExtra("com.mivorio.dev430593.app473830.extra.AUTOPLAY", true);
							intent.putExtra("com.mivorio.dev430593.app473830.extra.AUTOPLAY_INTENT", pendingIntent);
							startService(intent);
						}
						getActivityTitleForAnalytics();
						FirebaseTracker.logEvent("Podcast Episode", "Play", "Podcast19870");
					}
				}
				return true;

			case 12:
				if (audioCacheService != null) {
					// Plain download. The fallback intent sets AUTOPLAY to false and sends no
					// PendingIntent.
					audioCacheService.download(getCurrentUrl(), false);
				}
				else {
					intent = new Intent("com.mivorio.dev430593.app473830.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.mivorio.dev430593.app473830.extra.FROM_URI", getCurrentUrl());
					intent.putExtra("com.mivorio.dev430593.app473830.extra.AUTOPLAY", false);
					startService(intent);
				}
				return true;

			case 13:
				if (audioCacheService != null) {
					// Cancelling needs the bound service; without it the entry does nothing.
					audioCacheService.cancelDownload(getCurrentUrl());
				}
				return true;

			case 14:
				// Forces streaming whatever the preferred mode is.
				playEpisode(PlayerType.STREAM);
				getActivityTitleForAnalytics();
				FirebaseTracker.logEvent("Podcast Episode", "Play", "Podcast19870");
				return true;

			case 16:
				if (isPlayingThisTrack()) {
					pausePlayback();
				}
				return true;

			case 17:
				// Stop is sent as an intent to AudioService, and only when the service holds this
				// playlist.
				if (isPlaylistActive()) {
					intent = new Intent("com.mivorio.dev430593.app473830.audio.action.STOP", null, getApplicationContext(), AudioService.class);
					startService(intent);
				}
				return true;

			case 18:
				// Seeks the service to 0 and clears the stored progress of the playlist's current
				// item, which need not be the shown track. The seek bar is reset only when the
				// service is on this track.
				if (isPlaylistActive()) {
					audioService.seekTo(0);

					if (audioCacheService != null && playlist != null) {
						AudioItem audioItem = playlist.getCurrentItem();
						if (audioItem != null)
							audioCacheService.setProgress(audioItem.uri, 0);
					}

					if (getSeekBar() != null && isPlayingThisTrack()) {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
				return true;

			case 19:
				if (audioCacheService != null) {
					audioCacheService.deleteCachedFile(getCurrentUrl());
				}
				else {
					intent = new Intent("com.mivorio.dev430593.app473830.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.mivorio.dev430593.app473830.extra.FROM_URI", getCurrentUrl());
					startService(intent);
				}
				return true;

			default:
				return super.onContextItemSelected(item);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The four item references are kept so that onPrepareOptionsMenu and updateMenuItems can
		// toggle them later; they stay null until this runs.
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_episode_options_menu, menu);

		gotoTrackItem = menu.findItem(R.id.goto_current_track);
		downloadItem = menu.findItem(R.id.download);
		cancelDownloadItem = menu.findItem(R.id.cancel_download);
		deleteItem = menu.findItem(R.id.delete);

		// shareEnabled starts as false, so by default the share item is removed from the menu.
		if (shareEnabled) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else {
			menu.removeItem(R.id.share);
		}

		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Intent intent;
		switch (item.getItemId()) {
			// Jumps to the track the playlist reports as current. When there is no playlist or the
			// index is -1, a toast explains which of the two cases applies.
			case R.id.goto_current_track:
				{
					int message;
					if (playlist != null) {
						int index = playlist.getCurrentIndex();
						if (index != -1) {
							showTrack(index);
							return true;
						}
						else {
							message = R.string.no_current_track;
						}
					}
					else {
						message = R.string.error_no_playlist;
					}
					Toast.makeText(this, message, Toast.LENGTH_LONG).show();
				}
				return true;

			case R.id.preferences:
				intent = new Intent(this, PodcastPreferences.class);
				startActivity(intent);
				return true;

			case R.id.download:
				// Same plain download as context entry 12: the bound service if available,
				// otherwise a DOWNLOAD intent with AUTOPLAY set to false.
				if (audioCacheService != null) {
					audioCacheService.download(getCurrentUrl(), false);
				}
				else {
					intent = new Intent("com.mivorio.dev430593.app473830.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.mivorio.dev430593.app473830.extra.FROM_URI", getCurrentUrl());
					intent.putExtra("com.mivorio.dev430593.app473830.extra.AUTOPLAY", false);
					startService(intent);
				}
				return true;

			case R.id.cancel_download:
				if (audioCacheService != null) {
					audioCacheService.cancelDownload(getCurrentUrl());
				}
				return true;

			case R.id.delete:
				if (audioCacheService != null) {
					audioCacheService.deleteCachedFile(getCurrentUrl());
				}
				else {
					intent = new Intent("com.mivorio.dev430593.app473830.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.mivorio.dev430593.app473830.extra.FROM_URI", getCurrentUrl());
					startService(intent);
				}
				return true;

			case R.id.share:
				// With no playlist, the activity title is shared instead of episode details.
				String title = "";
				String activityTitle = getTitle().toString();
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null) {
						title = audioItem.title;
						String author = audioItem.artist;
						String show = audioItem.album;
						String date = audioItem.date;

						boolean hasAuthor = (author != null && author.length() > 0);
						boolean hasShow = (show != null && show.length() > 0);
						boolean hasDate = (date != null && date.length() > 0);

						// Builds "title (details) uri". With author A, show S and a parseable date
						// this gives "T (A, S, <date>) uri". With only show S it gives "T (S)
						// uri". If the date fails to parse, it is left out; when the date is the
						// only detail, the parentheses stay empty.
						if (hasAuthor || hasShow || hasDate) {
							title = title + " (";
							if (hasAuthor) {
								title = title + author;

								if (hasShow) {
									title = title + ", " + show;
								}

								if (hasDate) {
									Date dateObj = DateParser.parse(date);
									if (dateObj != null) {
										title = title + ", " + DateUtils.formatDateTime(this, dateObj.getTime(),
											DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
									}
								}
							}
							else if (hasShow) {
								title = title + show;

								if (hasDate) {
									Date dateObj = DateParser.parse(date);
									if (dateObj != null) {
										title = title + ", " + DateUtils.formatDateTime(this, dateObj.getTime(),
											DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
									}
								}
							}
							else if (hasDate) {
								Date dateObj = DateParser.parse(date);
								if (dateObj != null) {
									title = title + DateUtils.formatDateTime(this, dateObj.getTime(),
										DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
								}
							}

							title = title + ")";
						}
						title = title + " ";
						title = title + audioItem.uri;
					}
					// Whenever a playlist exists, the composed text replaces the activity title;
					// if trackIndex has no item, the text is built from an empty title.
					activityTitle = title;
				}

				Intent sendIntent = new Intent();
				sendIntent.setAction(Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				// The composed text is inserted into the listening_to format string and sent as
				// plain text to any app that handles ACTION_SEND.
				String text = getString(R.string.listening_to, activityTitle);
				sendIntent.putExtra(Intent.EXTRA_TEXT, text);
				startActivity(sendIntent);
				return true;

			case R.id.stop:
				// Same STOP intent as context entry 17, sent only while the service holds this
				// playlist.
				if (isPlaylistActive()) {
					intent = new Intent("com.mivorio.dev430593.app473830.audio.action.STOP", null, getApplicationContext(), AudioService.class);
					startService(intent);
				}
				return true;

			case R.id.rewind:
				// Same rewind steps as context entry 18.
				if (isPlaylistActive()) {
					audioService.seekTo(0);

					if (audioCacheService != null && playlist != null) {
						AudioItem audioItem = playlist.getCurrentItem();
						if (audioItem != null)
							audioCacheService.setProgress(audioItem.uri, 0);
					}

					if (getSeekBar() != null && isPlayingThisTrack()) {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
				return true;

			default:
				return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {

		// Go-to-track is visible only when the service holds this playlist, the playlist has a
		// current index, and that index differs from the shown track.
		if (gotoTrackItem != null) {
			if (playlist != null && audioService != null) {
				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				int index = playlist.getCurrentIndex();
				gotoTrackItem.setVisible(samePlaylist && index != -1 && index != trackIndex);
			}
			else {
				gotoTrackItem.setVisible(false);
			}
		}

		// Download and cancel are shown only for remote episodes that are not yet cached, each
		// further filtered by its cache state. Delete follows isCached alone. Without the switch,
		// the cache service or a playlist, all three are hidden.
		if ((downloadEnabled && audioCacheService != null && playlist != null)) {
			String url = getCurrentUrl();
			AudioItem audioItem = playlist.getItem(trackIndex);
			boolean showDownloadItems = (audioItem != null && audioItem.isRemote() && !audioCacheService.isCached(url));

			if (downloadItem != null) {
				downloadItem.setVisible(showDownloadItems && isDownloadable(url));
			}
			if (cancelDownloadItem != null) {
				cancelDownloadItem.setVisible(showDownloadItems && isQueuedOrDownloading(url));
			}
			if (deleteItem != null) {
				deleteItem.setVisible(audioCacheService.isCached(url));
			}
		}
		else {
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
	 * Evaluates to 0xDFFFFFFF, which is -1 with bit 29 cleared. It stays in use whenever
	 * applyTintColor(-1) cannot resolve a theme.
	 */
	private int tintColor = -1 & ~0x20000000;
	private int toolbarColor;

	@Override
	protected void onToolbarSwatchReady(int bgColor, int textColor) {
		if (bgColor != -1) {
			toolbarColor = bgColor;

			LinearLayout controlsParent = (LinearLayout) findViewById(R.id.music_controls);
			if (controlsParent != null) {
				controlsParent.setBackgroundColor(toolbarColor);
			}

			LinearLayout headerParent = (LinearLayout) findViewById(R.id.episode_header);
			if (headerParent != null) {
				headerParent.setBackgroundColor(toolbarColor);
			}
		}

		applyTintColor(textColor);
	}

	/**
	 * Passing -1 resolves the text colour of the toolbar_theme attribute instead of using the
	 * argument. Because -1 is also opaque white as an ARGB int, white cannot be passed as a
	 * literal tint. If the attribute resolves to 0, the previous tintColor is kept.
	 */
	private void applyTintColor(int color) {
		if (color == -1) {
			int theme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
			if (theme != 0) {
				int resourceId = ThemeUtils.resolveThemeValue(this, theme);
				color = ThemeUtils.getTextColor(resourceId);
				tintColor = color;
			}
		}
		else {
			tintColor = color;
		}

		// The same tintColor is applied to the play and pause icons and to every text view in the
		// controls and header.
		ImageView play = (ImageView) findViewById(R.id.play);
		if (play != null) {
			play.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView pause = (ImageView) findViewById(R.id.pause);
		if (pause != null) {
			pause.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}

		TextView currentTime = (TextView) findViewById(R.id.time_current);
		if (currentTime != null) {
			currentTime.setTextColor(tintColor);
		}

		TextView downloadStatus = (TextView) findViewById(R.id.status_text);
		if (downloadStatus != null) {
			downloadStatus.setTextColor(tintColor);
		}

		TextView totalTime = (TextView) findViewById(R.id.time_total);
		if (totalTime != null) {
			totalTime.setTextColor(tintColor);
		}

		TextView trackText = (TextView) findViewById(R.id.track_text);
		if (trackText != null) {
			trackText.setTextColor(tintColor);
		}

		TextView dateText = (TextView) findViewById(R.id.date_text);
		if (dateText != null) {
			dateText.setTextColor(tintColor);
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Stores -1 when no track has been shown; onCreate reads this value back under the same
		// key.
		outState.putInt("Track", trackIndex);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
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
	public void onDestroy() {
		// Stops the blink timer before the activity is torn down so that it no longer toggles the
		// time view.
		stopBlinking();
		super.onDestroy();
	}

	/**
	 * Index into playlist of the shown episode, with -1 meaning none. Only showTrack assigns it,
	 * and only after checking that the index has an item, apart from the restore in onCreate.
	 */
	private int trackIndex = -1;

	/**
	 * Decides in onCreateOptionsMenu whether the share item is kept or removed.
	 */
	private boolean shareEnabled = false;

	/**
	 * Comes from Podcast19870_PlaylistManager or is adopted from AudioService when that service
	 * already holds an equal playlist.
	 */
	private Playlist playlist;

	/**
	 * Default play mode; onStart overwrites it from PodcastPreferences on every start.
	 */
	private PlayerType playerMode = PlayerType.STREAM;

	private MenuItem gotoTrackItem;

	private MenuItem downloadItem;

	private MenuItem cancelDownloadItem;

	private MenuItem deleteItem;

	/**
	 * Looked up lazily by the download receiver and by hideDownloadProgress.
	 */
	private ProgressBar downloadProgress;

	/**
	 * seekBar and statusText are cleared in onStop, so the next use looks them up again.
	 */
	private SeekBar seekBar;
	private TextView timeCurrent;
	private TextView timeTotal;
	private TextView statusText;
	/**
	 * Flipped on every blink tick, so the current time alternates between visible and invisible.
	 */
	private boolean blinkVisible;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private View buttonsView;

	/**
	 * Reacts to cache service broadcasts for the shown episode. Every branch except LOADED
	 * compares the broadcast URI with getCurrentUrl, which is empty when no track is shown, and an
	 * empty URI never passes those checks.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// Fires when one of the two cache files has loaded; menu visibility depends on
			// isCached, which is only meaningful after that.
			if ("com.mivorio.dev430593.app473830.AudioCache.broadcast.LOADED".equals(action)) {
				String filename = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.FILENAME");
				if (filename != null &&
					(filename.equals("audio_cache.dat") ||
					filename.equals("Podcast19870_cache.dat"))) {
					updateMenuItems();
				}
			}
			else if ("com.mivorio.dev430593.app473830.AudioCache.broadcast.DOWNLOADING".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUrl())) {
					updateMenuItems();
				}
			}
			else if ("com.mivorio.dev430593.app473830.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.mivorio.dev430593.app473830.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUrl())) {
					hideDownloadProgress();
					updateMenuItems();
					setStatusText(CacheItem.CacheState.DOWNLOADED);

					if (fromUri != null && audioCacheService != null && playlist != null) {
						// -1 stands for "service not on this episode". In that case only the state
						// is stored; otherwise the live position is stored with DOWNLOADED so local
						// playback can resume from it.
						final int ERROR = -1;
						int position = ERROR;
						if (isPlayingThisTrack()) {
							position = audioService.getPosition();
						}
						if (position != ERROR) {
							audioCacheService.setProgressState(fromUri, position, CacheItem.CacheState.DOWNLOADED);
						}
						else {
							audioCacheService.setState(fromUri, CacheItem.CacheState.DOWNLOADED);
						}
					}
				}
			}
			else if ("com.mivorio.dev430593.app473830.AudioCache.broadcast.DELETED".equals(action)) {
				// Shows a deleted message and then, after 4500 ms, replaces it with the player
				// state if the service is playing or paused, or with the cache state otherwise.
				String fromUri = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUrl())) {
					setStatusMessage(context.getString(R.string.status_deleted));
					if (handler != null) {
						handler.postDelayed(new Runnable() {
							public void run() {
								if (audioService != null) {
									if (audioService.isPlaying()) {
										setStatusText(CacheItem.CacheState.PLAYING);
									}
									else if (audioService.isPaused()) {
										setStatusText(CacheItem.CacheState.PAUSED);
									}
									else if (audioCacheService != null) {
										setStatusText(audioCacheService.getState(getCurrentUrl()));
									}
								}
								else if (audioCacheService != null) {
									setStatusText(audioCacheService.getState(getCurrentUrl()));
								}

								updateMenuItems();
							}
						}, 4500);
					}
					Toast.makeText(Podcast19870_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
				}
			}
			else if ("com.mivorio.dev430593.app473830.AudioCache.broadcast.CANCELLED".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.FROM_URI");
				// A cancelled cache download resets the status label and the menu; the download
				// bar is hidden by FileDownloaderReceiver's own CANCELLED branch.
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUrl())) {
					setStatusText(CacheItem.CacheState.CANCELLED);
					updateMenuItems();
				}
			}
			else if ("com.mivorio.dev430593.app473830.AudioCache.broadcast.ERROR".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.FROM_URI");
				// A non-empty error message from the broadcast is shown inside the error_message
				// format; without one, the generic ERROR label is used.
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUrl())) {
					String errorMessage = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.ERROR_MESSAGE");
					if (errorMessage != null && errorMessage.length() > 0) {
						setStatusMessage(context.getString(R.string.error_message, errorMessage));
					}
					else {
						setStatusText(CacheItem.CacheState.ERROR);
					}
					updateMenuItems();
				}
			}
			else if ("com.mivorio.dev430593.app473830.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				// This action carries the URI in the FILE extra, not FROM_URI. CacheState.valueOf
				// needs an exact constant name; any other string throws IllegalArgumentException.
				String fromUri = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.FILE");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUrl())) {
					String stateName = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.STATUS");
					if (stateName != null) {
						CacheItem.CacheState status = CacheItem.CacheState.valueOf(stateName);
						setStatusText(status);
						updateMenuItems();
					}
				}
			}
		}
	}

	/**
	 * Applies the same visibility rules as onPrepareOptionsMenu to the stored items. It
	 * invalidates the options menu only when at least one visibility actually changed, so repeated
	 * broadcasts with the same state cause no rebuild.
	 */
	private void updateMenuItems() {
		boolean needInvalidate = false;
		// Without the cache service or a playlist, all three cache entries are hidden.
		if (audioCacheService == null || playlist == null) {
			if (downloadItem != null && downloadItem.isVisible()) {
				downloadItem.setVisible(false);
				needInvalidate = true;
			}
			if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
				cancelDownloadItem.setVisible(false);
				needInvalidate = true;
			}
			if (deleteItem != null && deleteItem.isVisible()) {
				deleteItem.setVisible(false);
				needInvalidate = true;
			}
		}
		else {
			String url = getCurrentUrl();
			AudioItem audioItem = playlist.getItem(trackIndex);
			boolean showDownloadItems = (audioItem != null && audioItem.isRemote() && !audioCacheService.isCached(url));

			if (downloadItem != null) {
				boolean oldVisible = downloadItem.isVisible();
				boolean newVisible = showDownloadItems && isDownloadable(url);

				if (oldVisible != newVisible) {
					downloadItem.setVisible(newVisible);
					needInvalidate = true;
				}
			}
			if (cancelDownloadItem != null) {
				boolean oldVisible = cancelDownloadItem.isVisible();
				boolean newVisible = showDownloadItems && isQueuedOrDownloading(url);

				if (oldVisible != newVisible) {
					cancelDownloadItem.setVisible(newVisible);
					needInvalidate = true;
				}
			}
			if (deleteItem != null) {
				boolean oldVisible = deleteItem.isVisible();
				boolean newVisible = audioCacheService.isCached(url);

				if (oldVisible != newVisible) {
					deleteItem.setVisible(newVisible);
					needInvalidate = true;
				}
			}
		}
		if (needInvalidate) {
			supportInvalidateOptionsMenu();
		}
	}

	/**
	 * Mirrors playback broadcasts from AudioService onto this screen: play/pause buttons, seek
	 * bar, status text and the track being followed.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev430593.app473830.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.STATE");
				// Player type 2 is the value this activity puts in its START and PLAY intents and
				// assigns to audioService.playerType.
				int otherPlayerType = intent.getIntExtra("com.mivorio.dev430593.app473830.extra.PLAYER_TYPE", 0);
				AudioItem item = intent.getParcelableExtra("com.mivorio.dev430593.app473830.extra.CURRENT_ITEM");

				// The broadcast is treated as this screen's own only if it comes from player type
				// 2, the playlist's current index is the shown track, and the broadcast item
				// matches the playlist's current item.
				boolean usingThisActivity = (otherPlayerType == 2 && playlist != null);

				boolean isSame = false;
				if (usingThisActivity) {
					isSame = (item != null && playlist.getCurrentIndex() == trackIndex && item.isSameAs(playlist.getCurrentItem()));
				}

				// Playback that belongs to another screen or track leaves this screen idle:
				// progress 0, play button showing, and the time blinking.
				if (!usingThisActivity || !isSame) {
					resetProgress();
					updatePlayPauseButtons(false);
					startBlinking();
				}
				else {
					// stateName must be an exact PlaybackState constant name; valueOf throws
					// IllegalArgumentException for anything else, including null.
					AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);

					updatePlayPauseButtons(state == AudioService.PlaybackState.Playing);

					CacheItem.CacheState status;
					if (state == AudioService.PlaybackState.Playing) {
						updateSeekBar();
						startBlinking();
						status = resolveCacheState(getCurrentUrl(), CacheItem.CacheState.PLAYING);
					}
					else if (state == AudioService.PlaybackState.Paused) {
						stopBlinking();
						status = CacheItem.CacheState.PAUSED;
					}
					else if (state == AudioService.PlaybackState.Stopped) {
						resetProgress();
						startBlinking();
						status = resolveCacheState(getCurrentUrl(), CacheItem.CacheState.STOPPED);
					}
					else if (state == AudioService.PlaybackState.Preparing) {
						startBlinking();
						if (playlist != null) {
							AudioItem audioItem = playlist.getItem(trackIndex);
							if (audioItem != null && audioItem.isRemote() &&
								(audioCacheService == null || !audioCacheService.isCached(audioItem.uri))) {
								setStatusMessage(getString(R.string.buffering));
							}
						}
						// Preparing returns before setStatusText, so the buffering message stays
						// visible; states not listed here change nothing.
						return;
					}
					else {
						return;
					}

					setStatusText(status);

					// Only the Playing state recomputes the go-to-track entry.
					if (AudioService.PlaybackState.valueOf(stateName) == AudioService.PlaybackState.Playing) {
						updateGotoTrackMenu();
					}
				}
			}
			else if ("com.mivorio.dev430593.app473830.broadcast.POSITION_CHANGED".equals(action)) {
				// Seek updates for the shown file move the bar and the time. The position is also
				// stored in the cache so it can be restored after the service moves on.
				String filename = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.FILE");
				if (isCurrentFile(filename)) {
					int seekPosition = intent.getIntExtra("com.mivorio.dev430593.app473830.extra.SEEK_POSITION", 0);
					if (getSeekBar() != null) {
						seekBar.setProgress(seekPosition);
						setCurrentTime(TimeFormatter.formatTime(seekPosition));
					}
					if (audioCacheService != null) {
						audioCacheService.setProgress(filename, seekPosition);
					}
				}
			}
			else if ("com.mivorio.dev430593.app473830.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// Now-playing text is not shown on this screen.
			}
			else if ("com.mivorio.dev430593.app473830.broadcast.TRACK_CHANGED".equals(action)) {
				// Follows the service to its new track, but only while it is playing this
				// playlist.
				int newIndex = intent.getIntExtra("com.mivorio.dev430593.app473830.extra.TRACK_INDEX", -1);
				if (newIndex != trackIndex && isPlaylistActive()) {
					showTrack(newIndex);
				}
			}
			else if ("com.mivorio.dev430593.app473830.broadcast.ERROR".equals(action)) {
				if (audioService != null) {
					setStatusText(CacheItem.CacheState.ERROR);
				}
			}
		}
	}

	/**
	 * Handles progress, cancel and error broadcasts from the downloader for the shown episode. Its
	 * filter also lists DOWNLOADED, which has no branch here; completion is handled through the
	 * cache receiver.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.mivorio.dev430593.app473830.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUrl())) {
					long progress = intent.getLongExtra("com.mivorio.dev430593.app473830.extra.PROGRESS_BYTES", 0);
					long total = intent.getLongExtra("com.mivorio.dev430593.app473830.extra.TOTAL_BYTES", 0);

					// With a known total, the bar is shown while progress is below the total and
					// hidden once they are equal. For example, 5 of 20 units shows the bar, and 20
					// of 20 hides it.
					if (total > 0) {
						String text = TimeFormatter.formatProgress(
							context, progress, total, context.getString(R.string.downloading_x_of_y_bytesize));
						setStatusMessage(text);

						// ProgressBar takes int, so both long byte counts go through
						// toProgressUnits before use.
						int progressBytes = TimeFormatter.toProgressUnits(progress);
						int totalBytes = TimeFormatter.toProgressUnits(total);

						if (downloadProgress == null) {
							downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
						}
						if (downloadProgress != null) {
							downloadProgress.setMax(totalBytes);
							downloadProgress.setProgress(progressBytes);
							downloadProgress.setVisibility((progressBytes < totalBytes) ? View.VISIBLE : View.GONE);
						}
					}
					else {
						// With no total, only a byte count is shown and the bar is left as it is.
						String text = TimeFormatter.formatProgress(
							context, progress, context.getString(R.string.downloading_x_bytesize));
						setStatusMessage(text);
					}

					updateMenuItems();
				}
			}
			else if ("com.mivorio.dev430593.app473830.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUrl())) {
					setStatusText(CacheItem.CacheState.CANCELLED);
					hideDownloadProgress();
					updateMenuItems();
				}
			}
			else if ("com.mivorio.dev430593.app473830.FileDownloader.broadcast.ERROR".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUrl())) {
					String errorMessage = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.ERROR_MESSAGE");
					if (errorMessage != null && errorMessage.length() > 0) {
						setStatusMessage(context.getString(R.string.error_message, errorMessage));
					}
					else {
						setStatusText(CacheItem.CacheState.ERROR);
					}
					hideDownloadProgress();
					updateMenuItems();
				}
			}
		}
	}

	@Override
	public void onBackPressed() {
		finish();
		super.onBackPressed();
	}

	@Override
	public void onStart() {
		super.onStart();
		// The playlist is fetched from the manager only when this instance has none, so a playlist
		// adopted from the service is kept across restarts.
		if (playlist == null) {
			playlist = Podcast19870_PlaylistManager.getCurrentPlaylist();
		}
		if (playlist != null) {
			// A track restored from state takes precedence over the launching intent's TRACK_INDEX
			// extra.
			if (trackIndex != -1) {
				showTrack(trackIndex);
			}
			else {
				Intent intent = getIntent();
				if (intent != null) {
					int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
					if (trackIndex != -1) {
						showTrack(trackIndex);
					}
				}
			}
		}

		playerMode = PodcastPreferences.getDefaultPlayMode(this);

		// Binds to the playback service, passing player type 2 in the START intent;
		// BIND_AUTO_CREATE creates the service if needed.
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			Intent intent = new Intent("com.mivorio.dev430593.app473830.audio.action.START", null, getApplicationContext(), AudioService.class);
			intent.putExtra("com.mivorio.dev430593.app473830.extra.PLAYER_TYPE", 2);
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}

		if (!audioCacheBound && !audioCacheBinding) {
			audioCacheBinding = true;
			Intent intent = new Intent("com.mivorio.dev430593.app473830.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
			// The cache service is also started, not only bound, so it keeps running after onStop
			// unbinds.
			startService(intent);
			bindService(intent, audioCacheServiceConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
		}
		else if (audioCacheBound && audioCacheService != null) {
			audioCacheService.selectFile("audio_cache.dat");
			audioCacheService.preload("Podcast19870_cache.dat");
		}

		// Each receiver is registered only if its field is null. onStop clears the fields, so
		// every start registers a fresh set.
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev430593.app473830.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev430593.app473830.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev430593.app473830.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev430593.app473830.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev430593.app473830.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
		}
		if (fileDownloaderReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev430593.app473830.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.mivorio.dev430593.app473830.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.mivorio.dev430593.app473830.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev430593.app473830.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			fileDownloaderReceiver = new FileDownloaderReceiver();
			if (fileDownloaderReceiver != null)
				localBroadcastManager.registerReceiver(fileDownloaderReceiver, filter);
		}
		if (audioCacheServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev430593.app473830.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("com.mivorio.dev430593.app473830.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("com.mivorio.dev430593.app473830.AudioCache.broadcast.LOADED");
			filter.addAction("com.mivorio.dev430593.app473830.AudioCache.broadcast.DOWNLOADING");
			filter.addAction("com.mivorio.dev430593.app473830.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addAction("com.mivorio.dev430593.app473830.AudioCache.broadcast.DELETED");
			filter.addAction("com.mivorio.dev430593.app473830.AudioCache.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev430593.app473830.AudioCache.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioCacheServiceReceiver = new AudioCacheServiceReceiver();
			if (audioCacheServiceReceiver != null)
				localBroadcastManager.registerReceiver(audioCacheServiceReceiver, filter);
		}

		// Does nothing until AudioService is bound; the connection callback calls it again.
		updateSeekBar();
	}

	@Override
	public void onStop() {
		super.onStop();

		// Runs before unbinding, while audioCacheService still holds the bound instance.
		AudioCacheService.requestSave(this, audioCacheService);

		// Unbinds even if only the bind request was made, then clears the flags and the reference
		// so the next onStart binds again.
		if (serviceBound || serviceBinding) {
			unbindService(audioServiceConnection);
			serviceBound = false;
			serviceBinding = false;
			audioService = null;
		}
		if (audioCacheBound || audioCacheBinding) {
			unbindService(audioCacheServiceConnection);
			audioCacheBound = false;
			audioCacheBinding = false;
			audioCacheService = null;
		}
		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (fileDownloaderReceiver != null) {
			localBroadcastManager.unregisterReceiver(fileDownloaderReceiver);
			fileDownloaderReceiver = null;
		}
		if (audioCacheServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioCacheServiceReceiver);
			audioCacheServiceReceiver = null;
		}

		// View references are dropped so that later code finds them again through findViewById.
		statusText = null;

		seekBar = null;
	}

	private AudioServiceReceiver audioServiceReceiver;

	private FileDownloaderReceiver fileDownloaderReceiver;
	private AudioCacheServiceReceiver audioCacheServiceReceiver;

	/**
	 * On connect it reconciles this screen's playlist with the one held by the service, and then
	 * refreshes the seek bar, the menu and the blink state.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {

		public void onServiceConnected(ComponentName name, IBinder binder) {
			ServiceBinder serviceBinder = (ServiceBinder) binder;
			audioService = (AudioService) serviceBinder.serviceReference.get();
			// If the reference yields no service, serviceBound stays false and nothing is
			// reconciled.
			if (audioService == null) {
				return;
			}
			serviceBound = true;

			updateSeekBar();

			if (playlist != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				// An empty service receives this playlist. An equal one is adopted, so current
				// index and state are shared. A different one is replaced only while it is not
				// preparing, playing or paused, which leaves another playlist's active playback
				// alone.
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
				}
				else if (playlist.isSamePlaylist(servicePlaylist)) {
					playlist = servicePlaylist;
				}
				else if (servicePlaylist.state != AudioService.PlaybackState.Preparing &&
					servicePlaylist.state != AudioService.PlaybackState.Playing &&
					servicePlaylist.state != AudioService.PlaybackState.Paused) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
				}
				// Rebuilds the options menu so that onPrepareOptionsMenu recomputes go-to-track
				// against the service.
				supportInvalidateOptionsMenu();

				// When the service is paused on this exact item, blinking is stopped so the paused
				// time stays visible.
				if (audioService != null && playlist.getCurrentIndex() == trackIndex &&
					audioService.getState() == AudioService.PlaybackState.Paused) {
					AudioItem audioItem = playlist.getCurrentItem();
					if (audioItem != null && audioItem.isSameAs(audioService.getCurrentItem())) {
						stopBlinking();
					}
				}
			}
			else {
				// With no local playlist, the service's playlist is adopted only if it is
				// non-empty, was started by player type 2, and this class name equals its recorded
				// className or contains its classNameFragment.
				Playlist servicePlaylist = audioService.getPlaylist();

				if (servicePlaylist != null && servicePlaylist.size() > 0) {
					if (audioService.playerType == 2) {
						String className = Podcast19870_Episode.this.getClass().getName();
						// The recorded className must equal this class's name or be contained in
						// it as classNameFragment; showTrack then displays the playlist's current
						// index.
						if (className.equals(servicePlaylist.className) || className.contains(servicePlaylist.classNameFragment)) {
							playlist = servicePlaylist;
							showTrack(playlist.getCurrentIndex());
						}
					}
				}
			}
		}

		public void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
			audioService = null;
		}
	};

	private void updateGotoTrackMenu() {
		if (gotoTrackItem != null) {
			boolean oldVisible = gotoTrackItem.isVisible();
			// Visible only with a shown track while the service plays this playlist and the
			// playlist's current index is a different track.
			boolean newVisible = (audioService != null && trackIndex != -1 && isPlaylistActive() && !isAtPlaylistTrack());

			if (oldVisible != newVisible) {
				gotoTrackItem.setVisible(newVisible);
				supportInvalidateOptionsMenu();
			}
		}
	}

	/**
	 * Shows the cache state label for the URL; without the cache service the status text is left
	 * unchanged.
	 */
	private void updateCacheStatus(String url) {
		if (audioCacheService != null) {
			CacheItem.CacheState cacheState = audioCacheService.getState(url);
			setStatusText(cacheState);
		}
	}

	/**
	 * Looks up the seek bar only while the cached reference is null.
	 */
	private SeekBar getSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		return seekBar;
	}

	private void showTrack(int index) {
		if (playlist == null) {
			return;
		}
		// An index with no item, including -1, leaves trackIndex and the views unchanged.
		AudioItem audioItem = playlist.getItem(index);
		if (audioItem == null) {
			return;
		}

		trackIndex = index;

		String dateText = "";
		String title = audioItem.title;
		String author = (audioItem.artist != null) ? audioItem.artist : "";
		String description = audioItem.description;
		String date = audioItem.date;

		// If the date is missing or empty, dateText stays empty and the date view is hidden below.
		if (date != null && date.length() > 0) {
			Date dateObj = DateParser.parse(date);
			Date today = new Date();
			// The date is shown relative to now at minute resolution. If DateParser.parse returns
			// null, the raw date text is shown.
			if (dateObj != null)
				dateText = DateUtils.getRelativeTimeSpanString(dateObj.getTime(), today.getTime(),
					DateUtils.MINUTE_IN_MILLIS,
					DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
			else
				dateText = audioItem.date;
		}

		TextView titleText = (TextView) findViewById(R.id.title_text);
		if (titleText != null) {
			titleText.setText(title);
		}

		TextView trackText = (TextView) findViewById(R.id.track_text);
		if (trackIndex != -1 && playlist != null) {
			// Shown as one-based. For example, trackIndex 0 in a 12-item playlist gives the x_of_y
			// string with the arguments 1 and 12.
			String track = getString(R.string.x_of_y, trackIndex + 1, playlist.size());
			if (trackText != null) {
				trackText.setText(track);
				trackText.setVisibility(View.VISIBLE);
			}
		}
		else {
			if (trackText != null) {
				trackText.setVisibility(View.GONE);
			}
		}

		TextView dateTextView = (TextView) findViewById(R.id.date_text);
		if (dateText == null || dateText.length() <= 0) {
			if (dateTextView != null) {
				dateTextView.setVisibility(View.GONE);
			}
		}
		else {
			if (dateTextView != null) {
				dateTextView.setText(dateText);
				dateTextView.setVisibility(View.VISIBLE);
			}
		}

		TextView descriptionText = (TextView) findViewById(R.id.description_text);
		if (descriptionText != null) {
			// A null description shows the no_description placeholder; an empty one is shown as
			// is.
			if (description == null) {
				descriptionText.setText(getString(R.string.no_description));
			}
			else {
				descriptionText.setText(description);
			}
		}

		TextView artistHeadingText = (TextView) findViewById(R.id.artist_heading);
		View artistLine = findViewById(R.id.artist_line);
		TextView artistText = (TextView) findViewById(R.id.artist_text);

		// A null artist was turned into "" above, so this check also hides the author heading,
		// line and text for missing artists.
		if (author.length() > 0) {
			if (artistHeadingText != null) {
				artistHeadingText.setVisibility(View.VISIBLE);
			}
			if (artistLine != null) {
				artistLine.setVisibility(View.VISIBLE);
			}
			if (artistText != null) {
				artistText.setText(author);
				artistText.setVisibility(View.VISIBLE);
			}
		}
		else {
			if (artistHeadingText != null) {
				artistHeadingText.setVisibility(View.GONE);
			}
			if (artistLine != null) {
				artistLine.setVisibility(View.GONE);
			}
			if (artistText != null) {
				artistText.setVisibility(View.GONE);
			}
		}

		updateCacheStatus(audioItem.uri);

		// The download bar stays visible only while the shown episode is DOWNLOADING.
		if (getCacheStatus(audioItem.uri) != CacheItem.CacheState.DOWNLOADING) {
			hideDownloadProgress();
		}

		// The seek bar maximum is the item duration times 1000; for example, a duration of 90
		// gives a maximum of 90000. A duration of 0 or less leaves the previous maximum and total
		// time in place.
		if (audioItem.duration > 0) {
			setTotalTime(TimeFormatter.formatDuration(audioItem.duration));
			if (getSeekBar() != null) {
				seekBar.setMax(audioItem.duration * 1000);
			}
		}

		// Stored progress is applied once the maximum is set. syncWithService then lets a live
		// service state override it.
		restoreCachedProgress(audioItem.uri);

		updateGotoTrackMenu();
		updateMenuItems();
		syncWithService();

		// The event category embeds the name resolved from analyticsId, and the label is the
		// episode title.
		getActivityTitleForAnalytics();
		FirebaseTracker.logEvent("Podcast (" + ActivityIdResolver.getName(this, analyticsId) + ")", "Show Track", title);
	}

	/**
	 * Always looks the seek bar up again. If the service is not prepared or is on another track,
	 * the bar shows the stored cache progress; otherwise it mirrors the service's duration and
	 * position. The 1000 ms progressUpdater is started only while the service is playing.
	 */
	private void updateSeekBar() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar == null || audioService == null) {
			return;
		}

		boolean fromPlaylist = (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentIndex == trackIndex);

		if (!audioService.isPrepared() || !fromPlaylist) {
			AudioItem audioItem = (playlist != null) ? playlist.getItem(trackIndex) : null;
			if (audioCacheService != null && audioItem != null) {
				int position = audioCacheService.getProgress(audioItem.uri);
				if (position > 0) {
					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.formatTime(position));
				}
				else {
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}
			}
			else {
				seekBar.setProgress(0);
			}
		}
		else {
			seekBar.setMax(audioService.getDuration());
			int position = audioService.getPosition();
			if (position > 0) {
				seekBar.setProgress(position);
				setCurrentTime(TimeFormatter.formatTime(position));
			}
			else {
				seekBar.setProgress(0);
				setCurrentTime("0:00");
			}
			int duration = audioService.getDuration();
			if (duration > 0) {
				setTotalTime(TimeFormatter.formatTime(duration));
			}
			else {
				setTotalTime("0:00");
			}
			if (audioService.isPlaying()) {
				seekBar.postDelayed(progressUpdater, 1000);
			}
		}
		// A listener is set on every call. A user drag seeks the service only when it is on this
		// track, but the stored progress is always updated, so getSeekPosition supplies the new
		// start point for the next play.
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			public void onStopTrackingTouch(SeekBar sb) {
			}

			public void onStartTrackingTouch(SeekBar sb) {
			}

			public void onProgressChanged(SeekBar sb, int progress, boolean fromUser) {
				if (fromUser && audioService != null) {
					boolean fromPlaylist = (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentIndex == trackIndex);

					if (fromPlaylist) {
						audioService.seekTo(progress);
					}
					setCurrentTime(TimeFormatter.formatTime(progress));

					if (audioCacheService != null) {
						audioCacheService.setProgress(getCurrentUrl(), progress);
					}
				}
			}
		});

		// Shows pause only when the service is playing this track.
		updatePlayPauseButtons(audioService.isPlaying() && fromPlaylist);
	}

	/**
	 * Null or empty names never match, so broadcasts without a file name are ignored.
	 */
	private boolean isCurrentFile(String filename) {
		if (filename != null && filename.length() > 0) {
			return filename.equals(getCurrentUrl());
		}
		return false;
	}

	/**
	 * True when the service holds this playlist at the shown index, whether it is playing, paused
	 * or stopped.
	 */
	private boolean isPlayingThisTrack() {
		return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentIndex == trackIndex);
	}

	/**
	 * Compares against the playlist's own current index, without consulting the service.
	 */
	private boolean isAtPlaylistTrack() {
		return (playlist != null && playlist.getCurrentIndex() == trackIndex);
	}

	/**
	 * True whenever the service holds an equal playlist, whichever track it is on.
	 */
	private boolean isPlaylistActive() {
		return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
	}

	/**
	 * Returns NONE when the cache service is not bound.
	 */
	private CacheItem.CacheState getCacheStatus(String url) {
		if (audioCacheService != null) {
			return audioCacheService.getState(url);
		}
		return CacheItem.CacheState.NONE;
	}

	/**
	 * Records PAUSED in the cache before sending the PAUSE intent, so the stored state is already
	 * set when broadcasts arrive; nothing happens unless the service is on this track.
	 */
	private void pausePlayback() {
		boolean fromPlaylist = (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentIndex == trackIndex);

		if (audioService != null && playlist != null && fromPlaylist) {
			if (audioCacheService != null) {
				audioCacheService.setState(getCurrentUrl(), CacheItem.CacheState.PAUSED);
			}
			Intent intent = new Intent("com.mivorio.dev430593.app473830.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
			startService(intent);
		}
	}

	/**
	 * Returns 0 when there is no seek bar, so playback then starts from the beginning.
	 */
	private int getSeekPosition() {
		if (getSeekBar() != null) {
			return seekBar.getProgress();
		}
		return 0;
	}

	final class PlayClickListener implements View.OnClickListener {

		public void onClick(View v) {
			// Plays in the default mode, the same action as context entry 15.
			playEpisode(playerMode);
			getActivityTitleForAnalytics();
			FirebaseTracker.logEvent("Podcast Episode", "Play", "Podcast19870");
		}
	}

	private PlayClickListener playClickListener = new PlayClickListener();

	final class PauseClickListener implements View.OnClickListener {

		public void onClick(View v) {
			pausePlayback();
		}
	}

	private PauseClickListener pauseClickListener = new PauseClickListener();

	/**
	 * Requires a playlist and a valid trackIndex. The playlist is installed into the service
	 * first, so the PLAY intent's TRACK_INDEX refers to this playlist. Each PLAY intent carries
	 * the seek bar position as SEEK_TO, and that position is also stored in the cache.
	 */
	private void playEpisode(PlayerType playMode) {
		if (playlist == null || !playlist.isValidIndex(trackIndex)) {
			return;
		}
		if (audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 2;
			audioService.setActive(true);
		}
		Intent intent;
		AudioItem audioItem = playlist.getItem(trackIndex);
		// Local files, assets and live streams are played directly, without any cache decision.
		if (audioItem != null && (audioItem.isLocalFile() || audioItem.isAsset() || audioItem.type.isLiveStream())) {
			intent = new Intent("com.mivorio.dev430593.app473830.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
			intent.putExtra("com.mivorio.dev430593.app473830.extra.TRACK_INDEX", trackIndex);
			intent.putExtra("com.mivorio.dev430593.app473830.extra.PLAYER_TYPE", 2);
			int seekPosition = getSeekPosition();
			intent.putExtra("com.mivorio.dev430593.app473830.extra.SEEK_TO", seekPosition);
			if (audioCacheService != null) {
				audioCacheService.setProgress(audioItem.uri, seekPosition);
			}
			setStatusText(CacheItem.CacheState.PLAYING);
			startAudioService(intent);
		}
		else {
			// Remote non-live episodes play from the cache if cached, otherwise stream in STREAM
			// mode, otherwise start a download when isDownloadable allows. Without the cache
			// service, a toast reports that the cache cannot be accessed.
			if (audioItem != null && !audioItem.type.isLiveStream() && audioItem.isRemote()) {
				if (audioCacheService != null) {
					if (audioCacheService.isCached(audioItem.uri)) {
						intent = new Intent("com.mivorio.dev430593.app473830.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
						intent.putExtra("com.mivorio.dev430593.app473830.extra.TRACK_INDEX", trackIndex);
						intent.putExtra("com.mivorio.dev430593.app473830.extra.PLAYER_TYPE", 2);
						int seekPosition = getSeekPosition();
						intent.putExtra("com.mivorio.dev430593.app473830.extra.SEEK_TO", seekPosition);
						audioCacheService.setProgress(audioItem.uri, seekPosition);
						CacheItem.CacheState state = CacheItem.CacheState.PLAYING;
						// The label says STREAMING instead of PLAYING when the service is already
						// streaming this same file.
						if (audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isStreaming()) {
							state = CacheItem.CacheState.STREAMING;
						}
						setStatusText(state);
						startAudioService(intent);
					}
					else if (playMode == PlayerType.STREAM) {
						intent = new Intent("com.mivorio.dev430593.app473830.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
						intent.putExtra("com.mivorio.dev430593.app473830.extra.TRACK_INDEX", trackIndex);
						intent.putExtra("com.mivorio.dev430593.app473830.extra.PLAYER_TYPE", 2);
						int seekPosition = getSeekPosition();
						intent.putExtra("com.mivorio.dev430593.app473830.extra.SEEK_TO", seekPosition);
						audioCacheService.setProgress(audioItem.uri, seekPosition);
						CacheItem.CacheState state = CacheItem.CacheState.STREAMING;
						// The reverse of the cached case: the label says PLAYING when the service
						// already plays this file from the cache.
						if (audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isPlayingFromCache()) {
							state = CacheItem.CacheState.PLAYING;
						}
						setStatusText(state);
						startAudioService(intent);
					}
					else if (isDownloadable(audioItem.uri)) {
						String url = audioItem.uri;
						if (url != null && url.length() > 0) {
							if (StorageUtils.isExternalStorageAvailable()) {
								int seekPosition = getSeekPosition();
								audioCacheService.setProgress(audioItem.uri, seekPosition);
								// download is called with true, which the context menu's plain
								// download never passes. A false return is reported with a toast.
								if (!audioCacheService.download(url, true)) {
									Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
								}
							}
							else {
								Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
							}
						}
					}
				}
				else {
					Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
				}
			}
		}
	}

	/**
	 * Starts the service so it keeps running after unbinding. It binds only if not already bound;
	 * when already bound, the seek bar is refreshed right away, because no connection callback
	 * will come.
	 */
	private void startAudioService(Intent intent) {
		startService(intent);
		if (!serviceBound) {
			serviceBinding = true;
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
		else {
			updateSeekBar();
		}
	}

	/**
	 * Without the cache service nothing is downloadable. Otherwise every state except QUEUED,
	 * DOWNLOADING, DOWNLOADED and PLAYING qualifies, for example NONE, CANCELLED, ERROR or PAUSED.
	 */
	private boolean isDownloadable(String url) {
		if (audioCacheService == null) {
			return false;
		}
		CacheItem.CacheState status = audioCacheService.getState(url);
		return status != CacheItem.CacheState.QUEUED &&
			status != CacheItem.CacheState.DOWNLOADING &&
			status != CacheItem.CacheState.DOWNLOADED &&
			status != CacheItem.CacheState.PLAYING;
	}

	/**
	 * True only for QUEUED or DOWNLOADING; this decides whether cancel is offered.
	 */
	private boolean isQueuedOrDownloading(String url) {
		if (audioCacheService == null) {
			return false;
		}
		CacheItem.CacheState status = audioCacheService.getState(url);
		return status == CacheItem.CacheState.QUEUED ||
			status == CacheItem.CacheState.DOWNLOADING;
	}

	/**
	 * True only for DOWNLOADING, and false without the cache service.
	 */
	private boolean isDownloading(String url) {
		return (audioCacheService != null) &&
			audioCacheService.getState(url) == CacheItem.CacheState.DOWNLOADING;
	}

	/**
	 * The cache state wins unless it is NONE. For example, a DOWNLOADED episode that is playing
	 * shows DOWNLOADED, while an uncached one falls back to PLAYING.
	 */
	private CacheItem.CacheState resolveCacheState(String url, CacheItem.CacheState fallbackStatus) {
		CacheItem.CacheState cacheStatus = (audioCacheService != null) ? audioCacheService.getState(url) : CacheItem.CacheState.NONE;
		if (cacheStatus == CacheItem.CacheState.NONE) {
			return fallbackStatus;
		}
		return cacheStatus;
	}

	/**
	 * Exactly one of the play and pause buttons is visible. The surrounding buttons view switches
	 * its click listener to match, so a tap anywhere on it does what the visible button would.
	 */
	private void updatePlayPauseButtons(boolean showPause) {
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
			buttonsView.setOnClickListener(showPause ? pauseClickListener : playClickListener);
		}

		if (playButton != null) {
			playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
		}
		if (pauseButton != null) {
			pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * Each tick toggles the current time view between visible and invisible; nothing happens until
	 * timeCurrent has been looked up.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		public void run() {
			if (timeCurrent != null) {
				int visibility = blinkVisible ? View.VISIBLE : View.INVISIBLE;
				timeCurrent.setVisibility(visibility);
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Leaves the time visible after stopping, whatever phase the blink was in.
	 */
	private void stopBlinking() {
		if (blinkTimer != null) {
			blinkTimer.stop();
		}
		if (timeCurrent != null) {
			timeCurrent.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Starts only once timeCurrent has been found, which happens in setCurrentTime.
	 */
	private void startBlinking() {
		if (blinkTimer != null && timeCurrent != null) {
			blinkTimer.start();
			timeCurrent.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Applies the same decision table as the STATE_CHANGED broadcast, but reads the state directly
	 * from the bound service; it does nothing while no service is bound.
	 */
	private void syncWithService() {
		if (audioService != null && !isPlayingThisTrack()) {
			updatePlayPauseButtons(false);
			startBlinking();
		}
		else if (audioService != null) {
			updatePlayPauseButtons(audioService.isPlaying());

			AudioService.PlaybackState state = audioService.getState();
			CacheItem.CacheState status;
			if (state == AudioService.PlaybackState.Playing) {
				updateSeekBar();
				startBlinking();
				status = resolveCacheState(getCurrentUrl(), CacheItem.CacheState.PLAYING);
			}
			else if (state == AudioService.PlaybackState.Paused) {
				stopBlinking();
				status = CacheItem.CacheState.PAUSED;
			}
			else if (state == AudioService.PlaybackState.Stopped) {
				resetProgress();
				startBlinking();
				status = resolveCacheState(getCurrentUrl(), CacheItem.CacheState.STOPPED);
			}
			else if (state == AudioService.PlaybackState.Preparing) {
				startBlinking();
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null && audioItem.isRemote() &&
						(audioCacheService == null || !audioCacheService.isCached(audioItem.uri))) {
						setStatusMessage(getString(R.string.buffering));
					}
				}
				// Preparing leaves the buffering message in place, as the broadcast path does.
				return;
			}
			else {
				return;
			}

			setStatusText(status);
		}
	}

	/**
	 * Hides the download bar, looking it up first if it has not been found yet.
	 */
	private void hideDownloadProgress() {
		if (downloadProgress == null) {
			downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
		}
		if (downloadProgress != null) {
			downloadProgress.setVisibility(View.GONE);
		}
	}

	/**
	 * Resets only the display to 0 and "0:00"; the stored cache progress is not touched.
	 */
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
	 * Returns "" when there is no playlist or no item at trackIndex.
	 */
	private String getCurrentUrl() {
		if (playlist != null) {
			AudioItem audioItem = playlist.getItem(trackIndex);
			if (audioItem != null) {
				return audioItem.uri;
			}
		}
		return "";
	}

	private void setStatusMessage(String message) {
		if (statusText == null) {
			statusText = (TextView) findViewById(R.id.status_text);
		}
		if (statusText != null) {
			statusText.setText(message);
		}
	}

	/**
	 * STOPPED and READY clear the label; every other state shows its own label text.
	 */
	private void setStatusText(CacheItem.CacheState status) {
		if (statusText == null) {
			statusText = (TextView) findViewById(R.id.status_text);
		}
		if (statusText != null) {
			String label = "";
			if (!(status == CacheItem.CacheState.STOPPED ||
				status == CacheItem.CacheState.READY)) {
				label = status.getLabel(this);
			}
			statusText.setText(label);
		}
	}

	/**
	 * A stored position above 0 is shown if a seek bar exists; otherwise the display is reset to
	 * 0.
	 */
	private void restoreCachedProgress(String url) {
		if (audioCacheService != null) {
			int position = audioCacheService.getProgress(url);
			if (position > 0 && getSeekBar() != null) {
				seekBar.setProgress(position);
				setCurrentTime(TimeFormatter.formatTime(position));
				return;
			}
		}
		resetProgress();
	}

	/**
	 * While the service is playing this track, it copies the service position to the bar every
	 * 1000 ms and reschedules itself. A paused service gets one update and no reschedule. After
	 * onStop clears seekBar, the next run returns at once.
	 */
	private Runnable progressUpdater = new Runnable() {

		public void run() {
			if (seekBar == null || audioService == null ||
				!(audioService.isPlaying() || audioService.isPaused())) {
				return;
			}
			boolean fromPlaylist = (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentIndex == trackIndex);

			if (fromPlaylist) {
				int position = audioService.getPosition();
				if (position > 0) {
					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.formatTime(position));
				}
				else {
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}
			}
			if (audioService != null && audioService.isPlaying()) {
				seekBar.postDelayed(progressUpdater, 1000);
			}
		}
	};

	/**
	 * setCurrentTime and setTotalTime look their views up lazily and ignore layouts that lack
	 * them.
	 */
	private void setCurrentTime(String time) {
		if (timeCurrent == null) {
			timeCurrent = (TextView) findViewById(R.id.time_current);
		}
		if (timeCurrent != null) {
			timeCurrent.setText(time);
		}
	}

	private void setTotalTime(String time) {
		if (timeTotal == null) {
			timeTotal = (TextView) findViewById(R.id.time_total);
		}
		if (timeTotal != null) {
			timeTotal.setText(time);
		}
	}

	@Override
	public void onNewIntent(Intent intent) {
		if (intent != null) {
			// Replacing the stored intent makes later getIntent calls, such as the one in onStart,
			// see the new extras.
			setIntent(intent);

			Playlist localPlaylist = Podcast19870_PlaylistManager.getCurrentPlaylist();
			if (localPlaylist != null)
				playlist = localPlaylist;

			// A missing TRACK_INDEX leaves the current track shown.
			int index = intent.getIntExtra("TRACK_INDEX", -1);
			if (index != -1) {
				showTrack(index);
			}
		}
	}
}
