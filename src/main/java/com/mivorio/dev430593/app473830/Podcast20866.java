/*
 * Shows a podcast playlist in a RecyclerView and lets the user play, download, share or set tracks
 * as ringtones through buttons, the options menu and per-row context menus. On start it binds to
 * AudioService for playback and to AudioCacheService for downloaded files, and registers four
 * local broadcast receivers, all of which are released again in onStop. The playlist is built
 * straight from resource arrays, or, when those arrays make it expandable, it comes from
 * Podcast20866_PlaylistManager, whose broadcasts replace the playlist and push it to the audio
 * service. CacheSyncTask reconciles cache entries with files and playback state in the background
 * whenever either service connects or a cache file loads. Track details are fetched asynchronously
 * behind progress dialog 3 and shown in dialog 2, and their fields are kept in the saved instance
 * state.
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
import android.support.v4.content.ContextCompat;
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
 * refreshList passes this activity three times to the PlaylistAdapter constructor, so row taps
 * arrive in onItemClick and row context menus are built by onCreateItemContextMenu.
 */
public class Podcast20866 extends MivorioActivity implements View.OnClickListener, ItemListeners.ItemClickListener, ItemListeners.ContextMenuListener, PlaylistAdapter.AdapterListener, PlaylistAdapter.AdapterCacheListener {
	/**
	 * Static flag read only in onCreateItemContextMenu; while it is false, the Download and
	 * Download-and-play entries (groups 12 and 11) are not added to a remote track's menu.
	 */
	private static boolean cacheDownloadsEnabled = false;
	/**
	 * -1 means not yet resolved. onCreate fills it through ActivityIdResolver, and both share
	 * actions use it to name the activity when no track text is available.
	 */
	int activityId = -1;
	/**
	 * Static, so every instance shares one checker; isParentReachable asks it about the "material"
	 * parent.
	 */
	private static ParentChecker parentChecker = new ParentChecker();
	/**
	 * Together with pendingItemIndex, this remembers which ringtone action (one of the
	 * RC_PERMISSION_SET_* codes) and which list position are waiting for a permission. -1 in
	 * either field means nothing is pending, and onActivityResult replays the request only when
	 * both are set.
	 */
	private int pendingRequestCode = -1;
	private int pendingItemIndex = -1;
	/**
	 * Overwritten in onStart from PodcastPreferences.getDefaultPlayMode.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * These codes do double duty: setRingtoneWithPermission switches on them to pick the
	 * RingtoneManager type, and they are passed as the permission request code so that
	 * onRequestPermissionsResult can map the answer back to the same type.
	 */
	private static final int RC_PERMISSION_SET_RINGTONE = 1;
	private static final int RC_PERMISSION_SET_NOTIFICATION = 2;
	private static final int RC_PERMISSION_SET_ALARM = 3;
	private static final int RC_WRITE_SETTINGS = 50; // Request code used for request to write system settings.
	/**
	 * Last text written by showStatus; it is saved in onSaveInstanceState and shown again in
	 * onCreate.
	 */
	private String statusText;
	/**
	 * Created lazily by setRepeatMode and then reused.
	 */
	private Toast toast = null;
	private int defaultWindowFlags = 0xdfffffff;
	private int fallbackWindowFlags = 0xdfffffff;
	private boolean audioServiceBound = false; // Set to true in ServiceConnection.onServiceConnected and false in onServiceDisconnected and onStop.
	private boolean audioServiceBinding = false; // Set to true just before binding to the audio service and false in onStop.
	private AudioService audioService;
	/**
	 * Instance from onCreate, used to register and unregister all four receivers, so only
	 * broadcasts sent inside this app reach them.
	 */
	private LocalBroadcastManager broadcastManager;
	private AudioServiceReceiver audioReceiver;
	private int toolbarColor;
	/**
	 * Each of these flags gates its own context-menu action. shareAllowed also decides whether a
	 * row menu gets Share, while shareVisible decides whether the toolbar keeps its share button.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = false;
	private boolean shareVisible = false;
	/**
	 * Inflated by onCreateDialog for dialog 2. onPrepareDialog fills its children and
	 * onSaveInstanceState reads the scroll offset from it.
	 */
	private View trackInfoView;
	/**
	 * The track-info fields below hold what dialog 2 displays. They are all written to the saved
	 * state and restored in onCreate, so the dialog can be filled again after the activity is
	 * recreated.
	 */
	boolean showingTrackInfo;
	int trackInfoScrollY;
	String trackTitle;
	String trackAlbum;
	String trackArtist;
	String trackYear;
	String trackShoutcast;
	String trackDescription;
	/**
	 * The track whose details are being fetched behind progress dialog 3. It is saved as a
	 * Parcelable; when onCreate finds one, it passes 0 as the playlist max age.
	 */
	AudioItem pendingTrackItem;
	/**
	 * The running metadata task, if any. It is cancelled when the progress dialog is cancelled,
	 * when a live-stream callback arrives, and in onDestroy.
	 */
	MetadataTask currentTask;
	/**
	 * Uri of the last live stream whose statistics were fetched, whether the fetch succeeded or
	 * failed; hasChangedHtml compares against it. It is declared volatile so that a write on one
	 * thread is visible on the others.
	 */
	volatile String lastBadHtml;
	private boolean timeVisible = false;
	private SetRingtoneReceiver ringtoneReceiver;
	/**
	 * Created along with the activity, so it posts to the main thread's looper; the metadata
	 * callbacks use it to move dialog work onto that thread.
	 */
	final private Handler handler = new Handler();
	/**
	 * Screen rotation read from the default display at the end of onCreate; it stays -1 if no
	 * display is returned.
	 */
	private int displayRotation = -1;
	private Playlist playlist;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * List position requested by the launch intent's AutoPlayTrack extra, or -1 for none. It is
	 * consumed once, by whichever of onServiceConnected and refreshList first has both a playlist
	 * and a bound service.
	 */
	private int autoPlayTrack = -1;
	/**
	 * True when the track resource arrays describe a playlist that Podcast20866_PlaylistManager
	 * must expand. It decides whether onRestart reloads the playlist and whether onStop saves it.
	 */
	private boolean playlistExpandable;
	/**
	 * Remembers a refresh-progress request that arrived before the refresh menu item existed.
	 * onCreateOptionsMenu then starts the progress, and the flag survives recreation in the saved
	 * state.
	 */
	private boolean startProgress;
	/**
	 * Whether the refresh menu entry is kept; onCreateOptionsMenu removes the entry when this is
	 * false.
	 */
	private boolean needRefreshAction;
	private PlaylistManagerReceiver playlistReceiver;
	/**
	 * When true, the first track plays once both the playlist and the audio service are available.
	 * It is cleared after one attempt, so a launch starts playback at most once.
	 */
	private boolean startPlaybackPending;
	/**
	 * True from onRetainCustomNonConfigurationInstance until the next onPause.
	 */
	private boolean retainingInstance;
	/**
	 * The refresh menu item, whose action view is expanded while a refresh runs. It is null before
	 * the menu is built or when the entry was removed.
	 */
	private MenuItem refreshItem;

	private ServiceConnection audioConnection = new ServiceConnection() { // Used for binding to audio service
		@Override
		public final void onServiceConnected( ComponentName name, IBinder binder ) {
			// The service instance is taken from the binder's serviceReference; the null check
			// below guards the rest of the setup.
			audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
			audioServiceBound = true;
			// An idle service (no playlist, or an empty one) is handed this activity's playlist. A
			// busy service keeps its own playlist unless it is the same playlist, so playback from
			// another list is not disturbed.
			if ( playlist != null && audioService != null ) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if ( servicePlaylist == null || servicePlaylist.size() == 0 ) {
					audioService.setPlaylist( playlist );
					audioService.playerType = 2;
					audioService.setActive( true );
				}
				else {
					if ( playlist.isSamePlaylist( servicePlaylist ) ) // If this playlist is the same as the playlist in the service ...
					{
						// Adopting the service's instance means the activity, the adapter and the
						// service share one object, so index and state changes made by the service
						// show up in the list without copying.
						playlist = servicePlaylist;
						audioService.playerType = 2;
						audioService.setActive( true );

						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if ( adapter != null ) {
							adapter.setPlaylist( servicePlaylist );
						}
					}
				}

				// The sync pass reads the service fields, so it is restarted now that a service is
				// available. The previous run is cancelled so that it stops at its next
				// cancellation check.
				if ( cacheSyncTask != null ) {
					cacheSyncTask.cancel( true );
				}
				cacheSyncTask = new Podcast20866.CacheSyncTask();
				if ( cacheSyncTask != null ) {
					cacheSyncTask.execute();
				}

				// A track requested in the launch intent wins over a plain start request. Both
				// flags are cleared so playback starts only once per launch. Ongoing playback is
				// not interrupted.
				boolean canAutoPlay = audioService.isStopped()
						|| ( audioService.isPaused() && !playlist.isSamePlaylist( audioService.getPlaylist() ) );
				// Example: with the service paused on another playlist, canAutoPlay is true and
				// the requested track starts. With the service paused on this same playlist,
				// canAutoPlay is false, so the paused position is kept.
				if ( autoPlayTrack >= 0 ) {
					if ( canAutoPlay ) {
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
					startPlaybackPending = false;
				}
				else if ( startPlaybackPending ) {
					if ( canAutoPlay ) {
						playTrack(0);
					}
					startPlaybackPending = false;
				}

			}
			// Rebuilds the options menu so onPrepareOptionsMenu can show the go-to-current-track
			// entry now that the service's playlist is known.
			supportInvalidateOptionsMenu();
		}

		@Override
		public final void onServiceDisconnected( ComponentName componentName ) {
			// Only the flag is cleared here; audioService keeps its last reference until onDestroy
			// clears it.
			audioServiceBound = false;
		}
	};

	/**
	 * Binds to the cache service that tracks downloaded files. On connect it selects the cache
	 * files, gives the adapter the service as its cache source and starts a sync pass.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected( ComponentName name, IBinder iBinder ) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceReference.get();
			audioCacheBound = true;
			// The shared cache file is selected and this activity's own file is preloaded; these
			// two names are the ones the LOADED broadcast handler reacts to.
			audioCacheService.selectFile( "audio_cache.dat" );
			audioCacheService.preload( "Podcast20866_cache.dat" );

			// Reactivates the audio service when it is already playing this playlist.
			if ( audioService != null ) {
				if ( playlist != null && playlist.isSamePlaylist( audioService.getPlaylist() ) ) {
					audioService.setActive( true );
				}
			}

			// Passing the service as the cache source lets each row read cache state from it when
			// the row is drawn.
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if ( adapter != null ) {
				adapter.setCache(audioCacheService);
			}

			// As in audioConnection, an older sync pass is cancelled before a new one starts,
			// since the cache service is now available to it.
			if ( cacheSyncTask != null ) {
				cacheSyncTask.cancel( true );
			}
			cacheSyncTask = new Podcast20866.CacheSyncTask();
			if ( cacheSyncTask != null ) {
				cacheSyncTask.execute();
			}
		}

		@Override
		public final void onServiceDisconnected( ComponentName componentName ) {
			// The adapter is given a null cache so rows stop reading from the disconnected
			// service; the cast selects the CacheSnapshot overload of setCache.
			audioCacheBound = false;
			cacheSource = null;

			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if ( adapter != null ) {
				adapter.setCache((CacheSnapshot) null);
			}
		}
	};

	private AudioCacheServiceReceiver audioCacheReceiver;
	private boolean audioCacheBound; // True when service is bound.
	private boolean audioCacheStarted; // Set this to true just before calling startService() and false in onStop.
	private AudioCacheService audioCacheService;
	/**
	 * Cleared when the cache service disconnects.
	 */
	private CacheSnapshot cacheSource;
	/**
	 * The background reconciliation pass. It is replaced on each service connect and on each cache
	 * LOADED broadcast, and cancelled in onStop.
	 */
	private CacheSyncTask cacheSyncTask;
	private TextView trackTitleView;
	private SeekBar seekBar;
	private TextView currentTimeView;
	/**
	 * Each run toggles the current-time view. timeVisible starts false, so the first run hides the
	 * view and flips the flag, the second run shows it again, and so on.
	 */
	private BlinkTimer timeBlinker = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(timeVisible ? View.VISIBLE : View.INVISIBLE);
				timeVisible = ! timeVisible;
			}
		}
	});
	/**
	 * Copies the service's playback position to the seek bar and the time view, then schedules
	 * itself again after 1000 ms while the service is still playing. Once playback pauses or
	 * stops, the chain ends until the runnable is posted again.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if ( audioService != null ) {
				if ( seekBar != null ) {
					int currentPosition = audioService.getPosition();
					// A position of -1 means the service has none, so the time view shows 0:00
					// instead of a formatted time.
					if ( currentPosition != -1 ) {
						seekBar.setProgress( currentPosition );
						if ( currentTimeView == null ) {
							// The time view is looked up lazily and cached; onStop clears
							// trackTitleView and seekBar but not this view.
							currentTimeView = (TextView) findViewById(R.id.time_current );
						}

						if ( currentTimeView != null ) {
							currentTimeView.setText( TimeFormatter.formatTime(currentPosition) );
						}
					}
					else {
						seekBar.setProgress(currentPosition);
						if ( currentTimeView == null ) {
							currentTimeView = (TextView) findViewById(R.id.time_current );
						}

						if ( currentTimeView != null ) {
							currentTimeView.setText( "0:00" );
						}
					}

					if ( audioService.isPlaying() ) {
						// Re-posting only while playing means one post keeps the bar moving at one
						// update per second for as long as playback lasts.
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	/**
	 * With flags 0, a PendingIntent that matches an existing one by intent and request code comes
	 * back unchanged, old extras included. Callers therefore pass a fresh RequestCodes.next()
	 * value so that each track's extras are kept.
	 */
	static PendingIntent createPlayPendingIntent(Context context, Playlist playlist, int trackIndex, String trackTitle, int requestCode) {
		Intent intent = createPlayIntent(context, playlist, trackIndex, trackTitle);
		return PendingIntent.getService(context, requestCode, intent, 0);
	}

	/**
	 * Builds the PLAY intent for AudioService. It carries the track index, player type 2, the
	 * playlist id when there is a playlist, the manager's action prefix, the title when it is
	 * non-empty, and a PendingIntent that loads this activity's playlist file through the manager.
	 */
	private static Intent createPlayIntent( Context context, Playlist playlist, int trackIndex, String trackTitle ) {
		Class< ? > serviceClass = AudioService.class;
		Intent intent = new Intent( "com.mivorio.dev430593.app473830.audio.action.PLAY", null, context, serviceClass );
		intent.putExtra( "com.mivorio.dev430593.app473830.extra.TRACK_INDEX", trackIndex );
		intent.putExtra( "com.mivorio.dev430593.app473830.extra.PLAYER_TYPE", 2 );
		if ( playlist != null ) {
			intent.putExtra( "com.mivorio.dev430593.app473830.extra.PLAYLIST_ID", playlist.id);
		}
		intent.putExtra( "com.mivorio.dev430593.app473830.extra.PLAYLIST_MANAGER_PREFIX", Podcast20866_PlaylistManager.getActionPrefix());
		if ( trackTitle != null && !trackTitle.isEmpty() ) {
			intent.putExtra( "com.mivorio.dev430593.app473830.extra.TITLE", trackTitle );
		}

		Intent loadIntent = Podcast20866_PlaylistManager.createLoadIntent(context, "Podcast20866_playlist.json");
		// The load PendingIntent also gets a new request code, for the same reason as in
		// createPlayPendingIntent.
		intent.putExtra("com.mivorio.dev430593.app473830.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(context, RequestCodes.next(), loadIntent, 0));
		return intent;
	}

	/**
	 * Builds the share text for a track. Example: title "Ep 1", artist "Ann", album "Talk" and a
	 * year give "Ep 1 (Ann, Talk, <formatted date>) " followed by the uri, wrapped in the
	 * listening_to string. With only an album it gives "Ep 1 (Talk) uri". A track without a title
	 * shares just its uri, and a track with neither yields an empty result.
	 */
	private String describeTrack( AudioItem trackItem ) {
		String textToShare = "";
		if ( trackItem != null ) {
			String trackTitle = trackItem.title;
			if ( trackTitle != null && trackTitle.length() > 0 ) {
				String trackArtist = trackItem.artist;
				String trackAlbum = trackItem.album;
				String trackYear = trackItem.year;

				boolean hasTrackArtist = trackArtist != null && trackArtist.length() > 0;
				boolean hasTrackAlbum = trackAlbum != null && trackAlbum.length() > 0;
				boolean hasYear = trackYear != null && trackYear.length() > 0;
				// The bracket is opened only when at least one of artist, album or year is
				// present, so a title on its own gets no empty "()".
				if ( hasTrackArtist || hasTrackAlbum || hasYear ) {
					String listeningTitle = trackTitle + " (";
					if ( hasTrackArtist ) {
						listeningTitle += trackArtist;
						if ( hasTrackAlbum ) {
							listeningTitle += ", " + trackAlbum;
						}

						if ( hasYear ) {
							Date date = DateParser.parse(trackYear);
							listeningTitle += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
						}
					}
					else if ( hasTrackAlbum ) {
						listeningTitle += trackAlbum;
						if ( hasYear ) {
							Date date = DateParser.parse(trackYear);
							listeningTitle += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
						}
					}
					else if ( hasYear ) {
						Date date = DateParser.parse(trackYear);
						listeningTitle += DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
					}

					trackTitle = listeningTitle + ")";
				}

				if ( trackTitle.length() > 0 ) {
					trackTitle += " ";
				}

				textToShare = trackTitle + trackItem.uri;
			}
			else {
				String filename = trackItem.uri;
				if ( filename != null && filename.length() > 0 ) {
					textToShare = trackItem.uri;
				}
			}
		}

		// An empty string is returned unwrapped, so callers can test its length and fall back to
		// the activity name.
		return textToShare.length() > 0 ? getString(R.string.listening_to, textToShare ) : "";
	}

	/**
	 * Stores the request before any check so the permission callbacks can replay it. With storage
	 * permission already granted, the ringtone job starts at once and the pending state is
	 * cleared. Otherwise a rationale dialog or the system prompt runs first, and
	 * onRequestPermissionsResult finishes the job.
	 */
	private void setRingtoneWithPermission( int type, int itemIndex) {
		this.pendingRequestCode = type;
		this.pendingItemIndex = itemIndex;
		if ( ContextCompat.checkSelfPermission( this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED ) {
			if ( ActivityCompat.shouldShowRequestPermissionRationale( this, Manifest.permission.WRITE_EXTERNAL_STORAGE) ) {
				showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					@Override
					public final void onClick( DialogInterface dialog, int which ) {
						// -1 is DialogInterface.BUTTON_POSITIVE; showConfirmDialog attaches this
						// one listener to both buttons.
						switch ( which ) {
							case -1: // Send the request again.
								ActivityCompat.requestPermissions(Podcast20866.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode );
								break;
							default: // "Cancel."
								// Cancel the pending operation.
								pendingRequestCode = -1;
								pendingItemIndex = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel( DialogInterface dialog ) {
						// Cancel the pending operation.
						pendingRequestCode = -1;
						pendingItemIndex = -1;
					}
				} );
			}
			else {
				// The ringtone type code is used as the request code, so the result callback knows
				// which type to set.
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type );
			}
		}
		else {
			switch ( type ) {
				case RC_PERMISSION_SET_RINGTONE:
					startSetRingtone(itemIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case RC_PERMISSION_SET_NOTIFICATION:
					startSetRingtone(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case RC_PERMISSION_SET_ALARM:
					startSetRingtone(itemIndex, RingtoneManager.TYPE_ALARM);
					break;
			}

			this.pendingRequestCode = -1;
			this.pendingItemIndex = -1;
		}
	}

	/**
	 * Asks Podcast20866_PlaylistManager to load the saved playlist file, passing the allowed age;
	 * PlaylistManagerReceiver handles the LOADED and NOT_LOADED broadcasts. onCreate and onRestart
	 * normally pass 1*24*60*60*1000 = 86,400,000 ms, which is one day.
	 */
	private void loadPlaylistIfStale(long maxAgeInMilliseconds ) {
		Intent intent = new Intent("com.mivorio.dev430593.app473830.Podcast20866.PlaylistManager.action.LOAD", null, this, Podcast20866_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev430593.app473830.PlaylistManager.extra.FILENAME", "Podcast20866_playlist.json");
		intent.putExtra("com.mivorio.dev430593.app473830.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeInMilliseconds);
		startService(intent);
	}

	/**
	 * Shows dialog 2 for a live stream. The task and the pending item are cleared at once, before
	 * the posted work runs, so a recreation in between does not restart the fetch; the dialog
	 * steps themselves run on the handler's thread.
	 */
	private void showTrackInfo(final AudioItem track, final ShoutcastInfo shoutcastInfo) {
		currentTask = null;
		pendingTrackItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					// Removing the progress dialog, rather than dismissing it, makes showDialog(3)
					// build a new one the next time.
					removeDialog(3);

					String status;
					// ShoutcastInfo.empty() is compared by identity, so only that exact instance
					// counts as having no stream statistics.
					if (shoutcastInfo == null || shoutcastInfo == ShoutcastInfo.empty()) {
						trackTitle = track.title;
						status = "";
					}
					else {
						String lineSeparator = System.getProperty("line.separator");
						// When the stream reports a song title, it is placed two line separators
						// below the track title, for example "Station" + sep + sep + "Song".
						trackTitle = shoutcastInfo.getSongTitle().length() > 0 ? track.title + lineSeparator + lineSeparator + shoutcastInfo.getSongTitle() : track.title;

						// Each statistic goes on its own line: online or offline (decided by
						// status != 0), current and unique listeners, peak listeners, maximum
						// listeners and bitrate.
						status =
								getString(shoutcastInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) +
										lineSeparator +
										getString(R.string.metadata_current_listeners, shoutcastInfo.currentListeners, shoutcastInfo.uniqueListeners) +
										lineSeparator +
										getString(R.string.metadata_peak_listeners, shoutcastInfo.peakListeners) +
										lineSeparator +
										getString(R.string.metadata_max_listeners, shoutcastInfo.maxListeners) +
										lineSeparator +
										getString(R.string.metadata_bitrate, shoutcastInfo.bitrate);
					}

					// Live streams have no artist, album or year here; the empty strings make
					// onPrepareDialog hide those sections.
					trackArtist = "";
					trackAlbum = "";
					trackYear = "";
					trackShoutcast = status;
					trackDescription = track.description;
					// A new dialog starts scrolled to the top.
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					hasChangedHtml(track.uri);
				}
			});
		}
	}

	/**
	 * Applies the mode to the service and the playlist, and stores its name under REPEAT_MODE,
	 * which getSavedRepeatMode reads when a new playlist arrives. commit() writes synchronously. A
	 * null or empty message shows no toast.
	 */
	private void setRepeatMode( Playlist.RepeatMode repeatMode, String statusMessage) {
		if ( audioService != null ) {
			audioService.setRepeatMode( repeatMode );
		}

		if ( playlist != null ) {
			playlist.repeatMode = repeatMode;
		}

		SharedPreferences settings = getSharedPreferences("com.mivorio.dev430593.app473830.SoundBoardActivity", Context.MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null)	{
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		if (statusMessage != null && statusMessage.length() > 0) {
			if ( statusMessage != null && statusMessage.length() > 0 ) {
				// One toast is reused, so fast repeated taps replace its text instead of queueing
				// several toasts; the duration 0 is Toast.LENGTH_SHORT.
				if ( toast == null ) {
					toast = Toast.makeText( this, "", 0 );
				}

				if ( toast != null ) {
					toast.setText( statusMessage );
					toast.show();
				}
			}
		}
	}

	/**
	 * The same click listener serves OK and Cancel, so callers tell them apart by which (-1 for
	 * OK). The cancel listener covers the dialog being cancelled, for example with the back key.
	 */
	private void showConfirmDialog( String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener ) {
		android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder( this );
		builder.setMessage( message );
		builder.setPositiveButton( android.R.string.ok, listener );
		builder.setNegativeButton( android.R.string.cancel, listener );
		builder.setOnCancelListener( cancelListener );
		builder.create().show();
	}

	/** Checks whether the given value differs from the last bad one. */
	private boolean hasChangedHtml(String newHtml ) {
		// A null uri counts as unchanged, so no live-stream fetch starts for it.
		return newHtml != null && !newHtml.equals(lastBadHtml );
	}

	/**
	 * Opens the system screen where the user grants write-settings access for this package. The
	 * answer returns to onActivityResult under RC_WRITE_SETTINGS, which replays the stored
	 * ringtone request.
	 */
	private void requestWriteSettingsPermission(int type, int itemIndex) {
		this.pendingRequestCode = type;
		this.pendingItemIndex = itemIndex;
		showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			@Override
			public final void onClick( DialogInterface dialog, int which ) {
				switch (which) {
					case -1: // Request the permission.
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.mivorio.dev430593.app473830"));
						startActivityForResult(intent, RC_WRITE_SETTINGS);
						break;
					default: // "Cancel."
						pendingRequestCode = -1;
						pendingItemIndex = -1;
						break;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel( DialogInterface dialog ) {
				pendingRequestCode = -1;
				pendingItemIndex = -1;
			}
		} );
	}

	/**
	 * Keeps the text in statusText so onSaveInstanceState can preserve it, and writes it into the
	 * title view. That view is looked up once and cached until playTrack or onStop clears the
	 * cached reference.
	 */
	private void showStatus(final String statusText) {
		this.statusText = statusText;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}

		if (trackTitleView != null) {
			trackTitleView.setText(statusText);
		}
	}

	/**
	 * Marks the index as current before anything else, so the list shows it even when no service
	 * is bound; playback itself needs both an item at that index and a bound service. A saved
	 * cache progress of 0 or more is passed as SEEK_TO, so the track resumes from there.
	 */
	private void playTrack( int index ) {
		if ( playlist != null ) {
			playlist.setCurrentIndex(index);
		}

		AudioItem selectedItem = null;
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		if ( adapter != null ) {
			selectedItem = adapter.getItem(index);
		}

		if ( selectedItem != null ) {
			if ( audioService != null ) {
				audioService.setPlaylist( playlist );
				audioService.playerType = 2;
				audioService.setActive( true );

				// Create the intent and start the audio service.
				Intent intent = new Intent( audioService.getPlayAction(), null, this, audioService.getClass() );
				intent.putExtra( "com.mivorio.dev430593.app473830.extra.TRACK_INDEX", index );

				if ( audioCacheService != null ) {
					int progress = audioCacheService.getProgress( selectedItem.uri );
					if ( progress >= 0 ) {
						intent.putExtra( "com.mivorio.dev430593.app473830.extra.SEEK_TO", progress );
					}
				}

				startService( intent );
				trackTitleView = null;

				// Binding with the same intent attaches audioConnection when no bind exists yet;
				// audioServiceBinding makes onStop unbind even if the connection never completes.
				if ( !audioServiceBound ) { // If not already bound ...
					audioServiceBinding = true;
					bindService( intent, audioConnection, Context.BIND_AUTO_CREATE );
				}
			}
		}
	}

	/**
	 * Checks, in order: mounted external storage, a playlist, a valid index, a non-live track and,
	 * for the ringtone type only, a cellular radio. Each failure shows its own toast, and only an
	 * item that passes every check is sent to SetRingtoneService together with the playlist folder
	 * and the type.
	 */
	private void startSetRingtone(int position, int ringtoneType) {
		if ( isExternalStorageMounted() ) {
			if ( playlist != null ) {
				AudioItem selectedItem = null;
				if ( playlist.isValidIndex(position) ) {
					selectedItem = playlist.getItem( position );
				}

				if ( selectedItem != null ) {
					if ( selectedItem.type.isLiveStream() ) {
						Toast.makeText( this, getString( R.string.unable_to_set_live_stream, getRingtoneTypeLabel(ringtoneType) ), Toast.LENGTH_LONG ).show();
					}
					else if ( !hasCellularRadio() && ringtoneType == RingtoneManager.TYPE_RINGTONE ) {
						Toast.makeText( this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG ).show();
					}
					else {
						Intent intent = new Intent( this, SetRingtoneService.class );
						intent.putExtra( "com.mivorio.dev430593.app473830.SetRingtoneService.AUDIO_ITEM", selectedItem );
						intent.putExtra( "com.mivorio.dev430593.app473830.SetRingtoneService.AUDIO_FOLDER", playlist.folder );
						intent.putExtra( "com.mivorio.dev430593.app473830.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
						startService( intent );
					}
				}
				else {
					Toast.makeText( this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG ).show();
				}
			}
			else {
				Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
			}
		}
		else {
			Toast.makeText( this, getString( R.string.unable_to_set_no_external_storage, getRingtoneTypeLabel(ringtoneType) ), Toast.LENGTH_LONG ).show();
		}
	}

	/**
	 * Any type other than the three RingtoneManager constants throws IllegalArgumentException;
	 * every caller in this class passes one of those three.
	 */
	private String getRingtoneTypeLabel(int ringtoneType) {
		int stringResourceId = R.string.ringtone;
		switch ( ringtoneType ) {
			case RingtoneManager.TYPE_ALARM:
				stringResourceId = R.string.alarm_sound;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				stringResourceId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_RINGTONE:
				stringResourceId = R.string.ringtone;
				break;
			default:
				throw new IllegalArgumentException( "Invalid type: " + ringtoneType );
		}

		return getString( stringResourceId );
	}

	private static String getEventName() {
		return "Podcast".toLowerCase() + "_event";
	}

	/**
	 * Asks the manager to expand the playlist from the track resource arrays and save it to the
	 * playlist file. The template is handed over through setSharedPlaylist rather than the intent,
	 * and it is built without addTracks, unlike the playlist onCreate builds. The refresh spinner
	 * runs until a PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast stops it.
	 */
	private void refreshPlaylist() {
		Intent intent = new Intent( "com.mivorio.dev430593.app473830.Podcast20866.PlaylistManager.action.EXPAND",
				null, getApplicationContext(), Podcast20866_PlaylistManager.class );
		Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
		playlistExpander.name = "Podcast20866/podcast_playlist_17";
		playlistExpander.source = Playlist.PlaylistSource.MANUAL;
		// The current order is kept while repeat starts OFF; PlaylistManagerReceiver later applies
		// the saved repeat mode.
		playlistExpander.shuffleMode = getPlaybackOrder();
		playlistExpander.repeatMode = Playlist.RepeatMode.OFF;
		playlistExpander.detailActivityClassName = "com.mivorio.dev430593.app473830.Podcast20866_Episode";
		Playlist template = playlistExpander.build();
		Podcast20866_PlaylistManager.setSharedPlaylist(template);
		intent.putExtra( "com.mivorio.dev430593.app473830.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast20866_track_files );
		intent.putExtra( "com.mivorio.dev430593.app473830.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast20866_track_titles );
		intent.putExtra( "com.mivorio.dev430593.app473830.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast20866_track_descriptions );
		intent.putExtra( "com.mivorio.dev430593.app473830.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast20866_track_types );
		intent.putExtra( "com.mivorio.dev430593.app473830.PlaylistManager.extra.FILENAME", "Podcast20866_playlist.json" );
		intent.putExtra( "com.mivorio.dev430593.app473830.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true );
		startService( intent );
		startRefreshProgress();
	}

	/**
	 * Creates the adapter on first use, with this activity as its three listeners, and afterwards
	 * only swaps in the playlist and the cache. It restores the scroll position saved in
	 * preferences, then serves a pending auto-play request under the same rule as
	 * onServiceConnected.
	 */
	private void refreshList() {
		if ( recyclerView == null ) {
			return;
		}

		if ( recyclerView.getAdapter() == null ) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, audioCacheService, R.layout.podcast_list_row_podcast20866) );
		}
		else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if ( adapter != null ) {
				adapter.setPlaylist( playlist );
				if (audioCacheService != null) {
					adapter.setCache(audioCacheService);
				}
			}
		}

		restoreScrollPosition();

		// Example: AutoPlayTrack 4 with the service stopped plays index 4. Either way the request
		// is dropped afterwards, so a later refresh does not replay it.
		if ( playlist != null && audioService != null ) {
			if ( autoPlayTrack >= 0 ) {
				Playlist servicePlaylist = audioService.getPlaylist();
				boolean playlistsMatch = playlist.isSamePlaylist(servicePlaylist);
				if (audioService.isStopped() || (audioService.isPaused() && !playlistsMatch)) {
					playTrack(autoPlayTrack);
				}

				autoPlayTrack = -1;
				startPlaybackPending = false;
			}
			else if ( startPlaybackPending ) {
				Playlist servicePlaylist = audioService.getPlaylist();
				boolean playlistsMatch = playlist.isSamePlaylist(servicePlaylist);
				if (audioService.isStopped() || (audioService.isPaused() && !playlistsMatch)) {
					playTrack(0);
				}

				startPlaybackPending = false;
			}
		}
	}

	private Playlist.RepeatMode getSavedRepeatMode() {
		// OFF when setRepeatMode never stored a mode.
		String name = getSharedPreferences("com.mivorio.dev430593.app473830.SoundBoardActivity", Context.MODE_PRIVATE).getString("REPEAT_MODE", null);
		// valueOf throws IllegalArgumentException if the stored name is not a RepeatMode constant.
		return name != null ? Playlist.RepeatMode.valueOf(name) : Playlist.RepeatMode.OFF;
	}

	/**
	 * The order comes from the playlist first, then from the service, and is SEQUENTIAL when
	 * neither exists.
	 */
	private Playlist.ShuffleMode getPlaybackOrder() {
		Playlist.ShuffleMode result = null;
		if (result == null) {
			if (playlist != null) {
				result = playlist.shuffleMode;
			}
			else if (audioService != null) {
				result = audioService.getShuffleMode();
			}
			else {
				result = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return result;
	}

	/**
	 * getPreferences uses a file private to this activity; without a saved value the list scrolls
	 * to position 0.
	 */
	private void restoreScrollPosition() {
		SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
		if ( settings != null ) {
			int itemPosition = settings.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(itemPosition);
			}
		}
	}

	/**
	 * Stores the first fully visible row, plus the playlist state and current index, in the
	 * activity's private preferences.
	 */
	private void saveScrollPosition() {
		if ( layoutManager != null ) {
			int itemPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
			// NO_POSITION (-1) occurs when no row is fully visible, for example on an empty list,
			// and is saved as 0.
			if (itemPosition == RecyclerView.NO_POSITION) {
				itemPosition = 0;
			}

			SharedPreferences settings = getPreferences( Context.MODE_PRIVATE );
			if (settings != null) {
				SharedPreferences.Editor editor = settings.edit();
				if (editor != null)	{
					editor.putInt( "listIndex", itemPosition );

					if ( playlist != null ) {
						editor.putString("playerState", playlist.state.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}

					editor.commit();
				}
			}
		}
	}

	/**
	 * Needs both a bound service and a playlist. The service receiver and the prev/next buttons
	 * use this result to decide whether to drive the service.
	 */
	private boolean isPlayingThisPlaylist() {
		boolean result = audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
		return result;
	}

	/**
	 * Opens the episode screen for the tapped row. Only the index travels in the intent; the
	 * playlist goes through the static setSharedPlaylist slot. Negative positions are ignored.
	 */
	@Override
	public final void onItemClick(int position) {
		if (position < 0) {
			return;
		}

		Intent intent = new Intent( this, Podcast20866_Episode.class );
		intent.addFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP );
		intent.putExtra("TRACK_INDEX", position);
		Podcast20866_PlaylistManager.setSharedPlaylist(playlist);
		AdLoader.launch(this, new LaunchRequest(this, intent));
	}

	/**
	 * Before Android 6.0 (API 23) there is no write-settings check, so the answer is always true.
	 */
	private boolean canWriteSettings() {
		boolean canWrite = true;
		int apiVersion = Build.VERSION.SDK_INT;
		if ( apiVersion >= Build.VERSION_CODES.M ) {
			canWrite = Settings.System.canWrite( this );
		}

		return canWrite;
	}

	/**
	 * A missing TelephonyManager counts as having a radio, so the ringtone type is not blocked in
	 * that case.
	 */
	private boolean hasCellularRadio() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService( Context.TELEPHONY_SERVICE );
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Podcast";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString( R.string.Podcast20866_activity_title );
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		String[] parentClassNames = getResources().getStringArray( R.array.activity_000_classes);
		return parentClassNames;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable( this, "material" );
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Handles the return from the write-settings screen. When access was granted and a request is
	 * pending, it is replayed through setRingtoneWithPermission, which then checks storage
	 * permission; a denial drops the request.
	 */
	@Override
	public void onActivityResult( int requestCode, int resultCode, Intent data ) {
		if ( requestCode == RC_WRITE_SETTINGS ) {
			if ( canWriteSettings() ) {
				if ( pendingRequestCode != -1 && pendingItemIndex != -1 ) {
					setRingtoneWithPermission(pendingRequestCode, pendingItemIndex);
				}
			}
			else {
				pendingRequestCode = -1;
				pendingItemIndex = -1;
			}
		}

		super.onActivityResult( requestCode, resultCode, data );
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * onCreateItemContextMenu builds the items with the action as the group id and the list
	 * position as the item id, so position here is the row. Group 6 opens track info, and groups 1
	 * to 4 and 11 to 19 are the actions below. Any other group, and item id -1, go to super. Every
	 * handled path returns true, whether or not an action ran.
	 */
	@Override
	public boolean onContextItemSelected( MenuItem item ) {
		boolean handled = false;
		int position = item.getItemId();
		if ( position == -1 ) {
			return super.onContextItemSelected(item);
		}

		int group = item.getGroupId();
		if ( group != 6 )
		{
			switch ( group ) {
				case 1: // Set as ringtone.
					if ( ringtoneAllowed ) {
						// Write-settings access is requested first; storage permission is checked
						// afterwards in setRingtoneWithPermission.
						if ( canWriteSettings() ) {
							setRingtoneWithPermission(RC_PERMISSION_SET_RINGTONE, position);
						}
						else {
							requestWriteSettingsPermission(RC_PERMISSION_SET_RINGTONE, position);
						}
					}
					break;
				case 2: // Set as notification sound.
					if ( notificationAllowed ) {
						if ( canWriteSettings() ) {
							setRingtoneWithPermission(RC_PERMISSION_SET_NOTIFICATION, position);
						}
						else {
							requestWriteSettingsPermission(RC_PERMISSION_SET_NOTIFICATION, position);
						}
					}
					break;
				case 3: // Set as alarm sound.
					if ( alarmAllowed ) {
						if ( canWriteSettings() ) {
							setRingtoneWithPermission(RC_PERMISSION_SET_ALARM, position);
						}
						else {
							requestWriteSettingsPermission(RC_PERMISSION_SET_ALARM, position);
						}
					}
					break;
				case 4: // Share.
					if ( shareAllowed ) {
						Intent intent = null;
						AudioItem selectedItem = null;
						if ( playlist != null ) {
							selectedItem = playlist.getItem(position);
							if ( selectedItem != null ) {
								String textToShare = describeTrack(selectedItem);
								// An empty description falls back to naming this activity.
								if ( textToShare.length() == 0 ) {
									textToShare = getString( R.string.listening_to, ActivityIdResolver.getName( this, activityId ) );
								}

								intent = new Intent( android.content.Intent.ACTION_SEND );
								intent.setType( "text/plain" );
								intent.putExtra( Intent.EXTRA_TEXT, textToShare);
							}
							else {
								Toast.makeText( this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG ).show();
							}
						}
						else {
							Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
						}

						if ( intent != null ) {
							startActivity(intent);
						}
					}
					break;
				case 11: // Play after downloading.
					if ( playlist != null ) {
						AudioItem selectedItem = playlist.getItem( position );
						// Only remote, non-live tracks can be downloaded. A fresh request code
						// keeps this track's play PendingIntent apart from earlier ones.
						if ( selectedItem != null && selectedItem.isRemote() && !selectedItem.type.isLiveStream() ) {
							int requestCode = RequestCodes.next();
							PendingIntent pendingIntent = createPlayPendingIntent(this, playlist, position, selectedItem.title, requestCode);
							if ( pendingIntent != null ) {
								if ( audioCacheService != null ) {
									// The PendingIntent goes with the download request: directly
									// to a bound cache service, or as the AUTOPLAY_INTENT extra of
									// a DOWNLOAD intent when none is bound.
									audioCacheService.downloadFile( selectedItem.uri, false, true, pendingIntent );
								}
								else {
									Intent intent = new Intent( "com.mivorio.dev430593.app473830.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class );
									intent.putExtra( "com.mivorio.dev430593.app473830.extra.FROM_URI", selectedItem.uri );
									intent.putExtra( "com.mivorio.dev430593.app473830.extra.AUTOPLAY", true );
									intent.putExtra( "com.mivorio.dev430593.app473830.extra.AUTOPLAY_INTENT", pendingIntent);
									startService( intent );
								}

								getEventName();
								getActivityTitleForAnalytics();
								FirebaseTracker.logEvent("Podcast", "Play", "Podcast20866");
							}
							else {
								Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							}
						}
					}
					break;
				case 12: // Download.
					if ( playlist != null ) {
						AudioItem selectedItem = playlist.getItem( position );
						if ( selectedItem != null && selectedItem.isRemote() && !selectedItem.type.isLiveStream() ) {
							Intent intent = null;
							// Without a bound cache service, the download is sent as an intent
							// with AUTOPLAY false.
							if ( audioCacheService == null ) {
								intent = new Intent( "com.mivorio.dev430593.app473830.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class );
								intent.putExtra( "com.mivorio.dev430593.app473830.extra.FROM_URI", selectedItem.uri );
								intent.putExtra( "com.mivorio.dev430593.app473830.extra.AUTOPLAY", false );
								startService(intent);
							}
							else {
								audioCacheService.download( selectedItem.uri, false );
							}
						}
					}
					break;
				case 13: // Cancel download.
					if ( playlist != null ) {
						AudioItem selectedItem = null;
						// Cancelling needs a bound cache service; otherwise this entry does
						// nothing.
						if ( audioCacheService != null) {
							selectedItem = playlist.getItem( position );
							if ( selectedItem != null ) {
								audioCacheService.cancelDownload( selectedItem.uri );
							}
						}
					}
					break;
				case 14: // Stream.
				case 15: // Play.
					// Stream (14) and Play (15) both go through playTrack.
					playTrack(position);
					getEventName();
					getActivityTitleForAnalytics();
					FirebaseTracker.logEvent("Podcast", "Play", "Podcast20866");
					break;
				case 16: // Pause.
					if ( audioService != null && playlist != null ) {
						// Pause and Stop act only on the track the service is currently playing
						// from this playlist; for any other row nothing is sent and handled stays
						// false.
						boolean playlistsMatch = playlist.isSamePlaylist(audioService.getPlaylist());
						if (playlistsMatch && playlist.isCurrent(position)) {
							audioService.playerType = 2;
							audioService.setActive(true);
							startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
							handled = true;
						}
					}
					break;
				case 17: // Stop.
					if ( audioService != null && playlist != null ) {
						boolean playlistsMatch = playlist.isSamePlaylist(audioService.getPlaylist());
						if (playlistsMatch && playlist.isCurrent(position)) {
							audioService.playerType = 2;
							audioService.setActive(true);
							startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
							handled = true;
						}
					}
					break;
				case 18: // Rewind.
					if ( audioService != null && playlist != null ) {
						boolean playlistsMatch = playlist.isSamePlaylist(audioService.getPlaylist());
						if (playlistsMatch && playlist.isCurrent(position)) {
							audioService.playerType = 2;
							audioService.setActive(true);

							// Rewinding the current track seeks the service to 0 and clears its
							// saved progress. For other rows only the saved progress is reset,
							// which still needs the cache service. The list is redrawn when either
							// one happened.
							audioService.seekTo(0);
							if (audioCacheService != null) {
								String itemId = playlist.getUri(position);
								audioCacheService.setProgress(itemId, 0);
							}

							handled = true;
						}
						else if (audioCacheService != null) {
							String itemId = playlist.getUri(position);
							audioCacheService.setProgress(itemId, 0);
							handled = true;
						}

						if (handled) {
							PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;
				case 19: // Delete.
					if ( playlist != null ) {
						AudioItem selectedItem = playlist.getItem( position );
						if ( selectedItem != null ) {
							// As with downloads, an unbound cache service gets a DELETE intent
							// instead of a direct call.
							if ( audioCacheService == null ) {
								Intent intent = new Intent( "com.mivorio.dev430593.app473830.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class );
								intent.putExtra( "com.mivorio.dev430593.app473830.extra.FROM_URI", selectedItem.uri );
								startService( intent );
							}
							else {
								audioCacheService.deleteCachedFile( selectedItem.uri );
							}
						}
					}
					break;
				default:
					return super.onContextItemSelected( item );
			}
		}
		else if ( playlist != null ) {
			// The item is stored before showDialog because onPrepareDialog for dialog 3 reads
			// pendingTrackItem to start the fetch.
			AudioItem selectedItem = playlist.getItem(position);
			if ( selectedItem != null ) {
				pendingTrackItem = selectedItem;
				showDialog(3);
			}
		}

		return true;
	}

	/**
	 * Sets up the list and restores track-info and refresh state from a saved bundle, then obtains
	 * the playlist. If the manager is busy, the activity waits for its broadcast; if the arrays
	 * are expandable, it asks for a load; otherwise it builds the playlist from the resource
	 * arrays at once.
	 */
	@Override
	public void onCreate( Bundle savedInstanceState ) {
		super.onCreate( savedInstanceState );

		broadcastManager = LocalBroadcastManager.getInstance( this );

		setToolbarTitle( R.string.Podcast20866_activity_title );
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// The field starts at -1, so a new instance always resolves its id here.
		if ( activityId == -1 ) {
			activityId = ActivityIdResolver.resolve(this);
		}

		boolean gettingTrackInfo = false;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean( "ShowingTrackInfo" );
			lastBadHtml = savedInstanceState.getString( "LastBad7Html" );
			pendingTrackItem = (AudioItem) savedInstanceState.getParcelable( "GettingTrackInfo" );
			// A saved pending track means a fetch was interrupted by recreation; the flag set
			// below makes the playlist load request pass a max age of 0.
			if ( pendingTrackItem != null ) {
				gettingTrackInfo = true;
			}

			trackTitle = savedInstanceState.getString( "TrackInfoTitle" );
			trackAlbum = savedInstanceState.getString( "TrackInfoAlbum" );
			trackArtist = savedInstanceState.getString( "TrackInfoArtist" );
			trackYear = savedInstanceState.getString( "TrackInfoYear" );
			trackShoutcast = savedInstanceState.getString( "TrackInfoShoutcast" );
			trackDescription = savedInstanceState.getString( "TrackInfoDescription" );
			trackInfoScrollY = savedInstanceState.getInt( "TrackInfoScrollY", 0 );

			statusText = savedInstanceState.getString( "StatusText" );
			if ( statusText != null ) {
				showStatus(statusText);
			}

			startProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean( "NeedRefreshAction" );
			playlistExpandable = savedInstanceState.getBoolean( "PlaylistIsExpandable" );
		}

		Intent intent = getIntent();
		// The launch extras are read only on first creation, so recreating the activity does not
		// replay an auto-play request.
		if ( intent != null && savedInstanceState == null ) {
			autoPlayTrack = intent.getIntExtra( "AutoPlayTrack", -1 );
			intent.getBooleanExtra( "fromNotification", false );
		}

		startPlaybackPending = false;
		// While the manager is already loading or expanding, no new request is sent; the receiver
		// registered in onStart handles its result.
		if ( !Podcast20866_PlaylistManager.isLoadingOrExpanding(this) ) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Podcast20866_track_types, R.array.Podcast20866_track_files );
			if ( playlistExpandable ) {
				needRefreshAction = true;
				// Example: with no track info showing or being fetched, the max age is 86,400,000
				// ms (one day); otherwise 0 is passed.
				loadPlaylistIfStale(showingTrackInfo || gettingTrackInfo ? 0 : 1 * 24 * 60 * 60 * 1000);
			}
			else {
				Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
				playlistExpander.name = "Podcast20866/podcast_playlist_17";
				playlistExpander = playlistExpander.addTracks(this, R.array.Podcast20866_track_files, R.array.Podcast20866_track_titles, R.array.Podcast20866_track_descriptions, R.array.Podcast20866_track_types);
				playlistExpander.source = Playlist.PlaylistSource.MANUAL;
				playlistExpander.shuffleMode = getPlaybackOrder();
				playlistExpander.repeatMode = Playlist.RepeatMode.OFF;
				playlistExpander.detailActivityClassName = "com.mivorio.dev430593.app473830.Podcast20866_Episode";
				playlist = playlistExpander.build();

				// A playlist built from resources needs no round trip through the manager, so the
				// list is filled right away.
				refreshList();
			}
		}
		else {
			// On recreation these values were already restored from the bundle, so they are
			// computed only on a fresh start.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Podcast20866_track_types, R.array.Podcast20866_track_files );
				needRefreshAction = playlistExpandable;
			}

			if ( Podcast20866_PlaylistManager.isExpanding(this) ) {
				// An expansion in progress shows the spinner; if the menu is not built yet,
				// startProgress defers it.
				startRefreshProgress();
			}
		}

		// The volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream( AudioManager.STREAM_MUSIC );

		LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdLoader.loadBanner(this, contentAdLayout);

		WindowManager wm = (WindowManager) getSystemService( Context.WINDOW_SERVICE );
		Display display = wm.getDefaultDisplay();
		if ( display != null ) {
			displayRotation = display.getRotation();
		}
	}

	/**
	 * Dialog 2 is the track-info view and dialog 3 is an indeterminate progress dialog shown
	 * during a fetch; other ids go to super.
	 */
	@Override
	protected Dialog onCreateDialog( int id ) {
		android.support.v7.app.AlertDialog.Builder builder;
		Dialog dialog;
		switch ( id ) {
			case 2: // Track info.
				LayoutInflater inflater = LayoutInflater.from(this);
				// The inflated view is kept so that onPrepareDialog and onSaveInstanceState can
				// reach its children.
				trackInfoView = inflater.inflate( R.layout.audio_track_info, null );

				builder = new android.support.v7.app.AlertDialog.Builder( this );
				// OK and cancel both clear showingTrackInfo, so a later recreation does not reopen
				// the dialog.
				dialog = builder.setCancelable(true)
						.setView( trackInfoView )
						.setPositiveButton( android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public final void onClick( DialogInterface dialog, int which ) {
								showingTrackInfo = false;
							}
						} )
						.setOnCancelListener( new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel( DialogInterface dialog ) {
								showingTrackInfo = false;
							}
						} )
						.create();
				break;
			case 3:
				ProgressDialog progress = new ProgressDialog( this );
				dialog = progress;

				progress.setMessage(getString( R.string.getting_track_info ));
				progress.setIndeterminate( true );
				progress.setOnCancelListener( new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel( DialogInterface dialog ) {
						// Cancelling acts only while a task runs; the dialog is then removed so
						// the next showDialog(3) builds it anew.
						if ( currentTask != null ) {
							currentTask.cancel( true );
							currentTask = null;
							pendingTrackItem = null;
							removeDialog( 3 );
						}
					}
				} );
				break;
			default:
				dialog = super.onCreateDialog( id );
				break;
		}

		return dialog;
	}

	/**
	 * Share is forced into the toolbar when shareVisible is set and dropped otherwise. Refresh is
	 * kept only when needRefreshAction is set, and a deferred progress request starts once the
	 * item exists.
	 */
	@Override
	public boolean onCreateOptionsMenu( Menu menu ) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate( R.menu.podcast_list_options_menu, menu );

		if ( shareVisible ) {
			MenuItem item = menu.findItem( R.id.share );
			if ( item != null ) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			}

			if ( item != null ) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				item.setIcon(R.drawable.ic_share_black_24dp);
			}
		}
		else {
			menu.removeItem( R.id.share );
		}

		if ( needRefreshAction ) {
			refreshItem = menu.findItem( R.id.refresh );
			if (startProgress) {
				startRefreshProgress();
			}
		}
		else {
			refreshItem = null;
			menu.removeItem( R.id.refresh );
		}

		return super.onCreateOptionsMenu( inflater, menu, true );
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		LinearLayout contentAdLayout = (LinearLayout) findViewById( R.id.contentAdLayout );
		AdLoader.loadBanner( this, contentAdLayout );
	}

	/**
	 * Cancels a running metadata task with interruption allowed. audioService is cleared only
	 * here, not in onStop.
	 */
	@Override
	public void onDestroy() {
		if (currentTask != null) {
			currentTask.cancel(true);
			currentTask = null;
		}

		pendingTrackItem = null;
		audioService = null;

		super.onDestroy();
	}

	/**
	 * Handles the toolbar actions. Going to the current track needs the service to hold this
	 * playlist and a current index; otherwise a toast says there is none. Refresh saves the scroll
	 * position before re-expanding. The repeat entries act only when a playlist exists and show no
	 * toast.
	 */
	@Override
	public boolean onOptionsItemSelected( MenuItem item ) {
		boolean isHandled = false;
		Playlist.RepeatMode repeatMode;
		switch ( item.getItemId() ) {
			case R.id.goto_current_track:
				boolean playlistsMatch = false;
				int currentTrackIndex = -1;
				if ( playlist != null && audioService != null ) {
					Playlist servicePlaylist = audioService.getPlaylist();
					playlistsMatch = playlist.isSamePlaylist(servicePlaylist);
					currentTrackIndex = playlist.getCurrentIndex();
				}

				if (playlistsMatch && currentTrackIndex != -1) {
					Intent intent = new Intent( this, Podcast20866_Episode.class );
					intent.addFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP );
					intent.putExtra("TRACK_INDEX", currentTrackIndex);
					Podcast20866_PlaylistManager.setSharedPlaylist(playlist);
					startActivity(intent);
				}
				else {
					Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				}
				isHandled = true;
				break;
			case R.id.preferences:
				Intent intent = new Intent( this, PodcastPreferences.class );
				startActivity(intent);
				isHandled = true;
				break;
			case R.id.refresh:
				saveScrollPosition();
				refreshPlaylist();

				getEventName();
				getActivityTitleForAnalytics();
				FirebaseTracker.logEvent("Podcast", "Refresh", "Podcast20866");
				isHandled = true;
				break;
			case R.id.repeat_mode_off:
				if ( playlist != null ) {
					repeatMode = Playlist.RepeatMode.OFF;
					setRepeatMode(repeatMode, null);
					isHandled = true;
				}
				break;
			case R.id.repeat_mode_all:
				if ( playlist != null ) {
					repeatMode = Playlist.RepeatMode.ALL_TRACKS;
					setRepeatMode(repeatMode, null);
					isHandled = true;
				}
				break;
			case R.id.repeat_mode_single:
				if ( playlist != null ) {
					repeatMode = Playlist.RepeatMode.ONE_TRACK;
					setRepeatMode(repeatMode, null);
					isHandled = true;
				}
				break;
			case R.id.shuffle_mode_off: {
				Playlist.ShuffleMode order = Playlist.ShuffleMode.SEQUENTIAL;
			}
			break;
			case R.id.shuffle_mode_on: {
				Playlist.ShuffleMode order = Playlist.ShuffleMode.SHUFFLE;
			}
				break;
			case R.id.share:
			{
				String textToShare = "";
				// Sharing prefers what the service is playing: its now-playing text (unless it is
				// the no_track text) followed by the track uri. Otherwise the playlist's current
				// track is described, and as a last resort the activity name is used.
				if ( audioService != null && audioService.hasCurrentTrack() ) {
					String title = audioService.getNowPlayingText();
					if ( title != null && title.length() > 0 && !title.equals( getString( R.string.no_track ) ) ) {
						textToShare = getString( R.string.listening_to, title );
					}

					AudioItem trackItem = audioService.getCurrentItem();
					if ( trackItem != null ) {
						if ( textToShare.length() > 0 ) {
							textToShare += " ";
						}

						textToShare += trackItem.uri;
					}
				}
				else if ( playlist != null && playlist.getCurrentIndex() != -1 ) {
					AudioItem trackItem = playlist.getCurrentItem();
					textToShare = describeTrack(trackItem);
				}

				if ( textToShare.length() == 0 ) {
					textToShare = getString( R.string.listening_to, ActivityIdResolver.getName( this, activityId ) );
				}

				Intent shareIntent = new Intent( android.content.Intent.ACTION_SEND );
				shareIntent.setType( "text/plain" );
				shareIntent.putExtra( Intent.EXTRA_TEXT, textToShare);
				startActivity(shareIntent);
				isHandled = true;
				break;
			}
			case R.id.stop:
				if ( audioService != null ) {
					startService( new Intent( audioService.getStopAction(), null, this, audioService.getClass() ) );
				}
				isHandled = true;
				break;
			default:
				break;
		}

		return isHandled || super.onOptionsItemSelected( item );
	}

	/**
	 * Shows go-to-current-track under the same rule that onOptionsItemSelected checks: the service
	 * holds this playlist and a track is current.
	 */
	@Override
	public boolean onPrepareOptionsMenu( Menu menu ) {
		MenuItem item;
		item = menu.findItem( R.id.goto_current_track );
		if ( item != null ) {
			boolean playlistsMatch = false;
			int currentTrackIndex = -1;
			if ( playlist != null && audioService != null ) {
				Playlist servicePlaylist = audioService.getPlaylist();
				playlistsMatch = playlist.isSamePlaylist(servicePlaylist);
				currentTrackIndex = playlist.getCurrentIndex();
			}

			boolean visible = playlistsMatch && currentTrackIndex != -1;
			item.setVisible(visible);
		}

		return super.onPrepareOptionsMenu( menu );
	}

	/**
	 * Only MEDIA_MOUNTED counts, so a read-only mount fails this check.
	 */
	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals( Environment.getExternalStorageState() );
	}

	/**
	 * Expands the refresh item's action view when the item exists; otherwise it records the
	 * request in startProgress for onCreateOptionsMenu.
	 */
	private void startRefreshProgress() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem );
			startProgress = false;
		}
		else {
			startProgress = true;
		}
	}

	/**
	 * Also clears any deferred request, so a menu built later does not start the spinner.
	 */
	private void stopRefreshProgress() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem );
		}

		startProgress = false;
	}

	/**
	 * The scroll position is saved on every pause, and restoreScrollPosition reads it back when
	 * the list is refreshed.
	 */
	@Override
	public void onPause() {
		super.onPause();

		saveScrollPosition();

		retainingInstance = false;
	}

	/**
	 * Fills dialog 2 from the track fields, hiding each section whose text is empty. For dialog 3
	 * it starts the fetch whose result replaces it with dialog 2: live streams query stream
	 * statistics, assets are read through an AssetFileDescriptor, and anything else goes to
	 * RemoteInfoTask.
	 */
	@Override
	protected void onPrepareDialog( int id, Dialog dialog ) {
		super.onPrepareDialog( id, dialog );
		switch ( id ) {
			case 2: {
				if ( showingTrackInfo ) {
					if (trackInfoView != null) {
						TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
						if (titleText != null) {
							String title = trackTitle;
							// An empty or missing title shows track_has_no_title instead.
							if (title == null || title.length() == 0) {
								title = getString(R.string.track_has_no_title);
							}

							titleText.setText(title);
						}

						// Each section is a heading, a divider and a text view. All three are
						// shown together when the field has text and set GONE otherwise, and the
						// same pattern repeats for album, year, stream statistics and description.
						View heading = trackInfoView.findViewById( R.id.artist_heading );
						View line = trackInfoView.findViewById( R.id.artist_line );
						TextView contentText = (TextView) trackInfoView.findViewById( R.id.artist_text );
						if (trackArtist != null && trackArtist.length() > 0) {
							if (heading != null) {
								heading.setVisibility(View.VISIBLE);
							}

							if (line != null) {
								line.setVisibility(View.VISIBLE);
							}

							if (contentText != null) {
								contentText.setText(trackArtist);
								contentText.setVisibility(View.VISIBLE);
							}
						}
						else {
							if (heading != null) {
								heading.setVisibility(View.GONE);
							}

							if (line != null) {
								line.setVisibility(View.GONE);
							}

							if (contentText != null) {
								contentText.setVisibility(View.GONE);
							}
						}

						heading = trackInfoView.findViewById( R.id.album_heading );
						line = trackInfoView.findViewById( R.id.album_line );
						contentText = (TextView) trackInfoView.findViewById( R.id.album_text );
						if (trackAlbum != null && trackAlbum.length() > 0) {
							if (heading != null) {
								heading.setVisibility(View.VISIBLE);
							}

							if (line != null) {
								line.setVisibility(View.VISIBLE);
							}

							if (contentText != null) {
								contentText.setText(trackAlbum);
								contentText.setVisibility(View.VISIBLE);
							}
						}
						else {
							if (heading != null) {
								heading.setVisibility(View.GONE);
							}

							if (line != null) {
								line.setVisibility(View.GONE);
							}

							if (contentText != null) {
								contentText.setVisibility(View.GONE);
							}
						}

						heading = trackInfoView.findViewById( R.id.year_heading );
						line = trackInfoView.findViewById( R.id.year_line );
						contentText = (TextView) trackInfoView.findViewById( R.id.year_text );
						if (trackYear != null && trackYear.length() > 0) {
							if (heading != null) {
								heading.setVisibility(View.VISIBLE);
							}

							if (line != null) {
								line.setVisibility(View.VISIBLE);
							}

							if (contentText != null) {
								contentText.setText(trackYear);
								contentText.setVisibility(View.VISIBLE);
							}
						}
						else {
							if (heading != null) {
								heading.setVisibility(View.GONE);
							}

							if (line != null) {
								line.setVisibility(View.GONE);
							}

							if (contentText != null) {
								contentText.setVisibility(View.GONE);
							}
						}

						heading = trackInfoView.findViewById( R.id.shoutcast_heading );
						line = trackInfoView.findViewById( R.id.shoutcast_line );
						contentText = (TextView) trackInfoView.findViewById( R.id.shoutcast_text );
						if (trackShoutcast != null && trackShoutcast.length() > 0) {
							if (heading != null) {
								heading.setVisibility(View.VISIBLE);
							}

							if (line != null) {
								line.setVisibility(View.VISIBLE);
							}

							if (contentText != null) {
								contentText.setText(trackShoutcast);
								contentText.setVisibility(View.VISIBLE);
							}
						}
						else {
							if (heading != null) {
								heading.setVisibility(View.GONE);
							}

							if (line != null) {
								line.setVisibility(View.GONE);
							}

							if (contentText != null) {
								contentText.setVisibility(View.GONE);
							}
						}

						heading = trackInfoView.findViewById( R.id.description_heading );
						line = trackInfoView.findViewById( R.id.description_line );
						contentText = (TextView) trackInfoView.findViewById( R.id.description_text );
						if (trackDescription != null && trackDescription.length() > 0) {
							if (heading != null) {
								heading.setVisibility(View.VISIBLE);
							}

							if (line != null) {
								line.setVisibility(View.VISIBLE);
							}

							if (contentText != null) {
								contentText.setText(trackDescription);
								contentText.setVisibility(View.VISIBLE);

								// The scroll is posted so it runs after the new text is laid out;
								// trackInfoScrollY is 0 for a fresh dialog and the saved offset
								// after recreation.
								final ScrollView scroller = (ScrollView) trackInfoView.findViewById( R.id.scrollview );
								if ( scroller != null ) {
									scroller.post(new Runnable() {
										@Override
										public void run() {
											scroller.scrollTo(0, trackInfoScrollY);
										}
									});
								}

							}
						}
						else {
							if (heading != null) {
								heading.setVisibility(View.GONE);
							}

							if (line != null) {
								line.setVisibility(View.GONE);
							}

							if (contentText != null) {
								contentText.setVisibility(View.GONE);
							}
						}
					}
				}
				break;
			}
			case 3:
				// Copied into a final local so the callbacks below still see this track after
				// pendingTrackItem changes.
				final AudioItem trackItem = pendingTrackItem;
				if ( trackItem != null ) {
					if (trackItem.type.isLiveStream() == true) {
						// A stream whose uri equals lastBadHtml is not queried again and shows
						// empty statistics. Example: the first info request for a stream fetches
						// its statistics; because both callbacks store its uri in lastBadHtml, a
						// second request for the same stream skips the fetch.
						if (hasChangedHtml(trackItem.uri) == true) {
							pendingTrackItem = trackItem;
							TrackInfoListener iceStatsCallback = new TrackInfoListener() {
								@Override
								public void onTrackInfo(ShoutcastInfo shoutcastInfo) {
									// Remove "loading" dialog.
									removeDialog(3);

									// Cancel the task.
									if (currentTask != null) {
										currentTask.cancel( true );
										currentTask = null;
									}

									pendingTrackItem = trackItem;
									lastBadHtml = trackItem.uri;
									showTrackInfo(trackItem, shoutcastInfo);
								}

								public void onFailure(Throwable t) {
									// Remove "loading" dialog.
									removeDialog(3);

									// Cancel the task.
									if (currentTask != null) {
										currentTask.cancel( true );
										currentTask = null;
									}

									pendingTrackItem = trackItem;
									// A failure shows the same dialog as success, only with
									// ShoutcastInfo.empty().
									lastBadHtml = trackItem.uri;
									showTrackInfo(trackItem, ShoutcastInfo.empty());
								}
							};

							StreamInfoTask streamInfoTask = new StreamInfoTask(iceStatsCallback);
							// currentTask is set before execute so that the progress dialog's
							// cancel listener can stop the task.
							currentTask = streamInfoTask;
							streamInfoTask.execute(trackItem.uri);
						}
						else {
							showTrackInfo(trackItem, ShoutcastInfo.empty());
						}
					}
					else {
						// For files, the callback posts its work to the handler. Success copies
						// artist, album and year from the result, and a null result leaves them
						// empty.
						pendingTrackItem = trackItem;
						TrackInfoListener mediaInfoCallback = new TrackInfoListener() {
							@Override
							public void onTrackInfo(final ShoutcastInfo mediaInfo) {
								if (handler != null) {
									handler.post(new Runnable() {
										@Override
										public final void run() {
											removeDialog(3);
											if (mediaInfo != null) {
												trackArtist = mediaInfo.artist;
												trackAlbum = mediaInfo.album;
												trackYear = mediaInfo.year;
											}
											else {
												trackArtist = "";
												trackAlbum = "";
												trackYear = "";
											}

											trackTitle = trackItem.title;
											trackShoutcast = "";
											trackDescription = trackItem.description;
											trackInfoScrollY = 0;
											showingTrackInfo = true;
											showDialog(2);
											currentTask = null;
											pendingTrackItem = null;
										}
									});
								}
							}

							public void onFailure(final Throwable t) {
								// Cleared before posting, so a recreation in the meantime does not
								// restart the fetch.
								currentTask = null;
								pendingTrackItem = null;
								if (handler != null) {
									handler.post(new Runnable() {
										@Override
										public final void run() {
											removeDialog(3);
											trackArtist = "";
											trackAlbum = "";
											trackYear = "";
											trackTitle = trackItem.title;
											trackShoutcast = "";
											trackDescription = trackItem.description;
											trackInfoScrollY = 0;
											showingTrackInfo = true;
											showDialog(2);
										}
									});
								}
							}
						};

						// Assets are opened relative to the playlist folder when one is set.
						// Example: folder "audio" and uri "ep1.mp3" open "audio/ep1.mp3"; with no
						// folder, the uri is used as it is.
						if (trackItem.isAsset() == true) {
							AssetInfoTask assetInfoTask = new AssetInfoTask(mediaInfoCallback);
							currentTask = assetInfoTask;
							try {
								String filename = trackItem.uri;
								String audioFolder = playlist != null ? playlist.folder : null;
								if (audioFolder != null && !"".equals(audioFolder)) {
									filename = audioFolder + "/" + filename;
								}

								AssetFileDescriptor assetFileDescriptor = getAssets().openFd(filename);
								assetInfoTask.execute(assetFileDescriptor);
							}
							catch (IOException e) {
								// If the asset cannot be opened, the dialog still appears, with
								// empty statistics and no metadata.
								e.printStackTrace();
								currentTask = null;
								pendingTrackItem = null;
								if (handler != null) {
									handler.post(new Runnable() {
										@Override
										public final void run() {
											removeDialog(3);
											showTrackInfo(trackItem, ShoutcastInfo.empty());
										}
									});
								}
							}
						}
						else {
							// Any non-asset file is read from its uri by RemoteInfoTask.
							RemoteInfoTask remoteInfoTask = new RemoteInfoTask(mediaInfoCallback);
							currentTask = remoteInfoTask;
							remoteInfoTask.execute(trackItem.uri);
						}
					}
				}
				else if (handler != null) {
					// With no pending track there is nothing to fetch, so the progress dialog is
					// only removed.
					handler.post(new Runnable() {
						@Override
						public final void run() {
							removeDialog(3);
						}
					});
				}

				break;
		}
	}

	/**
	 * Maps each ringtone request code back to its type and starts the job only when the first
	 * result is a grant; an empty result array counts as a denial. The pending request is cleared
	 * in every case, including for codes passed on to super.
	 */
	@Override
	public void onRequestPermissionsResult( int requestCode, String[] permissions, int[] grantResults ) {
		switch ( requestCode ) {
			case RC_PERMISSION_SET_RINGTONE:
				if ( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED ) {
					startSetRingtone( pendingItemIndex, RingtoneManager.TYPE_RINGTONE );
				}
				break;
			case RC_PERMISSION_SET_NOTIFICATION:
				if ( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED ) {
					startSetRingtone( pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION );
				}
				break;
			case RC_PERMISSION_SET_ALARM:
				if ( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED ) {
					startSetRingtone( pendingItemIndex, RingtoneManager.TYPE_ALARM );
				}
				break;
			default:
				super.onRequestPermissionsResult( requestCode, permissions, grantResults );
				break;
		}

		// Clear saved values.
		this.pendingRequestCode = -1;
		this.pendingItemIndex = -1;
	}

	/**
	 * On return to the screen, an expandable playlist is refreshed according to the manager's
	 * saved status: EXPANDED re-runs the expansion, and SAVED reloads the playlist when it is
	 * older than one day. Other statuses do nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();

		if ( playlistExpandable ) {
			AdLoader.onActivityRestart();

			PlaylistStatus status = Podcast20866_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				refreshPlaylist();
			}
			else if ( status == PlaylistStatus.SAVED ) {
				loadPlaylistIfStale(1 * 24 * 60 * 60 * 1000);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState( Bundle savedInstanceState ) {
		super.onRestoreInstanceState( savedInstanceState );
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	/**
	 * Marks that this instance is being retained across a configuration change; onPause resets the
	 * flag.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Saves the track-info state, the pending fetch and the refresh flags that onCreate reads
	 * back. The dialog's scroll offset is read from the live view only while the dialog is
	 * showing; otherwise the key is not written and onCreate falls back to 0.
	 */
	@Override
	public void onSaveInstanceState( Bundle outState ) {
		super.onSaveInstanceState( outState );
		if ( pendingTrackItem != null ) {
			outState.putParcelable( "GettingTrackInfo", pendingTrackItem );
		}

		outState.putString( "LastBad7Html", lastBadHtml );
		outState.putBoolean( "ShowingTrackInfo", showingTrackInfo );
		if ( showingTrackInfo && trackInfoView != null ) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY	= scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

		outState.putString("TrackInfoTitle", trackTitle);
		outState.putString("TrackInfoAlbum", trackAlbum);
		outState.putString("TrackInfoArtist", trackArtist);
		outState.putString("TrackInfoYear", trackYear);
		outState.putString("TrackInfoShoutcast", trackShoutcast);
		outState.putString("TrackInfoDescription", trackDescription);
		outState.putBoolean( "StartProgressWhenActionReady", startProgress );
		outState.putBoolean( "NeedRefreshAction", needRefreshAction );
		outState.putBoolean( "PlaylistIsExpandable", playlistExpandable );

		outState.putString("StatusText", statusText);
	}

	/**
	 * Reads the default play mode, binds to the audio service, starts and binds the cache service,
	 * and registers the four local receivers. Each step is guarded by its flag or by a null
	 * receiver field, and onStop resets all of them, so starts and stops stay paired.
	 */
	@Override
	public void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getDefaultPlayMode(this);

		// Bind to the audio service only if it is not already bound.
		if ( !audioServiceBound && !audioServiceBinding ) {
			audioServiceBinding = true;
			Intent intent = new Intent( "com.mivorio.dev430593.app473830.audio.action.START", null, this, AudioService.class );
			intent.putExtra("com.mivorio.dev430593.app473830.extra.PLAYER_TYPE", 2);
			bindService( intent, audioConnection, Context.BIND_AUTO_CREATE );
		}

		// The cache service is started as well as bound, so it keeps running after onStop unbinds,
		// and BIND_IMPORTANT raises its priority while bound. When it is already bound, only the
		// cache files are selected again.
		if ( !audioCacheBound && !audioCacheStarted ) {
			audioCacheStarted = true;
			Intent intent = new Intent( "com.mivorio.dev430593.app473830.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class );
			startService( intent );
			bindService( intent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT );
		}
		else if (audioCacheBound && audioCacheService != null) {
			audioCacheService.selectFile("audio_cache.dat");
			audioCacheService.preload("Podcast20866_cache.dat");
		}

		// Register the receiver.
		if ( audioCacheReceiver == null ) {
			// Cache broadcasts cover downloads, status changes, deletions, loaded cache files,
			// cancellations and errors; AudioCacheServiceReceiver sorts them by action.
			IntentFilter filter = new IntentFilter( "com.mivorio.dev430593.app473830.AudioCache.broadcast.DOWNLOADED" );
			filter.addAction( "com.mivorio.dev430593.app473830.AudioCache.broadcast.STATUS_CHANGE" );
			filter.addAction( "com.mivorio.dev430593.app473830.AudioCache.broadcast.ALREADY_IN_CACHE" );
			filter.addAction( "com.mivorio.dev430593.app473830.AudioCache.broadcast.DELETED" );
			filter.addAction( "com.mivorio.dev430593.app473830.AudioCache.broadcast.LOADED" );
			filter.addAction( "com.mivorio.dev430593.app473830.AudioCache.broadcast.CANCELLED" );
			filter.addAction( "com.mivorio.dev430593.app473830.AudioCache.broadcast.ERROR" );
			filter.addCategory( Intent.CATEGORY_DEFAULT );

			audioCacheReceiver = new AudioCacheServiceReceiver();
			if ( audioCacheReceiver != null )
			{
				broadcastManager.registerReceiver( audioCacheReceiver, filter );
			}
		}

		// Register the receiver.
		if ( audioReceiver == null ) {
			IntentFilter filter = new IntentFilter( "com.mivorio.dev430593.app473830.broadcast.STATE_CHANGED" );
			filter.addAction( "com.mivorio.dev430593.app473830.broadcast.NOW_PLAYING_TEXT_CHANGED" );
			filter.addAction( "com.mivorio.dev430593.app473830.broadcast.POSITION_CHANGED" );
			filter.addAction( "com.mivorio.dev430593.app473830.broadcast.TRACK_CHANGED" );
			filter.addAction( "com.mivorio.dev430593.app473830.broadcast.ERROR" );
			filter.addCategory( Intent.CATEGORY_DEFAULT );

			audioReceiver = new AudioServiceReceiver();
			if ( audioReceiver != null )
			{
				broadcastManager.registerReceiver( audioReceiver, filter );
			}
		}

		// Register the receiver.
		if ( ringtoneReceiver == null ) {
			IntentFilter filter = new IntentFilter( "com.mivorio.dev430593.app473830.SetRingtoneService.RINGTONE_SET" );
			filter.addAction( "com.mivorio.dev430593.app473830.SetRingtoneService.ERROR" );
			filter.addCategory( Intent.CATEGORY_DEFAULT );

			ringtoneReceiver = new SetRingtoneReceiver();
			if ( ringtoneReceiver != null ) {
				broadcastManager.registerReceiver( ringtoneReceiver, filter );
			}
		}

		// Register the receiver.
		if ( playlistReceiver == null ) {
			IntentFilter filter = new IntentFilter( "com.mivorio.dev430593.app473830.Podcast20866.PlaylistManager.broadcast.PLAYLIST_LOADED" );
			filter.addAction( "com.mivorio.dev430593.app473830.Podcast20866.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED" );
			filter.addAction( "com.mivorio.dev430593.app473830.Podcast20866.PlaylistManager.broadcast.PLAYLIST_SAVED" );
			filter.addAction( "com.mivorio.dev430593.app473830.Podcast20866.PlaylistManager.broadcast.PLAYLIST_EXPANDED" );
			filter.addAction( "com.mivorio.dev430593.app473830.Podcast20866.PlaylistManager.broadcast.ERROR" );
			filter.addCategory( Intent.CATEGORY_DEFAULT );

			playlistReceiver = new PlaylistManagerReceiver();
			if ( playlistReceiver != null ) {
				broadcastManager.registerReceiver( playlistReceiver, filter );
			}
		}
	}

	/**
	 * Tears down in this order: the playlist is saved unless the manager is busy, the sync task is
	 * cancelled and the audio service unbound, the adapter drops its cache, the cache is asked to
	 * save before its service is unbound, and then every receiver is unregistered and the cached
	 * views are dropped.
	 */
	@Override
	public void onStop() {
		super.onStop();

		if ( playlistExpandable && !Podcast20866_PlaylistManager.isSavingOrExpanding(this) ) {
			savePlaylist();
		}

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Unbind from the service if it was bound or a bind is still pending.
		if ( audioServiceBound || audioServiceBinding ) {
			unbindService( audioConnection );
			audioServiceBound = false;
			audioServiceBinding = false;
		}

		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		if ( adapter != null ) {
			adapter.setCache((CacheSnapshot) null);
		}

		// requestSave runs before the unbind below clears audioCacheService, so it still receives
		// the bound instance when there is one.
		AudioCacheService.requestSave(this, audioCacheService);

		if ( audioCacheBound || audioCacheStarted ) {
			unbindService( cacheConnection );
			audioCacheBound = false;
			audioCacheStarted = false;
			audioCacheService = null;
		}

		if ( audioCacheReceiver != null ) {
			broadcastManager.unregisterReceiver( audioCacheReceiver );
			audioCacheReceiver = null;
		}

		if ( audioReceiver != null ) {
			broadcastManager.unregisterReceiver( audioReceiver );
			audioReceiver = null;
		}

		if ( ringtoneReceiver != null ) {
			broadcastManager.unregisterReceiver( ringtoneReceiver );
			ringtoneReceiver = null;
		}

		if ( playlistReceiver != null ) {
			broadcastManager.unregisterReceiver( playlistReceiver );
			playlistReceiver = null;
		}

		trackTitleView = null;
		seekBar = null;

		stopRefreshProgress();
	}

	/**
	 * Only a real vibrant colour is stored; -1 leaves toolbarColor unchanged.
	 */
	@Override
	protected void onToolbarSwatchReady( int vibrantColour, int darkMutedColour ) {
		if ( vibrantColour != -1 ) {
			toolbarColor = vibrantColour;
		}
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/** Hands the new playlist to the audio service, keeping the service's current track and state. */
	private void syncWithServicePlaylist( Playlist newPlaylist ) {
		// A service playlist that is not the same playlist as the new one makes the method return
		// without handing anything over. If the service's playlist equals the activity's current
		// one (in the receiver, the new playlist itself), only the state is copied. Otherwise the
		// service's current track is located in the new list, first by item and then by uri; for
		// example, a playing item found at index 5 becomes the new current index.
		if ( audioService != null && newPlaylist != null ) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if ( servicePlaylist != null ) {
				Playlist.isLoggingEnabled();
				if ( !servicePlaylist.equals( playlist ) ) {
					if ( !servicePlaylist.isSamePlaylist( newPlaylist ) ) {
						return;
					}

					int trackIndex = servicePlaylist.getCurrentIndex();
					if ( trackIndex == -1 || !AudioItem.areSame( servicePlaylist.getItem( trackIndex ), audioService.getCurrentItem() ) ) {
						AudioItem serviceTrack = audioService.getCurrentItem();
						if ( serviceTrack != null ) {
							trackIndex = newPlaylist.indexOf( serviceTrack );
							if ( trackIndex == -1 ) {
								trackIndex = newPlaylist.indexOfUri( serviceTrack.uri );
							}
						}
						else {
							trackIndex = -1;
						}
					}

					if ( newPlaylist.isValidIndex( trackIndex ) ) {
						newPlaylist.setCurrentIndex( trackIndex );
					}
				}

				// The new playlist takes the service's playback state, so playlist.state, which
				// onCreateItemContextMenu reads, matches the service.
				newPlaylist.state = audioService.getState();
			}

			audioService.setPlaylist( newPlaylist );
			audioService.playerType = 2;
		}
	}

	/**
	 * The playlist travels through the static setSharedPlaylist slot, which is set before the SAVE
	 * intent is sent.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.mivorio.dev430593.app473830.Podcast20866.PlaylistManager.action.SAVE", null, this, Podcast20866_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev430593.app473830.PlaylistManager.extra.FILENAME", "Podcast20866_playlist.json");
		Podcast20866_PlaylistManager.setSharedPlaylist(playlist);
		startService(intent);
	}

	@Override
	protected void setContentView() {
		setContentView( R.layout.audio_main );
	}

	/**
	 * Builds a row's context menu. The group id names the action (6 info, 11 download and play, 12
	 * download, 13 cancel, 14 stream, 15 play, 16 pause, 17 stop, 18 rewind, 19 delete, 4 share),
	 * and the item id carries the row index for onContextItemSelected. Cache and playback entries
	 * are added only while the cache service is bound.
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int itemIndex) {
		if ( playlist != null && playlist.isValidIndex(itemIndex) ) {
			AudioItem item = playlist.getItem(itemIndex);
			if ( item != null ) {
				menu.setHeaderTitle(item.title);
				menu.add(6, itemIndex, 0, R.string.audio_context_menu_track_info);
			}
			else
			{
				menu.setHeaderTitle( R.string.audio_context_menu_title );
			}

			if (audioCacheService != null) {
				boolean playlistsMatch = false;
				if (audioService != null) {
					Playlist currentPlaylist = audioService.getPlaylist();
					playlistsMatch = playlist.isSamePlaylist(currentPlaylist);
				}

				// Remote, non-local tracks that are not yet cached get the download and streaming
				// entries; all other tracks get the play, pause, stop, rewind and delete set
				// further below.
				if (item != null && item.isRemote() && !item.isLocalFile() && !audioCacheService.isCached(item.uri)) {
					if (cacheDownloadsEnabled) {
						boolean downloadNotQueued = true;
						String track = item.uri;
						if (audioCacheService != null) {
							CacheItem.CacheState state = audioCacheService.getState(track);
							// The download entries are left out once the track is queued,
							// downloading, downloaded or playing, and download-and-play is also
							// left out while the track streams.
							if ( state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING
									|| state == CacheItem.CacheState.DOWNLOADED || state == CacheItem.CacheState.PLAYING ) {
								downloadNotQueued = false;
							}
						}

						if (downloadNotQueued) {
							if (audioCacheService.getState(item.uri) != CacheItem.CacheState.STREAMING) {
								menu.add(11, itemIndex, 0, R.string.audio_context_menu_download_and_play);
							}

							menu.add(12, itemIndex, 0, R.string.audio_context_menu_download);
						}
					}

					boolean downloading = false;
					String itemUri = item.uri;
					if (audioCacheService != null) {
						CacheItem.CacheState cacheItemState = audioCacheService.getState(itemUri);
						if (cacheItemState == CacheItem.CacheState.DOWNLOADING) {
							downloading = true;
						}
					}

					if (downloading) {
						menu.add(13, itemIndex, 0, R.string.audio_context_menu_cancel_download);
					}

					boolean notStreaming = true;
					String streamUri = item.uri;
					if ( audioCacheService != null ) {
						CacheItem.CacheState streamCacheState = audioCacheService.getState(streamUri);
						// Stream is offered only when the track is not already streaming,
						// downloading, downloaded or playing.
						if ( streamCacheState == CacheItem.CacheState.STREAMING || streamCacheState == CacheItem.CacheState.DOWNLOADING
						|| streamCacheState == CacheItem.CacheState.DOWNLOADED	|| streamCacheState == CacheItem.CacheState.PLAYING ) {
							notStreaming = false;
						}
					}

					if ( notStreaming ) {
						menu.add(14, itemIndex, 0, R.string.audio_context_menu_stream);
					}

					// Pause needs this row to be the current track of the service's playlist while
					// it plays. Stop also accepts a paused track, and Rewind appears when the
					// position is past 0. Other rows get Rewind when their saved progress exceeds
					// 0.
					boolean pause = playlistsMatch && playlist.isCurrent(itemIndex);
					if ( pause && audioService.isPlaying() ) {
						menu.add(16, itemIndex, 0, R.string.audio_context_menu_pause);
					}

					if ( pause && (audioService.isPlaying() || audioService.isPaused()) ) {
						menu.add(17, itemIndex, 0, R.string.audio_context_menu_stop);

						if ( audioService != null && audioService.getPosition() > 0 ) {
							menu.add( 18, itemIndex, 0, R.string.audio_context_menu_rewind );
						}
					}
					else if ( audioCacheService.getProgress( item.uri ) > 0) {
						menu.add( 18, itemIndex, 0, R.string.audio_context_menu_rewind );
					}
				}
				else {
					// In this branch the state comes from playlist.state rather than from the
					// service. Play is offered unless this row is current and Playing; Pause needs
					// Playing or Preparing, and Stop needs any state other than Stopped.
					boolean pause = playlistsMatch && playlist.isCurrent(itemIndex);
					AudioService.PlaybackState playerState = playlist.state;
					if (!pause || playerState != AudioService.PlaybackState.Playing) {
						menu.add(15, itemIndex, 0, R.string.audio_context_menu_play);
					}

					if (pause) {
						if (playerState == AudioService.PlaybackState.Playing || playerState == AudioService.PlaybackState.Preparing) {
							menu.add(16, itemIndex, 0, R.string.audio_context_menu_pause);
						}

						if (playerState != AudioService.PlaybackState.Stopped) {
							menu.add(17, itemIndex, 0, R.string.audio_context_menu_stop);
						}

						if (audioService != null && audioService.getPosition() > 0) {
							menu.add(18, itemIndex, 0, R.string.audio_context_menu_rewind);
						}
					} else if (audioCacheService.getProgress(item.uri) > 0) {
						menu.add(18, itemIndex, 0, R.string.audio_context_menu_rewind);
					}

					if ( item != null ) {
						// Delete appears only for cached tracks.
						boolean isCached = audioCacheService.isCached(item.uri);
						if ( isCached ) {
							menu.add(19, itemIndex, 0, R.string.audio_context_menu_delete);
						}
					}
				}
			}

			// Share is added whenever it is allowed, even while the cache service is unbound.
			if ( shareAllowed ) {
				menu.add(4, itemIndex, 0, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * Handles the transport buttons. Play hands this playlist to the service and plays its current
	 * index, or index 0 when there is no playlist; pause and stop act on whatever the service is
	 * playing.
	 */
	@Override
	public void onClick( View v ) {
		if ( v != null ) {
			switch ( v.getId() ) {
				case R.id.play:
					if ( audioService != null ) {
						audioService.setPlaylist( playlist );
						audioService.playerType = 2;

						Intent intent = new Intent( audioService.getPlayAction(), null, this, audioService.getClass() );
						int index = 0;
						if (playlist != null) {
							index = playlist.getCurrentIndex();
						}

						intent.putExtra( "com.mivorio.dev430593.app473830.extra.TRACK_INDEX", index );
						intent.putExtra( "com.mivorio.dev430593.app473830.extra.PLAYER_TYPE", 2 );
						startService( intent );

						getEventName();
						getActivityTitleForAnalytics();
						FirebaseTracker.logEvent("Podcast", "Play", "Podcast20866");
					}

					break;
				case R.id.pause:
					if ( audioService != null ) {
						startService( new Intent( audioService.getPauseAction(), null, this, audioService.getClass() ) );
					}
					break;
				case R.id.stop:
					if ( audioService != null ) {
						startService( new Intent( audioService.getStopAction(), null, this, audioService.getClass() ) );
					}
					break;
				case R.id.prev:
					// When the service plays this playlist, the step goes to the service;
					// otherwise only the playlist's current index moves and the list is redrawn.
					if ( isPlayingThisPlaylist() ) {
						startService( new Intent( audioService.getPreviousAction(), null, this, audioService.getClass() ) );
					}
					else if ( playlist != null ) {
						playlist.previous();
					
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if ( adapter != null ) {
							adapter.notifyDataSetChanged();
						}
					}
					else {
						Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
					}

					break;
				case R.id.next:
					if ( isPlayingThisPlaylist() ) {
						startService( new Intent( audioService.getNextAction(), null, this, audioService.getClass() ) );
					}
					else if ( playlist != null ) {
						playlist.next(Playlist.AdvanceMode.MANUAL);
						
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter(); 
						if ( adapter != null ) {
							adapter.notifyDataSetChanged();
						}
					}
					else {
						Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
					}

					break;
				case R.id.indicator_shuffle:
					// Toggles between SEQUENTIAL and SHUFFLE on the playlist only; the service is
					// not told.
					Playlist.ShuffleMode order = getPlaybackOrder();

					if (order == Playlist.ShuffleMode.SEQUENTIAL) {
						order = Playlist.ShuffleMode.SHUFFLE;
						getString(R.string.audio_shuffle_is_on);
					}
					else {
						order = Playlist.ShuffleMode.SEQUENTIAL;
						getString(R.string.audio_shuffle_is_off);
					}
					if ( playlist != null ) {
						playlist.shuffleMode = order;
					}
					Toast.makeText( this, order == Playlist.ShuffleMode.SHUFFLE ? R.string.audio_shuffle_is_on : R.string.audio_shuffle_is_off, Toast.LENGTH_SHORT ).show();
					break;
				case R.id.indicator_repeat:
					// Repeat cycles from OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a
					// toast naming the new mode; a missing playlist counts as OFF.
					Playlist.RepeatMode mode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
					switch ( mode ) {
						case OFF:
							setRepeatMode( Playlist.RepeatMode.ONE_TRACK, getString( R.string.repeating_current_song ) );
							break;
						case ONE_TRACK:
							setRepeatMode( Playlist.RepeatMode.ALL_TRACKS, getString( R.string.repeating_all_songs ) );
							break;
						case ALL_TRACKS:
							setRepeatMode( Playlist.RepeatMode.OFF, getString( R.string.repeat_is_off ) );
							break;
						default:
							break;
					}

					break;
				default:
					break;
			}
		}
	}

	/**
	 * Updates the list and the seek bar from AudioService broadcasts, and ignores every broadcast
	 * unless the service is playing this playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive( Context context, Intent intent ) {
			String action = intent.getAction();
			if ( !isPlayingThisPlaylist() ) {
				return;
			}

			if ( "com.mivorio.dev430593.app473830.broadcast.STATE_CHANGED".equals( action ) ) {
				intent.getStringExtra( "com.mivorio.dev430593.app473830.extra.STATE" );
				intent.getIntExtra( "com.mivorio.dev430593.app473830.extra.PLAYER_TYPE", 0 );
				PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
				if ( adapter != null ) {
					adapter.notifyDataSetChanged();
				}
			}
			else if ( "com.mivorio.dev430593.app473830.broadcast.POSITION_CHANGED".equals( action ) ) {
				// With no seek bar, for example after onStop cleared it, position broadcasts are
				// dropped.
				if ( seekBar != null ) {
					int newPos = intent.getIntExtra( "com.mivorio.dev430593.app473830.extra.SEEK_POSITION", 0 );
					seekBar.setProgress( newPos );
					if ( currentTimeView == null ) {
						currentTimeView = (TextView) findViewById( R.id.time_current );
					}

					if ( currentTimeView != null ) {
						currentTimeView.setText( TimeFormatter.formatTime( newPos ) );
					}
				}
			}
			else if ( "com.mivorio.dev430593.app473830.broadcast.NOW_PLAYING_TEXT_CHANGED".equals( action ) ) {
			}
			else if ( "com.mivorio.dev430593.app473830.broadcast.TRACK_CHANGED".equals( action ) ) {
			}
			else if ( "com.mivorio.dev430593.app473830.broadcast.ERROR".equals( action ) ) {
				// Errors are written to the title view through showStatus, so they survive
				// recreation.
				String errorMessage = intent.getStringExtra( "com.mivorio.dev430593.app473830.extra.ERROR_MESSAGE" );
				if ( errorMessage != null ) {
					showStatus(errorMessage);
				}
			}
		}
	}

	/**
	 * Reconciles this playlist's cache entries with the files on disk and the service's playback
	 * state in the background, and returns whether anything changed. onPostExecute redraws the
	 * list only for an uncancelled run that changed something.
	 */
	final class CacheSyncTask extends AsyncTask {
		public CacheSyncTask() {
		}

		@Override
		protected final Object doInBackground( Object[] params ) {
			boolean changed = false;
			// Read once, so the whole pass works on the same playlist and services even if the
			// activity replaces or clears its fields meanwhile.
			Playlist playlist = Podcast20866.this.playlist;
			AudioCacheService audioCacheService = Podcast20866.this.audioCacheService;
			AudioService audioService = Podcast20866.this.audioService;
			if (playlist != null && audioCacheService != null) {
				// The storage and download checks are made once per pass, not once per track.
				boolean externalStorageWriteable = StorageUtils.isExternalStorageAvailable();
				boolean hasInternetAccess = StorageUtils.isDownloadAllowed();
				if (audioService != null) {
					boolean serviceIsPlaying = false;
					// Starts as AudioItem.empty() and is replaced only when the service is playing
					// this playlist.
					AudioItem currentTrack = AudioItem.empty();

					// Check whether the service is playing this playlist.
					serviceIsPlaying = playlist.isSamePlaylist(audioService.getPlaylist());

					// Get the current track (if there is one).
					if (serviceIsPlaying) {
						currentTrack = audioService.getCurrentItem();
					}

					int playlistSize = playlist.size();
					// isCancelled() is checked before each item, so cancel(true) ends the pass at
					// the next track.
					for (int i = 0; i < playlistSize && !isCancelled(); i += 1) {
						AudioItem track = playlist.getItem(i);
						if (track != null) {
							String filename = track.uri;
							boolean isCurrentTrack = track.isSameAs(currentTrack);
							if (audioCacheService.hasEntry(filename)) {
								CacheItem item = audioCacheService.getCacheItem(filename);
								// An entry marked available is demoted when storage is not
								// writable or its file no longer exists.
								if (item.available) {
									boolean isAvailable = false;
									if (externalStorageWriteable == true && audioCacheService != null && item != null && item.fileName != null && item.fileName.length() > 0 && (new File(audioCacheService.getFilePath(item.fileName))).exists()) {
										isAvailable = item.available;
									}

									if (isAvailable == false) {
										audioCacheService.setAvailable(filename, false);
										changed = true;
									}
								}
								else if (item.state == CacheItem.CacheState.DOWNLOADED) {
									// A DOWNLOADED entry that is not yet marked available becomes
									// available when its file exists and is reset to NONE when it
									// does not; both outcomes count as a change.
									boolean isAvailable = false;
									if (externalStorageWriteable == true && audioCacheService != null && item != null && item.fileName != null && item.fileName.length() > 0 && (new File(audioCacheService.getFilePath(item.fileName))).exists()) {
										isAvailable = true;
									}

									if (isAvailable) {
										audioCacheService.setAvailable(filename, true);
									}
									else {
										audioCacheService.setState(filename, CacheItem.CacheState.NONE);
									}

									changed = true;
								}

								CacheItem.CacheState state = item.state;
								// Queued entries start downloading when downloads are allowed, for
								// remote non-live tracks only.
								if ( hasInternetAccess && state == CacheItem.CacheState.QUEUED ) {
									if ( track.isRemote() && !track.type.isLiveStream() ) {
										audioCacheService.download(track.uri, false);
									}
								}
								else if ( state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING ) {
									// PLAYING or STREAMING on a track that the service is not
									// currently playing becomes STOPPED.
									if (!serviceIsPlaying || !isCurrentTrack) {
										audioCacheService.setState(filename, CacheItem.CacheState.STOPPED);
										changed = true;
									}
								}
							}

							// The current track then takes the service's state: STREAMING or
							// PLAYING while playing, PAUSED while paused.
							if (serviceIsPlaying && isCurrentTrack) {
								if ( audioService.isPlaying() ) {
									if (audioService.isStreaming()) {
										audioCacheService.setState(filename, CacheItem.CacheState.STREAMING);
									}
									else {
										audioCacheService.setState(filename, CacheItem.CacheState.PLAYING);
									}

									changed = true;
								}
								else if (audioService.isPaused()) {
									audioCacheService.setState(filename, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				}
				else {
					// Without an audio service only the availability checks run, and playback
					// states are left as they are.
					int playlistSize = playlist.size();
					for (int i = 0; i < playlistSize && !isCancelled(); i += 1) {
						AudioItem track = playlist.getItem(i);
						if (track != null) {
							String filename = track.uri;
							if (audioCacheService.hasEntry(filename)) {
								CacheItem item = audioCacheService.getCacheItem(filename);
								if (item.available) {
									boolean isAvailable = false;
									if (externalStorageWriteable == true && audioCacheService != null && item != null && item.fileName != null && item.fileName.length() > 0 && (new File(audioCacheService.getFilePath(item.fileName))).exists()) {
										isAvailable = item.available;
									}

									if (isAvailable == false) {
										audioCacheService.setAvailable(filename, false);
										changed = true;
									}
								}
								else if (item.state == CacheItem.CacheState.DOWNLOADED) {
									boolean isAvailable = false;
									if (externalStorageWriteable == true && audioCacheService != null && item != null && item.fileName != null && item.fileName.length() > 0 && (new File(audioCacheService.getFilePath(item.fileName))).exists()) {
										isAvailable = true;
									}

									if (isAvailable) {
										audioCacheService.setAvailable(filename, true);
									}
									else {
										audioCacheService.setState(filename, CacheItem.CacheState.NONE);
									}

									changed = true;
								}
							}
						}
					}
				}
			}

			return changed;
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute( Object result ) {
			// The raw AsyncTask hands back an Object, which is the Boolean returned by
			// doInBackground.
			Boolean changed = (Boolean) result;
			if ( !isCancelled() ) {
				if (changed && recyclerView != null) {
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}

	/**
	 * Refreshes the list on cache changes that concern this playlist, shows toasts for deletions
	 * and errors, and restarts the sync pass when one of the two selected cache files finishes
	 * loading.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive( Context context, Intent intent )
		{

			String action = intent.getAction();
			// STATUS_CHANGE redraws unconditionally, while DOWNLOADED and ALREADY_IN_CACHE redraw
			// only for a uri found in this playlist.
			if ( "com.mivorio.dev430593.app473830.AudioCache.broadcast.STATUS_CHANGE".equals( action ) ) {
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if ( adapter != null ) {
					adapter.notifyDataSetChanged();
				}
			}
			else if ( "com.mivorio.dev430593.app473830.AudioCache.broadcast.DOWNLOADED".equals( action ) || "com.mivorio.dev430593.app473830.AudioCache.broadcast.ALREADY_IN_CACHE".equals( action ) ) {
				String uri = intent.getStringExtra( "com.mivorio.dev430593.app473830.extra.FROM_URI" );
				if ( uri != null ) {
					if ( uri.length() > 0 ) {
						if ( playlist != null && playlist.indexOfUri(uri) != -1 && recyclerView.getAdapter() != null ) {
							recyclerView.getAdapter().notifyDataSetChanged();
						}
					}
				}
			}
			else if ( "com.mivorio.dev430593.app473830.AudioCache.broadcast.DELETED".equals( action ) )
			{
				String uri = intent.getStringExtra( "com.mivorio.dev430593.app473830.extra.FROM_URI" );
				if ( uri != null ) {
					if ( uri.length() > 0 ) {
						if ( playlist != null ) {
							if ( playlist.indexOfUri( uri ) != -1 ) {
								Toast.makeText( Podcast20866.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG ).show();
							}
						}
					}
				}
			}
			else if ( "com.mivorio.dev430593.app473830.AudioCache.broadcast.LOADED".equals( action ) ) {
				String filename = intent.getStringExtra( "com.mivorio.dev430593.app473830.extra.FILENAME" );
				if ( filename != null ) {
					// These are the two files selected in cacheConnection and onStart.
					if ( filename.equals( "audio_cache.dat" ) || filename.equals( "Podcast20866_cache.dat" ) ) {
						if ( cacheSyncTask != null ) {
							cacheSyncTask.cancel( true );
						}
						cacheSyncTask = new CacheSyncTask();
						if ( cacheSyncTask != null ) {
							cacheSyncTask.execute();
						}

						// Refresh the list to show the updated cache status.
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if ( adapter != null ) {
							adapter.notifyDataSetChanged();
						}
					}
				}
			}
			else if ( "com.mivorio.dev430593.app473830.AudioCache.broadcast.CANCELLED".equals( action ) ) {
				// Do nothing.
			}
			else if ( "com.mivorio.dev430593.app473830.AudioCache.broadcast.ERROR".equals( action ) ) {
				String errorMessage = intent.getStringExtra( "com.mivorio.dev430593.app473830.extra.ERROR_MESSAGE" );
				if ( errorMessage != null && errorMessage.length() > 0 ) {
					Toast.makeText( Podcast20866.this, errorMessage, Toast.LENGTH_LONG ).show();
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive( Context context, Intent intent )
		{
			String action = intent.getAction();
			if ( "com.mivorio.dev430593.app473830.SetRingtoneService.RINGTONE_SET".equals( action ) )
			{
			}
			else if ( "com.mivorio.dev430593.app473830.SetRingtoneService.ERROR".equals( action ) )
			{
			}
		}
	}

	/**
	 * Reacts to playlist manager results. LOADED and EXPANDED install the shared playlist,
	 * NOT_LOADED starts an expansion instead, and ERROR with status ERROR_EXPANDING stops the
	 * spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive( Context context, Intent intent ) {
			String action = intent.getAction();

			if ( !"com.mivorio.dev430593.app473830.Podcast20866.PlaylistManager.broadcast.PLAYLIST_LOADED".equals( action ) && !"com.mivorio.dev430593.app473830.Podcast20866.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals( action ) ) {
				if ( "com.mivorio.dev430593.app473830.Podcast20866.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action) ) {
					refreshPlaylist();
				}
				else if ( "com.mivorio.dev430593.app473830.Podcast20866.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) ) {
					// Do nothing.
				}
				else if ( "com.mivorio.dev430593.app473830.Podcast20866.PlaylistManager.broadcast.ERROR".equals( action ) ) {
					String stateName = intent.getStringExtra( "com.mivorio.dev430593.app473830.PlaylistManager.extra.STATUS" );
					if ( stateName != null ) {
						// valueOf throws IllegalArgumentException for a name that is not a
						// PlaylistStatus constant.
						PlaylistStatus status = PlaylistStatus.valueOf( stateName );
						switch ( status ) {
							case ERROR_EXPANDING:
								stopRefreshProgress();
								break;
							default:
								// Do nothing.
								break;
						}
					}
				}
			}
			else {
				// Computed before the playlist field is replaced, so it compares the service with
				// the previous playlist; a service without a playlist counts as a match.
				boolean playlistsMatch = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

				// Every new playlist takes the repeat mode saved by setRepeatMode.
				Playlist.RepeatMode repeatMode = getSavedRepeatMode();
				// The order is read while the old playlist is still set, so the new playlist keeps
				// the current shuffle mode.
				Playlist.ShuffleMode order = getPlaybackOrder();
				Playlist newPlaylist = Podcast20866_PlaylistManager.getSharedPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = order;

					syncWithServicePlaylist(playlist);

					refreshList();
					// A freshly loaded playlist is written back through the manager at once.
					if ( "com.mivorio.dev430593.app473830.Podcast20866.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action) ) {
						savePlaylist();
					}

					// When the service was on the previous version of this playlist, or had no
					// playlist, it is switched to the new object.
					if (playlistsMatch) {
						audioService.setPlaylist( playlist );
						audioService.playerType = 2 ;
					}

					supportInvalidateOptionsMenu();
				}

				// The spinner stops after an expansion even when no shared playlist was available.
				if ( "com.mivorio.dev430593.app473830.Podcast20866.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action) ) {
					stopRefreshProgress();
				}
			}
		}
	}
}
