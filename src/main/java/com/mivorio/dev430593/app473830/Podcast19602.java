/*
 * Shows a podcast episode list in a RecyclerView and drives playback, caching, ringtone export and
 * sharing for it. Playback goes to a bound AudioService, and downloaded files are managed by a
 * bound AudioCacheService. Loading, expanding and saving the playlist is sent as intents to
 * Podcast19602_PlaylistManager, whose answers come back as local broadcasts to the inner
 * receivers. onStart binds both services and registers the receivers, and onStop saves, cancels
 * RefreshCacheTask, unbinds and unregisters them again. RefreshCacheTask reconciles cache entries
 * with files on disk and with the player state, and the list is redrawn when it reports a change.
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
 * The activity passes itself to PlaylistAdapter as its click, context-menu and adapter listener
 * (see refreshAdapter), so row taps arrive in onItemClick and row menus are built in
 * onCreateItemContextMenu.
 */
public class Podcast19602 extends MivorioActivity implements View.OnClickListener, ItemListeners.ItemClickListener,
		ItemListeners.ContextMenuListener, PlaylistAdapter.AdapterListener, PlaylistAdapter.AdapterCacheListener {
	/**
	 * Starts at -1 and is resolved once in onCreate; the share actions use it to name the screen
	 * when no track text is available.
	 */
	int activityId = -1;
	/**
	 * Static, so one value is shared by every instance; onCreateItemContextMenu offers the
	 * download entries only while it is true.
	 */
	private static boolean downloadEnabled;
	
    /**
     * Shared by all instances and used only by isParentReachable.
     */
    private static MivorioActivity.ParentChecker	activityHelper = new MivorioActivity.ParentChecker();
	
	/**
	 * Ringtone kind chosen in the context menu (1 ringtone, 2 notification, 3 alarm), kept across
	 * the permission dialogs; -1 means no request is pending. The same number is used as the
	 * permission request code.
	 */
	private int pendingPermissionGroup = -1;
	/**
	 * Track index that goes with pendingPermissionGroup; both are reset to -1 together whenever a
	 * request finishes or is declined.
	 */
	private int pendingPermissionItem = -1;
	
	/**
	 * Refreshed from PodcastPreferences on every onStart.
	 */
	private PlayerType streamType = PlayerType.STREAM;
	private LocalBroadcastManager broadcastManager;
	
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private Playlist playlist;
	private SeekBar seekBar;
	private TextView trackTitleView;
	private int toolbarColor;
	private String statusText;
	private Toast toast = null;
	private int savedPosition = -536870913;
	private int savedDuration = -536870913;
	/**
	 * audioBinding is set when bindService is called and audioBound when the connection arrives;
	 * onStop unbinds if either is set, so a bind still in progress is released too.
	 */
	private boolean audioBound = false;
	private boolean audioBinding = false;
	/**
	 * Same pairing as audioBound and audioBinding, for the cache service connection.
	 */
	private boolean cacheBound;
	private boolean cacheBinding;
	/**
	 * The next three flags gate the ringtone, notification and alarm context actions in
	 * onContextItemSelected.
	 */
	private boolean ringtonePermitted = false;
	private boolean notificationPermitted = false;
	private boolean alarmPermitted = false;
	/**
	 * Decides whether row menus get a share entry and whether the share context action runs;
	 * shareOnActionBar decides whether the toolbar keeps its share item.
	 */
	private boolean shareAllowed = false;
	private boolean shareOnActionBar = false;
	private boolean blinkOn = false;
	/**
	 * Created with the activity on its thread, so work posted from the info tasks' callbacks runs
	 * on the UI thread.
	 */
	private final Handler handler = new Handler();
	private AudioService audioService;
	private AudioCacheService cacheService;
	private AudioCacheServiceReceiver cacheReceiver;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private MenuItem refreshItem;
	/**
	 * True when refresh progress should be shown but the refresh menu item did not exist yet;
	 * onCreateOptionsMenu starts the progress when it finds this set, and the value survives
	 * recreation.
	 */
	private boolean progressRunning;
	/**
	 * Whether the options menu keeps the refresh item; set when the playlist can be expanded from
	 * resources.
	 */
	private boolean refreshNeeded;
	private boolean playlistExpandable;
	private CacheSnapshot cachedSnapshot;
	private boolean startPlayPending;
	private RefreshCacheTask refreshTask;
	/**
	 * Track to start once both the playlist and the audio service are ready; read only on a fresh
	 * start and reset to -1 after the first attempt.
	 */
	private int autoPlayIndex = -1;
	/**
	 * Set in onRetainCustomNonConfigurationInstance and cleared again in onPause.
	 */
	private boolean retainingConfig;
	/**
	 * Request code for the system write-settings screen; it differs from the permission request
	 * codes 1 to 3 so onActivityResult can tell them apart.
	 */
	private static final int REQUEST_WRITE_SETTINGS = 50;

	/**
	 * Connection to AudioService; on connect it decides which side's playlist wins, restarts the
	 * cache refresh and may start an autoplay track.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder service) {
			// The binder carries a reference to the service; if that reference is empty,
			// audioService stays null and the playlist hand-over below is skipped.
			audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
			audioBound = true;
			if (playlist != null && audioService != null) {
		        Playlist servicePlaylist = audioService.getPlaylist();
	        	// A non-empty service playlist is adopted only when it is the same playlist; an
	        	// empty or missing one is replaced with this screen's playlist.
	        	if (servicePlaylist != null && servicePlaylist.size() != 0) {
	    	        // Take over the service's playlist only if it is this playlist.
	    	        boolean isPlaying = playlist.isSamePlaylist(servicePlaylist);
	    	        if (isPlaying) {
		        		// Using the service's own instance means the list and the player share one
		        		// current index and state from now on.
		        		playlist = servicePlaylist;
		        		// 2 is the player-type value this activity sends everywhere in PLAYER_TYPE
		        		// extras, so the service and the intents agree.
		        		audioService.playerType = 2;
		        		audioService.setActive(true);

		        		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
	        			if (adapter != null) {
	        				adapter.setPlaylist(servicePlaylist);
	        			}
	    	        }
	        	} else {
	        		// The service had nothing queued, so it takes this screen's playlist.
	        		audioService.setPlaylist(playlist);
	        		audioService.playerType = 2;
	        		audioService.setActive(true);
	        	}

	        	// Any older refresh is cancelled first so only one task writes cache states, and
	        	// the new one can now see the live player state.
	        	if (refreshTask != null) {
	        		refreshTask.cancel(true);
	        	}
	        	refreshTask = new RefreshCacheTask();
	        	if (refreshTask != null) {
					refreshTask.execute();
				}
	        	// An explicit autoplay index wins over startPlayPending. Both are cleared so the
	        	// track starts only once, and only when the service is stopped, or paused on
	        	// another playlist.
	        	if (autoPlayIndex >= 0) {
	        		// Example: autoPlayIndex 3 with the service paused on another playlist starts
	        		// track 3; if it is playing anything, nothing starts but the index is still
	        		// cleared.
	        		if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()))) {
	        			playTrack(autoPlayIndex);
	        		}
	        		autoPlayIndex = -1;
	        		startPlayPending = false;
	        	} else if (startPlayPending) {
	        		playTrack(0);
	        		startPlayPending = false;
	        	}
	        }
	        // Rebuilds the menu so onPrepareOptionsMenu can show or hide goto_current_track with
	        // the service now known.
	        supportInvalidateOptionsMenu();
		}

		// Only the flag is cleared; the audioService reference stays until onDestroy.
		public void onServiceDisconnected(ComponentName name) {
			audioBound = false;
		}
	};

	/**
	 * Connection to AudioCacheService; on connect it selects the cache files, gives the adapter
	 * the service and starts a refresh.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder service) {
			cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
			cacheBound = true;
			// These two file names are the ones the LOADED broadcast is checked against, so a
			// finished load of either one triggers another refresh.
			cacheService.selectFile("audio_cache.dat");
			cacheService.preload("Podcast19602_cache.dat");
			// Re-activates the player only when it is already playing this same playlist.
			if (audioService != null && playlist != null) {
	        	if (playlist.isSamePlaylist(audioService.getPlaylist())) {
        			audioService.setActive(true);
	        	}
	        }
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setCache(cacheService);
			}

        	// Restarted here because the cache service was missing when earlier refreshes ran, so
        	// they had nothing to reconcile.
        	if (refreshTask != null) {
        		refreshTask.cancel(true);
        	}
        	refreshTask = new RefreshCacheTask();
        	if (refreshTask != null) {
				refreshTask.execute();
			}
		}

		public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;

			// Drops the snapshot and the adapter's cache so rows stop reading from a service that
			// is gone.
			cachedSnapshot = null;
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setCache((CacheSnapshot) null);
			}
		}
	};
	
	/**
	 * Each run flips blinkOn and shows or hides the time label with the value it had before;
	 * nothing happens until blinkView has been found.
	 */
	private BlinkTimer blinkTask = new BlinkTimer(new Runnable() {
		public void run() {
			if (blinkView != null) {
				blinkView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
				blinkOn = !blinkOn;
			}
		}
	});
	
	/**
	 * Elapsed-time label, looked up lazily by the progress runnable and the audio receiver, then
	 * reused.
	 */
	private TextView blinkView;
	
	/**
	 * Polls the player position into the seek bar and the time label, and posts itself again after
	 * 1000 ms for as long as the player reports playing.
	 */
	private Runnable progressUpdater = new Runnable() {
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int currentPosition = audioService.getPosition();
					// A position of -1 still goes to the seek bar, but the label shows "0:00"
					// instead of a formatted time.
					if (currentPosition != -1) {
						seekBar.setProgress(currentPosition);
						if (blinkView == null) {
							blinkView = (TextView) findViewById(R.id.time_current);
						}
						if (blinkView != null) {
							blinkView.setText(TimeFormatter.formatTime(currentPosition));
						}
					} else {
						seekBar.setProgress(currentPosition);
						if (blinkView == null) {
							blinkView = (TextView) findViewById(R.id.time_current);
						}
						if (blinkView != null) {
							blinkView.setText("0:00");
						}
					}
					// Posting through the seek bar ties the loop to that view, and the loop ends
					// by itself once playback pauses or stops.
					if (audioService.isPlaying()) {
						// Not done. Schedule again.
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};
	
	/**
	 * Reconciles the cache service's entries for this playlist with the files on disk and with the
	 * live player state. It runs on a worker thread and reads the activity's fields once, at its
	 * start, without locking.
	 */
	final class RefreshCacheTask extends AsyncTask {
		public RefreshCacheTask() {
			super();
		}

		/**
		 * Returns a Boolean that is true when any cache entry was changed; onPostExecute uses it
		 * to decide whether to redraw the list.
		 */
		@Override
		protected Object doInBackground(Object... params) {
			final AudioCacheService cacheService = Podcast19602.this.cacheService;
			final Playlist playlist = Podcast19602.this.playlist;
			final AudioService audioService = Podcast19602.this.audioService;
			boolean changed = false;
			if (playlist != null && cacheService != null) {
				boolean checkFiles = StorageUtils.isExternalStorageAvailable();
				boolean downloadAll = StorageUtils.isDownloadAllowed();
				if (audioService != null) {
					boolean isPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
					// For another playlist an empty item is the comparison target, so no track of
					// this list is treated as current.
					AudioItem currentTrack = isPlaying ? audioService.getCurrentItem() : AudioItem.empty();
					int trackCount = playlist.size();
					// The loop stops as soon as the task is cancelled; changes already written to
					// the service stay.
					for (int i = 0; i < trackCount && !isCancelled(); i++) {
						AudioItem track = playlist.getItem(i);
						if (track != null) {
							String cacheKey = track.uri;
							boolean mightBeCurrentTrack = track.isSameAs(currentTrack);
							if (cacheService.hasEntry(cacheKey)) {
								CacheItem item = cacheService.getCacheItem(cacheKey);
								// An entry marked available keeps that mark only if its file is
								// still on disk.
								if (item.available) {
									if (!(checkFiles && cacheFileExists(cacheService, item.fileName))) {
										cacheService.setAvailable(cacheKey, false);
										changed = true;
									}
								} else if (item.state == CacheItem.CacheState.DOWNLOADED) {
									if (checkFiles && cacheFileExists(cacheService, item.fileName)) {
										cacheService.setAvailable(cacheKey, true);
									} else {
										cacheService.setState(cacheKey, CacheItem.CacheState.NONE);
									}
									changed = true;
								}

								CacheItem.CacheState state = item.state;
								// Queued entries are downloaded here only when download-all is
								// allowed, and only for remote tracks that are not live streams.
								if (downloadAll && state == CacheItem.CacheState.QUEUED) {
									if (track.isRemote() && !track.type.isLiveStream()) {
										cacheService.download(track.uri, false);
									}
								} else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
									if (!isPlaying || !mightBeCurrentTrack) {
										cacheService.setState(cacheKey, CacheItem.CacheState.STOPPED);
										changed = true;
									}
								}
							}
							// The current track takes its state from the player: STREAMING or
							// PLAYING while playing, PAUSED while paused; other player states
							// leave the entry as it is.
							if (isPlaying && mightBeCurrentTrack) {
								if (audioService.isPlaying()) {
									boolean isStreaming = audioService.isStreaming();
									cacheService.setState(cacheKey, isStreaming ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
									changed = true;
								} else if (audioService.isPaused()) {
									cacheService.setState(cacheKey, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				} else {
					// Without a player only the on-disk checks run; playback states are not
					// touched.
					int trackCount = playlist.size();
					for (int i = 0; i < trackCount && !isCancelled(); i++) {
						AudioItem track = playlist.getItem(i);
						if (track != null) {
							String cacheKey = track.uri;
							if (cacheService.hasEntry(cacheKey)) {
								CacheItem item = cacheService.getCacheItem(cacheKey);
								if (item.available) {
									if (!(checkFiles && cacheFileExists(cacheService, item.fileName))) {
										cacheService.setAvailable(cacheKey, false);
										changed = true;
									}
								} else if (item.state == CacheItem.CacheState.DOWNLOADED) {
									if (checkFiles && cacheFileExists(cacheService, item.fileName)) {
										cacheService.setAvailable(cacheKey, true);
									} else {
										cacheService.setState(cacheKey, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
							}
						}
					}
				}
			} else if (playlist != null) {
				AudioCacheService s = cacheService;
			}
			return changed;
		}

		@Override
		protected void onCancelled() {
		}

		@Override
		protected void onPostExecute(Object result) {
			// The list redraws only when the task was not cancelled and something changed.
			Boolean changed = (Boolean) result;
			if (!isCancelled() && changed) {
				if (recyclerView != null) {
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}
	
	/**
	 * Handles player broadcasts, but only while the service plays this screen's playlist; anything
	 * else returns at once.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
			boolean isPlayingThisPlaylist = isPlayingThisPlaylist();
			if (!isPlayingThisPlaylist) {
	        	return;
	        }
		
			// State changes redraw every row so play and pause markers follow the service.
			if ("com.mivorio.dev430593.app473830.broadcast.STATE_CHANGED".equals(action)) {
				intent.getStringExtra("com.mivorio.dev430593.app473830.extra.STATE");
				intent.getIntExtra("com.mivorio.dev430593.app473830.extra.PLAYER_TYPE", 0);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.mivorio.dev430593.app473830.broadcast.POSITION_CHANGED".equals(action)) {
				// Moves the seek bar and sets the time label from the SEEK_POSITION extra, 0 when
				// it is missing.
				if (seekBar != null) {
					int position = intent.getIntExtra("com.mivorio.dev430593.app473830.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					if (blinkView == null) {
						blinkView = (TextView) findViewById(R.id.time_current);
					}
					if (blinkView != null) {
						blinkView.setText(TimeFormatter.formatTime(position));
					}
				}
			} else if ("com.mivorio.dev430593.app473830.broadcast.ERROR".equals(action)) {
				// The error text replaces the track title line through showStatusText, so it is
				// also kept across recreation.
				String errorMessage = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					showStatusText(errorMessage);
				}
			}
		}
	}
	
	/**
	 * Keeps the list in step with the cache service's download, delete, load and error broadcasts.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
    		if ("com.mivorio.dev430593.app473830.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.mivorio.dev430593.app473830.AudioCache.broadcast.DOWNLOADED".equals(action) ||
					"com.mivorio.dev430593.app473830.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
    			// Download results only redraw when the reported uri belongs to this playlist; an
    			// empty or missing uri is ignored.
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
    			String fromUri = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.FROM_URI");
    			if (fromUri != null && fromUri.length() > 0) {
    				if (playlist != null && playlist.indexOfUri(fromUri) != -1) {
    					// The deletion notice is shown only for tracks of this playlist.
    					Toast.makeText(Podcast19602.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
    				}
    			}
			} else if ("com.mivorio.dev430593.app473830.AudioCache.broadcast.LOADED".equals(action)) {
    			String filename = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.FILENAME");
    			if (filename != null) {
    				// Only the two cache files selected in onStart and onServiceConnected trigger
    				// a new refresh and a redraw.
    				if (filename.equals("audio_cache.dat") ||
    						filename.equals("Podcast19602_cache.dat")) {
	    				if (refreshTask != null) {
	    					refreshTask.cancel(true);
	    				}
	    				refreshTask = new RefreshCacheTask();
	    	        	if (refreshTask != null) {
	    					refreshTask.execute();
	    				}

	    				RecyclerView.Adapter adapter = recyclerView.getAdapter();
		    			if (adapter != null) {
		    				adapter.notifyDataSetChanged();
		    			}
    				}
    			}
			} else if ("com.mivorio.dev430593.app473830.AudioCache.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.ERROR_MESSAGE");
				// Empty error texts are ignored; others are shown as a long toast.
				if (errorMessage != null && errorMessage.length() > 0) {
					Toast.makeText(Podcast19602.this, errorMessage, Toast.LENGTH_LONG).show();
				}
			}
		}
	}
	
	/**
	 * Both ringtone results are received and ignored.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
    		if ("com.mivorio.dev430593.app473830.SetRingtoneService.RINGTONE_SET".equals(action)) {
				// Nothing to do, just a notification
    		} else if ("com.mivorio.dev430593.app473830.SetRingtoneService.ERROR".equals(action)) {
				// Nothing to do
			}
		}
	}

	/**
	 * Applies playlist-manager results: a loaded or expanded playlist replaces the current one,
	 * and the other results request an expansion or stop the refresh progress.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
    		// playingThisPlaylist is computed before the field is replaced, so it compares against
    		// the old playlist; a service with no playlist also counts as playing this one.
    		if ("com.mivorio.dev430593.app473830.Podcast19602.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
    			// Check if the current audio is coming from this playlist
    			boolean playingThisPlaylist = audioService != null
    					&& (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				
    			// Preserve repeat and shuffle settings
        		Playlist.RepeatMode repeatMode = savedRepeatMode();
        		Playlist.ShuffleMode shuffleMode = currentShuffleMode();
        		
        		// The manager's static current playlist carries the loaded result; when it is null
        		// nothing changes.
        		Playlist playlistFromService = Podcast19602_PlaylistManager.getCurrentPlaylist();
        		if (playlistFromService != null) {
        			playlist = playlistFromService;
        			playlist.repeatMode = repeatMode;
        			playlist.shuffleMode = shuffleMode;
        			
        			syncPlaylistWithService(playlist);
        			refreshAdapter();

	        		// A playlist that was just loaded is saved straight back through the manager;
	        		// the expanded branch below has no such call because the expand intent already
	        		// asks for a save.
	        		savePlaylist();
	            	if (playingThisPlaylist) {
	        			// Update player state, if this playlist is currently playing.
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
	            	}
	            	
	        		supportInvalidateOptionsMenu();
        		}
    		} else if ("com.mivorio.dev430593.app473830.Podcast19602.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        		// No saved playlist could be loaded, so it is rebuilt from the resource arrays
        		// instead.
        		expandPlaylist();
    		} else if ("com.mivorio.dev430593.app473830.Podcast19602.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
    			boolean playingThisPlaylist = audioService != null
    					&& (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
        		
        		// Preserve repeat and shuffle settings
        		Playlist.RepeatMode repeatMode = savedRepeatMode();
        		Playlist.ShuffleMode shuffleMode = currentShuffleMode();
        		
        		Playlist playlistFromService = Podcast19602_PlaylistManager.getCurrentPlaylist();
        		if (playlistFromService != null) {
        			playlist = playlistFromService;
        			playlist.repeatMode = repeatMode;
        			playlist.shuffleMode = shuffleMode;
        			
        			syncPlaylistWithService(playlist);
        			refreshAdapter();

	            	if (playingThisPlaylist) {
	        			// Update player state, if this playlist is currently playing.
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
	            	}
	            	
	        		supportInvalidateOptionsMenu();
        		}
        		
        		// The refresh progress stops even when the manager had no playlist to hand over.
        		stopRefreshProgress();
    		} else if ("com.mivorio.dev430593.app473830.Podcast19602.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
    			// Nothing to do
    		} else if ("com.mivorio.dev430593.app473830.Podcast19602.PlaylistManager.broadcast.ERROR".equals(action)) {
    			String status = intent.getStringExtra("com.mivorio.dev430593.app473830.PlaylistManager.extra.STATUS");
    			if (status != null) {
    				// The status text is turned back into an enum; a name that is not a
    				// PlaylistStatus constant makes valueOf throw IllegalArgumentException.
    				PlaylistStatus statusValue = PlaylistStatus.valueOf(status);
    				switch (statusValue) {
    					// Only a failed expansion needs handling here: it stops the refresh
    					// progress.
    					case ERROR_EXPANDING:
    			    		stopRefreshProgress();
    						break;
    					default:
    						break;
    				}
    			}
    		}
		}
	}

	/**
	 * Hands the given playlist to the audio service, keeping the current track and
	 * player state when the service is playing the same playlist.
	 */
	private void syncPlaylistWithService(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			// A service with no playlist just receives newPlaylist; a different playlist in the
			// service returns early and is left as it is.
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.isLoggingEnabled();
				// This compares the service's playlist object with newPlaylist. When the service
				// holds different content under the same identity, the current track is found
				// again in the new version.
				if (servicePlaylist != newPlaylist) {
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					// Find the same track in the current version of the playlist
					int currentTrackIndex = servicePlaylist.getCurrentIndex();
					if (currentTrackIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentTrackIndex), audioService.getCurrentItem())) {
						AudioItem audioItem = audioService.getCurrentItem();
						if (audioItem != null) {
							currentTrackIndex = newPlaylist.indexOf(audioItem);
							if (currentTrackIndex == -1) {
								currentTrackIndex = newPlaylist.indexOfUri(audioItem.uri);
							}
						} else {
							currentTrackIndex = -1;
						}
					}
					// When the track cannot be found the index stays -1 and newPlaylist keeps its
					// own current index.
					if (newPlaylist.isValidIndex(currentTrackIndex)) {
						newPlaylist.setCurrentIndex(currentTrackIndex);
					}
				}
				// Get player state
				newPlaylist.state = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 2;
		}
	}

	/**
	 * Missing or empty file names count as absent; otherwise the service maps the name to a path,
	 * which is checked on disk.
	 */
	private boolean cacheFileExists(AudioCacheService service, String fileName) {
		return service != null && fileName != null && fileName.length() > 0
				&& new File(service.getFilePath(fileName)).exists();
	}
    
	/**
	 * Each caller passes its own requestId, so pending intents for different tracks stay separate
	 * and do not replace one another.
	 */
	static PendingIntent createPlayPendingIntent(Context context, Playlist playlist, int trackIndex, String trackTitle, int requestId) {
		return PendingIntent.getService(context, requestId, createPlayIntent(context, playlist, trackIndex, trackTitle), 0);
	}
	
	/**
	 * Builds the PLAY intent for AudioService with the track index, player type 2, playlist id,
	 * manager prefix and an optional title.
	 */
	private static Intent createPlayIntent(Context context, Playlist playlist, int trackIndex, String trackTitle) {
		Intent playTrackIntent = new Intent("com.mivorio.dev430593.app473830.audio.action.PLAY", null, context,
				AudioService.class);
		playTrackIntent.putExtra("com.mivorio.dev430593.app473830.extra.TRACK_INDEX", trackIndex);
    	playTrackIntent.putExtra("com.mivorio.dev430593.app473830.extra.PLAYER_TYPE", 2);
		if (playlist != null) {
			playTrackIntent.putExtra("com.mivorio.dev430593.app473830.extra.PLAYLIST_ID", playlist.id);
		}
		playTrackIntent.putExtra("com.mivorio.dev430593.app473830.extra.PLAYLIST_MANAGER_PREFIX",
				Podcast19602_PlaylistManager.getActionPrefix());
		if (trackTitle != null && !trackTitle.isEmpty()) {
			playTrackIntent.putExtra("com.mivorio.dev430593.app473830.extra.TITLE", trackTitle);
		}
		// The nested pending intent, when sent, starts the manager's load of the playlist file; a
		// fresh request code keeps it from matching earlier ones.
		Intent intent = Podcast19602_PlaylistManager.createLoadIntent(
				context,
				"Podcast19602_playlist.json");
		playTrackIntent.putExtra("com.mivorio.dev430593.app473830.extra.PLAYLIST_LOAD_INTENT",
				PendingIntent.getService(context, RequestCodes.next(), intent, 0));
		return playTrackIntent;
	}
	
	/**
	 * Builds the share text. Example: title "Intro", artist "Ann", album "Live" and no date give
	 * "Intro (Ann, Live)", then a space and the uri, wrapped in listening_to. Without a title only
	 * the uri is used, and with neither the result is empty.
	 */
	private String describeItem(AudioItem item) {
		String trackDescription = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				trackDescription = title;
				String artist = item.artist;
				String album = item.album;
				String yearString = item.date;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = yearString != null && yearString.length() > 0;
				// Example without a title but with every other field: artist "Ann", album "Live"
				// and a date give "(Ann, Live, <date>)"; artist and date give "(Ann, <date>)"; a
				// date alone gives "(<date>)".
				if (hasArtist || hasAlbum || hasYear) {
					trackDescription += " (";
					if (hasArtist) {
						trackDescription += artist;
						if (hasAlbum) {
							trackDescription += ", ";
							trackDescription += album;
							if (hasYear) {
								Date date = DateParser.parse(yearString);
								trackDescription += ", ";
								trackDescription += DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE|DateUtils.FORMAT_ABBREV_ALL);
							}
						} else if (hasYear) {
							trackDescription += ", ";
							Date date = DateParser.parse(yearString);
							trackDescription += DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE|DateUtils.FORMAT_ABBREV_ALL);
						}
					} else if (hasAlbum) {
						trackDescription += album;
						if (hasYear) {
							trackDescription += ", ";
							Date date = DateParser.parse(yearString);
							trackDescription += DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE|DateUtils.FORMAT_ABBREV_ALL);
						}
					} else if (hasYear) {
						Date date = DateParser.parse(yearString);
						trackDescription += DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE|DateUtils.FORMAT_ABBREV_ALL);
					}
					trackDescription += ")";
				}
				// The title is non-empty in this branch, so a space always goes between the text
				// and the uri.
				if (trackDescription.length() > 0) {
					trackDescription += " ";
				}
				trackDescription += item.uri;
			} else {
				String urlString = item.uri;
				if (urlString != null && urlString.length() > 0) {
					trackDescription = item.uri;
				}
			}
		}
		// The text is wrapped in the listening_to string; with no title and no uri the result is
		// an empty string, which callers replace with a fallback.
		return trackDescription.length() > 0 ? getString(R.string.listening_to, trackDescription) : "";
	}

	/**
	 * Runs the ringtone request once external-storage write access is granted. Without it, the
	 * system request uses the ringtone kind (1 to 3) as request code, so
	 * onRequestPermissionsResult maps the code back to a type. Example: kind 2, item 5 already
	 * granted gives setAsRingtone(5, TYPE_NOTIFICATION).
	 */
	private void ensureStoragePermission(int ringtoneType, int pendingItem) {
		pendingPermissionGroup = ringtoneType;
		pendingPermissionItem = pendingItem;
    	String storagePermission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
    	if (ContextCompat.checkSelfPermission(this, storagePermission)
                != PackageManager.PERMISSION_GRANTED) {
    		// Permission is not granted
    		// Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    storagePermission)) {
                // Show an explanation to the user; the permission is requested
                // once the user agrees.
            	showConfirmDialog(getString(R.string.file_save_permission_request),
            			new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										String permissions[] = new String[] {
									        Manifest.permission.WRITE_EXTERNAL_STORAGE
									    };
										// Requests with the pending group as code, read when the
										// user taps OK rather than when the dialog opened.
										ActivityCompat.requestPermissions(Podcast19602.this,
												permissions,
												pendingPermissionGroup);
										break;
									// Cancel, or any other button, drops the pending request so a
									// later grant cannot act on it.
									case DialogInterface.BUTTON_NEGATIVE:
									default:
										pendingPermissionGroup = -1;
										pendingPermissionItem = -1;
										break;
								}
							}
            			},
            			new DialogInterface.OnCancelListener() {
							public void onCancel(DialogInterface dialog) {
								pendingPermissionGroup = -1;
								pendingPermissionItem = -1;
							}
						}
            	);
            } else {
            	// No explanation needed, just ask the system to ask for the permission.
            	String permissions[] = new String[] {
			        Manifest.permission.WRITE_EXTERNAL_STORAGE
			    };
				ActivityCompat.requestPermissions(Podcast19602.this, permissions, ringtoneType);
            }
    	} else {
			// Kinds outside 1 to 3 set nothing, but the pending values are still cleared below.
			switch (ringtoneType) {
				case 1:
		    		setAsRingtone(pendingItem, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
		    		setAsRingtone(pendingItem, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
		    		setAsRingtone(pendingItem, RingtoneManager.TYPE_ALARM);
					break;
			}
    		pendingPermissionGroup = -1;
    		pendingPermissionItem = -1;
    	}
	}

    /**
     * goto_current_track is shown only when the service plays this playlist and the playlist has a
     * current index.
     */
    @Override
	public boolean onPrepareOptionsMenu(Menu menu) {
    	MenuItem item = menu.findItem(R.id.goto_current_track);
    	if (item != null) {
	    	boolean enabled = false;
	        if (playlist != null && audioService != null) {
		        boolean isPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
        		int currentIndex = playlist.getCurrentIndex();
	            if (isPlaying && currentIndex != -1) {
	            	enabled = true;
	            }
	        }
	        item.setVisible(enabled);
    	}

        return super.onPrepareOptionsMenu(menu);
    }

	/**
	 * Asks the playlist manager to load the playlist file. onCreate passes 0 when the info dialog
	 * was up and one day otherwise; onRestart passes one day. The answer arrives as
	 * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		Intent intent = new Intent("com.mivorio.dev430593.app473830.Podcast19602.PlaylistManager.action.LOAD",
				null, Podcast19602.this, Podcast19602_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev430593.app473830.PlaylistManager.extra.FILENAME", "Podcast19602_playlist.json");
		intent.putExtra("com.mivorio.dev430593.app473830.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

    /**
     * The info fields below hold the track-info dialog's content; they are saved in
     * onSaveInstanceState and restored in onCreate so the dialog can be rebuilt after recreation.
     */
    String infoTitle;
    String infoAlbum, infoArtist, infoYear, infoShoutcast, infoDescription;
    boolean showingTrackInfo;
    /**
     * Item whose information is being fetched for the progress dialog (id 3); it is restored after
     * recreation and makes onCreate treat the info dialog as open.
     */
    AudioItem pendingItem;
	MetadataTask infoTask;
	private View infoView;
	int infoScrollY;
	/**
	 * Uri of a live stream that returned no metadata; while it matches, isNewHtml is false and the
	 * next info request for that stream skips the fetch. It is volatile because the info tasks'
	 * callbacks can call into this screen off the UI thread.
	 */
	volatile String lastBadHtml;

    /**
     * Called by the info tasks with their result. It clears the task state at once, then on the UI
     * thread closes the progress dialog, fills the info fields and opens dialog 2.
     */
    private void showTrackInfo(final AudioItem item, final ShoutcastInfo result) {
    	infoTask = null;
    	pendingItem = null;
    	if (handler != null) {
       		handler.post(new Runnable() {
				public void run() {
					removeDialog(3);
					String trackDescription;
					// With metadata, a non-empty song title is added under the track title after a
					// blank line, and the status, listener counts and bitrate go into the metadata
					// section, one per line.
					if (result != null && result != ShoutcastInfo.empty()) {
						String crlf = System.getProperty("line.separator");
						if (result.getSongTitle().length() > 0) {
							infoTitle = item.title + crlf + crlf + result.getSongTitle();
						} else {
							infoTitle = item.title;
						}
					    // A status of 0 reads as offline, any other value as online.
					    String status = getString(result.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
					    String currentListeners = getString(R.string.metadata_current_listeners,
					    		Integer.valueOf(result.currentListeners), Integer.valueOf(result.uniqueListeners));
					    String peakListeners = getString(R.string.metadata_peak_listeners, Integer.valueOf(result.peakListeners));
					    String maxListeners = getString(R.string.metadata_max_listeners, Integer.valueOf(result.maxListeners));
					    String bitrate = getString(R.string.metadata_bitrate, Integer.valueOf(result.bitrate));
						trackDescription = status + crlf + currentListeners + crlf + peakListeners + crlf + maxListeners + crlf + bitrate;
					} else {
						infoTitle = item.title;
						trackDescription = "";
					}
					infoShoutcast = trackDescription;
					// Artist, album and year are cleared, so those sections are hidden in the
					// dialog that opens next.
					infoArtist = "";
					infoAlbum = "";
					infoYear = "";
					infoDescription = item.description;
					infoScrollY = 0;
				    showingTrackInfo = true;
					showDialog(2);
					// A live stream that returned nothing is remembered so a repeat request opens
					// the dialog at once without a new fetch.
					if (isNewHtml(item.uri) && item.type.isLiveStream()
							&& (result == null || result == ShoutcastInfo.empty())) {
						lastBadHtml = item.uri;
					}
				}
			});
   		}
    }
    
    /**
     * Both buttons share one listener, which tells them apart by the button id it receives;
     * dismissing the dialog goes to the cancel listener.
     */
    private void showConfirmDialog(String title,
			final DialogInterface.OnClickListener clickListener,
			final DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(title)
		.setPositiveButton(android.R.string.ok, clickListener)
		.setNegativeButton(android.R.string.cancel, clickListener)
		.setOnCancelListener(cancelListener)
		.create().show();
	}

    /**
     * True for any non-null url that is not the remembered one; while lastBadHtml is null every
     * non-null url counts as new.
     */
    private boolean isNewHtml(String urlString) {
		return urlString != null && !urlString.equals(lastBadHtml) ? true : false;
	}

    /**
     * Records the pending ringtone request, then on OK opens the system write-settings screen for
     * this package. The result returns to onActivityResult with REQUEST_WRITE_SETTINGS, which
     * continues with ensureStoragePermission.
     */
    private void requestWriteSettingsPermission(int ringtoneType, int pendingItem) {
		pendingPermissionGroup = ringtoneType;
		pendingPermissionItem = pendingItem;
		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:com.mivorio.dev430593.app473830"));
								startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingPermissionGroup = -1;
								pendingPermissionItem = -1;
								break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						pendingPermissionGroup = -1;
						pendingPermissionItem = -1;
					}
				}
			);
	}

    /**
     * The text is kept in statusText so onSaveInstanceState can restore it; the title view is
     * looked up only when no view is held.
     */
    private void showStatusText(String statusText) {
		this.statusText = statusText;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(statusText);
		}
	}
    
	/**
	 * Sets the current index, takes the item from the adapter at that same position and starts it
	 * on the service. With no adapter item or no service, only the index changes.
	 */
	private void playTrack(int indexOfTrack) {
		if (playlist != null) {
        	playlist.setCurrentIndex(indexOfTrack);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem audioItem = adapter != null ? adapter.getItem(indexOfTrack) : null;

        if (audioItem != null && audioService != null) {
        	audioService.setPlaylist(playlist);
	    	audioService.playerType = 2;
	    	audioService.setActive(true);

			final Intent playTrackIntent = new Intent(audioService.getPlayAction(),
					null, this, audioService.getClass());
			playTrackIntent.putExtra("com.mivorio.dev430593.app473830.extra.TRACK_INDEX", indexOfTrack);
			
			// Playback resumes from the cache's stored progress for this uri; a negative value
			// means none is stored and no SEEK_TO extra is added.
			if (cacheService != null) {
				int seekPosition = cacheService.getProgress(audioItem.uri);
				if (seekPosition >= 0) {
					playTrackIntent.putExtra("com.mivorio.dev430593.app473830.extra.SEEK_TO", seekPosition);
				}
			}
			this.startService(playTrackIntent);
			// Dropping the view makes the next showStatusText look it up again.
			trackTitleView = null;
			// The play intent doubles as the bind intent when the service is not bound yet;
			// audioBinding marks the pending bind so onStop releases it.
			if (!audioBound) {
				audioBinding = true;
				this.bindService(playTrackIntent, audioConnection, Context.BIND_AUTO_CREATE);
			}
        }
    }
    
    /**
     * Passes the track to SetRingtoneService only after every check passes: storage mounted, a
     * playlist, a valid index, not a live stream, and a phone when the kind is a ringtone. Each
     * failed check shows its own toast.
     */
    private void setAsRingtone(int indexOfTrack, int ringtoneType) {
    	if (isExternalStorageMounted()) {
	    	AudioItem item = null;
	    	if (playlist != null) {
	        	if (playlist.isValidIndex(indexOfTrack)) {
	        		item = playlist.getItem(indexOfTrack);
	        	}
	        	if (item != null) {
		    		if (!item.type.isLiveStream()) {
		    			// Notification and alarm sounds are allowed without a phone; only the
		    			// ringtone kind needs telephony.
		    			if (hasTelephony() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
			    			Intent ringtoneService = new Intent(this, SetRingtoneService.class);
			    			ringtoneService.putExtra("com.mivorio.dev430593.app473830.SetRingtoneService.AUDIO_ITEM", item);
			        		ringtoneService.putExtra("com.mivorio.dev430593.app473830.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
			        		ringtoneService.putExtra("com.mivorio.dev430593.app473830.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
			    			startService(ringtoneService);
		    			} else {
		    	    		Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
		    			}
		        	} else {
		        		String text = getString(R.string.unable_to_set_live_stream, ringtoneTypeName(ringtoneType));
		        		Toast.makeText(this, text, Toast.LENGTH_LONG).show();
		        	}
	    		} else {
	        		Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
	        	}
	        } else {
	    		Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
	    	}
		} else {
			String text = getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(ringtoneType));
    		Toast.makeText(this, text, Toast.LENGTH_LONG).show();
		}
    }
    
	/**
	 * Applies the mode to the service and the playlist, then stores its name under REPEAT_MODE,
	 * which savedRepeatMode reads back.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String text) {
    	if (audioService != null) {
    		audioService.setRepeatMode(repeatMode);
    	}
    	if (playlist != null) {
    		playlist.repeatMode = repeatMode;
    	}
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev430593.app473830.SoundBoardActivity", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if (text != null && text.length() > 0) {
	    	if (text != null && text.length() > 0) {
		        // One toast is created once and reused, so quick taps replace its text instead of
		        // queuing new toasts; a null or empty text shows nothing.
		        if (toast == null) {
		        	toast = Toast.makeText(Podcast19602.this, "", Toast.LENGTH_SHORT);
		        }
		        if (toast != null) {
		        	toast.setText(text);
		        	toast.show();
		        }
	    	}
		}
    }
    
    // The mode setRepeatMode saved under REPEAT_MODE; OFF when none is saved.
    private Playlist.RepeatMode savedRepeatMode() {
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev430593.app473830.SoundBoardActivity", Context.MODE_PRIVATE);
		String name = prefs != null ? prefs.getString("REPEAT_MODE", null) : null;
		try {
			// A stored name that is not a RepeatMode constant also falls back to OFF through the
			// catch below.
			return name != null ? Playlist.RepeatMode.valueOf(name) : Playlist.RepeatMode.OFF;
		} catch (IllegalArgumentException e) {
			return Playlist.RepeatMode.OFF;
		}
    }

    /**
     * Prefers the screen's playlist, then the service's mode, then SEQUENTIAL when neither exists.
     */
    private Playlist.ShuffleMode currentShuffleMode() {
		Playlist.ShuffleMode shuffleMode = null;
		if (shuffleMode == null) {
			// See if there is a current playlist
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			} else if (audioService != null) {
				// No playlist, see if the audio service has one
				shuffleMode = audioService.getShuffleMode();
			} else {
				// Default to sequential if there is no other information available
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
    	}
	    return shuffleMode;
    }
    
    /**
     * Maps RingtoneManager type constants to display names for the error toasts; any other value
     * throws IllegalArgumentException.
     */
    private String ringtoneTypeName(int ringtoneType) {
		switch (ringtoneType) {
			case RingtoneManager.TYPE_RINGTONE:
				return getString(R.string.ringtone);
			case RingtoneManager.TYPE_NOTIFICATION:
				return getString(R.string.notification_sound);
			case RingtoneManager.TYPE_ALARM:
				return getString(R.string.alarm_sound);
			default:
				throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
		}
    }
    
    /**
     * Returns "podcast_event".
     */
    private static String eventName() {
		return "Podcast".toLowerCase() + "_event";
	}
	
	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Podcast19602_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Podcast";
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Builds an empty playlist under this screen's name, publishes it as the manager's current
	 * playlist and asks the manager to fill it from the resource arrays and save it. The answer is
	 * PLAYLIST_EXPANDED, or ERROR with ERROR_EXPANDING; both stop the progress started here.
	 */
	private void expandPlaylist() {
    	Intent intent = new Intent("com.mivorio.dev430593.app473830.Podcast19602.PlaylistManager.action.EXPAND",
    			null, getApplicationContext(), Podcast19602_PlaylistManager.class);
    	
    	Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
    	// Same name as the playlist built directly in onCreate.
    	expander.name = "Podcast19602/podcast_playlist_33";
    	expander.source = Playlist.PlaylistSource.MANUAL;
		expander.shuffleMode = currentShuffleMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
    	expander.detailActivityClassName = "com.mivorio.dev430593.app473830.Podcast19602_Episode";
    	Playlist newPlaylist = expander.build();
    	Podcast19602_PlaylistManager.setCurrentPlaylist(newPlaylist);
    	
    	intent.putExtra("com.mivorio.dev430593.app473830.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast19602_track_files);
		intent.putExtra("com.mivorio.dev430593.app473830.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast19602_track_titles);
		intent.putExtra("com.mivorio.dev430593.app473830.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast19602_track_descriptions);
		intent.putExtra("com.mivorio.dev430593.app473830.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast19602_track_types);
		intent.putExtra("com.mivorio.dev430593.app473830.PlaylistManager.extra.FILENAME", "Podcast19602_playlist.json");
		intent.putExtra("com.mivorio.dev430593.app473830.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		
		startRefreshProgress();
	}

	/**
	 * Creates the adapter on first use with this activity as its listeners, otherwise swaps in the
	 * current playlist and cache. It then restores the saved scroll position and runs any pending
	 * autoplay.
	 */
	private void refreshAdapter() {
    	if (recyclerView == null) {
    		return;
    	}
    	if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
					playlist, cacheService, R.layout.podcast_list_row_podcast19602));
    	} else {
	    	PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
				if (cacheService != null) {
					adapter.setCache(cacheService);
				}
			}
    	}
    	restoreScroll();
    	if (playlist != null && audioService != null) {
    		boolean canPlay = false;
    		// Example: autoPlayIndex 2 with the service stopped plays track 2 and resets the index
    		// to -1; if the service is playing, the index is reset without playing.
    		if (autoPlayIndex >= 0) {
    			canPlay = true;
    			boolean isPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
    			if (audioService.isStopped() || (audioService.isPaused() && !isPlaying)) {
    				playTrack(autoPlayIndex);
    			}
    			autoPlayIndex = -1;
    		} else if (startPlayPending) {
    			canPlay = true;
    			boolean isPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
    			if (audioService.isStopped() || (audioService.isPaused() && !isPlaying)) {
    				playTrack(0);
    			}
    		}
    		// startPlayPending is cleared only when a play request was considered; without a
    		// playlist or a service both requests wait for the service connection.
    		if (canPlay) {
				startPlayPending = false;
    		}
    	}
    }
	
	@Override
    protected void onUserLeaveHint() {
    }
    
	/**
	 * Keeps or removes the share and refresh items according to the flags, and starts progress
	 * that was requested before the refresh item existed.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
    	inflater.inflate(R.menu.podcast_list_options_menu, menu);
		MenuItem item = null;
		if (shareOnActionBar) {
			item = menu.findItem(R.id.share);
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
		// refreshItem is kept only while refresh is needed; startRefreshProgress and
		// stopRefreshProgress work through this field.
		if (refreshNeeded) {
			refreshItem = menu.findItem(R.id.refresh);
			if (progressRunning) {
				startRefreshProgress();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
        return super.onCreateOptionsMenu(inflater, menu, true);
    }
    
    /**
     * Handles toolbar actions; returns true when an item was handled here, otherwise the
     * superclass decides.
     */
    @Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean itemHandled = false;
		switch (item.getItemId()) {
		// The three repeat entries act only when a playlist exists; without one they are passed on
		// to the superclass.
		case R.id.repeat_mode_off:
	    	if (playlist != null) {
	    		setRepeatMode(Playlist.RepeatMode.OFF, null);
	    		itemHandled = true;
	    	}
	    	break;
    	case R.id.repeat_mode_single:
	    	if (playlist != null) {
	    		setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
	    		itemHandled = true;
	    	}
	    	break;
    	case R.id.repeat_mode_all:
	    	if (playlist != null) {
	    		setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
	    		itemHandled = true;
	    	}
	    	break;
    	case R.id.share:
    		Intent intent = null;
    		String trackDescription = "";
    		// With a current track on the service, the text is the now-playing title wrapped in
    		// listening_to, followed by the item's uri.
    		if (audioService != null && audioService.hasCurrentTrack()) {
	            String trackTitle = audioService.getNowPlayingText();
	    		if (trackTitle != null && trackTitle.length() > 0) {
	    			// The no_track placeholder is not shared as a title; the uri alone is used
	    			// then.
	    			if (!trackTitle.equals(getString(R.string.no_track))) {
						trackDescription = getString(R.string.listening_to, trackTitle);
	    			}
	    		}
	            AudioItem audioItem = audioService.getCurrentItem();
	            if (audioItem != null) {
	            	if (trackDescription.length() > 0) {
	            		trackDescription += " ";
	            	}
	            	trackDescription += audioItem.uri;
	            }
	    	} else if (playlist != null && playlist.getCurrentIndex() != -1) {
	    		// No audio service playing; describe the playlist's current track.
	    		AudioItem audioItem = playlist.getCurrentItem();
	    		trackDescription = describeItem(audioItem);
    		}
			// Nothing to describe, so the screen's name is shared instead.
			if (trackDescription.length() == 0) {
				trackDescription = getString(R.string.listening_to, ActivityIdResolver.getName(this, activityId));
			}
			intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, trackDescription);
	    	startActivity(intent);
    		itemHandled = true;
	    	break;
    	case R.id.shuffle_mode_off:
    	{
    		Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
	    	break;
    	}
    	case R.id.shuffle_mode_on:
    	{
    		Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
	    	break;
    	}
		// The scroll position is saved before expanding, so refreshAdapter can restore it when the
		// expanded list arrives.
		case R.id.refresh:
			saveScrollPosition();
			expandPlaylist();
    		eventName();
    		getActivityTitleForAnalytics();
			FirebaseTracker.logEvent("Podcast",
        			"Refresh", "Podcast19602");
			itemHandled = true;
			break;
		// Opens the episode screen for the playing track with CLEAR_TOP, or shows a toast when
		// this playlist is not playing or has no current index.
		case R.id.goto_current_track:
			boolean jumpedToTrack = false;
			if (playlist != null && audioService != null) {
				boolean isPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
				int currentIndex = playlist.getCurrentIndex();
	            if (isPlaying && currentIndex != -1) {
					Intent gotoIntent = new Intent(this, Podcast19602_Episode.class);
					gotoIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					gotoIntent.putExtra("TRACK_INDEX", currentIndex);
					// The playlist is published as the manager's current playlist before the
					// episode screen starts.
					Podcast19602_PlaylistManager.setCurrentPlaylist(playlist);
					startActivity(gotoIntent);
					jumpedToTrack = true;
					itemHandled = true;
	            }
	        }
			if (!jumpedToTrack) {
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				itemHandled = true;
			}
			break;
        case R.id.preferences:
            startActivity(new Intent(this, PodcastPreferences.class));
            itemHandled = true;
            break;
		// Only a bound service can be stopped; the item counts as handled either way.
		case R.id.stop:
			if (audioService != null) {
				startService(new Intent(audioService.getStopAction(),
						null, this, audioService.getClass()));
			}
		    itemHandled = true;
		    break;
		}
		return itemHandled || super.onOptionsItemSelected(item);
	}
    
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }
 	
	/**
	 * After the write-settings screen, a pending ringtone request is retried through
	 * ensureStoragePermission if writing is now allowed, and dropped if not.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case REQUEST_WRITE_SETTINGS:
			// Retry the pending ringtone request if write settings permission was granted.
			if (canWriteSettings()) {
				if (pendingPermissionGroup != -1 && pendingPermissionItem != -1) {
					ensureStoragePermission(pendingPermissionGroup, pendingPermissionItem);
				}
			} else {
				pendingPermissionGroup = -1;
				pendingPermissionItem = -1;
			}
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

    @Override
    public void onBackPressed() {
		super.onBackPressed();
    }

	/**
	 * Handles the player buttons and the shuffle and repeat indicators.
	 */
	@Override
	public void onClick(View view) {
		if (view != null) {
			int viewId = view.getId();
			// Play hands this playlist to the service and starts its current index, or index 0
			// when there is no playlist.
			if (viewId == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra("com.mivorio.dev430593.app473830.extra.TRACK_INDEX",
							playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.mivorio.dev430593.app473830.extra.PLAYER_TYPE", 2);
					startService(intent);
					eventName();
					getActivityTitleForAnalytics();
					FirebaseTracker.logEvent("Podcast",
		            		"Play", "Podcast19602");
				}
			} else if (viewId == R.id.pause) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
			} else if (viewId == R.id.stop) {
				if (audioService != null) {
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
			} else if (viewId == R.id.prev) {
				// When this playlist is playing, previous and next go to the service; otherwise
				// only the list's own current index moves and the rows are redrawn.
				if (isPlayingThisPlaylist()) {
					Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(prevIntent);
				} else if (playlist != null) {
					playlist.previous();
		        	RecyclerView.Adapter adapter = recyclerView.getAdapter();
		    		if (adapter != null) {
		    			adapter.notifyDataSetChanged();
		    		}
				} else {
					Toast.makeText(Podcast19602.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (viewId == R.id.next) {
				if (isPlayingThisPlaylist()) {
					Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(nextIntent);
				} else if (playlist != null) {
					playlist.next(Playlist.AdvanceMode.MANUAL);
		        	RecyclerView.Adapter adapter = recyclerView.getAdapter();
		    		if (adapter != null) {
		    			adapter.notifyDataSetChanged();
		    		}
				} else {
					Toast.makeText(Podcast19602.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (viewId == R.id.indicator_shuffle) {
				// Toggles between SEQUENTIAL and SHUFFLE based on currentShuffleMode and stores
				// the result on the playlist only.
				Playlist.ShuffleMode shuffleMode;
				String text;
				if (currentShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					shuffleMode = Playlist.ShuffleMode.SHUFFLE;
					text = getString(R.string.audio_shuffle_is_on);
				} else {
					shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
					text = getString(R.string.audio_shuffle_is_off);
				}
				if (playlist != null) {
					playlist.shuffleMode = shuffleMode;
				}
				Toast.makeText(Podcast19602.this, text, Toast.LENGTH_SHORT).show();
			} else if (viewId == R.id.indicator_repeat) {
				// Cycles OFF to ONE_TRACK to ALL_TRACKS to OFF. Example: no playlist and a saved
				// ALL_TRACKS gives OFF, which setRepeatMode then saves.
				Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : savedRepeatMode();
				switch (repeatMode) {
					case OFF:
			    		setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
			    		setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
			    		setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
					default:
						break;
				}
			}
		}
	}
    
    /**
     * Scrolls to the stored listIndex, or to the top when none was saved.
     */
    private void restoreScroll() {
    	SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
 				layoutManager.scrollToPosition(listIndex);
			}
		}
    }
    
    /**
     * Stores the first fully visible row, 0 when none is fully visible, together with the
     * playlist's state name and current index, in this activity's preferences.
     */
    private void saveScrollPosition() {
		if (layoutManager != null) {
			int firstPosition;
			int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
			firstPosition = firstVisible != -1 ? firstVisible : 0;
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", firstPosition);
					if (playlist != null) {
						editor.putString("playerState", playlist.state.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
    }
    
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

    /**
     * A swatch of -1 is ignored and the previous toolbar colour stays.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchRgb, int swatchTitleTextColor) {
    	if (swatchRgb != -1) {
	    	toolbarColor = swatchRgb;
    	}
    }
    
	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		// Delegates to the shared helper with the "material" key.
		return activityHelper.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}
	
	/**
	 * Sets up the list, restores the info-dialog and menu state, then either waits for a running
	 * manager, loads the saved playlist, or builds the playlist directly from resources.
	 */
	@Override
    public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Podcast19602_activity_title);
		
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		
		// Use a linear layout manager
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

        if (activityId == -1) {
			activityId = ActivityIdResolver.resolve(this);
		}
		
		// This local value is also true when an info fetch was pending, and it only decides the
		// maximum age passed to loadPlaylist below.
		boolean showingTrackInfo = false;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			this.showingTrackInfo = showingTrackInfo;
			// The key names here must match the ones written in onSaveInstanceState.
			lastBadHtml = savedInstanceState.getString("LastBad7Html");

			pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null) {
				showingTrackInfo = true;
			}
			
			infoTitle = savedInstanceState.getString("TrackInfoTitle");
			infoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			infoArtist = savedInstanceState.getString("TrackInfoArtist");
			infoYear = savedInstanceState.getString("TrackInfoYear");
			infoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			infoDescription = savedInstanceState.getString("TrackInfoDescription");
			infoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
	    
			statusText = savedInstanceState.getString("StatusText");
	    	if (statusText != null) {
				showStatusText(statusText);
			}
			progressRunning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
		    refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
		    playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();
        if (intent != null) {
        	// Read only on a fresh start, so a recreated screen does not start the track again.
        	autoPlayIndex = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
			intent.getBooleanExtra("fromNotification", false);
        }
		startPlayPending = false;
		
        // While the manager is still loading or expanding, its broadcast will deliver the
        // playlist; only the menu flags are set, and progress is shown when it is expanding.
        if (Podcast19602_PlaylistManager.isLoadingOrExpanding(this)) {
			if (savedInstanceState == null) {
				// Restored flags are kept after recreation; they are computed only on a fresh
				// start.
				playlistExpandable = Playlist.isExpandable(this, R.array.Podcast19602_track_types, R.array.Podcast19602_track_files);
	        	refreshNeeded = playlistExpandable;
			}
		    if (Podcast19602_PlaylistManager.isExpanding(this)) {
	        	startRefreshProgress();
		    }
        } else {
			playlistExpandable = Playlist.isExpandable(this, R.array.Podcast19602_track_types, R.array.Podcast19602_track_files);
			if (playlistExpandable) {
				refreshNeeded = true;

				loadPlaylist(showingTrackInfo ? 0 : DateUtils.DAY_IN_MILLIS);
			} else {
				// A playlist that cannot be expanded is built right here from the four resource
				// arrays and shown at once, without the manager.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.name = "Podcast19602/podcast_playlist_33";
				expander = expander.addTracks(this, R.array.Podcast19602_track_files,
						R.array.Podcast19602_track_titles, R.array.Podcast19602_track_descriptions,
						R.array.Podcast19602_track_types);
				expander.source = Playlist.PlaylistSource.MANUAL;
				expander.shuffleMode = currentShuffleMode();
				expander.repeatMode = Playlist.RepeatMode.OFF;
		    	expander.detailActivityClassName = "com.mivorio.dev430593.app473830.Podcast19602_Episode";
				playlist = expander.build();

				refreshAdapter();
			}
        }
		
		// Makes the volume keys control music volume on this screen.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		final LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
	    AdLoader.loadBanner(this, adLayout);
	    
	    WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
	    Display display = wm.getDefaultDisplay();
	    if (display != null) {
			displayRotation = display.getRotation();
	    }
	}
	
	private int displayRotation = -1;

	/**
	 * Builds dialog 2, the track-info view, and dialog 3, the indeterminate progress shown while
	 * the information is fetched.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		final Dialog dialog;
		android.support.v7.app.AlertDialog.Builder builder;
	    switch(id) {
		    case 2:
		        infoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
		        builder = new android.support.v7.app.AlertDialog.Builder(this);
		        dialog = builder
		        		.setCancelable(true)
						.setView(infoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							// Closing the info dialog in either way clears showingTrackInfo, so it
							// is not shown again after recreation.
							public void onClick(DialogInterface dialog, int whichButton) {
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							public void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}
						})
						.create();
		        break;
	        case 3:
	    		final ProgressDialog progressDialog = new ProgressDialog(this);
	    		dialog = progressDialog;
	    		progressDialog.setMessage(getString(R.string.getting_track_info));
	    		progressDialog.setIndeterminate(true);
    	        // Cancelling the progress dialog cancels the running fetch and clears its state;
    	        // with no running task the dialog only closes.
    	        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						if (infoTask != null) {
							infoTask.cancel(true);
							infoTask = null;
							pendingItem = null;
	    	    			removeDialog(3);
						}
					}
				});
	            break;
	        default:
	            dialog = super.onCreateDialog(id);
	    }
	    return dialog;
	}

    /**
     * Fills the info dialog from the info fields, or for dialog 3 starts the fetch that fits the
     * pending item.
     */
    @Override
	protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        
        switch (id) {
        	case 2:
				// An info dialog prepared while none should be shown, or before its view exists,
				// is left as it is.
				if (!showingTrackInfo || infoView == null) {
					return;
				}
        		final TextView titleText = (TextView) infoView.findViewById(R.id.title_text);
        		if (titleText != null) {
        			if (infoTitle != null && infoTitle.length() > 0) {
		        		titleText.setText(infoTitle);
        			} else {
		        		titleText.setText(getString(R.string.track_has_no_title));
        			}
        		}

        		View artistHeading = infoView.findViewById(R.id.artist_heading);
        		View artistLine = infoView.findViewById(R.id.artist_line);
        		TextView artistText = (TextView) infoView.findViewById(R.id.artist_text);
        		// Each section (artist, album, year, metadata, description) shows its heading,
        		// line and text when its value is non-empty and hides all three otherwise.
        		if (infoArtist != null && infoArtist.length() > 0) {
            		if (artistHeading != null) {
            			artistHeading.setVisibility(TextView.VISIBLE);
            		}
            		if (artistLine != null) {
            			artistLine.setVisibility(TextView.VISIBLE);
            		}
            		if (artistText != null) {
                		artistText.setText(infoArtist);
                		artistText.setVisibility(TextView.VISIBLE);
            		}
        		} else {
            		if (artistHeading != null) {
	            		artistHeading.setVisibility(TextView.GONE);
            		}
            		if (artistLine != null) {
	            		artistLine.setVisibility(TextView.GONE);
            		}
            		if (artistText != null) {
                		artistText.setVisibility(TextView.GONE);
            		}
        		}
        		
        		View albumHeading = infoView.findViewById(R.id.album_heading);
        		View albumLine = infoView.findViewById(R.id.album_line);
        		TextView albumText = (TextView) infoView.findViewById(R.id.album_text);
        		if (infoAlbum != null && infoAlbum.length() > 0) {
            		if (albumHeading != null) {
            			albumHeading.setVisibility(TextView.VISIBLE);
            		}
            		if (albumLine != null) {
            			albumLine.setVisibility(TextView.VISIBLE);
            		}
            		if (albumText != null) {
                		albumText.setText(infoAlbum);
                		albumText.setVisibility(TextView.VISIBLE);
            		}
        		} else {
            		if (albumHeading != null) {
	            		albumHeading.setVisibility(TextView.GONE);
            		}
            		if (albumLine != null) {
	            		albumLine.setVisibility(TextView.GONE);
            		}
            		if (albumText != null) {
                		albumText.setVisibility(TextView.GONE);
            		}
        		}
        		
        		View yearHeading = infoView.findViewById(R.id.year_heading);
        		View yearLine = infoView.findViewById(R.id.year_line);
        		TextView yearText = (TextView) infoView.findViewById(R.id.year_text);
        		if (infoYear != null && infoYear.length() > 0) {
            		if (yearHeading != null) {
                		yearHeading.setVisibility(TextView.VISIBLE);
            		}
            		if (yearLine != null) {
                		yearLine.setVisibility(TextView.VISIBLE);
            		}
            		if (yearText != null) {
                		yearText.setText(infoYear);
                		yearText.setVisibility(TextView.VISIBLE);
            		}
        		} else {
            		if (yearHeading != null) {
	                	yearHeading.setVisibility(TextView.GONE);
            		}
            		if (yearLine != null) {
	                	yearLine.setVisibility(TextView.GONE);
            		}
            		if (yearText != null) {
                		yearText.setVisibility(TextView.GONE);
            		}
        		}
        		
        		View shoutcastHeading = infoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = infoView.findViewById(R.id.shoutcast_line);
        		TextView shoutcastText = (TextView) infoView.findViewById(R.id.shoutcast_text);
        		if (infoShoutcast != null && infoShoutcast.length() > 0) {
            		if (shoutcastHeading != null) {
            			shoutcastHeading.setVisibility(TextView.VISIBLE);
            		}
            		if (shoutcastLine != null) {
            			shoutcastLine.setVisibility(TextView.VISIBLE);
            		}
            		if (shoutcastText != null) {
                		shoutcastText.setText(infoShoutcast);
                		shoutcastText.setVisibility(TextView.VISIBLE);
            		}
        		} else {
                    if (shoutcastHeading != null) {
                    	shoutcastHeading.setVisibility(TextView.GONE);
                    }
            		if (shoutcastLine != null) {
	            		shoutcastLine.setVisibility(TextView.GONE);
            		}
            		if (shoutcastText != null) {
                		shoutcastText.setVisibility(TextView.GONE);
            		}
        		}
        		
        		View descriptionHeading = infoView.findViewById(R.id.description_heading);
        		View descriptionLine = infoView.findViewById(R.id.description_line);
        		TextView descriptionText = (TextView) infoView.findViewById(R.id.description_text);
        		if (infoDescription != null && infoDescription.length() > 0) {
        			if (descriptionHeading != null) {
                		descriptionHeading.setVisibility(TextView.VISIBLE);
            		}
    				if (descriptionLine != null) {
                		descriptionLine.setVisibility(TextView.VISIBLE);
            		}
        			if (descriptionText != null) {
        				descriptionText.setText(infoDescription);
        				descriptionText.setVisibility(TextView.VISIBLE);
	                    
	                    // Restore the scroll position once the dialog has been laid out.
	                    final ScrollView scrollView = (ScrollView) infoView.findViewById(R.id.scrollview);
	                    if (scrollView != null) {
	                    	// The scroll is posted so it runs after layout; scrolling before the
	                    	// text is laid out would have no effect.
	                    	scrollView.post(new Runnable() {
	                    		public void run() {
		                    		scrollView.scrollTo(0, infoScrollY);
	                            }
	                    	});
	                    }
        			}
        		} else {
            		if (descriptionHeading != null) {
                		descriptionHeading.setVisibility(TextView.GONE);
            		}
            		if (descriptionLine != null) {
                		descriptionLine.setVisibility(TextView.GONE);
            		}
        			if (descriptionText != null) {
                		descriptionText.setVisibility(TextView.GONE);
            		}
        		}
        		
        		break;
            case 3:
            {
	        	// Dialog 3 picks a fetch for the pending item: live streams use StreamInfoTask,
	        	// assets AssetInfoTask and other items RemoteInfoTask. Each result reaches
	        	// showTrackInfo.
	        	final AudioItem audioItem = pendingItem;
	        	if (audioItem != null) {
		        	if (audioItem.type.isLiveStream()) {
			        	// A live stream already known to return nothing opens the info at once
			        	// with an empty result.
			        	if (isNewHtml(audioItem.uri)) {
				        	pendingItem = audioItem;
				        	StreamInfoTask streamInfoTask = new StreamInfoTask(new TrackInfoListener() {
				        		@Override
				        		public void onTrackInfo(ShoutcastInfo result) {
				        			showTrackInfo(audioItem, result);
				        		}
				        	});
				        	infoTask = streamInfoTask;
				        	streamInfoTask.execute(new String[] { audioItem.uri });
				        } else {
				        	showTrackInfo(audioItem, ShoutcastInfo.empty());
				        }
			        	return;
		        	}
	        		pendingItem = audioItem;
	        		TrackInfoListener myListener = new TrackInfoListener() {
	        			@Override
	        			public void onTrackInfo(ShoutcastInfo result) {
	        				showTrackInfo(audioItem, result);
	        			}
	        		};
	        		if (audioItem.isAsset()) {
		        		AssetInfoTask assetTask = new AssetInfoTask(myListener);
						infoTask = assetTask;
						try {
							String filename = audioItem.uri;
			    			String folder = playlist != null ? playlist.folder : null;
			    			// Example: folder "audio" and uri "a.mp3" open "audio/a.mp3"; a null
			    			// or empty folder opens "a.mp3".
			    			String path = folder != null && !"".equals(folder) ? folder + "/" + filename : filename;
							AssetFileDescriptor fd = getAssets().openFd(path);
				        	assetTask.execute(new AssetFileDescriptor[] { fd });
						} catch (IOException e) {
							e.printStackTrace();
							infoTask = null;
							pendingItem = null;
							if (handler != null) {
								handler.post(new Runnable() {
									public void run() {
										removeDialog(3);
									}
								});
							}
						}
						return;
	        		}
	        		RemoteInfoTask remoteTask = new RemoteInfoTask(myListener);
					infoTask = remoteTask;
	        		remoteTask.execute(new String[] { audioItem.uri });
	        		return;
	        	}
            	// No pending item means nothing to fetch, so the progress dialog is removed again.
            	if (handler != null) {
            		handler.post(new Runnable() {
						public void run() {
							removeDialog(3);
						}
            		});
            	}
	            break;
            }
        }
	}

	/**
	 * Request codes 1 to 3 come from ensureStoragePermission and map to ringtone, notification and
	 * alarm; the pending values are cleared after every result, including codes passed to the
	 * superclass.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case 1:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingPermissionItem, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingPermissionItem, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingPermissionItem, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingPermissionGroup = -1;
		pendingPermissionItem = -1;
	}

	/**
	 * Negative positions are ignored; otherwise the episode screen opens for the track, with this
	 * playlist published through the manager.
	 */
	@Override
	public final void onItemClick(int trackIndex) {
		if (trackIndex < 0) {
			return;
		}
		Intent intent = new Intent(this, Podcast19602_Episode.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("TRACK_INDEX", trackIndex);
		Podcast19602_PlaylistManager.setCurrentPlaylist(playlist);
		AdLoader.launch(this, new LaunchRequest(this, intent));
	}

	/**
	 * Each context entry carries the track index as its item id and the action as its group id, as
	 * added in onCreateItemContextMenu. Handled groups return true; unknown groups and an item id
	 * of -1 go to the superclass.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		if (itemId != -1) {
			switch (item.getGroupId()) {
				case 1:
					// Groups 1 to 3 need their permitted flag; writing settings is arranged first
					// if needed, then storage permission, then the ringtone is set.
					if (ringtonePermitted) {
						if (canWriteSettings()) {
				    		ensureStoragePermission(1, itemId);
						} else {
							requestWriteSettingsPermission(1, itemId);
						}
					}
			    	break;
				case 2:
					if (notificationPermitted) {
						if (canWriteSettings()) {
				    		ensureStoragePermission(2, itemId);
						} else {
							requestWriteSettingsPermission(2, itemId);
						}
					}
			    	break;
				case 3:
					if (alarmPermitted) {
						if (canWriteSettings()) {
				    		ensureStoragePermission(3, itemId);
						} else {
							requestWriteSettingsPermission(3, itemId);
						}
					}
			    	break;
				case 4:
					if (shareAllowed) {
			    		Intent intent = null;
			    		if (playlist != null) {
			    			AudioItem audioItem = playlist.getItem(itemId);
			    			if (audioItem != null) {
			    				String trackDescription = describeItem(audioItem);
								if (trackDescription.length() == 0) {
									trackDescription = getString(R.string.listening_to, ActivityIdResolver.getName(this, activityId));
								}
			    	        	intent = new Intent(Intent.ACTION_SEND);
			    	        	intent.setType("text/plain");
			    	        	intent.putExtra(Intent.EXTRA_TEXT, trackDescription);
			    			} else {
			    				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			    			}
			    		} else {
			    			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			    		}
			        	if (intent != null) {
			        		startActivity(intent);
			        	}
					}
			    	break;
				case 6:
			    {
			    	int trackIndex = itemId;
					AudioItem audioItem = playlist != null ? playlist.getItem(trackIndex) : null;
					// Storing the item and opening dialog 3 makes onPrepareDialog start the fetch.
					if (audioItem != null) {
						pendingItem = audioItem;
						showDialog(3);
					}
			    }
			    	break;
				case 11:
			    {
			    	int trackIndex = itemId;
					boolean isPlaying = false;
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(trackIndex);
						if (audioItem != null && audioItem.isRemote()) {
							if (!audioItem.type.isLiveStream()) {
								// A fresh request code keeps this play intent separate from ones
								// made for other downloads.
								int requestId = RequestCodes.next();
							    PendingIntent playPendingIntent = Podcast19602.createPlayPendingIntent(this,
							    		playlist, trackIndex, audioItem.title, requestId);
							    if (playPendingIntent != null) {
					    			// With the bound cache service the download is requested
					    			// directly; without it the same request goes to
					    			// AudioCacheService as a DOWNLOAD intent with autoplay on.
					    			if (cacheService != null) {
					    				cacheService.downloadFile(audioItem.uri, false, true, playPendingIntent);
					    			} else {
										Intent downloadIntent = new Intent("com.mivorio.dev430593.app473830.AudioCache.action.DOWNLOAD",
											null, getApplicationContext(), AudioCacheService.class);
					    				downloadIntent.putExtra("com.mivorio.dev430593.app473830.extra.FROM_URI", audioItem.uri);
					    				downloadIntent.putExtra("com.mivorio.dev430593.app473830.extra.AUTOPLAY", true);
					    				downloadIntent.putExtra("com.mivorio.dev430593.app473830.extra.AUTOPLAY_INTENT", playPendingIntent);
					    				startService(downloadIntent);
					    			}
					    			isPlaying = true;
							    } else {
							    	Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							    }
							}
						}
					}
					// The play event is logged only when a download with autoplay was actually
					// requested.
					if (isPlaying) {
			    		eventName();
			    		getActivityTitleForAnalytics();
						FirebaseTracker.logEvent("Podcast",
			        			"Play", "Podcast19602");
					}
			    }
			    	break;
				case 12:
			    {
			    	int trackIndex = itemId;
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(trackIndex);
						if (audioItem != null && audioItem.isRemote()) {
							if (!audioItem.type.isLiveStream()) {
				    			if (cacheService == null) {
									Intent downloadIntent = new Intent("com.mivorio.dev430593.app473830.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(), AudioCacheService.class);
			    					downloadIntent.putExtra("com.mivorio.dev430593.app473830.extra.FROM_URI", audioItem.uri);
						    		downloadIntent.putExtra("com.mivorio.dev430593.app473830.extra.AUTOPLAY", false);
				    				startService(downloadIntent);
				    			} else {
				    				cacheService.download(audioItem.uri, false);
				    			}
							}
						}
					}
			    }
			    	break;
				case 13:
			    {
			    	int trackIndex = itemId;
					if (playlist != null) {
						if (cacheService != null) {
							AudioItem audioItem = playlist.getItem(trackIndex);
							if (audioItem != null) {
					    		cacheService.cancelDownload(audioItem.uri);
							}
	    	            }
			        }
			    }
			    	break;
				// Stream and play both start the track through playTrack and log a play event.
				case 14:
				case 15:
			    {
			    	int trackIndex = itemId;
					playTrack(trackIndex);
		    		eventName();
		    		getActivityTitleForAnalytics();
					FirebaseTracker.logEvent("Podcast",
		        			"Play", "Podcast19602");
			    }
			    	break;
				case 16:
			    {
			    	int trackIndex = itemId;
		    	    boolean isPlaying = false;
		            if (audioService != null && playlist != null) {
		    	        // Pause, stop and rewind act on the service only when this track is the
		    	        // current one of the playing playlist.
		    	        isPlaying = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(trackIndex);
		            }
		            if (isPlaying) {
    					audioService.playerType = 2;
    					audioService.setActive(true);
	                	Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
	                	startService(intent);
		            }
			    }
			    	break;
				case 17:
			    {
			    	int trackIndex = itemId;
		    	    boolean isPlaying = false;
		            if (audioService != null && playlist != null) {
		    	        isPlaying = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(trackIndex);
		            }
		            if (isPlaying) {
    					audioService.playerType = 2;
    					audioService.setActive(true);
	                	Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
	                	startService(intent);
		            }
			    }
			    	break;
				case 18:
			    {
			    	int trackIndex = itemId;
		    	    boolean isPlaying = false;
		    	    boolean rewound = false;
		            if (audioService != null && playlist != null) {
		    	        isPlaying = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(trackIndex);
			            if (isPlaying) {
	    					audioService.playerType = 2;
	    					audioService.setActive(true);
		                	audioService.seekTo(0);
		                	if (cacheService != null) {
				        		cacheService.setProgress(playlist.getUri(trackIndex), 0);
		                	}
		                	rewound = true;
	    	            } else if (cacheService != null) {
	    	            	cacheService.setProgress(playlist.getUri(trackIndex), 0);
	    	            	rewound = true;
	    	            }
	    	            if (rewound) {
	    	            	RecyclerView.Adapter adapter = recyclerView.getAdapter();
	    	    			if (adapter != null) {
	    	    				adapter.notifyDataSetChanged();
	    	    			}
	    	            }
		            }
			    }
			    	break;
				case 19:
			    {
			    	int trackIndex = itemId;
		    		if (playlist != null) {
		    			AudioItem audioItem = playlist.getItem(trackIndex);
		    			if (audioItem != null) {
		    				// Without a bound cache service the delete goes to AudioCacheService
		    				// as a DELETE intent instead.
		    				if (cacheService == null) {
								Intent deleteIntent = new Intent("com.mivorio.dev430593.app473830.AudioCache.action.DELETE",
									null, getApplicationContext(), AudioCacheService.class);
		    					deleteIntent.putExtra("com.mivorio.dev430593.app473830.extra.FROM_URI", audioItem.uri);
					    		startService(deleteIntent);
				    		} else {
			    				cacheService.deleteCachedFile(audioItem.uri);
				    		}
			    		}
					}
			    }
			    	break;
				default:
					return super.onContextItemSelected(item);
			}
			return true;
		}
		return super.onContextItemSelected(item);
	}

	/**
	 * Builds a row's menu from the track, its cache state and the player state; group ids here are
	 * the ones onContextItemSelected switches on. Example: a remote, uncached, non-current track
	 * in NONE state with no stored progress gets info, download and play, download, stream and, if
	 * allowed, share.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int trackIndex) {
    	if (playlist != null && playlist.isValidIndex(trackIndex)) {
    		AudioItem item = playlist.getItem(trackIndex); 
    		if (item != null) {
	    		menu.setHeaderTitle(item.title);
	    		menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
	    	} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
	    	}
	    	if (cacheService != null) {
	    		// This branch covers remote tracks not yet cached; the else branch covers cached
	    		// or local tracks.
	    		if (item != null && item.isRemote() && !item.isLocalFile() && !cacheService.isCached(item.uri)) {
	    			if (downloadEnabled) {
	    				CacheItem.CacheState state = cacheService.getState(item.uri);
	    				// Download entries are offered only when the track is not already queued,
	    				// downloading, downloaded or playing; download-and-play is also left out
	    				// while streaming.
	    				boolean mightDownload = state != CacheItem.CacheState.QUEUED
	    						&& state != CacheItem.CacheState.DOWNLOADING
	    						&& state != CacheItem.CacheState.DOWNLOADED
	    						&& state != CacheItem.CacheState.PLAYING;
						if (mightDownload) {
					    	if (cacheService.getState(item.uri) != CacheItem.CacheState.STREAMING) {
								menu.add(11, trackIndex, 0, R.string.audio_context_menu_download_and_play);
					    	}
					    	menu.add(12, trackIndex, 0, R.string.audio_context_menu_download);
						}
	    			}
					boolean downloading = cacheService != null
							&& cacheService.getState(item.uri) == CacheItem.CacheState.DOWNLOADING;
					if (downloading) {
						menu.add(13, trackIndex, 0, R.string.audio_context_menu_cancel_download);
					}
					// Streaming is offered unless the track is already streaming, downloading,
					// downloaded or playing.
					CacheItem.CacheState streamState = cacheService.getState(item.uri);
					boolean notStreaming = streamState != CacheItem.CacheState.STREAMING
							&& streamState != CacheItem.CacheState.DOWNLOADING
							&& streamState != CacheItem.CacheState.DOWNLOADED
							&& streamState != CacheItem.CacheState.PLAYING;
					if (notStreaming) {
						menu.add(14, trackIndex, 0, R.string.audio_context_menu_stream);
					}
					boolean isCurrentTrack = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist())
							&& playlist.isCurrent(trackIndex);
			    	if (isCurrentTrack && audioService.isPlaying()) {
						menu.add(16, trackIndex, 0, R.string.audio_context_menu_pause);
					}
			    	// The current track gets stop while playing or paused and rewind once its
			    	// position is past 0; other tracks get rewind when the cache holds progress
			    	// for them.
			    	if (isCurrentTrack && (audioService.isPlaying() || audioService.isPaused())) {
						menu.add(17, trackIndex, 0, R.string.audio_context_menu_stop);
						if (audioService != null && audioService.getPosition() > 0) {
							menu.add(18, trackIndex, 0, R.string.audio_context_menu_rewind);
						}
					} else if (cacheService.getProgress(item.uri) > 0) {
						menu.add(18, trackIndex, 0, R.string.audio_context_menu_rewind);
			    	}
	    		} else {
					boolean canPlay = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist())
							&& playlist.isCurrent(trackIndex);
					// The state comes from the playlist, which syncPlaylistWithService fills from
					// the service.
					AudioService.PlaybackState state = playlist.state;
			    	// Play is offered unless this track is current and the playlist state is
			    	// Playing.
			    	if (!canPlay || state != AudioService.PlaybackState.Playing) {
						menu.add(15, trackIndex, 0, R.string.audio_context_menu_play);
					}
			    	if (canPlay) {
			    		if (state == AudioService.PlaybackState.Playing ||
			    				state == AudioService.PlaybackState.Preparing) {
							menu.add(16, trackIndex, 0, R.string.audio_context_menu_pause);
						}
						if (state != AudioService.PlaybackState.Stopped) {
							menu.add(17, trackIndex, 0, R.string.audio_context_menu_stop);
				    	}
						if (audioService != null && audioService.getPosition() > 0) {
							menu.add(18, trackIndex, 0, R.string.audio_context_menu_rewind);
						}
			    	} else if (cacheService.getProgress(item.uri) > 0) {
						menu.add(18, trackIndex, 0, R.string.audio_context_menu_rewind);
					}
			    	if (item != null && cacheService.isCached(item.uri)) {
						menu.add(19, trackIndex, 0, R.string.audio_context_menu_delete);
			    	}
	    		}
	    	}
	    	if (shareAllowed) {
		    	menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
	    	}
    	}
	}
	
	/**
	 * For an expandable playlist the manager's stored status decides what happens: EXPANDED runs
	 * the expansion again, SAVED reloads the file with a one-day maximum age, other statuses do
	 * nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		
		if (playlistExpandable) {
			AdLoader.onActivityRestart();
		    PlaylistStatus status = Podcast19602_PlaylistManager.readStatus(this);
		    if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
				return;
		    }
		    if (status == PlaylistStatus.SAVED) {
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
		    }
		}
	}
	
	/**
	 * True only when the service exists, a playlist is loaded and the service holds the same
	 * playlist.
	 */
	private boolean isPlayingThisPlaylist() {
		boolean isPlaying = audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
		return isPlaying;
	}
	
	private boolean canWriteSettings() {
		boolean canWrite;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			canWrite = Settings.System.canWrite(this);
		} else {
			// Before M no permission is needed to write settings.
			canWrite = true;
		}
		return canWrite;
	}

	/**
	 * @return false if the device reports no phone type
	 */
    private boolean hasTelephony() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// A missing telephony service also counts as having a phone.
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}
	
    private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}
    
    /**
     * Expands the refresh item's action view when the item exists; otherwise progressRunning asks
     * onCreateOptionsMenu to start it later.
     */
    private void startRefreshProgress() {
    	boolean startWhenReady;
    	if (refreshItem != null) {
    		android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
    		startWhenReady = false;
    	} else {
    		// The menu item is not there yet; start when the menu is created.
    		startWhenReady = true;
    	}
    	progressRunning = startWhenReady;
    }
    
    /**
     * progressRunning is cleared even when the item does not exist, so a later menu does not start
     * the progress.
     */
    private void stopRefreshProgress() {
    	if (refreshItem != null) {
    		android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
    	}
    	progressRunning = false;
    }
    
    /**
     * Publishes the playlist as the manager's current playlist, then asks the manager to save it
     * to the playlist file; the resulting PLAYLIST_SAVED broadcast is ignored.
     */
    private void savePlaylist() {
		final Intent savePlaylistIntent = new Intent("com.mivorio.dev430593.app473830.Podcast19602.PlaylistManager.action.SAVE",
				null, Podcast19602.this, Podcast19602_PlaylistManager.class);
		savePlaylistIntent.putExtra("com.mivorio.dev430593.app473830.PlaylistManager.extra.FILENAME", "Podcast19602_playlist.json");
    	Podcast19602_PlaylistManager.setCurrentPlaylist(playlist);
		startService(savePlaylistIntent);
	}

    @Override
    public void onDelayedAdLoad() {
    	super.onDelayedAdLoad();
    	// Loads the banner again into the same layout that onCreate used.
    	AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onResume() {
        super.onResume();
    }
    
    @Override
    public void onPause() {
        super.onPause();
        // Saving on pause keeps the list position for restoreScroll when the screen comes back.
        saveScrollPosition();
        retainingConfig = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
    	retainingConfig = true;
    	return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the info-dialog, status and menu state under the keys that onCreate reads back.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
    	super.onSaveInstanceState(outState);
    	if (pendingItem != null) {
    		outState.putParcelable("GettingTrackInfo", pendingItem);
    	}
    	outState.putString("LastBad7Html", lastBadHtml);
    	outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    	// The scroll offset is read from the live view only while the info dialog is showing;
    	// otherwise the key is not written and onCreate falls back to 0.
    	if (showingTrackInfo && infoView != null) {
    		View scrollView = infoView.findViewById(R.id.scrollview);
    		if (scrollView != null) {
    			infoScrollY = scrollView.getScrollY();
    			outState.putInt("TrackInfoScrollY", infoScrollY);
    		}
    	}
    	outState.putString("TrackInfoTitle", infoTitle);
    	outState.putString("TrackInfoAlbum", infoAlbum);
    	outState.putString("TrackInfoArtist", infoArtist);
    	outState.putString("TrackInfoYear", infoYear);
    	outState.putString("TrackInfoShoutcast", infoShoutcast);
    	outState.putString("TrackInfoDescription", infoDescription);
    	outState.putBoolean("StartProgressWhenActionReady", progressRunning);
    	outState.putBoolean("NeedRefreshAction", refreshNeeded);
    	outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    	outState.putString("StatusText", statusText);
    }
    
    @Override 
    public void onStart() {
    	super.onStart();
    	
    	// Binds the audio service with a START intent, starts and binds the cache service, then
    	// registers the four receivers with the local broadcast manager.
    	streamType = PodcastPreferences.getDefaultPlayMode(this);
    	// The binding flags keep a second onStart from binding again while a connection is pending
    	// or active.
    	if (!audioBound && !audioBinding) {
    		audioBinding = true;
		   	Intent intent = new Intent("com.mivorio.dev430593.app473830.audio.action.START",
		   			null, this, AudioService.class);
	    	intent.putExtra("com.mivorio.dev430593.app473830.extra.PLAYER_TYPE", 2);
	    	bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
	    }
    	if (!cacheBound && !cacheBinding) {
    		cacheBinding = true;
		   	Intent intent = new Intent("com.mivorio.dev430593.app473830.AudioCache.action.START",
					null, getApplicationContext(), AudioCacheService.class);
	    	startService(intent);
		   	bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE | 0x40);
    	} else if (cacheBound && cacheService != null) {
			cacheService.selectFile("audio_cache.dat");
			cacheService.preload("Podcast19602_cache.dat");
    	}

    	/* Register for notifications */
    	
        if (cacheReceiver == null) {
    		IntentFilter cacheFilter = new IntentFilter("com.mivorio.dev430593.app473830.AudioCache.broadcast.DOWNLOADED");
    		cacheFilter.addAction("com.mivorio.dev430593.app473830.AudioCache.broadcast.STATUS_CHANGE");
    		cacheFilter.addAction("com.mivorio.dev430593.app473830.AudioCache.broadcast.ALREADY_IN_CACHE");
    		cacheFilter.addAction("com.mivorio.dev430593.app473830.AudioCache.broadcast.DELETED");
    		cacheFilter.addAction("com.mivorio.dev430593.app473830.AudioCache.broadcast.LOADED");
    		cacheFilter.addAction("com.mivorio.dev430593.app473830.AudioCache.broadcast.CANCELLED");
    		cacheFilter.addAction("com.mivorio.dev430593.app473830.AudioCache.broadcast.ERROR");
        	cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            if (cacheReceiver != null) {
                broadcastManager.registerReceiver(cacheReceiver, cacheFilter);
            }
        }
        
        if (audioServiceReceiver == null) {
        	IntentFilter audioFilter = new IntentFilter("com.mivorio.dev430593.app473830.broadcast.STATE_CHANGED");
    		audioFilter.addAction("com.mivorio.dev430593.app473830.broadcast.NOW_PLAYING_TEXT_CHANGED");
    		audioFilter.addAction("com.mivorio.dev430593.app473830.broadcast.POSITION_CHANGED");
    		audioFilter.addAction("com.mivorio.dev430593.app473830.broadcast.TRACK_CHANGED");
    		audioFilter.addAction("com.mivorio.dev430593.app473830.broadcast.ERROR");
    		audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, audioFilter);
            }
        }
        
        if (ringtoneReceiver == null) {
    		IntentFilter ringtoneFilter = new IntentFilter("com.mivorio.dev430593.app473830.SetRingtoneService.RINGTONE_SET");
    		ringtoneFilter.addAction("com.mivorio.dev430593.app473830.SetRingtoneService.ERROR");
    		ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
            }
        }
        
        if (playlistReceiver == null) {
    		IntentFilter playlistFilter = new IntentFilter("com.mivorio.dev430593.app473830.Podcast19602.PlaylistManager.broadcast.PLAYLIST_LOADED");
    		playlistFilter.addAction("com.mivorio.dev430593.app473830.Podcast19602.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
    		playlistFilter.addAction("com.mivorio.dev430593.app473830.Podcast19602.PlaylistManager.broadcast.PLAYLIST_SAVED");
    		playlistFilter.addAction("com.mivorio.dev430593.app473830.Podcast19602.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
    		playlistFilter.addAction("com.mivorio.dev430593.app473830.Podcast19602.PlaylistManager.broadcast.ERROR");
    		playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, playlistFilter);
            }
        }
	}

    @Override 
    public void onStop() {
    	super.onStop();
    	
    	// An expandable playlist is saved on stop unless the manager is already saving or
    	// expanding.
    	if (playlistExpandable) {
    		if (!Podcast19602_PlaylistManager.isSavingOrExpanding(this)) {
        		savePlaylist();
    		}
		}

    	if (refreshTask != null) {
    		refreshTask.cancel(true);
    		refreshTask = null;
   		}
		
		// Unbinding also covers a bind that never connected, because audioBinding is set as soon
		// as bindService is called.
		if (audioBound || audioBinding) {
			unbindService(audioConnection);
			audioBound = false;
			audioBinding = false;
		}
		
        // The adapter drops its cache and the cache save is requested before the service reference
        // is cleared below.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
        	adapter.setCache((CacheSnapshot) null);
        }

		AudioCacheService.requestSave(this, cacheService);

		if (cacheBound || cacheBinding) {
			unbindService(cacheConnection);
			cacheBound = false;
			cacheBinding = false;
			cacheService = null;
		}
		
		if (cacheReceiver != null) {
			broadcastManager.unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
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

		// The held views are dropped; they are looked up again when next needed.
		trackTitleView = null;
		seekBar = null;
		
		stopRefreshProgress();
	}
    
	/**
	 * Cancels a running info fetch and drops the service reference before the superclass tears the
	 * screen down.
	 */
	@Override
	public void onDestroy() {
   		if (infoTask != null) {
   			infoTask.cancel(true);
   			infoTask = null;
   		}
   		pendingItem = null;
		audioService = null;
		
		super.onDestroy();
	}
    
}
