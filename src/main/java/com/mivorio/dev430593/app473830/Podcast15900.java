/*
 * Shows one podcast's episodes in a RecyclerView and drives playback, downloads, track info and
 * ringtone setting from the rows, buttons and menus. onCreate either builds the playlist at once
 * from the Podcast15900 resource arrays or, when those arrays make it expandable, asks
 * Podcast15900_PlaylistManager for a saved copy; when no copy loads, it asks for an EXPAND. Either
 * result comes back to PlaylistManagerReceiver, with the playlist handed over through the
 * manager's static loaded-playlist slot. onStart binds AudioService and AudioCacheService and
 * registers four local broadcast receivers; onStop saves, unbinds and unregisters them.
 * CacheSyncTask brings cache entries in line with files on disk and with what AudioService plays,
 * and track info passes from a progress dialog (id 3) to a result dialog (id 2).
 */
package com.mivorio.dev430593.app473830;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.Date;

/**
 * Episode list for one podcast playlist. While started it binds AudioService for playback and
 * AudioCacheService for downloads, and it listens for local broadcasts from both services, the
 * ringtone service and the playlist manager. Playlist loading, expanding and saving run in
 * Podcast15900_PlaylistManager, and results come back as broadcasts.
 */
public class Podcast15900 extends MivorioActivity
		implements View.OnClickListener,
		ItemListeners.ItemClickListener,
		ItemListeners.ContextMenuListener,
		PlaylistAdapter.AdapterListener,
		PlaylistAdapter.AdapterCacheListener {
	/**
	 * Obtained in onCreate. onStart registers all four receivers through it and onStop unregisters
	 * them, so a receiver only hears broadcasts between those two calls.
	 */
	private LocalBroadcastManager broadcastManager;

	/**
	 * The adapter is a PlaylistAdapter created by the first refreshAdapter call. Many methods cast
	 * getAdapter() to that type, so the list must not be given another kind of adapter.
	 */
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * serviceStarting is set when bindService is issued and serviceBound once onServiceConnected
	 * runs. onStart binds only while both are false, and onStop unbinds when either is true, so a
	 * bind that has not yet connected is released too.
	 */
	private boolean serviceBound = false;
	private boolean serviceStarting = false;
	/**
	 * Set from the binder in onServiceConnected and cleared in onDestroy. Before the service
	 * connects, playback actions check it for null and either do nothing or fall back to the local
	 * playlist.
	 */
	private AudioService audioService;

	private AudioServiceReceiver audioServiceReceiver;

	/**
	 * Same pair of flags as for AudioService, used the same way by onStart and onStop for
	 * AudioCacheService.
	 */
	private boolean audioCacheBound;
	private boolean audioCacheStarting;
	/**
	 * The bound cache service, also given to the adapter as its CacheSnapshot. It is null before
	 * connection and after onStop; context-menu actions then send intents to AudioCacheService
	 * instead of calling it.
	 */
	private AudioCacheService audioCacheService;
	private AudioCacheServiceReceiver audioCacheReceiver;

	private SetRingtoneReceiver ringtoneReceiver;

	private PlaylistManagerReceiver playlistReceiver;

	/**
	 * Static and false unless set elsewhere. While it is false, the context menu adds no Download
	 * or Download and play entries (groups 11 and 12) for remote episodes.
	 */
	private static boolean offlineDownloadsEnabled;

	/**
	 * Answers isParentReachable, which MivorioActivity.onCreate uses to decide whether the toolbar
	 * shows Up.
	 */
	private static MivorioActivity.ParentChecker themeHelper = new MivorioActivity.ParentChecker();

	/**
	 * Request codes for the storage permission request, each also naming a kind of sound.
	 * onRequestPermissionsResult and setRingtoneWithPermission map 1, 2 and 3 to RingtoneManager's
	 * ringtone, notification and alarm types.
	 */
	private static final int PERMISSION_RINGTONE = 1;
	private static final int PERMISSION_NOTIFICATION = 2;
	private static final int PERMISSION_ALARM = 3;
	/**
	 * Request code of the system write-settings screen; onActivityResult matches it to retry a
	 * pending ringtone request.
	 */
	private static final int REQUEST_CHANGE_SETTINGS = 50;

	/**
	 * The sound kind and row waiting on a permission; -1 in both means nothing is pending. Every
	 * dialog dismissal and every permission result resets them, so code that needs the row must
	 * read it before that reset.
	 */
	private int pendingPermissionType = -1;
	private int pendingTrackIndex = -1;

	/**
	 * Null until onCreate builds the list or the manager's broadcast delivers one.
	 * onServiceConnected replaces it with the service's own instance when the service already
	 * holds this same playlist.
	 */
	private Playlist playlist;

	/**
	 * Default play mode, read from preferences on each onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView trackTitleView;
	private Toast toast = null;
	private String statusText;

	private View trackInfoView;

	/**
	 * Place of this screen in the home list, resolved in onCreate. Share text falls back to that
	 * entry's title when no track can be described.
	 */
	int activityId = -1;

	/**
	 * While these flags are false, context-menu groups 1, 2 and 3 do nothing and group 4 is never
	 * added. onCreateOptionsMenu removes the Share item while shareMenuVisible is false.
	 */
	private boolean ringtoneAllowedRingtone = false;
	private boolean ringtoneAllowedNotification = false;
	private boolean ringtoneAllowedAlarm = false;
	private boolean shareEnabled = false;
	private boolean shareMenuVisible = false;
	/**
	 * At most one sync runs at a time: every place that starts one cancels the previous task
	 * first, and onStop cancels it outright.
	 */
	private CacheSyncTask cacheSyncTask;
	private CacheSnapshot activeCacheAdapter;

	/**
	 * True from onRetainCustomNonConfigurationInstance until the next onPause.
	 */
	private boolean retainedInstance;
	/**
	 * Set when the refresh spinner is requested before the options menu exists;
	 * onCreateOptionsMenu replays the request once it holds the Refresh item. It is kept across
	 * recreation in the saved state.
	 */
	private boolean startProgressWhenReady;
	/**
	 * True for an expandable playlist; onCreateOptionsMenu keeps the Refresh item only then.
	 */
	private boolean needRefreshAction;
	/**
	 * autoPlayTrack comes from the AutoPlayTrack extra, and only on a fresh start. It plays once
	 * both the playlist and AudioService exist, in whichever of onServiceConnected and
	 * refreshAdapter first sees both, and is then reset to -1 so it plays only once.
	 */
	private boolean autoPlayPending;
	private int autoPlayTrack = -1;

	/**
	 * Whether the playlist comes from the manager (LOAD or EXPAND) rather than being built in
	 * onCreate. It decides saving in onStop and reloading in onRestart.
	 */
	private boolean playlistExpandable;

	/**
	 * The Refresh menu item, or null while the menu has none; showRefreshAction needs it to expand
	 * the action view.
	 */
	private MenuItem refreshMenuItem;

	/**
	 * Contents and scroll offset of the track-info dialog (id 2). showTrackInfo writes them and
	 * onPrepareDialog reads them; onSaveInstanceState keeps them so the dialog can be refilled
	 * after recreation.
	 */
	boolean showingTrackInfo;
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Track whose info dialog 3 is fetching; it is non-null while a fetch is under way. onCreate
	 * counts a restored one as info being shown.
	 */
	AudioItem pendingTrackItem;
	/**
	 * The running metadata task. Cancelling dialog 3 or destroying the screen cancels it, so its
	 * result is not shown.
	 */
	MetadataTask trackInfoTask;
	/**
	 * URI of the last track whose info came back empty. For a live stream with this URI,
	 * onPrepareDialog skips the stream query and shows empty info at once. It is saved across
	 * recreation.
	 */
	volatile String lastBadHtml;

	private int toolbarSwatch;
	private int uiFlags = -536870913;
	private int initialUiFlags = -536870913;
	private boolean blinkVisible = false;
	/**
	 * Created with the activity on the main thread, so its posts run there. It delays removeDialog
	 * and the switch between dialogs until the current dialog callback has returned.
	 */
	private final Handler uiHandler = new Handler();
	/**
	 * Rotation of the default display when the screen was created.
	 */
	private int displayRotation = -1;

	// Blinks the current time display.
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			// Each tick flips currentTimeView between visible and invisible. The view is only held
			// once setCurrentTimeText has looked it up; until then ticks do nothing.
			if (currentTimeView != null) {
				if (blinkVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});

	// Updates the seek bar and time display while playing.
	private Runnable positionUpdater = new Runnable() {
		@Override
		public void run() {
			// Reads the position on each run and reposts itself after 1000 ms only while the
			// service reports playing, so it stops on pause or stop without being removed. A
			// position of -1 resets the time text to 0:00 and is passed to the seek bar unchanged.
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.formatTime(position));
					} else {
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(positionUpdater, 1000L);
					}
				}
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Must run first. MivorioActivity.onCreate calls setContentView(), overridden here to
		// inflate audio_main, and sets up the toolbar, so R.id.recycler exists when it is looked
		// up below.
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Podcast15900_activity_title);
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// Row changes do not change the RecyclerView's own size, so updates to the content do not
		// relayout the list itself.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// activityId starts at -1 in every new instance, so it is resolved on each creation.
		if (activityId == -1) {
			activityId = ActivityIdResolver.resolve(this);
		}

		// True when the info dialog was showing, or an info fetch was under way, before
		// recreation. The load below then asks for a saved playlist with a maximum age of 0
		// instead of 86400000 ms (24 hours).
		boolean tempShowingTrackInfo = false;
		if (savedInstanceState != null) {
			// Each key read here is written by onSaveInstanceState; the names must stay in step on
			// both sides.
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			tempShowingTrackInfo = showingTrackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrackItem != null) {
				tempShowingTrackInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			// Puts the last status line back into the track title view.
			if (statusText != null) {
				setStatusText(statusText);
			}
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent savedIntent = getIntent();
		if (savedIntent != null) {
			// Read only on a fresh start, so rotating the screen does not start the track again.
			autoPlayTrack = savedInstanceState == null ? savedIntent.getIntExtra("AutoPlayTrack", -1) : -1;
			savedIntent.getBooleanExtra("fromNotification", false);
		}
		autoPlayPending = false;

		// A LOAD sent by an earlier instance is still running, so no new request is sent. Its
		// result reaches this screen through PlaylistManagerReceiver only if it arrives after
		// onStart has registered that receiver.
		if (!Podcast15900_PlaylistManager.isLoading(this)) {
			// Decided from the track types and files arrays. When the playlist is expandable, it
			// comes from the manager instead of being built here.
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Podcast15900_track_types, R.array.Podcast15900_track_files);
			if (playlistExpandable) {
				// The adapter will get created when the load completes.
				needRefreshAction = true;
				// Sends a LOAD of Podcast15900_playlist.json. The manager answers PLAYLIST_LOADED,
				// or PLAYLIST_NOT_LOADED, on which the receiver expands the playlist instead.
				refreshPlaylist(!showingTrackInfo && !tempShowingTrackInfo ? 86400000L : 0L);
			} else {
				// Not expandable, therefore we already have the tracks.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				// Name, source, modes and detail screen match those set in expandPlaylist, so a
				// list built here and one expanded by the manager carry the same settings.
				expander.name = "Podcast15900/podcast_playlist_6";
				Playlist.PlaylistExpander trackExpander = expander.addTracks(this,
						R.array.Podcast15900_track_files,
						R.array.Podcast15900_track_titles,
						R.array.Podcast15900_track_descriptions,
						R.array.Podcast15900_track_types);
				trackExpander.source = Playlist.PlaylistSource.MANUAL;
				// On a fresh start playlist is still null here, so getShuffleMode uses the
				// service's mode or SEQUENTIAL.
				trackExpander.shuffleMode = getShuffleMode();
				trackExpander.repeatMode = Playlist.RepeatMode.OFF;
				trackExpander.detailActivityClassName = "com.mivorio.dev430593.app473830.Podcast15900_Episode";
				Playlist newPlaylist = trackExpander.build();
				playlist = newPlaylist;
				// audioCacheService is still null at this point, because the cache service binds
				// in onStart. The adapter therefore starts without cache state, and
				// cacheServiceConnection hands it the cache later.
				refreshAdapter();
			}
		} else {
			// A request to load an expandable playlist is pending.
			if (savedInstanceState == null) {
				// On a fresh start the flags are worked out here; after recreation they come from
				// the saved state read above.
				playlistExpandable = Playlist.isExpandable(this,
						R.array.Podcast15900_track_types, R.array.Podcast15900_track_files);
				needRefreshAction = playlistExpandable;
			}
			// Shows the refresh spinner while an expand runs; if the menu is not built yet,
			// onCreateOptionsMenu replays the request.
			if (Podcast15900_PlaylistManager.isExpanding(this)) {
				showRefreshAction();
			}
		}

		// Volume keys adjust music volume on this screen even when nothing plays.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Display ads on this screen
		LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		// The layout has no width yet, so AdLoader is given width 0 here; onDelayedAdLoad loads
		// the banner again once the screen is laid out.
		AdLoader.loadBanner(this, contentAdLayout);

		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display defaultDisplay = wm.getDefaultDisplay();
		if (defaultDisplay != null) {
			displayRotation = defaultDisplay.getRotation();
		}
	}

	@Override
	public void onStart() {
		super.onStart();

		// Read on each start, so a change made in PodcastPreferences applies on return.
		playerType = PodcastPreferences.getDefaultPlayMode(this);

		/**
		 * Bind to the AudioService.
		 */

		Intent intent;
		// Bound only, not started: BIND_AUTO_CREATE creates the service for the binding, and
		// playTrack or the buttons start it so playback outlives the screen. PLAYER_TYPE 2 is the
		// same value this screen writes to audioService.playerType everywhere.
		if (!serviceBound && !serviceStarting) {
			serviceStarting = true;
			intent = new Intent("com.mivorio.dev430593.app473830.audio.action.START",
					null, this, AudioService.class);
			intent.putExtra("com.mivorio.dev430593.app473830.extra.PLAYER_TYPE", 2);
			bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
		}

		/**
		 * Start and bind to AudioCacheService.
		 */

		if (!audioCacheBound && !audioCacheStarting) {
			// Started as well as bound, so the service keeps running, and downloads carry on,
			// after onStop unbinds.
			audioCacheStarting = true;
			intent = new Intent("com.mivorio.dev430593.app473830.AudioCache.action.START", null,
					getApplicationContext(), AudioCacheService.class);
			startService(intent);
			bindService(intent, cacheServiceConnection,
					Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
		} else if (audioCacheBound && audioCacheService != null) {
			// The same two cache files that onServiceConnected selects: the shared audio_cache.dat
			// and this podcast's Podcast15900_cache.dat. A LOADED broadcast for either name
			// triggers a cache sync.
			audioCacheService.selectFile("audio_cache.dat");
			audioCacheService.preload("Podcast15900_cache.dat");
		}

		/**
		 * Register AudioCacheService broadcast receiver
		 */

		if (audioCacheReceiver == null) {
			// Each receiver is registered only while its field is null, and onStop unregisters it
			// and sets the field to null, so no receiver is registered twice.
			IntentFilter filter = new IntentFilter("com.mivorio.dev430593.app473830.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("com.mivorio.dev430593.app473830.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("com.mivorio.dev430593.app473830.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addAction("com.mivorio.dev430593.app473830.AudioCache.broadcast.DELETED");
			filter.addAction("com.mivorio.dev430593.app473830.AudioCache.broadcast.LOADED");
			filter.addAction("com.mivorio.dev430593.app473830.AudioCache.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev430593.app473830.AudioCache.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioCacheReceiver = new AudioCacheServiceReceiver();
			if (audioCacheReceiver != null) {
				broadcastManager.registerReceiver(audioCacheReceiver, filter);
			}
		}

		/**
		 * Register AudioService broadcast receiver
		 */

		if (audioServiceReceiver == null) {
			// Playback broadcasts; AudioServiceReceiver drops them unless the service plays this
			// playlist.
			IntentFilter filter = new IntentFilter("com.mivorio.dev430593.app473830.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev430593.app473830.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev430593.app473830.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev430593.app473830.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev430593.app473830.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				broadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}

		/**
		 * Register SetRingtoneService broadcast receiver
		 */

		if (ringtoneReceiver == null) {
			// Results of SetRingtoneService, which setRingtone starts.
			IntentFilter filter = new IntentFilter("com.mivorio.dev430593.app473830.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev430593.app473830.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}

		/**
		 * Register PlaylistManager broadcast receiver
		 */

		if (playlistReceiver == null) {
			// Results of the requests sent by savePlaylist, refreshPlaylist and expandPlaylist.
			IntentFilter filter = new IntentFilter(
					"com.mivorio.dev430593.app473830.Podcast15900.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev430593.app473830.Podcast15900.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev430593.app473830.Podcast15900.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev430593.app473830.Podcast15900.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev430593.app473830.Podcast15900.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}

	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Builds "title (album, artist, date) uri" and wraps it in listening_to. For example, title
	 * "Ep 1", artist "B" and no album or year give "Ep 1 (B) uri". An empty title gives the URI
	 * alone, and with neither, or a null item, the result is empty.
	 */
	private String describeTrack(AudioItem item) {
		String shareString = "";
		String name = "";
		String comments = "";
		if (item != null) {
			name = item.title;
			if (name != null && name.length() > 0) {
				String album = item.album;
				String artist = item.artist;
				// The item's feed publication date takes the place of a year.
				String year = item.date;
				boolean haveAlbumOrArtist = false;
				boolean haveAlbum = false;
				boolean haveArtist = false;
				boolean haveYear = false;
				if (album != null && album.length() > 0) {
					haveAlbum = true;
					haveAlbumOrArtist = true;
				}
				if (artist != null && artist.length() > 0) {
					haveArtist = true;
					haveAlbumOrArtist = true;
				}
				if (year != null && year.length() > 0) {
					haveYear = true;
				}
				// Title only: the result becomes "title uri".
				if (!haveAlbumOrArtist && !haveYear) {
					comments = name;
				} else {
					// The separator opens the parenthesis before the first part present and
					// becomes ", " after it, so the parts join as " (album, artist, date)".
					String separator = " (";
					String description = name;
					if (haveAlbum) {
						description += separator + album;
						separator = ", ";
					}
					if (haveArtist) {
						description += separator + artist;
						separator = ", ";
					}
					if (haveYear) {
						// The date text goes through DateParser's formats and is shown as a
						// localized date with an abbreviated month.
						Date date = DateParser.parse(year);
						description += separator + DateUtils.formatDateTime(this,
								date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH);
						separator = ", ";
					}
					description += ")";
					comments = description;
				}

				// A space keeps the text apart from the URI that follows it.
				if (comments.length() > 0) {
					comments += " ";
				}
				shareString = comments + item.uri;
			} else {
				// No title: only a non-empty URI is shared.
				String uri = item.uri;
				if (uri != null && uri.length() > 0) {
					shareString = item.uri;
				}
			}
		}
		// An empty result lets callers fall back to the screen's title.
		name = shareString.length() > 0 ? getString(R.string.listening_to, shareString) : "";
		return name;
	}

	private ServiceConnection serviceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// The service instance comes from the binder's reference; the null check below covers
			// a reference that yields nothing.
			ServiceBinder binder = (ServiceBinder) service;

			audioService = (AudioService) binder.serviceReference.get();
			serviceBound = true;
			// With no playlist yet, syncing waits for the manager's broadcast, whose handler calls
			// syncServicePlaylist.
			if (playlist != null && audioService != null) {
				// If the service has a playlist, sync to it.
				Playlist servicePlaylist = audioService.getPlaylist();
				// A service that already holds a list has it adopted only when it is this
				// podcast's playlist, so the rows show the current track and state it holds.
				// Another screen's playlist is left playing.
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					if (playlist.isSamePlaylist(servicePlaylist)) {
						playlist = servicePlaylist;
						audioService.playerType = 2;
						audioService.setActive(true);
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				} else {
					// A service with an empty list receives this playlist and becomes active with
					// this screen's player type.
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
					audioService.setActive(true);
				}
				// The service's current item decides the PLAYING, STREAMING and PAUSED marks, so
				// the cache is synced again now.
				if (cacheSyncTask != null) {
					cacheSyncTask.cancel(true);
				}
				cacheSyncTask = new CacheSyncTask();
				if (cacheSyncTask != null) {
					cacheSyncTask.execute();
				}
				// Auto-play waits for this point when the playlist was ready before the service
				// connected.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					playTrack(0);
					autoPlayPending = false;
				}
			}
			// Re-runs onPrepareOptionsMenu, so Go to current track reflects the service's
			// playlist.
			supportInvalidateOptionsMenu();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Only serviceBound is cleared; serviceStarting stays set, so onStop still unbinds.
			serviceBound = false;
		}
	};


	private ServiceConnection cacheServiceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			ServiceBinder binder = (ServiceBinder) service;
			// Selecting the shared file and preloading this podcast's file makes the service send
			// LOADED, which the receiver answers with another sync.
			audioCacheService = (AudioCacheService) binder.serviceReference.get();
			audioCacheBound = true;
			audioCacheService.selectFile("audio_cache.dat");
			audioCacheService.preload("Podcast15900_cache.dat");

			// Reactivates the service only when it plays this podcast's list.
			if (audioService != null && playlist != null) {
				if (playlist.isSamePlaylist(audioService.getPlaylist())) {
					audioService.setActive(true);
				}
			}
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				// From here on the rows show download states and progress.
				adapter.setCache(audioCacheService);
			}
			if (cacheSyncTask != null) {
				cacheSyncTask.cancel(true);
			}
			cacheSyncTask = new CacheSyncTask();
			if (cacheSyncTask != null) {
				cacheSyncTask.execute();
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// The rows stop showing cache state until the service connects again.
			audioCacheBound = false;
			activeCacheAdapter = null;
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setCache((CacheSnapshot) null);
			}
		}
	};

	@Override
	public void onStop() {
		super.onStop();

		// An expandable list is written back to Podcast15900_playlist.json, so the next LOAD finds
		// it; a save already running is not repeated.
		if (playlistExpandable) {
			if (!Podcast15900_PlaylistManager.isSaving(this)) {
				savePlaylist();
			}
		}

		// The task reads this screen's fields on a background thread, so it is cancelled before
		// the services are unbound.
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		if (serviceBound || serviceStarting) {
			// Both flags are reset so the next onStart binds again.
			unbindService(serviceConnection);
			serviceBound = false;
			serviceStarting = false;
		}
		// Detached before the cache service is unbound, so rows stop reading from a service this
		// screen no longer holds.
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		if (adapter != null) {
			adapter.setCache((CacheSnapshot) null);
		}

		// Called while audioCacheService still holds the bound service; the field is cleared just
		// below.
		AudioCacheService.requestSave(this, audioCacheService);

		if (audioCacheBound || audioCacheStarting) {
			unbindService(cacheServiceConnection);
			audioCacheBound = false;
			audioCacheStarting = false;
			audioCacheService = null;
		}

		if (audioCacheReceiver != null) {
			broadcastManager.unregisterReceiver(audioCacheReceiver);
			audioCacheReceiver = null;
		}

		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// Views that are looked up lazily are forgotten; setStatusText finds the title view again
		// when it is needed.
		trackTitleView = null;
		seekBar = null;

		// Collapses the spinner and drops any pending request for it.
		hideRefreshAction();
	}

	/**
	 * Playlist.
	 */

	private void savePlaylist() {
		// The playlist travels through the manager's static slot, set just before the service is
		// started; the intent only names the file.
		Intent managerIntent = new Intent("com.mivorio.dev430593.app473830.Podcast15900.PlaylistManager.action.SAVE", null,
				this, Podcast15900_PlaylistManager.class);
		managerIntent.putExtra("com.mivorio.dev430593.app473830.PlaylistManager.extra.FILENAME",
				"Podcast15900_playlist.json");
		Podcast15900_PlaylistManager.setLoadedPlaylist(playlist);
		startService(managerIntent);
	}

	/**
	 * maxAgeMillis tells the manager how old a saved copy may be. onCreate passes 86400000 ms (a
	 * day) or 0, and onRestart passes a day.
	 */
	private void refreshPlaylist(long maxAgeMillis) {
		Intent managerIntent = new Intent("com.mivorio.dev430593.app473830.Podcast15900.PlaylistManager.action.LOAD", null,
				this, Podcast15900_PlaylistManager.class);
		managerIntent.putExtra("com.mivorio.dev430593.app473830.PlaylistManager.extra.FILENAME",
				"Podcast15900_playlist.json");
		managerIntent.putExtra("com.mivorio.dev430593.app473830.PlaylistManager.extra.MAX_AGE_MILLISECS",
				maxAgeMillis);
		startService(managerIntent);
	}

	private void expandPlaylist() {
		Intent managerIntent = new Intent("com.mivorio.dev430593.app473830.Podcast15900.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Podcast15900_PlaylistManager.class);
		// A playlist with this podcast's name, modes and detail screen, built here without adding
		// tracks, is placed in the manager's slot. The intent carries the ids of the resource
		// arrays to expand.
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.name = "Podcast15900/podcast_playlist_6";
		expander.source = Playlist.PlaylistSource.MANUAL;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.detailActivityClassName = "com.mivorio.dev430593.app473830.Podcast15900_Episode";
		Podcast15900_PlaylistManager.setLoadedPlaylist(expander.build());

		managerIntent.putExtra("com.mivorio.dev430593.app473830.PlaylistManager.extra.FILES_RES_ID",
				R.array.Podcast15900_track_files);
		managerIntent.putExtra("com.mivorio.dev430593.app473830.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Podcast15900_track_titles);
		managerIntent.putExtra("com.mivorio.dev430593.app473830.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Podcast15900_track_descriptions);
		managerIntent.putExtra("com.mivorio.dev430593.app473830.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Podcast15900_track_types);
		managerIntent.putExtra("com.mivorio.dev430593.app473830.PlaylistManager.extra.FILENAME",
				"Podcast15900_playlist.json");
		// With this flag the manager saves the result to the same file that LOAD reads. The
		// receiver's EXPANDED branch does not call savePlaylist, unlike its LOADED branch.
		managerIntent.putExtra("com.mivorio.dev430593.app473830.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
				true);
		startService(managerIntent);
		// The spinner stays until PLAYLIST_EXPANDED, or an ERROR whose status is ERROR_EXPANDING.
		showRefreshAction();
	}

	private void refreshAdapter() {
		if (recyclerView != null) {
			// The first call creates the adapter, with this screen as click, context-menu and
			// cache listener. Later calls only swap in the playlist and, when the cache service is
			// bound, the cache.
			if (recyclerView.getAdapter() == null) {
				recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
						playlist, audioCacheService,
						R.layout.podcast_list_row_podcast15900));
			} else {
				PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
					if (audioCacheService != null) {
						adapter.setCache(audioCacheService);
					}
				}
			}
			// Scrolls to the row saved by saveScrollPosition, so a reload keeps the place the list
			// had at onPause or before a Refresh.
			restoreScrollPosition();
			// Auto-play it if we should be playing
			if (playlist != null && audioService != null) {
				if (autoPlayTrack >= 0) {
					boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
					// Operator precedence reads this as stopped, or paused on another playlist.
					// Playing anything, or paused on this list, is left alone so a paused episode
					// is not restarted. For example, with the service paused on another podcast
					// and autoPlayTrack 2, row 2 plays.
					if (audioService.isStopped() || audioService.isPaused() && !sameList) {
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
				} else if (autoPlayPending) {
					boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
					if (audioService.isStopped() || audioService.isPaused() && !sameList) {
						playTrack(0);
					}
				} else {
					// Neither auto-play request: autoPlayPending keeps its value.
					return;
				}
				autoPlayPending = false;
			}
		}
	}

	/**
	 * Prefers the playlist's mode, then the service's, then SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffleMode = null;
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			} else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			} else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	private void restoreScrollPosition() {
		// Activity-private preferences shared with saveScrollPosition; row 0 is used when nothing
		// is stored.
		SharedPreferences settings = getPreferences(0);
		if (settings != null) {
			int listIndex = settings.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
	}

	private void saveScrollPosition() {
		if (layoutManager != null) {
			// First fully visible row. NO_POSITION, returned when no row is fully visible (an
			// empty list, for example), is stored as 0.
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == RecyclerView.NO_POSITION) {
				listIndex = 0;
			}
			SharedPreferences settings = getPreferences(0);
			if (settings != null) {
				SharedPreferences.Editor editor = settings.edit();
				if (editor != null) {
					editor.putInt("listIndex", listIndex);
					// Also stores the playlist's playback state by name and its current index.
					if (playlist != null) {
						editor.putString("playerState", playlist.state.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					// commit writes synchronously, before the method returns.
					editor.commit();
				}
			}
		}
	}

	/**
	 * Reads the mode saved under REPEAT_MODE by setRepeatMode; OFF when none is saved.
	 */
	private Playlist.RepeatMode getSavedRepeatMode() {
		SharedPreferences preferences = getSharedPreferences(
				"com.mivorio.dev430593.app473830.SoundBoardActivity", 0);
		// The stored name must be a RepeatMode constant; valueOf throws on any other.
		String name = preferences != null ? preferences.getString("REPEAT_MODE", null) : null;
		return name != null ? Playlist.RepeatMode.valueOf(name) : Playlist.RepeatMode.OFF;
	}

	/**
	 * Applies the mode to the service and the playlist and stores it under REPEAT_MODE;
	 * getSavedRepeatMode reads it back when the next playlist arrives.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		SharedPreferences preferences = getSharedPreferences(
				"com.mivorio.dev430593.app473830.SoundBoardActivity", 0);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		// Menu choices pass null and change the mode without a toast.
		if (message != null && message.length() > 0) {
			// One Toast is reused, so quick repeated taps replace its text instead of queuing
			// messages.
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	// Brings the service's playlist in line with a newly loaded one, keeping the current track.
	private void syncServicePlaylist(Playlist newPlaylist) {
		// Callers set playlist to newPlaylist first, so the equals check below compares the
		// service's list with the new one.
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.isLoggingEnabled();
				if (!servicePlaylist.equals(playlist)) {
					// The service plays another podcast's list, so it is left alone.
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					// The service's own index is kept when it still points at the service's
					// current item. Otherwise the item is looked up in the new list, first as an
					// item, then by URI. For example, a service index of -1 with a current item
					// whose URI is at row 2 of the new list gives index 2.
					int currentIndex = servicePlaylist.getCurrentIndex();
					if (currentIndex == -1
							|| !AudioItem.areSame(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							currentIndex = newPlaylist.indexOf(currentItem);
							if (currentIndex == -1) {
								currentIndex = newPlaylist.indexOfUri(currentItem.uri);
							}
						} else {
							currentIndex = -1;
						}
					}
					// An item not found (-1) leaves the new list's current index as it was.
					if (newPlaylist.isValidIndex(currentIndex)) {
						newPlaylist.setCurrentIndex(currentIndex);
					}
				}
				// The new list takes the service's playback state, so the rows show it playing or
				// paused.
				newPlaylist.state = audioService.getState();
			}
			// A service holding no list also receives the new one here.
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 2;
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Podcast15900_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Podcast";
	}

	@Override
	protected boolean isParentReachable() {
		// True when any class in getParentClassNamesArray resolves to an activity of this package.
		return themeHelper.isReachable(this, "material");
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/**
	 * Expands the Refresh item's action view. With no menu yet, the request is kept in
	 * startProgressWhenReady for onCreateOptionsMenu to replay.
	 */
	private void showRefreshAction() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}

	private void hideRefreshAction() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		startProgressWhenReady = false;
	}

	/**
	 * Gates AudioServiceReceiver and the Prev and Next buttons.
	 */
	private boolean isPlayingCurrentPlaylist() {
		return audioService != null && playlist != null &&
				playlist.isSamePlaylist(audioService.getPlaylist());
	}

	private boolean canWriteSettings() {
		boolean canChange = true;
		// Before API 23, WRITE_SETTINGS is granted at install, so only newer versions ask
		// Settings.System.canWrite.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			canChange = Settings.System.canWrite(this);
		}
		return canChange;
	}

	private boolean hasTelephony() {
		boolean hasTelephony = true;
		// Without a TelephonyManager the device counts as a phone. PHONE_TYPE_NONE counts as no
		// telephony, and setRingtone then refuses a ringtone.
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		if (telephonyManager != null) {
			hasTelephony = telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE ? false : true;
		}
		return hasTelephony;
	}

	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	private boolean isFileInCache(AudioCacheService cache, String fileName) {
		// A null or empty name is never counted as cached; otherwise the path comes from the cache
		// service and the file must exist.
		return cache != null && fileName != null && fileName.length() > 0
				&& new File(cache.getFilePath(fileName)).exists();
	}

	private boolean isNewBadHtml(String trackUri) {
		// A null URI is never new, so it is neither queried as a stream nor recorded as empty.
		boolean newBadHtml = false;
		if (trackUri != null) {
			if (!trackUri.equals(lastBadHtml)) {
				newBadHtml = true;
			}
		}
		return newBadHtml;
	}

	/**
	 * Gives "podcast_event".
	 */
	private static String analyticsEventName() {
		return "Podcast".toLowerCase() + "_event";
	}

	/**
	 * Broadcast receivers.
	 */

	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Broadcasts about another playlist are dropped.
			if (!isPlayingCurrentPlaylist()) {
				return;
			}
			if ("com.mivorio.dev430593.app473830.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra(
						"com.mivorio.dev430593.app473830.extra.STATE");
				int playerType = intent.getIntExtra(
						"com.mivorio.dev430593.app473830.extra.PLAYER_TYPE", 0);
				// Redraws every row so each one shows the new state.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.mivorio.dev430593.app473830.broadcast.POSITION_CHANGED".equals(action)) {
				// Moves the seek bar and the time text to the reported position while the seek bar
				// view is held.
				if (seekBar != null) {
					int seekPosition = intent.getIntExtra(
							"com.mivorio.dev430593.app473830.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setCurrentTimeText(TimeFormatter.formatTime(seekPosition));
				}
			} else if ("com.mivorio.dev430593.app473830.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// Title text
			} else if ("com.mivorio.dev430593.app473830.broadcast.TRACK_CHANGED".equals(action)) {
				// New track is playing.
			} else if ("com.mivorio.dev430593.app473830.broadcast.ERROR".equals(action)) {
				// Error text goes to the status line, and statusText keeps it for recreation.
				String errorMessage = intent.getStringExtra(
						"com.mivorio.dev430593.app473830.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setStatusText(errorMessage);
				}
			}
		}
	}

	/**
	 * Stored first, so onSaveInstanceState keeps the text even when the view is missing.
	 */
	private void setStatusText(String text) {
		statusText = text;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

	private void setCurrentTimeText(String text) {
		// Looked up once and then reused.
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// A status change of any entry redraws the rows.
			if ("com.mivorio.dev430593.app473830.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.mivorio.dev430593.app473830.AudioCache.broadcast.DOWNLOADED".equals(action) ||
					"com.mivorio.dev430593.app473830.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				// Only downloads of URIs in this playlist redraw the list.
				String fromUri = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (playlist != null && playlist.indexOfUri(fromUri) != -1) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
			} else if ("com.mivorio.dev430593.app473830.AudioCache.broadcast.DELETED".equals(action)) {
				// The toast only shows for URIs in this playlist.
				String fromUri = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (playlist != null && playlist.indexOfUri(fromUri) != -1) {
						Toast.makeText(Podcast15900.this,
								R.string.downloaded_file_deleted,
								Toast.LENGTH_LONG).show();
					}
				}
			} else if ("com.mivorio.dev430593.app473830.AudioCache.broadcast.LOADED".equals(action)) {
				String fileName = intent.getStringExtra(
						"com.mivorio.dev430593.app473830.extra.FILENAME");
				if (fileName != null) {
					// Only the two files this screen selects trigger a new sync; other names are
					// ignored.
					if (fileName.equals("audio_cache.dat") || fileName.equals("Podcast15900_cache.dat")) {
						if (cacheSyncTask != null) {
							cacheSyncTask.cancel(true);
						}
						cacheSyncTask = new CacheSyncTask();
						if (cacheSyncTask != null) {
							cacheSyncTask.execute();
						}

						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
			} else if ("com.mivorio.dev430593.app473830.AudioCache.broadcast.CANCELLED".equals(action)) {
				// Nothing to do.
			} else if ("com.mivorio.dev430593.app473830.AudioCache.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra(
						"com.mivorio.dev430593.app473830.extra.ERROR_MESSAGE");
				// Empty messages show nothing.
				if (errorMessage != null && errorMessage.length() > 0) {
					Toast.makeText(Podcast15900.this, errorMessage, Toast.LENGTH_LONG)
							.show();
				}
			}
		}
	}

	/**
	 * A raw AsyncTask whose result is a Boolean: whether any cache entry changed, which decides a
	 * redraw.
	 */
	final class CacheSyncTask extends AsyncTask {

		public CacheSyncTask() {

		}

		/**
		 * Runs on a background thread and takes the playlist, cache service and audio service
		 * references once at the start. isCancelled() is
		 * checked per item so onStop can end the loop early. Returns true if any cache entry was
		 * changed.
		 */
		@Override
		protected Object doInBackground(Object[] params) {
			boolean changed = false;
			// The fields are copied once, so a service swap during the loop does not change what
			// the loop works on.
			final Playlist playlist = Podcast15900.this.playlist;
			final AudioCacheService audioCacheService = Podcast15900.this.audioCacheService;
			final AudioService audioService = Podcast15900.this.audioService;
			// No playlist or no cache: the task returns false and nothing is redrawn.
			if (playlist != null && audioCacheService != null) {
				// File checks need external storage; while it is unavailable, every file counts as
				// missing.
				boolean mounted = StorageUtils.isExternalStorageAvailable();
				boolean startNewCacheDownloads = StorageUtils.isDownloadAllowed();
				if (audioService != null) {
					// When the service plays another list, a placeholder stands in for its item.
					// isPlayingCurrent is only used together with mySongIsPlaying, which is then
					// false.
					boolean mySongIsPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
					AudioItem audioItem = mySongIsPlaying ? audioService.getCurrentItem() : AudioItem.empty();
					final int itemCount = playlist.size();
					for (int position = 0; position < itemCount; ++position) {
						if (isCancelled()) {
							break;
						}
						AudioItem item = playlist.getItem(position);
						if (item != null) {
							String trackUri = item.uri;
							boolean isPlayingCurrent = item.isSameAs(audioItem);
							// Tracks the cache has no entry for are skipped.
							if (audioCacheService.hasEntry(trackUri)) {
								CacheItem download = audioCacheService.getCacheItem(trackUri);
								// Available entries are checked against the disk, and a file that
								// is gone, or unmounted storage, marks the entry unavailable.
								if (download.available) {
									boolean fileExists = (mounted && isFileInCache(audioCacheService, download.fileName));
									if (!fileExists) {
										audioCacheService.setAvailable(trackUri, false);
										changed = true;
									}
								} else {
									// A DOWNLOADED entry not yet marked available becomes
									// available when its file is there, or drops back to NONE when
									// it is not.
									CacheItem.CacheState cacheState = download.state;
									if (cacheState == CacheItem.CacheState.DOWNLOADED) {
										boolean fileExists = (mounted && isFileInCache(audioCacheService, download.fileName));
										if (fileExists) {
											audioCacheService.setAvailable(trackUri, true);
										} else {
											audioCacheService.setState(trackUri, CacheItem.CacheState.NONE);
										}
										changed = true;
									}
								}
								// Queued downloads start once downloads are allowed, for remote
								// tracks that are not live streams only. A PLAYING or STREAMING
								// mark on any row other than the one the service plays from this
								// list becomes STOPPED.
								CacheItem.CacheState cacheState = download.state;
								if (startNewCacheDownloads && cacheState == CacheItem.CacheState.QUEUED) {
									if (item.isRemote() && !item.type.isLiveStream()) {
										audioCacheService.download(item.uri, false);
									}
								} else if (cacheState == CacheItem.CacheState.PLAYING ||
										cacheState == CacheItem.CacheState.STREAMING) {
									if (!mySongIsPlaying || !isPlayingCurrent) {
										audioCacheService.setState(trackUri, CacheItem.CacheState.STOPPED);
										changed = true;
									}
								}
							}
							// The playing row takes its mark from the service: STREAMING or
							// PLAYING while playing, PAUSED while paused. A stopped service leaves
							// the mark as it is.
							if (mySongIsPlaying && isPlayingCurrent) {
								if (audioService.isPlaying()) {
									if (audioService.isStreaming()) {
										audioCacheService.setState(trackUri, CacheItem.CacheState.STREAMING);
									} else {
										audioCacheService.setState(trackUri, CacheItem.CacheState.PLAYING);
									}
									changed = true;
								} else if (audioService.isPaused()) {
									audioCacheService.setState(trackUri, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				} else {
					// Without AudioService only the file checks run; no download starts and no
					// play mark changes.
					final int itemCount = playlist.size();
					for (int position = 0; position < itemCount; ++position) {
						if (isCancelled()) {
							break;
						}
						AudioItem item = playlist.getItem(position);
						if (item != null) {
							String trackUri = item.uri;
							if (audioCacheService.hasEntry(trackUri)) {
								CacheItem download = audioCacheService.getCacheItem(trackUri);
								if (download.available) {
									boolean fileExists = (mounted && isFileInCache(audioCacheService, download.fileName));
									if (!fileExists) {
										audioCacheService.setAvailable(trackUri, false);
										changed = true;
									}
								} else {
									CacheItem.CacheState cacheState = download.state;
									if (cacheState == CacheItem.CacheState.DOWNLOADED) {
										boolean fileExists = (mounted && isFileInCache(audioCacheService, download.fileName));
										if (fileExists) {
											audioCacheService.setAvailable(trackUri, true);
										} else {
											audioCacheService.setState(trackUri, CacheItem.CacheState.NONE);
										}
										changed = true;
									}
								}
							}
						}
					}
				}
			}
			return changed;
		}

		@Override
		protected void onCancelled() {

		}

		@Override
		protected void onPostExecute(Object result) {
			// A cancelled task does not redraw; a changed result redraws every row.
			Boolean changed = (Boolean) result;
			if (!isCancelled()) {
				if (changed) {
					if (recyclerView != null) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev430593.app473830.SetRingtoneService.RINGTONE_SET".equals(action)) {

			} else if ("com.mivorio.dev430593.app473830.SetRingtoneService.ERROR".equals(action)) {

			}
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev430593.app473830.Podcast15900.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// sameList is measured against the old playlist, before it is replaced: true when
				// the service holds no list or holds this podcast's list.
				boolean sameList = audioService != null &&
						(audioService.getPlaylist() == null ||
						audioService.getPlaylist().isSamePlaylist(playlist));
				// The repeat mode from preferences and the shuffle mode of the old playlist are
				// carried onto the loaded one, so getShuffleMode must run before playlist is
				// replaced.
				Playlist.RepeatMode repeatMode = getSavedRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				// The manager hands the playlist over through its static slot.
				Playlist loadedPlaylist = Podcast15900_PlaylistManager.getLoadedPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshAdapter();
					// Written back at once, so the file holds the modes just applied.
					savePlaylist();
					if (sameList) {
						// A service that held no list, or the old copy of this one, gets the new
						// instance.
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
					supportInvalidateOptionsMenu();
				}
			} else if ("com.mivorio.dev430593.app473830.Podcast15900.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No usable saved copy, so the playlist is built from the resource arrays instead.
				expandPlaylist();
			} else if ("com.mivorio.dev430593.app473830.Podcast15900.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean sameList = audioService != null &&
						(audioService.getPlaylist() == null ||
						audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode = getSavedRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				// Same steps as PLAYLIST_LOADED but without savePlaylist; the spinner is hidden
				// afterwards whether or not a list came back.
				Playlist expandedPlaylist = Podcast15900_PlaylistManager.getLoadedPlaylist();
				if (expandedPlaylist != null) {
					playlist = expandedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshAdapter();
					if (sameList) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
					supportInvalidateOptionsMenu();
				}
				hideRefreshAction();
			} else if ("com.mivorio.dev430593.app473830.Podcast15900.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				// Playlist was saved.
			} else if ("com.mivorio.dev430593.app473830.Podcast15900.PlaylistManager.broadcast.ERROR".equals(action)) {
				// The status is a PlaylistStatus name. Only ERROR_EXPANDING stops the spinner;
				// other errors leave the list as it is.
				String status = intent.getStringExtra(
						"com.mivorio.dev430593.app473830.PlaylistManager.extra.STATUS");
				if (status != null) {
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
					switch (playlistStatus) {
						case ERROR_EXPANDING: {
							hideRefreshAction();
							break;
						}
						default:
							break;
					}
				}
			}
		}
	}

	/**
	 * Playlist item buttons.
	 */

	private void playTrack(int position) {
		// The current index is set before the list goes to the service, so the service receives it
		// with the right row selected.
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}

		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = null;
		if (adapter != null) {
			// The item comes from the adapter, so nothing plays before the adapter exists.
			item = adapter.getItem(position);
		}
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 2;
			audioService.setActive(true);
			Intent intent = new Intent(audioService.getPlayAction(), null, this,
					audioService.getClass());
			intent.putExtra("com.mivorio.dev430593.app473830.extra.TRACK_INDEX", position);
			if (audioCacheService != null) {
				// Saved progress becomes SEEK_TO, so playback resumes where it stopped; Rewind
				// sets it to 0. A negative value sends no seek.
				int seekPosition = audioCacheService.getProgress(item.uri);
				if (seekPosition >= 0) {
					intent.putExtra("com.mivorio.dev430593.app473830.extra.SEEK_TO", seekPosition);
				}
			}
			// Starting the service, not only binding it, keeps playback running after the screen
			// unbinds.
			startService(intent);
			trackTitleView = null;
			// Rebinds when playback starts while no connection is held.
			if (!serviceBound) {
				serviceStarting = true;
				bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
			}
		}
	}

	@Override
	public void onItemClick(int position) {
		// Negative positions such as RecyclerView.NO_POSITION are ignored.
		if (position < 0) return;
		Intent intent = new Intent(this, Podcast15900_Episode.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("TRACK_INDEX", position);
		// The episode screen reads the playlist from the manager's static slot and the row from
		// TRACK_INDEX.
		Podcast15900_PlaylistManager.setLoadedPlaylist(playlist);
		// AdLoader may show an interstitial first and opens the episode when it closes.
		AdLoader.launch(this, new LaunchRequest(this, intent));
	}

	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int position) {
		// Each entry's group id names the action onContextItemSelected takes, and its item id is
		// the row, which that method reads back as the index.
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				// Group 6 opens track info.
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (audioCacheService != null) {
				// Remote episodes that are not live and not cached get download and stream
				// actions; assets, local files, live streams and cached episodes get the play
				// actions of the else branch. For example, a remote episode that is downloading
				// and not playing gets Cancel download (13), no Stream (14), and Rewind if its
				// saved progress is above 0.
				if (item != null && item.isRemote() && !item.type.isLiveStream()
						&& !audioCacheService.isCached(item.uri)) {
					if (offlineDownloadsEnabled) {
						String songUrl = item.uri;
						CacheItem.CacheState state = audioCacheService == null ? null : audioCacheService.getState(songUrl);
						// Download entries appear only when no download is queued, running or done
						// and the track is not playing; Download and play is also left out while
						// it streams.
						boolean createDownloadGroup = audioCacheService != null &&
								state != CacheItem.CacheState.QUEUED &&
								state != CacheItem.CacheState.DOWNLOADING &&
								state != CacheItem.CacheState.DOWNLOADED &&
								state != CacheItem.CacheState.PLAYING;
						if (createDownloadGroup) {
							if (audioCacheService.getState(item.uri) != CacheItem.CacheState.STREAMING) {
								menu.add(11, position, Menu.NONE,
										R.string.audio_context_menu_download_and_play);
							}
							menu.add(12, position, Menu.NONE,
									R.string.audio_context_menu_download);
						}
					}
					String songUrl = item.uri;
					boolean createStopDownloadGroup = audioCacheService != null
							&& audioCacheService.getState(songUrl) == CacheItem.CacheState.DOWNLOADING;
					if (createStopDownloadGroup) {
						menu.add(13, position, Menu.NONE, R.string.audio_context_menu_cancel_download);
					}
					CacheItem.CacheState streamState = audioCacheService == null ? null : audioCacheService.getState(songUrl);
					// Stream is offered unless the track already streams, downloads, is downloaded
					// or plays.
					boolean createStreamGroup = audioCacheService != null &&
							streamState != CacheItem.CacheState.STREAMING &&
							streamState != CacheItem.CacheState.DOWNLOADING &&
							streamState != CacheItem.CacheState.DOWNLOADED &&
							streamState != CacheItem.CacheState.PLAYING;
					if (createStreamGroup) {
						menu.add(14, position, Menu.NONE, R.string.audio_context_menu_stream);
					}
					boolean isCurrentPlaylist = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist());
					// Pause, Stop and Rewind follow the service's live state for the row it plays
					// from this list; other rows get Rewind only when the cache holds progress
					// above 0.
					boolean isPlaying = isCurrentPlaylist && playlist.isCurrent(position);
					if (isPlaying && audioService.isPlaying()) {
						menu.add(16, position, Menu.NONE, R.string.audio_context_menu_pause);
					}
					if (isPlaying && (audioService.isPlaying() || audioService.isPaused())) {
						menu.add(17, position, Menu.NONE, R.string.audio_context_menu_stop);
						if (audioService != null && audioService.getPosition() > 0) {
							menu.add(18, position, Menu.NONE, R.string.audio_context_menu_rewind);
						}
					} else if (audioCacheService.getProgress(item.uri) > 0) {
						menu.add(18, position, Menu.NONE, R.string.audio_context_menu_rewind);
					}
				} else {
					boolean isCurrentPlaylist = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist());
					boolean isPlaying = isCurrentPlaylist && playlist.isCurrent(position);
					// For these rows the playlist's stored state is used instead of asking the
					// service.
					AudioService.PlaybackState status;
					status = playlist.state;
					// Play is offered unless this row is current and the state is Playing.
					if (!isPlaying || status != AudioService.PlaybackState.Playing) {
						menu.add(15, position, Menu.NONE, R.string.audio_context_menu_play);
					}
					if (isPlaying) {
						if (status == AudioService.PlaybackState.Playing ||
								status == AudioService.PlaybackState.Preparing) {
							menu.add(16, position, Menu.NONE, R.string.audio_context_menu_pause);
						}
						if (status != AudioService.PlaybackState.Stopped) {
							menu.add(17, position, Menu.NONE, R.string.audio_context_menu_stop);
						}
						if (audioService != null && audioService.getPosition() > 0) {
							menu.add(18, position, Menu.NONE, R.string.audio_context_menu_rewind);
						}
					} else if (audioCacheService.getProgress(item.uri) > 0) {
						menu.add(18, position, Menu.NONE, R.string.audio_context_menu_rewind);
					}
					// Delete is offered only for tracks held in the cache.
					if (item != null && audioCacheService.isCached(item.uri)) {
						menu.add(19, position, Menu.NONE, R.string.audio_context_menu_delete);
					}
				}
			}
			if (shareEnabled) {
				menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean consumed = true;
		switch (item.getItemId()) {
			case R.id.shuffle_mode_off: {
				Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				consumed = super.onOptionsItemSelected(item);
				break;
			}
			case R.id.shuffle_mode_on: {
				Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
				consumed = super.onOptionsItemSelected(item);
				break;
			}
			// Repeat items set the mode without a toast; with no playlist the item goes to the
			// base class.
			case R.id.repeat_mode_off: {
				if (playlist != null) {
					Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
					setRepeatMode(repeatMode, null);
				} else {
					consumed = super.onOptionsItemSelected(item);
				}
				break;
			}
			case R.id.repeat_mode_single: {
				if (playlist != null) {
					Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
					setRepeatMode(repeatMode, null);
				} else {
					consumed = super.onOptionsItemSelected(item);
				}
				break;
			}
			case R.id.repeat_mode_all: {
				if (playlist != null) {
					Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
					setRepeatMode(repeatMode, null);
				} else {
					consumed = super.onOptionsItemSelected(item);
				}
				break;
			}
			case R.id.preferences: {
				startActivity(new Intent(this, PodcastPreferences.class));
				break;
			}

			// Opens the episode screen on the current row only when the service plays this
			// playlist; otherwise a toast says there is no current track.
			case R.id.goto_current_track: {
				if (playlist != null && audioService != null) {
					boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
					int currentIndex = playlist.getCurrentIndex();
					if (sameList && currentIndex != -1) {
						Intent intent = new Intent(this, Podcast15900_Episode.class);
						intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						intent.putExtra("TRACK_INDEX", currentIndex);
						Podcast15900_PlaylistManager.setLoadedPlaylist(playlist);
						startActivity(intent);
						break;
					}
				}
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;
			}
			case R.id.stop: {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this,
							audioService.getClass());
					startService(intent);
				}
				break;
			}
			// Saves the scroll position so refreshAdapter returns there, then expands from the
			// resource arrays without a LOAD and its age check.
			case R.id.refresh: {
				saveScrollPosition();
				expandPlaylist();
				analyticsEventName();
				getActivityTitleForAnalytics();
				FirebaseTracker.logEvent("Podcast", "Refresh", "Podcast15900");
				break;
			}
			case R.id.share: {
				String message = "";
				// With a current track in the service, the message is the service's now-playing
				// text, unless that is the no_track text, followed by the item's URI. Otherwise
				// the playlist's current row is described.
				if (audioService != null && audioService.hasCurrentTrack()) {
					String titleString = audioService.getNowPlayingText();
					if (titleString != null && titleString.length() > 0
							&& !titleString.equals(getString(R.string.no_track))) {
						message = getString(R.string.listening_to, titleString);
					}
					AudioItem audioItem = audioService.getCurrentItem();
					if (audioItem != null) {
						if (message.length() > 0) {
							message += " ";
						}
						message += audioItem.uri;
					}
				} else {
					if (playlist != null && playlist.getCurrentIndex() != -1) {
						message = describeTrack(playlist.getCurrentItem());
					}
				}
				// An empty message falls back to this screen's title from the home list.
				if (message.length() == 0) {
					message = getString(R.string.listening_to, ActivityIdResolver.getName(this, activityId));
				}
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, message);
				startActivity(shareIntent);
				break;
			}
			default: {
				consumed = super.onOptionsItemSelected(item);
				break;
			}
		}
		return consumed;
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The item id carries the row; -1 goes to the base class.
		int index = item.getItemId();
		if (index != -1) {
			switch (item.getGroupId()) {
				// Groups 1 to 3 set a sound: directly when settings may be written, otherwise
				// after asking for the write-settings permission.
				case 1: {
					if (ringtoneAllowedRingtone) {
						if (canWriteSettings()) {
							setRingtoneWithPermission(
									PERMISSION_RINGTONE, index);
						} else {
							requestWriteSettingsPermission(
									PERMISSION_RINGTONE, index);
						}
					}
					break;
				}
				case 2: {
					if (ringtoneAllowedNotification) {
						if (canWriteSettings()) {
							setRingtoneWithPermission(
									PERMISSION_NOTIFICATION, index);
						} else {
							requestWriteSettingsPermission(
									PERMISSION_NOTIFICATION, index);
						}
					}
					break;
				}
				case 3: {
					if (ringtoneAllowedAlarm) {
						if (canWriteSettings()) {
							setRingtoneWithPermission(
									PERMISSION_ALARM, index);
						} else {
							requestWriteSettingsPermission(
									PERMISSION_ALARM, index);
						}
					}
					break;
				}
				// Shares one row's description, or the screen title when the description is empty;
				// a missing item or playlist gives a toast and no share.
				case 4: {
					if (shareEnabled) {
						String message = null;
						AudioItem itemToShare = null;
						if (playlist != null) {
							itemToShare = playlist.getItem(index);
							if (itemToShare != null) {
								message = describeTrack(itemToShare);
							} else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
						if (message != null) {
							if (message.length() == 0) {
								message = getString(R.string.listening_to, ActivityIdResolver.getName(this, activityId));
							}
							Intent shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, message);
							startActivity(shareIntent);
						}
					}
					break;
				}
				// Stores the item and shows dialog 3, whose onPrepareDialog starts the info fetch.
				case 6: {
					if (playlist != null) {
						AudioItem trackInfoItem = playlist.getItem(index);
						if (trackInfoItem != null) {
							pendingTrackItem = trackInfoItem;
							showDialog(3);
						}
					}
					break;
				}
				// Download and play: a PendingIntent that plays this row is passed to the cache
				// service as the download's autoplay intent. RequestCodes.next gives each
				// PendingIntent its own request code, so one built for another row does not take
				// its place.
				case 11: {
					if (playlist != null) {
						AudioItem currentItem = playlist.getItem(index);
						if (currentItem != null && currentItem.isRemote() && !currentItem.type.isLiveStream()) {
							String songTitle = currentItem.title;
							int requestId = RequestCodes.next();
							PendingIntent pendingIntent = createPlayPendingIntent(
									this, playlist, index, songTitle, requestId);
							if (pendingIntent != null) {
								// Called directly when the cache service is bound; otherwise the
								// same request goes to the service as a DOWNLOAD intent.
								if (audioCacheService != null) {
									audioCacheService.downloadFile(
											currentItem.uri, false, true, pendingIntent);
								} else {
									Intent intent = new Intent("com.mivorio.dev430593.app473830.AudioCache.action.DOWNLOAD", null,
											getApplicationContext(), AudioCacheService.class);
									intent.putExtra("com.mivorio.dev430593.app473830.extra.FROM_URI", currentItem.uri);
									intent.putExtra("com.mivorio.dev430593.app473830.extra.AUTOPLAY", true);
									intent.putExtra("com.mivorio.dev430593.app473830.extra.AUTOPLAY_INTENT", pendingIntent);
									startService(intent);
								}
								analyticsEventName();
								getActivityTitleForAnalytics();
								FirebaseTracker.logEvent("Podcast", "Play", "Podcast15900");
							} else {
								Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							}
						}
					}
					break;
				}
				// Download only: the intent path sends AUTOPLAY false.
				case 12: {
					if (playlist != null) {
						AudioItem currentItem = playlist.getItem(index);
						if (currentItem != null && currentItem.isRemote() && !currentItem.type.isLiveStream()) {
							Intent intent;
							if (audioCacheService == null) {
								intent = new Intent(
										"com.mivorio.dev430593.app473830.AudioCache.action.DOWNLOAD",
										null,
										getApplicationContext(),
										AudioCacheService.class);
								intent.putExtra(
										"com.mivorio.dev430593.app473830.extra.FROM_URI",
										currentItem.uri);
								intent.putExtra(
										"com.mivorio.dev430593.app473830.extra.AUTOPLAY",
										false);
								startService(intent);
							} else {
								audioCacheService.download(currentItem.uri, false);
							}
						}
					}
					break;
				}
				case 13: {
					if (playlist != null && audioCacheService != null) {
						AudioItem currentItem = playlist.getItem(index);
						if (currentItem != null) {
							audioCacheService.cancelDownload(currentItem.uri);
						}
					}
					break;
				}
				// Stream and Play both go through playTrack.
				case 14:
				case 15: {
					playTrack(index);
					analyticsEventName();
					getActivityTitleForAnalytics();
					FirebaseTracker.logEvent("Podcast", "Play", "Podcast15900");
					break;
				}
				// Pause and Stop act only when the row is the current one of the service's
				// playlist.
				case 16: {
					if (audioService != null && playlist != null) {
						boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(index);
						if (sameList) {
							audioService.playerType = 2;
							audioService.setActive(true);
							Intent intent = new Intent(audioService.getPauseAction(), null,
									this, audioService.getClass());
							startService(intent);
						}
					}
					break;
				}
				case 17: {
					if (audioService != null && playlist != null) {
						boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(index);
						if (sameList) {
							audioService.playerType = 2;
							audioService.setActive(true);
							Intent intent = new Intent(audioService.getStopAction(), null,
									this, audioService.getClass());
							startService(intent);
						}
					}
					break;
				}
				// Rewind: the current row seeks to 0 and has its saved progress cleared. Any other
				// row only has its saved progress cleared, so the next playTrack starts it at 0.
				case 18: {
					if (audioService != null && playlist != null) {
						boolean changed = false;
						boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(index);
						if (sameList) {
							audioService.playerType = 2;
							audioService.setActive(true);
							audioService.seekTo(0);
							if (audioCacheService != null) {
								audioCacheService.setProgress(playlist.getUri(index), 0);
							}
							changed = true;
						} else if (audioCacheService != null) {
							audioCacheService.setProgress(playlist.getUri(index), 0);
							changed = true;
						}
						if (changed) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;
				}
				// Deletes through the bound service, or with a DELETE intent when it is not bound.
				case 19: {
					if (playlist != null) {
						AudioItem currentItem = playlist.getItem(index);
						if (currentItem != null) {
							Intent intent;
							if (audioCacheService == null) {
								intent = new Intent("com.mivorio.dev430593.app473830.AudioCache.action.DELETE", null,
										getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mivorio.dev430593.app473830.extra.FROM_URI",
										currentItem.uri);
								startService(intent);
							} else {
								audioCacheService.deleteCachedFile(currentItem.uri);
							}
						}
					}
					break;
				}
				default: {
					return super.onContextItemSelected(item);
				}
			}
		} else {
			return super.onContextItemSelected(item);
		}
		// Every handled group consumes the click.
		return true;
	}

	/**
	 * Static, so the intent can be built from a Context alone. With flags 0, an equal intent under
	 * the same request code gets back the existing PendingIntent with its old extras.
	 */
	static PendingIntent createPlayPendingIntent(Context context, Playlist autoPlaylist, int index, String title, int requestId) {
		Intent intent = buildPlayIntent(context, autoPlaylist, index, title);
		PendingIntent pendingIntent = PendingIntent.getService(
				context, requestId, intent, 0);
		return pendingIntent;
	}

	/**
	 * A PLAY intent for this row with this screen's player type, the playlist's id and the
	 * manager's action prefix; the title is added only when it is not empty.
	 */
	private static Intent buildPlayIntent(Context context, Playlist autoPlaylist, int index, String title) {
		Intent intent = new Intent("com.mivorio.dev430593.app473830.audio.action.PLAY",
				null, context, AudioService.class);
		intent.putExtra("com.mivorio.dev430593.app473830.extra.TRACK_INDEX", index);
		intent.putExtra("com.mivorio.dev430593.app473830.extra.PLAYER_TYPE", 2);
		if (autoPlaylist != null) {
			intent.putExtra("com.mivorio.dev430593.app473830.extra.PLAYLIST_ID", autoPlaylist.id);
		}
		intent.putExtra("com.mivorio.dev430593.app473830.extra.PLAYLIST_MANAGER_PREFIX",
				Podcast15900_PlaylistManager.getActionPrefix());
		if (title != null && !title.isEmpty()) {
			intent.putExtra("com.mivorio.dev430593.app473830.extra.TITLE", title);
		}
		// Carries a second PendingIntent for the manager's LOAD of Podcast15900_playlist.json, so
		// the service can start that load itself; it takes its own fresh request code.
		Intent loadIntent = Podcast15900_PlaylistManager.createLoadIntent(context,
				"Podcast15900_playlist.json");
		intent.putExtra("com.mivorio.dev430593.app473830.extra.PLAYLIST_LOAD_INTENT",
				PendingIntent.getService(context, RequestCodes.next(),
						loadIntent, 0));
		return intent;
	}

	/**
	 * onClick method for buttons.
	 */

	@Override
	public void onClick(View view) {
		// Null views are ignored.
		if (view == null) return;
		int id = view.getId();
		if (id == R.id.play) {
			if (audioService != null) {
				// Play hands the list to the service and plays its current row; without a
				// playlist, track 0 is sent.
				audioService.setPlaylist(playlist);
				audioService.playerType = 2;
				Intent intent = new Intent(audioService.getPlayAction(), null, this,
						audioService.getClass());
				int trackNumber = 0;
				if (playlist != null) {
					trackNumber = playlist.getCurrentIndex();
				}
				intent.putExtra("com.mivorio.dev430593.app473830.extra.TRACK_INDEX",
						trackNumber);
				intent.putExtra("com.mivorio.dev430593.app473830.extra.PLAYER_TYPE", 2);
				startService(intent);
				analyticsEventName();
				getActivityTitleForAnalytics();
				FirebaseTracker.logEvent("Podcast", "Play", "Podcast15900");
			}
		} else if (id == R.id.pause) {
			if (audioService != null) {
				Intent intent = new Intent(audioService.getPauseAction(), null, this,
						audioService.getClass());
				startService(intent);
			}
		} else if (id == R.id.stop) {
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(), null, this,
						audioService.getClass());
				startService(intent);
			}
		} else if (id == R.id.prev) {
			// Prev and Next: when the service plays this list, the service moves; otherwise only
			// the playlist's current row moves and the rows are redrawn.
			if (isPlayingCurrentPlaylist()) {
				Intent intent = new Intent(audioService.getPreviousAction(), null, this,
						audioService.getClass());
				startService(intent);
			} else {
				if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		} else if (id == R.id.next) {
			if (isPlayingCurrentPlaylist()) {
				Intent intent = new Intent(audioService.getNextAction(), null, this,
						audioService.getClass());
				startService(intent);
			} else {
				if (playlist != null) {
					playlist.next(Playlist.AdvanceMode.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		} else if (id == R.id.indicator_shuffle) {
			// Toggles between SEQUENTIAL and SHUFFLE; only the playlist's mode changes, and a
			// toast confirms the new mode.
			Playlist.ShuffleMode currentShuffleMode = getShuffleMode();
			Playlist.ShuffleMode shuffleMode;
			String message;
			if (currentShuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
				shuffleMode = Playlist.ShuffleMode.SHUFFLE;
				message = getString(R.string.audio_shuffle_is_on);
			} else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				message = getString(R.string.audio_shuffle_is_off);
			}
			if (playlist != null) {
				playlist.shuffleMode = shuffleMode;
			}
			Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
		} else if (id == R.id.indicator_repeat) {
			// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast each time; no
			// playlist, or no mode on it, counts as OFF. For example, OFF becomes ONE_TRACK with
			// the repeating_current_song text.
			Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null
					? playlist.repeatMode : Playlist.RepeatMode.OFF;
			int message = R.string.repeat_is_off;
			switch (repeatMode) {
				case OFF: {
					repeatMode = Playlist.RepeatMode.ONE_TRACK;
					message = R.string.repeating_current_song;
					setRepeatMode(repeatMode, getString(message));
					break;
				}
				case ONE_TRACK: {
					repeatMode = Playlist.RepeatMode.ALL_TRACKS;
					message = R.string.repeating_all_songs;
					setRepeatMode(repeatMode, getString(message));
					break;
				}
				case ALL_TRACKS: {
					repeatMode = Playlist.RepeatMode.OFF;
					message = R.string.repeat_is_off;
					setRepeatMode(repeatMode, getString(message));
					break;
				}
				default:
					break;
			}
		}
	}

	/**
	 * Ringtone and notification sounds.
	 */

	private void requestWriteSettingsPermission(final int type, final int index) {
		// Keeps the request pending while the system screen is open. OK opens the write-settings
		// page for this package, and the result returns to onActivityResult under
		// REQUEST_CHANGE_SETTINGS; cancel or back clears the request.
		pendingPermissionType = type;
		pendingTrackIndex = index;
		final String message = getString(
				R.string.write_settings_permission_request);
		this.showPermissionDialog(message,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE: {
								Intent intent = new Intent(
										Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse(
										"package:com.mivorio.dev430593.app473830"));
								startActivityForResult(intent, REQUEST_CHANGE_SETTINGS);
								break;
							}
							case DialogInterface.BUTTON_NEGATIVE: {
								pendingPermissionType = -1;
								pendingTrackIndex = -1;
								break;
							}
							default: {
								pendingPermissionType = -1;
								pendingTrackIndex = -1;
								break;
							}
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingPermissionType = -1;
						pendingTrackIndex = -1;
					}
				});
	}

	private void showPermissionDialog(String message,
	                                  DialogInterface.OnClickListener listener,
	                                  DialogInterface.OnCancelListener cancelListener) {
		android.support.v7.app.AlertDialog.Builder builder =
				new android.support.v7.app.AlertDialog.Builder(Podcast15900.this);
		// Both buttons share one listener, which tells them apart by which.
		builder.setMessage(message)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// The request code is the sound kind. A grant sets that sound for pendingTrackIndex, and
		// the pending request is cleared whatever the outcome.
		switch (requestCode) {
			case PERMISSION_RINGTONE: {
				if (grantResults.length > 0 &&
						grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					// Permission has been granted.
					setRingtone(pendingTrackIndex,
							RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case PERMISSION_NOTIFICATION: {
				if (grantResults.length > 0 &&
						grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					// Permission has been granted.
					setRingtone(pendingTrackIndex,
							RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case PERMISSION_ALARM: {
				if (grantResults.length > 0 &&
						grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					// Permission has been granted.
					setRingtone(pendingTrackIndex,
							RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		}
		pendingPermissionType = -1;
		pendingTrackIndex = -1;
	}

	private void setRingtoneWithPermission(int type, int index) {
		// Stored first, so the dialog callback and the permission result can use them.
		pendingPermissionType = type;
		pendingTrackIndex = index;
		// Writing the sound file needs the external storage permission.
		if (android.support.v4.content.ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {
			// Permission has not been granted, so we need to request it.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// Show an explanation first, then request the permission.
				final String message =
						getString(R.string.file_save_permission_request);
				this.showPermissionDialog(message,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE: {
										// Requested under pendingPermissionType, so
										// onRequestPermissionsResult maps the result back to the
										// sound kind.
										ActivityCompat.requestPermissions(Podcast15900.this,
												new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
												pendingPermissionType);
										break;
									}
									case DialogInterface.BUTTON_NEGATIVE: {
										pendingPermissionType = -1;
										pendingTrackIndex = -1;
										break;
									}
									default: {
										pendingPermissionType = -1;
										pendingTrackIndex = -1;
										break;
									}
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								pendingPermissionType = -1;
								pendingTrackIndex = -1;
							}
						});
			} else {
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						type);
			}
		} else {
			// Has permission.
			switch (type) {
				// Permission already held: sets the sound now and clears the pending request.
				case PERMISSION_ALARM: {
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
					break;
				}
				case PERMISSION_NOTIFICATION: {
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				}
				case PERMISSION_RINGTONE: {
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				}
			}
			pendingPermissionType = -1;
			pendingTrackIndex = -1;
		}
	}

	private void setRingtone(int index, int type) {
		// Needs mounted external storage, refuses live streams, and refuses a ringtone on a device
		// without telephony. The work is then done by SetRingtoneService, whose outcome comes to
		// SetRingtoneReceiver.
		boolean mounted = isExternalStorageMounted();
		if (!mounted) {
			String typeString = describeRingtoneType(type);
			Toast.makeText(this,
					getString(R.string.unable_to_set_no_external_storage, typeString),
					Toast.LENGTH_LONG)
					.show();
		} else {
			if (playlist != null) {
				AudioItem audioItem = null;
				if (playlist.isValidIndex(index)) {
					audioItem = playlist.getItem(index);
				}
				if (audioItem != null) {
					if (audioItem.type.isLiveStream()) {
						String typeString = describeRingtoneType(type);
						Toast.makeText(this,
								getString(R.string.unable_to_set_live_stream,
										typeString),
								Toast.LENGTH_LONG)
								.show();
					} else {
						boolean hasTelephony = hasTelephony();
						if (!hasTelephony && type == RingtoneManager.TYPE_RINGTONE) {
							Toast.makeText(this,
									R.string.unable_to_set_ringtone_on_wifi,
									Toast.LENGTH_LONG)
									.show();
						} else {
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.mivorio.dev430593.app473830.SetRingtoneService.AUDIO_ITEM",
									audioItem);
							intent.putExtra("com.mivorio.dev430593.app473830.SetRingtoneService.AUDIO_FOLDER",
									playlist.folder);
							intent.putExtra("com.mivorio.dev430593.app473830.SetRingtoneService.RINGTONE_TYPE",
									type);
							startService(intent);
						}
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
		}
	}

	private String describeRingtoneType(int type) {
		// Only the three RingtoneManager types have a name; any other type throws
		// IllegalArgumentException.
		int typeIndex = -1;
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE: {
				typeIndex = R.string.ringtone;
				break;
			}
			case RingtoneManager.TYPE_NOTIFICATION: {
				typeIndex = R.string.notification_sound;
				break;
			}
			case RingtoneManager.TYPE_ALARM: {
				typeIndex = R.string.alarm_sound;
				break;
			}
			default: {
				throw new IllegalArgumentException(
						"Invalid type: " + String.valueOf(type));
			}
		}
		return getString(typeIndex);
	}

	/**
	 * Dialogs.
	 */

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
			// Dialog 2 is built once while it stays managed, and its view is kept in trackInfoView
			// for onPrepareDialog to fill. OK and cancel both clear showingTrackInfo.
			case 2: {
				trackInfoView = LayoutInflater.from(this)
						.inflate(R.layout.audio_track_info, null);
				dialog = new android.support.v7.app.AlertDialog.Builder(this)
						.setCancelable(true)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										showingTrackInfo = false;
									}
								})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}
						})
						.create();
				break;
			}
			// Progress dialog 3. Cancelling it cancels the running task and removes the dialog, so
			// the next showDialog(3) builds it afresh.
			case 3: {
				ProgressDialog progressDialog = new ProgressDialog(this);
				String message = getString(R.string.getting_track_info);
				progressDialog.setMessage(message);
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								if (trackInfoTask != null) {
									trackInfoTask.cancel(true);
									trackInfoTask = null;
									pendingTrackItem = null;
									removeDialog(3);
								}
							}
						});
				dialog = progressDialog;
				break;
			}
			default: {
				dialog = super.onCreateDialog(id);
				break;
			}
		}
		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		switch (id) {
			case 2: {
				// Runs on each showDialog(2). Each section (heading, line and text) shows only
				// when its value is not empty, and the title falls back to track_has_no_title.
				if (showingTrackInfo && trackInfoView != null) {
					TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (textView != null) {
						String titleText = getString(R.string.track_has_no_title);
						if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
							titleText = trackInfoTitle;
						}
						textView.setText(titleText);
					}

					View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
					View artistLine = trackInfoView.findViewById(R.id.artist_line);
					textView = (TextView) trackInfoView.findViewById(R.id.artist_text);

					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (artistHeading != null) {
							artistHeading.setVisibility(View.VISIBLE);
						}
						if (artistLine != null) {
							artistLine.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoArtist);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (artistHeading != null) {
							artistHeading.setVisibility(View.GONE);
						}
						if (artistLine != null) {
							artistLine.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}

					View albumHeading = trackInfoView.findViewById(R.id.album_heading);
					View albumLine = trackInfoView.findViewById(R.id.album_line);
					textView = (TextView) trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (albumHeading != null) {
							albumHeading.setVisibility(View.VISIBLE);
						}
						if (albumLine != null) {
							albumLine.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoAlbum);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (albumHeading != null) {
							albumHeading.setVisibility(View.GONE);
						}
						if (albumLine != null) {
							albumLine.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}

					View yearHeading = trackInfoView.findViewById(R.id.year_heading);
					View yearLine = trackInfoView.findViewById(R.id.year_line);
					textView = (TextView) trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (yearHeading != null) {
							yearHeading.setVisibility(View.VISIBLE);
						}
						if (yearLine != null) {
							yearLine.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoYear);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (yearHeading != null) {
							yearHeading.setVisibility(View.GONE);
						}
						if (yearLine != null) {
							yearLine.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}

					View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
					textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (shoutcastHeading != null) {
							shoutcastHeading.setVisibility(View.VISIBLE);
						}
						if (shoutcastLine != null) {
							shoutcastLine.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoShoutcast);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (shoutcastHeading != null) {
							shoutcastHeading.setVisibility(View.GONE);
						}
						if (shoutcastLine != null) {
							shoutcastLine.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}

					View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
					View descriptionLine = trackInfoView.findViewById(R.id.description_line);
					textView = (TextView) trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (descriptionHeading != null) {
							descriptionHeading.setVisibility(View.VISIBLE);
						}
						if (descriptionLine != null) {
							descriptionLine.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoDescription);
							textView.setVisibility(View.VISIBLE);
							// The scroll offset is applied in a post so it runs after the dialog's
							// layout.
							final ScrollView scrollView =
									(ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								scrollView.post(new Runnable() {
									@Override
									public void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					} else {
						if (descriptionHeading != null) {
							descriptionHeading.setVisibility(View.GONE);
						}
						if (descriptionLine != null) {
							descriptionLine.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
				}
				break;
			}
			case 3: {
				// Starts a fetch on each showDialog(3), chosen by the track's type; the listener
				// passes the result to showTrackInfo. A restored pendingTrackItem lets a re-shown
				// dialog start the fetch again.
				final AudioItem track = pendingTrackItem;
				if (track != null) {
					if (track.type.isLiveStream()) {
						// Live streams are queried as stream servers unless their URI already came
						// back empty once; then empty info shows at once.
						if (isNewBadHtml(track.uri)) {
							// Treat the track URL as a streaming server and query its status.
							pendingTrackItem = track;
							final TrackInfoListener infoListener =
									new TrackInfoListener() {
										@Override
										public void onTrackInfo(ShoutcastInfo info) {
											showTrackInfo(track, info);
										}
									};
							StreamInfoTask streamInfoTask = new StreamInfoTask(infoListener);
							trackInfoTask = streamInfoTask;
							streamInfoTask.execute(new String[]{track.uri});
						} else {
							showTrackInfo(track, ShoutcastInfo.empty());
						}
					} else {
						pendingTrackItem = track;
						final TrackInfoListener infoListener =
								new TrackInfoListener() {
									@Override
									public void onTrackInfo(ShoutcastInfo info) {
										showTrackInfo(track, info);
									}
								};
						// Assets are opened under the playlist's folder, so folder "ep" and uri
						// "a.mp3" give "ep/a.mp3"; a null or empty folder uses the URI alone.
						// AssetInfoTask closes the descriptor.
						if (track.isAsset()) {
							AssetInfoTask assetTask = new AssetInfoTask(infoListener);
							trackInfoTask = assetTask;
							try {
								String trackUrl = track.uri;
								String folder = playlist != null ? playlist.folder : null;
								String assetPath = folder != null && !"".equals(folder)
										? folder + "/" + trackUrl : trackUrl;
								assetTask.execute(
										new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
							} catch (IOException ex) {
								// The asset could not be opened: the fetch is dropped and the
								// dialog removed in a post, because it is being prepared right
								// now.
								ex.printStackTrace();
								trackInfoTask = null;
								pendingTrackItem = null;
								if (uiHandler != null) {
									uiHandler.post(new Runnable() {
										@Override
										public void run() {
											removeDialog(3);
										}
									});
								}
							}
						} else {
							// Other tracks are read by RemoteInfoTask from their URI.
							RemoteInfoTask remoteInfoTask = new RemoteInfoTask(infoListener);
							trackInfoTask = remoteInfoTask;
							remoteInfoTask.execute(new String[]{track.uri});
						}
					}
				} else {
					// Nothing to fetch, for example a dialog shown again with no pending item, so
					// the dialog is removed in a post.
					if (uiHandler != null) {
						uiHandler.post(new Runnable() {
							@Override
							public void run() {
								removeDialog(3);
							}
						});
					}
				}
				break;
			}
		}
	}

	/**
	 * Clears the fetch state at once. The switch of dialogs is posted, so it also works when
	 * called from inside onPrepareDialog.
	 */
	private void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
		trackInfoTask = null;
		pendingTrackItem = null;

		if (uiHandler != null) {
			uiHandler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(3);
					String shoutcastStatus = "";
					// Compared by reference with ShoutcastInfo.empty(); any other non-null info
					// builds the status block.
					if (info != null && info != ShoutcastInfo.empty()) {
						String lineEnding = System.getProperty("line.separator");
						String pageTitle = info.getSongTitle();
						// A song title from the info is added below the item's title after a blank
						// line.
						if (pageTitle.length() > 0) {
							trackInfoTitle = item.title + lineEnding +
									lineEnding + info.getSongTitle();
						} else {
							trackInfoTitle = item.title;
						}
						int statusStringId = R.string.metadata_status_offline;
						// Status 0 shows offline, any other value online.
						if (info.status != 0) {
							statusStringId = R.string.metadata_status_online;
						}
						shoutcastStatus = getString(statusStringId) + lineEnding +
								getString(R.string.metadata_current_listeners,
										info.currentListeners, info.uniqueListeners) + lineEnding +
								getString(R.string.metadata_peak_listeners,
										info.peakListeners) + lineEnding +
								getString(R.string.metadata_max_listeners,
										info.maxListeners) + lineEnding +
								getString(R.string.metadata_bitrate,
										info.bitrate);
					} else {
						trackInfoTitle = item.title;
					}
					trackInfoShoutcast = shoutcastStatus;
					// Artist, album and year are blanked, so those sections stay hidden; the
					// description comes from the item.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					// Records the URI when this fetch came back empty, so the next request for a
					// live stream with that URI skips the query.
					if (isNewBadHtml(item.uri) && (info == null || info == ShoutcastInfo.empty())) {
						lastBadHtml = item.uri;
					}
				}
			});
		}
	}

	/**
	 * Options menu.
	 */

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_list_options_menu, menu);
		// Share shows as an action with an icon only while shareMenuVisible is true; otherwise it
		// is removed.
		if (shareMenuVisible) {
			MenuItem menuItem = menu.findItem(R.id.share);
			if (menuItem != null) {
				menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			}
			if (menuItem != null) {
				menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				menuItem.setIcon(R.drawable.ic_share_black_24dp);
			}
		} else {
			menu.removeItem(R.id.share);
		}
		// Refresh is kept only for expandable playlists, and a spinner requested earlier is
		// replayed now that the item exists.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				showRefreshAction();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Go to current track is visible only when the service plays this list and it has a
		// current row; each supportInvalidateOptionsMenu call re-runs this.
		MenuItem menuItem = menu.findItem(R.id.goto_current_track);
		if (menuItem != null) {
			boolean hasCurrentItem = false;
			if (playlist != null && audioService != null) {
				boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
				int currentIndex = playlist.getCurrentIndex();
				if (sameList && currentIndex != -1) {
					hasCurrentItem = true;
				}
			}
			menuItem.setVisible(hasCurrentItem);
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onDelayedAdLoad() {
		// super starts the interstitial load; the banner is loaded again now that the layout has
		// its width.
		super.onDelayedAdLoad();
		LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdLoader.loadBanner(this, contentAdLayout);
	}

	@Override
	protected void onToolbarSwatchReady(int primaryColor, int accentColor) {
		// -1 is ignored and the previous colour kept.
		if (primaryColor != -1) {
			toolbarSwatch = primaryColor;
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		// Keys match the reads in onCreate; GettingTrackInfo is written only while a fetch is
		// under way.
		if (pendingTrackItem != null) {
			savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackItem);
		}
		savedInstanceState.putString("LastBad7Html", lastBadHtml);

		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read live from the dialog's scroll view while the dialog shows.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

		savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		savedInstanceState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Only for expandable lists: AdLoader loads the next interstitial, then the manager's
		// status decides the rest. EXPANDED expands again and SAVED loads with a maximum age of a
		// day; other statuses do nothing.
		if (playlistExpandable) {
			AdLoader.onActivityRestart();
			PlaylistStatus playlistStatus = Podcast15900_PlaylistManager.getStatus(this);
			if (playlistStatus == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (playlistStatus == PlaylistStatus.SAVED) {
				refreshPlaylist(86400000L);
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
	}


	@Override
	protected void onUserLeaveHint() {

	}

	@Override
	public void onPause() {
		super.onPause();
		// The scroll position saved here is what refreshAdapter restores.
		saveScrollPosition();
		retainedInstance = false;
	}

	@Override
	public void onDestroy() {
		// Cancels the info fetch so its result does not reach a destroyed screen.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackItem = null;

		audioService = null;

		super.onDestroy();
	}

	@Override
	protected void setContentView() {
		// Replaces the home list layout of the base class; MivorioActivity.onCreate calls this
		// before the toolbar and the list are looked up.
		setContentView(R.layout.audio_main);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Back from the write-settings screen: if writing is now allowed and a request is pending,
		// it is retried, and that retry then checks the storage permission. Otherwise the pending
		// request is cleared.
		if (requestCode == REQUEST_CHANGE_SETTINGS) {
			if (canWriteSettings()) {
				if (pendingPermissionType != -1 && pendingTrackIndex != -1) {
					setRingtoneWithPermission(pendingPermissionType, pendingTrackIndex);
				}
			} else {
				pendingPermissionType = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainedInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public String[] getParentClassNamesArray() {
		// The parents come from activity_000_classes. Up opens the first entry, and isReachable
		// checks all of them.
		String[] parentNames = getResources().getStringArray(
				R.array.activity_000_classes);
		return parentNames;
	}
}
