/*
 * Shows one episode of a podcast playlist and controls its playback and download through two bound
 * services, an audio player and an audio cache. onStart picks up the playlist and track index,
 * shows the track, binds both services and registers three local broadcast receivers. onStop saves
 * the cache, unbinds both services and unregisters the receivers. The connection callbacks either
 * hand this playlist to the player or adopt the player's own copy, and broadcasts update the play
 * buttons, seek bar, status text, download bar and menus only when their URI equals the shown
 * episode's URI. The shared state is the playlist, trackIndex and the two service references,
 * which stay null while unbound. Many checks ask whether the player holds the same playlist with
 * its currentIndex at trackIndex.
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
 * Most view fields are found lazily through findViewById inside their setters. onStop nulls
 * statusText and seekBar, so the next call looks them up again.
 */
public class Podcast18269_Episode extends MivorioActivity {
	
	/* Internal values */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.mivorio.dev430593.app473830.AudioCache.broadcast.LOADED".equals(action)) {
				final String filename = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.FILENAME");
				if (filename != null) {
					// These are the two names that cacheConnection and onStart pass to selectFile
					// and preload. Loading any other cache file does not touch the menu.
					if (filename.equals("audio_cache.dat") || filename.equals("Podcast18269_cache.dat")) {
						updateDownloadMenu();
					}
				}
			} else if ("com.mivorio.dev430593.app473830.AudioCache.broadcast.DOWNLOADING".equals(action)) {
				final String from = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.FROM_URI");
				// The length check matters because getCurrentFile() returns "" when no item is
				// shown. Without it, an empty URI would match that empty string.
				if (from != null && from.length() > 0) {
					if (from.equals(getCurrentFile())) {
						Podcast18269_Episode.this.updateDownloadMenu();
					}
				}
			} else if ("com.mivorio.dev430593.app473830.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.mivorio.dev430593.app473830.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				final String from = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.FROM_URI");
				// A value of -1 means "no position known". It becomes a real position only when
				// the player holds this episode.
				int downloadedPosn = -1;

				if (from != null && from.length() > 0) {
					if (from.equals(getCurrentFile())) {
						Podcast18269_Episode.this.hideDownloadProgress();
						Podcast18269_Episode.this.updateDownloadMenu();
						Podcast18269_Episode.this.setStatusState(CacheState.DOWNLOADED);

						// A known service position is stored together with the DOWNLOADED state;
						// -1 means no audio service is on this episode, so only the state is set.
						if (from != null && audioCacheService != null && playlist != null) {
							if (isCurrentPlaying())
								downloadedPosn = audioService.getPosition();											                	
							if (downloadedPosn != -1)
								audioCacheService.setProgressState(from, downloadedPosn, CacheState.DOWNLOADED);
							else
								audioCacheService.setState(from, CacheState.DOWNLOADED);						                    
						}	            		
					}
				}
			} else if ("com.mivorio.dev430593.app473830.AudioCache.broadcast.DELETED".equals(action)) {
				final String from = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.FROM_URI");
				if (from != null && from.length() > 0) {
					if (from.equals(getCurrentFile())) {
						// The "deleted" text replaces the status at once. The delayed task below
						// puts back a real status later.
						Podcast18269_Episode.this.setStatusText(context.getString(R.string.status_deleted));
						if (Podcast18269_Episode.this.handler != null) {
							// After 4500 ms the status is rebuilt in this order: playing, then
							// paused, then the cache's own state for the file. Any later broadcast
							// in that window is overwritten when the task runs.
							Podcast18269_Episode.this.handler.postDelayed(new Runnable() {
								public void run() {
									if (Podcast18269_Episode.this.audioService != null) {
										if (Podcast18269_Episode.this.audioService.isPlaying()) {
											Podcast18269_Episode.this.setStatusState(CacheState.PLAYING);
										} else if (Podcast18269_Episode.this.audioService.isPaused()) {
											Podcast18269_Episode.this.setStatusState(CacheState.PAUSED);
										} else if (Podcast18269_Episode.this.audioCacheService != null) {
											Podcast18269_Episode.this.setStatusState(Podcast18269_Episode.this.audioCacheService.getState(Podcast18269_Episode.this.getCurrentFile()));
										}
									} else if (Podcast18269_Episode.this.audioCacheService != null) {
										Podcast18269_Episode.this.setStatusState(Podcast18269_Episode.this.audioCacheService.getState(Podcast18269_Episode.this.getCurrentFile()));
									}
									Podcast18269_Episode.this.updateDownloadMenu();
								}
							}, 4500);
						}
						
						// The toast shows at once, even when there is no handler to restore the
						// status afterwards.
						Toast.makeText(Podcast18269_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
					}
				}
			} else if ("com.mivorio.dev430593.app473830.AudioCache.broadcast.CANCELLED".equals(action)) {
				final String from = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.FROM_URI");
				if (from != null && from.length() > 0) {
					if (from.equals(getCurrentFile())) {
						Podcast18269_Episode.this.setStatusState(CacheState.CANCELLED);
						Podcast18269_Episode.this.updateDownloadMenu();
					}
				}
		    } else if ("com.mivorio.dev430593.app473830.AudioCache.broadcast.ERROR".equals(action)) {
		    	final String from = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.FROM_URI");
				if (from != null && from.length() > 0) {
					if (from.equals(getCurrentFile())) {
						final String errorMessage = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.ERROR_MESSAGE");
						// A non-empty error text is shown inside the error_message format.
						// Otherwise the generic ERROR label of the state is used.
						if (errorMessage != null && errorMessage.length() > 0)
							Podcast18269_Episode.this.setStatusText(context.getString(R.string.error_message, errorMessage));
						else
							Podcast18269_Episode.this.setStatusState(CacheState.ERROR);
						Podcast18269_Episode.this.updateDownloadMenu();
					}
				}		    	
			} else if ("com.mivorio.dev430593.app473830.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
		    	final String name = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.FILE");
				if (name != null && name.length() > 0) {
					if (name.equals(getCurrentFile())) {
						final String status = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.STATUS");
						if (status != null) {
							// Enum valueOf throws IllegalArgumentException for a name that is not
							// a CacheState constant, and the exception would leave onReceive.
							final CacheState state = CacheState.valueOf(status);
							Podcast18269_Episode.this.setStatusState(state);
							Podcast18269_Episode.this.updateDownloadMenu();
						}
					}
				}
			}
		}
		
	}
	
	/**
	 * Handles player events. STATE_CHANGED is applied only when it concerns this screen's player
	 * type and track. POSITION_CHANGED, TRACK_CHANGED and ERROR each use their own checks.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.mivorio.dev430593.app473830.broadcast.STATE_CHANGED".equals(action)) {
				final String state = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.STATE");
				// A missing extra gives 0, not 2, so such a broadcast falls into the reset branch
				// below.
				int playerType = intent.getIntExtra("com.mivorio.dev430593.app473830.extra.PLAYER_TYPE", 0);
				AudioItem currentItem = intent.getParcelableExtra("com.mivorio.dev430593.app473830.extra.CURRENT_ITEM");
				// All four conditions must hold: player type 2, a local playlist, its current
				// index equal to the shown track, and the broadcast item equal to the playlist's
				// current item. A change for any other track resets the controls instead.
				if (playerType == 2 && playlist != null && currentItem != null && playlist.getCurrentIndex() == trackIndex && currentItem.isSameAs(playlist.getCurrentItem())) {
					
					final PlaybackState playbackState = PlaybackState.valueOf(state);
					Podcast18269_Episode.this.setPlayControls(playbackState == PlaybackState.Playing);
					if (playbackState == PlaybackState.Playing) {
						updateSeekBar();
						Podcast18269_Episode.this.startBlink();
						// resolveState lets a stored cache state win over the PLAYING label. For
						// example, a file the cache reports as DOWNLOADED shows that label while
						// it plays.
						Podcast18269_Episode.this.setStatusState(resolveState(getCurrentFile(), CacheState.PLAYING));
					} else if (playbackState == PlaybackState.Paused) {
						Podcast18269_Episode.this.stopBlink();
						Podcast18269_Episode.this.setStatusState(CacheState.PAUSED);
					} else if (playbackState == PlaybackState.Stopped) {
						Podcast18269_Episode.this.resetSeekBar();
						Podcast18269_Episode.this.startBlink();
						Podcast18269_Episode.this.setStatusState(resolveState(getCurrentFile(), CacheState.STOPPED));
					} else if (playbackState == PlaybackState.Preparing) {
						Podcast18269_Episode.this.startBlink();
						final Playlist pl = Podcast18269_Episode.this.playlist;
						if (pl != null) {
							final AudioItem item = pl.getItem(Podcast18269_Episode.this.trackIndex);
							// "Buffering" appears only for a remote item the cache does not hold.
							// Local and cached files load from storage, so the status is left
							// alone.
							if (item != null && item.isRemote() && (Podcast18269_Episode.this.audioCacheService == null || !audioCacheService.isCached(item.uri))) {
								Podcast18269_Episode.this.setStatusText(Podcast18269_Episode.this.getString(R.string.buffering));
							}
						}	        				        		
					}
					
					// The go-to-current-track item is refreshed only on Playing, because that is
					// when the player's current index may have moved.
					if (PlaybackState.valueOf(state) == PlaybackState.Playing) {
						Podcast18269_Episode.this.updateGotoItem();			    	
					}
				} else {
					// This state belongs to some other track or player, so this screen shows the
					// idle look: a zeroed bar, the play button and a blinking time.
					Podcast18269_Episode.this.resetSeekBar();
					Podcast18269_Episode.this.setPlayControls(false);
					Podcast18269_Episode.this.startBlink();
				}
			} else if ("com.mivorio.dev430593.app473830.broadcast.POSITION_CHANGED".equals(action)) {
				final String file = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.FILE");
				// isCurrentFile rejects null or empty names and compares with the shown episode's
				// URI.
				if (file != null && isCurrentFile(file)) {
					final int position = intent.getIntExtra("com.mivorio.dev430593.app473830.extra.SEEK_POSITION", 0);						    			
					// getSeekBar() fills the seekBar field when it finds the view, so the direct
					// field access on the next line is non-null.
					if (Podcast18269_Episode.this.getSeekBar() != null) {
						seekBar.setProgress(position);
						Podcast18269_Episode.this.setCurrentTime(TimeFormatter.formatTime(position));
					}
					// The position is also stored as the file's cache progress. restoreProgress
					// and the SEEK_TO of a later play both read it back.
					if (Podcast18269_Episode.this.audioCacheService != null)
						audioCacheService.setProgress(file, position);
				}
			} else if ("com.mivorio.dev430593.app473830.broadcast.TRACK_CHANGED".equals(action)) {
				// This local shadows the field, and the comparison reads the field through the
				// qualified this. Missing extras give -1.
				int trackIndex = intent.getIntExtra("com.mivorio.dev430593.app473830.extra.TRACK_INDEX", -1);
				// The screen follows a track change only while the player runs this same playlist.
				// Otherwise it stays on the episode the user opened.
				if (trackIndex != Podcast18269_Episode.this.trackIndex && isServicePlaylist()) {
					Podcast18269_Episode.this.showTrack(trackIndex);
				}
			} else if ("com.mivorio.dev430593.app473830.broadcast.ERROR".equals(action)) {
				// The ERROR label is shown for any player error while bound, with no check of
				// which file failed.
				if (Podcast18269_Episode.this.audioService != null) {
					Podcast18269_Episode.this.setStatusState(CacheState.ERROR);
				}
			}
		}
		
	}
	
	/**
	 * Handles download progress, cancel and error events from the downloader, filtered to the
	 * shown episode's URI.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.mivorio.dev430593.app473830.FileDownloader.broadcast.PROGRESS".equals(action)) {		            	
		    	final String from = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.FROM_URI");
		    	if (from != null && from.length() > 0) {
		    		if (from.equals(getCurrentFile())) {		    			
		    			final long progressAmount = intent.getLongExtra("com.mivorio.dev430593.app473830.extra.PROGRESS_BYTES", 0);
		    			final long totalAmount = intent.getLongExtra("com.mivorio.dev430593.app473830.extra.TOTAL_BYTES", 0);		    			
		    			// A total of 0, which is also the default when the extra is missing, means
		    			// the size is unknown. Then only the byte count text is shown and the
		    			// progress bar is left untouched.
		    			if (totalAmount > 0) {
		    				Podcast18269_Episode.this.setStatusText(TimeFormatter.formatProgress(context, progressAmount, totalAmount, context.getString(R.string.downloading_x_of_y_bytesize)));
		    				// Both byte counts go through the same toProgressUnits conversion, so
		    				// progress and max stay on one scale for the bar.
		    				int progress = TimeFormatter.toProgressUnits(progressAmount);
		    				int max = TimeFormatter.toProgressUnits(totalAmount);
		    				
		    				if (Podcast18269_Episode.this.downloadProgress == null)
		    					Podcast18269_Episode.this.downloadProgress = (ProgressBar)Podcast18269_Episode.this.findViewById(R.id.download_progress);
		    				if (Podcast18269_Episode.this.downloadProgress != null) {
		    					Podcast18269_Episode.this.downloadProgress.setMax(max);
		    		        	Podcast18269_Episode.this.downloadProgress.setProgress(progress);
		    		        	// The bar hides by itself once progress reaches max, for example
		    		        	// on the last progress broadcast of a finished download.
		    		        	Podcast18269_Episode.this.downloadProgress.setVisibility(progress < max ? View.VISIBLE : View.GONE);
		    				}
		    			} else {
		    				Podcast18269_Episode.this.setStatusText(TimeFormatter.formatProgress(context, progressAmount, context.getString(R.string.downloading_x_bytesize)));
		    			}
		    			// The menu is refreshed on every progress tick. updateDownloadMenu only
		    			// invalidates when a visibility actually changes.
		    			Podcast18269_Episode.this.updateDownloadMenu();		    			
		    		}
		    	}
	    	} else if ("com.mivorio.dev430593.app473830.FileDownloader.broadcast.CANCELLED".equals(action)) {
	    		final String from = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.FROM_URI");
		    	if (from != null && from.length() > 0) {
		    		if (from.equals(getCurrentFile())) {
		    			Podcast18269_Episode.this.setStatusState(CacheState.CANCELLED);
		    			Podcast18269_Episode.this.hideDownloadProgress();
		    			Podcast18269_Episode.this.updateDownloadMenu();
		    		}
		    	}
	    	} else if ("com.mivorio.dev430593.app473830.FileDownloader.broadcast.ERROR".equals(action)) {
	    		final String from = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.FROM_URI");
		    	if (from != null && from.length() > 0) {		    		
		    		if (from.equals(getCurrentFile())) {
		    			final String errorMessage = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.ERROR_MESSAGE");
			    		// An error with text uses the error_message format. An empty or missing
			    		// message falls back to the ERROR state label.
			    		if (errorMessage != null && errorMessage.length() > 0)
			    			Podcast18269_Episode.this.setStatusText(context.getString(R.string.error_message, errorMessage));
			    		else
			    			setStatusState(CacheState.ERROR);
			    		Podcast18269_Episode.this.hideDownloadProgress();
			    		Podcast18269_Episode.this.updateDownloadMenu();
		    		}
				}
			}

		}
		
	}
	
	/**
	 * Bound to the pause button, and to the buttons container while playing through
	 * setPlayControls.
	 */
	final class PauseClickListener implements View.OnClickListener {

		@Override
		public void onClick(View view) {
			Podcast18269_Episode.this.pausePlayback();
		}
		
	}
	
	/**
	 * Starts the shown track in defaultPlayMode, which onStart reads from the podcast preferences.
	 */
	final class PlayClickListener implements View.OnClickListener {

		@Override
		public void onClick(View view) {
			Podcast18269_Episode.this.playItem(Podcast18269_Episode.this.defaultPlayMode);

			Podcast18269_Episode.this.getActivityTitleForAnalytics();
			FirebaseTracker.logEvent("Podcast Episode", "Play", "Podcast18269");
		}
		
	}
	
	/**
	 * Null until cacheConnection connects and again after onStop, so every use is guarded.
	 */
	private AudioCacheService audioCacheService;
	
	/**
	 * cacheBinding is set when bindService is requested and cacheBound when the connection
	 * arrives. onStart checks both so it never binds twice, and onStop unbinds if either is set.
	 */
	private boolean cacheBound;
	
	private boolean cacheBinding;
	
	/**
	 * These two flags follow the same pattern as the cache pair. audioServiceBound stays false if
	 * the binder's reference yields no service.
	 */
	private boolean audioServiceBound;
	
	private boolean audioServiceBinding;
	
	/**
	 * Null while unbound. Methods that read it check for null first or go through isCurrentPlaying
	 * and isServicePlaylist.
	 */
	private AudioService audioService;

	/**
	 * Created when the activity is constructed, so it posts to that thread's looper. It is used
	 * for the delayed status restore after a delete.
	 */
	private final Handler handler = new Handler();
	
	/**
	 * Static, so every instance of this screen shares one checker.
	 */
	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
	
	/**
	 * -1 means no track is shown. showTrack sets it, and onSaveInstanceState stores it under
	 * "Track".
	 */
	private int trackIndex = -1;
	
	/**
	 * Static, so all instances share it. It gates the download entries in the context menu and in
	 * onPrepareOptionsMenu.
	 */
	private static boolean downloadEnabled;
	
	/**
	 * When false, onCreateOptionsMenu removes the share item entirely.
	 */
	private boolean canShare = false;

	/**
	 * The four menu item fields are captured in onCreateOptionsMenu and are null before that, so
	 * each updater checks for null.
	 */
	private MenuItem goToCurrentTrackItem;
	
	private MenuItem downloadItem;
	
	private MenuItem cancelDownloadItem;
	
	private MenuItem deleteItem;
	
	// Toggles the current time view on each tick
	private BlinkTimer blinkController = new BlinkTimer(new Runnable() {
		// Each tick flips blinkVisible and applies it. With blinkVisible starting false, the first
		// tick after startBlink hides the time and the second shows it. Nothing happens until the
		// time view has been looked up.
		public void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});
	
	private boolean blinkVisible;
	
	/**
	 * Resolved once in onCreate and used to name the analytics event in showTrack.
	 */
	int activityId = -1;
	
	private FileDownloaderReceiver fileDownloaderReceiver;
	
	private AudioCacheServiceReceiver audioCacheReceiver;
	
	private AudioServiceReceiver audioServiceReceiver;
	
	private Playlist playlist;
	
	private TextView statusText;
	
	private TextView currentTimeView;
	
	private TextView totalTimeView;
	
	private ProgressBar downloadProgress;
	
	/**
	 * STREAM is used only until onStart reads the stored preference.
	 */
	private PlayerType defaultPlayMode = PlayerType.STREAM;
	
	private int toolbarColor;
	
	/**
	 * The initial tint, used until applyToolbarColor stores a theme or swatch color.
	 */
	private int iconColor = 0xDFFFFFFF;
	
	private SeekBar seekBar;
	
	private ImageButton playButton;
	private ImageButton pauseButton;
	private View buttonsView;
	private PlayClickListener playClickListener = new PlayClickListener();
	private PauseClickListener pauseClickListener = new PauseClickListener();
	/**
	 * Set first in onCreate. onStart and onStop register and unregister receivers through it.
	 */
	private LocalBroadcastManager broadcastManager;
	
	/* Internal state management */
	
	private SeekBar getSeekBar() {
		if (seekBar == null)
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		return seekBar;
	}

	/**
	 * The cache state wins whenever it is anything but NONE; defaultState is only the fallback.
	 */
	private CacheState resolveState(String file, CacheState defaultState) {									
		CacheState state;
		if (audioCacheService != null)
			state = audioCacheService.getState(file);
		else
			state = CacheState.NONE;

		// Example: if the cache reports DOWNLOADING and the default is PLAYING, DOWNLOADING is
		// shown. With no cache service the state is NONE, so PLAYING is shown.
		if (state != CacheState.NONE)
			return state;
		else
			return defaultState;
	}
	
	private ServiceConnection audioConnection = new ServiceConnection() {

		// Runs after a bind from onStart or startAudioService and reconciles this screen's
		// playlist with the player's.
		public void onServiceConnected(ComponentName name, IBinder service) {
			ServiceBinder binder = (ServiceBinder)service;
			audioService = (AudioService)binder.serviceReference.get();
			// If the binder no longer yields a service, the method returns before setting
			// audioServiceBound.
			if (audioService == null)
				return;
			audioServiceBound = true;
			
			// The seek bar is refreshed before any playlist swap, using whatever playlist this
			// screen holds right now.
			updateSeekBar();
			
			if (playlist != null) {
				final Playlist servicePlaylist = audioService.getPlaylist();
				// An empty player takes this playlist and is marked with player type 2. That type
				// is what the receivers and the recovery branch below check for.
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					audioService.setPlaylist(playlist);								
					audioService.playerType = 2;
				} else if (playlist.isSamePlaylist(servicePlaylist)) {
					// Adopt the service's playlist
					playlist = servicePlaylist;
				} else {
					// A different playlist is replaced only when it is idle. If it is preparing,
					// playing or paused, it keeps running and this screen leaves it alone.
					if (servicePlaylist.state != PlaybackState.Preparing && servicePlaylist.state != PlaybackState.Playing && servicePlaylist.state != PlaybackState.Paused) {						
						audioService.setPlaylist(playlist);									
						audioService.playerType = 2;
					}
				}

				// Rebuilds the options menu so the go-to-current-track item reflects the
				// reconciled playlist.
				supportInvalidateOptionsMenu();

				if (audioService != null) {
					// If the player is paused on exactly this item, the time stops blinking and
					// stays visible.
					if (playlist.getCurrentIndex() == trackIndex) {
						if (audioService.getState() == PlaybackState.Paused) {
							final AudioItem currentItem = playlist.getCurrentItem();
							if (currentItem != null && currentItem.isSameAs(audioService.getCurrentItem()))
								stopBlink();
						}
					}
				}
			} else {
				// No local playlist: recover it from the service
				final Playlist servicePlaylist = audioService.getPlaylist();
				// Recovery needs player type 2 and a playlist whose className equals this
				// activity's class name or whose classNameFragment is contained in it, so lists
				// owned by other screens are ignored.
				if (servicePlaylist != null && servicePlaylist.size() > 0 && audioService.playerType == 2) {
					final String className = Podcast18269_Episode.this.getClass().getName();
					if (className.equals(servicePlaylist.className) || className.contains(servicePlaylist.classNameFragment)) {
						playlist = servicePlaylist;
						// Jumps to the player's current track, which sets trackIndex and fills
						// every view.
						showTrack(playlist.getCurrentIndex());
					}
				}
			}
		
		}

		// Clears the reference so later calls see an unbound player.
		public void onServiceDisconnected(ComponentName name) {
			audioServiceBound = false;
			audioService = null;
		}
		
	};
	
	private ServiceConnection cacheConnection = new ServiceConnection() {

		// Selects and preloads the two cache files, then refreshes status, saved progress and the
		// download menu for the shown track.
		public void onServiceConnected(ComponentName name, IBinder service) {
			ServiceBinder binder = (ServiceBinder)service;
			audioCacheService = (AudioCacheService)binder.serviceReference.get();
	    	cacheBound = true;
	    	if (audioCacheService != null) {
	    		audioCacheService.selectFile("audio_cache.dat");
	            audioCacheService.preload("Podcast18269_cache.dat");
	            
	            if (playlist != null) {
	            	final AudioItem item = playlist.getItem(trackIndex);
	            	
	            	if (item != null) {
	            		Podcast18269_Episode.this.updateStatus(item.uri);
	            		boolean match = false;
	            		if (audioService != null) {
	            			final Playlist servicePlaylist = audioService.getPlaylist();
	            			// When the player holds this exact track, the seek bar already follows
	            			// its live position. Restoring the saved progress here would overwrite
	            			// it.
	            			if (playlist.isSamePlaylist(servicePlaylist) && audioService.currentIndex == trackIndex)
	            				match = true;
	            		}
	            		if (!match)
	            			Podcast18269_Episode.this.restoreProgress(item.uri);
	            	}
	           		// Runs whenever a playlist exists, even if the track index points at no item.
	           		// In that case the URI is "" and the entries end up hidden.
	           		Podcast18269_Episode.this.updateDownloadMenu();	            		
	            }
	    	}
		}

		public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			audioCacheService = null;
		}
		
	};

    /**
     * A color of -1 means "take the text color of the toolbar theme". If that theme attribute does
     * not resolve, the previous iconColor is kept. onCreate passes -1, and onToolbarSwatchReady
     * passes the swatch's complement color.
     */
    private void applyToolbarColor(int color) {
    	if (color == -1) {
    		final int toolbarThemeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
    		if (toolbarThemeId != 0)
    			iconColor = color = ThemeUtils.getTextColor(ThemeUtils.resolveThemeValue(Podcast18269_Episode.this, toolbarThemeId));
    	} else {
    		iconColor = color;
    	}

    	// The same tint goes to the play and pause icons and to the time, status, track and date
    	// texts, so they all read against one background.
    	ImageView imageView = (ImageView)findViewById(R.id.play);
    	if (imageView != null)
    		imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);

    	imageView = (ImageView)findViewById(R.id.pause);
    	if (imageView != null)
    		imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);

    	TextView textView = (TextView)findViewById(R.id.time_current);
    	if (textView != null)
    		textView.setTextColor(iconColor);
		textView = (TextView)findViewById(R.id.status_text);
		if (textView != null)
			textView.setTextColor(iconColor);
    	textView = (TextView)findViewById(R.id.time_total);
    	if (textView != null)
    		textView.setTextColor(iconColor);

    	if ((textView = (TextView)findViewById(R.id.track_text)) != null)
    		textView.setTextColor(iconColor);
    	if ((textView = (TextView)findViewById(R.id.date_text)) != null)
    		textView.setTextColor(iconColor);
    }

    /**
     * Polls the player once a second. It reschedules itself only while isPlaying(), so the loop
     * stops on pause or stop.
     */
    private Runnable seekRunnable = new Runnable() {
    	@Override
		public void run() {
	    	if (seekBar != null && audioService != null) {
	    		if (audioService.isPlaying() || audioService.isPaused()) {
			    	boolean match = false;
			    	if (playlist != null) {
			    		final Playlist svcPlaylist = audioService.getPlaylist();
			    		if (playlist.isSamePlaylist(svcPlaylist)) {
			    			if (audioService.currentIndex == trackIndex)
			    				match = true;
			    		}
			    	}
			    	
			    	// The bar is moved only when the player holds this playlist at this track.
			    	// Otherwise the loop keeps running but leaves the bar alone.
			    	if (match) {
		    			final int position = audioService.getPosition();
		    			// A position of 0 or below shows as 0:00 with the bar at zero.
		    			if (position > 0) {
		    				seekBar.setProgress(position);
		    				Podcast18269_Episode.this.setCurrentTime(TimeFormatter.formatTime(position));
		    			} else {
		    				seekBar.setProgress(0);
		    				Podcast18269_Episode.this.setCurrentTime("0:00");
		    			}
			    	}
		    	
	    			if (audioService.isPlaying())
	    				seekBar.postDelayed(seekRunnable, 1000);
	    		}
	    	}
    	}
    };
    
    /**
     * Refetches the seek bar, shows either the cached progress or the live position, installs the
     * drag listener and sets the play or pause button. Nothing happens without both the view and a
     * bound player.
     */
    private void updateSeekBar() {
    	boolean match = false;
    	
    	seekBar = (SeekBar)(findViewById(R.id.seekbar));
    	
    	if (seekBar != null && audioService != null) {
    		if (playlist != null) {
    			final Playlist svcPlaylist = audioService.getPlaylist();
    			if (playlist.isSamePlaylist(svcPlaylist)) {
    				if (audioService.currentIndex == trackIndex)
    					match = true;
    			}
    		}
    		
    		// When the player is not prepared or holds another track, the bar shows the cache's
    		// saved progress. Its max then still comes from the item duration set in showTrack.
    		if (!audioService.isPrepared() || !match) {
	        	AudioItem item = null;
	        	if (playlist != null)
	        		item = playlist.getItem(trackIndex);
	        	if (audioCacheService != null && item != null) {
	        		int progress = audioCacheService.getProgress(item.uri);
	        		if (progress > 0) {        			
	        			seekBar.setProgress(progress);
	        			setCurrentTime(TimeFormatter.formatTime(progress));
	        		} else {
	        			seekBar.setProgress(0);
	        			setCurrentTime("0:00");
	        		}
	        	} else {
	        		seekBar.setProgress(0);
	        	}	                
    		} else {
    			// The current track is prepared: mirror the service's duration and position
                final int duration = audioService.getDuration();
                // For the prepared current track, the max comes from the player's duration,
                // replacing the item-based max.
                seekBar.setMax(duration);
                final int position = audioService.getPosition();
                if (position > 0) {
                	seekBar.setProgress(position);
                	setCurrentTime(TimeFormatter.formatTime(position));
                } else {
                	seekBar.setProgress(0);
                	setCurrentTime("0:00");
                }
                setTotalTime(duration > 0 ? TimeFormatter.formatTime(duration) : "0:00");
                // Starts the one-second polling loop only while playing.
                if (audioService.isPlaying())
                	seekBar.postDelayed(seekRunnable , 1000);
    		}
	        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

	        	public void onStartTrackingTouch(SeekBar seekBar) {
	        	}

	        	public void onStopTrackingTouch(SeekBar seekBar) {
	        	}

	        	// Only user drags count. The player seeks only if it holds this track. The time
	        	// label and the saved cache progress update either way, so a later playItem starts
	        	// from the dragged point through SEEK_TO.
	        	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
	        		if (fromUser) {
	        			if (audioService != null) {
	        				boolean match = false;
	        				if (playlist != null) { 
	        					if (playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentIndex == trackIndex)
	        						match = true;
	        				}
	        				if (match)
	        					audioService.seekTo(progress);
	        				Podcast18269_Episode.this.setCurrentTime(TimeFormatter.formatTime(progress));
	        				if (audioCacheService != null)
	        					audioCacheService.setProgress(getCurrentFile(), progress);
	        			}
	        		}	        		
	        	}	        		
	        });
    	
    		// The pause button shows only when the player is playing and is on this track.
    		// Otherwise the play button shows.
    		setPlayControls(!audioService.isPlaying() || !match ? false : true);
    	}
    		
    }
    
    /**
     * Zeroes the progress but keeps the max, and shows 0:00.
     */
    private void resetSeekBar() {
    	if (seekBar == null)
    		seekBar = (SeekBar)findViewById(R.id.seekbar);
    	if (seekBar != null) {
    		seekBar.setProgress(0);
    	}
    	setCurrentTime("0:00");
    }
    
	/**
	 * Applies the player's current state to this screen the same way the STATE_CHANGED handler
	 * does. It does nothing while unbound.
	 */
	private void syncPlaybackState() {
		// If the player holds another playlist or track, this screen shows idle controls, whatever
		// the player is doing.
		if (audioService != null && !isCurrentPlaying()) {
			setPlayControls(false);
			startBlink();
		} else if (audioService != null) {
			setPlayControls(audioService.isPlaying());

			final PlaybackState state = audioService.getState();
			if (state == PlaybackState.Playing) {						
				updateSeekBar();
				startBlink();
				setStatusState(resolveState(getCurrentFile(), CacheState.PLAYING));
			} else if (state == PlaybackState.Paused) {
				stopBlink();
				setStatusState(CacheState.PAUSED);
			} else if (state == PlaybackState.Stopped) {
				resetSeekBar();
				startBlink();
				setStatusState(resolveState(getCurrentFile(), CacheState.STOPPED));
			} else if (state == PlaybackState.Preparing) {
				startBlink();
				if (playlist != null) {
					final AudioItem item = playlist.getItem(trackIndex);
					if (item != null && item.isRemote() && (audioCacheService == null || !audioCacheService.isCached(item.uri))) {
						Podcast18269_Episode.this.setStatusText(Podcast18269_Episode.this.getString(R.string.buffering));
					}
				}	        				        		
			}
		}
	}
	
    /**
     * Makes index the shown track and refills every view from its AudioItem. If the playlist is
     * null or has no item at index, nothing changes, not even trackIndex.
     */
    private void showTrack(int index) {
    	AudioItem item;
    	if (playlist != null) {
    		if ((item = playlist.getItem(index)) != null) {
				// Set first, because getCurrentFile and the status, progress and menu helpers
				// below all read trackIndex.
				trackIndex = index;
				String title = item.title;						
				String description = item.description;						
				String date = "";
				if (item.date != null && item.date.length() > 0) {
					final Date dateValue = DateParser.parse(item.date);
        			final Date now = new Date();
        			// A parsable date becomes relative text at minute resolution with abbreviated
        			// months. An unparsable date is shown as its raw string.
        			if (dateValue != null)
                		date = DateUtils.getRelativeTimeSpanString(dateValue.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_MONTH | DateUtils.FORMAT_ABBREV_RELATIVE).toString();
                	else
                		date = item.date;
                }
				
				TextView titleTextView = (TextView)findViewById(R.id.title_text);
        		if (titleTextView != null)
        			titleTextView.setText(title);

        		TextView textView = (TextView)findViewById(R.id.track_text);
        		if (trackIndex != -1 && playlist != null) {
    				// The counter is 1-based. For example, index 2 in a 10-item playlist shows
    				// x_of_y with 3 and 10.
    				final String trackInfo = getString(R.string.x_of_y, trackIndex + 1, playlist.size());
        			if (textView != null) {
        				textView.setText(trackInfo);
        				textView.setVisibility(View.VISIBLE);
        			}
        		} else if (textView != null) { 
    				textView.setVisibility(View.GONE);
        		}

        		textView = (TextView)findViewById(R.id.date_text);
        		if (date != null && date.length() > 0) {
        			if (textView != null) {
        				textView.setText(date);
        				textView.setVisibility(View.VISIBLE);
        			}
        		} else {
					if (textView != null)
						textView.setVisibility(View.GONE);
        		}

        		textView = (TextView)findViewById(R.id.description_text);
        		if (textView != null)
        			textView.setText(description != null ? description : getString(R.string.no_description));
        		
        		final TextView artistLabel = (TextView)findViewById(R.id.artist_heading);
    			final View artistDivider = findViewById(R.id.artist_line);
        		final TextView artistText = (TextView)findViewById(R.id.artist_text);
        		// A null artist counts as empty, which hides the heading, the divider and the text
        		// together.
        		final String artist = item.artist != null ? item.artist : "";
        		if (artist.length() > 0) {
        			if (artistLabel != null)
        				artistLabel.setVisibility(View.VISIBLE);
        			if (artistDivider != null)
        				artistDivider.setVisibility(View.VISIBLE);
        			if (artistText != null) {
        				artistText.setText(artist);
        				artistText.setVisibility(View.VISIBLE);
        			}
        		} else {
        			if (artistLabel != null)
        				artistLabel.setVisibility(View.GONE);
        			if (artistDivider != null)
        				artistDivider.setVisibility(View.GONE);
        			if (artistText != null)
        				artistText.setVisibility(View.GONE);
        		}
        		
				updateStatus(item.uri);
				
				// Hides a download bar left over from another episode unless this one is
				// downloading right now.
				if (getCacheState(item.uri) != CacheState.DOWNLOADING)
					hideDownloadProgress();
				
        		// A duration of 0 or less leaves the total time and the bar's max as they were.
        		// 1800, for example, sets the max to 1800000.
        		if (item.duration > 0) {
					setTotalTime(TimeFormatter.formatDuration(item.duration));
					if (getSeekBar() != null)
						seekBar.setMax(item.duration * 1000);
				}
        		// Restored after the max is raised, so the saved position is not clamped.
        		restoreProgress(item.uri);

				updateGotoItem();
				updateDownloadMenu();
				
				// Bring the controls in line with the service's current state
				syncPlaybackState();
				
				getActivityTitleForAnalytics();
				// The event category embeds the name resolved from activityId, and the label is
				// the track title.
				FirebaseTracker.logEvent("Podcast" + " (" + ActivityIdResolver.getName(Podcast18269_Episode.this, activityId) + ")", "Show Track", title);
			}
    	}
	}

	/**
	 * Finds the bar on first use and hides it if it exists.
	 */
	private void hideDownloadProgress() {
		if (downloadProgress == null)
			downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
		if (downloadProgress != null)
			downloadProgress.setVisibility(View.GONE);
	}

	private void setStatusText(String message) {
		if (statusText == null)
			statusText = (TextView)findViewById(R.id.status_text);
		if (statusText != null)
			statusText.setText(message);
	}
	
	/**
	 * Reads the seek bar's current value as the resume point. It returns 0 when the layout has no
	 * seek bar.
	 */
	private int getProgressValue() {
		if (getSeekBar() != null)
			return seekBar.getProgress();
		return 0;
	}
	
	private void setCurrentTime(String text) {
		if (currentTimeView == null)
			currentTimeView = (TextView)findViewById(R.id.time_current);
		if (currentTimeView != null)
			currentTimeView.setText(text);
	}
	
	/**
	 * STOPPED and READY clear the status line. Every other state shows its own label.
	 */
	private void setStatusState(CacheState state) {
		if (statusText == null)
			statusText = (TextView)findViewById(R.id.status_text);
		if (statusText != null) {
			if (state == CacheState.STOPPED || state == CacheState.READY)
				statusText.setText("");
			else
				statusText.setText(state.getLabel(this));
		}
	}
	
	private void setTotalTime(String text) {
		if (totalTimeView == null)
			totalTimeView = (TextView)findViewById(R.id.time_total);
		if (totalTimeView != null)
			totalTimeView.setText(text);
	}
	
	/**
	 * Shows exactly one of play or pause. The buttons container also switches its click listener,
	 * so a tap anywhere on it toggles playback.
	 */
	private void setPlayControls(boolean isPlaying) {
		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if (buttonsView == null)
			buttonsView = findViewById(R.id.buttons);
		if (buttonsView != null)
			buttonsView.setOnClickListener(isPlaying ? pauseClickListener : playClickListener);
		if (playButton != null)
			playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
		if (pauseButton != null)
			pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
	}
	
	/**
	 * Only pauses when the player holds this playlist at this track. The file is marked PAUSED in
	 * the cache before the PAUSE intent goes to the player.
	 */
	private void pausePlayback() {
		if (audioService != null) {
			if (playlist != null) {
				boolean restartPlayback = false;
				if (playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentIndex == trackIndex)
					restartPlayback = true;
				if (restartPlayback) {
					if (audioCacheService != null)
						audioCacheService.setState(getCurrentFile(), CacheState.PAUSED);
					startService(new Intent("com.mivorio.dev430593.app473830.audio.action.PAUSE", 
 	            			   null, getApplicationContext(), AudioService.class));
				}
			}
		}
	}
	
	/**
	 * Shows the saved position for the file, or zeroes the bar when none is stored. Nothing
	 * changes without a cache service.
	 */
	private void restoreProgress(String from) {
		if (audioCacheService != null) {
			final int currentProgress = audioCacheService.getProgress(from);
			if (currentProgress > 0) {
				if (getSeekBar() != null) {
					seekBar.setProgress(currentProgress);
					setCurrentTime(TimeFormatter.formatTime(currentProgress));
				}
			} else {
				resetSeekBar();
			}
		}
	}
	
	/**
	 * Shows the cache's state for the file. Nothing changes while the cache is unbound.
	 */
	private void updateStatus(String from) {
		if (audioCacheService != null)
			setStatusState(audioCacheService.getState(from));				
	}
	
	/**
	 * Returns "" when there is no playlist or no item at trackIndex. The receivers check for empty
	 * URIs so they never match this value.
	 */
	private String getCurrentFile() {
		if (playlist != null) {
			final AudioItem item = playlist.getItem(trackIndex);
			if (item != null)
				return item.uri;
		}
		return "";
	}
	
	private boolean isCurrentFile(String from) {
		return (from != null && from.length() > 0 && from.equals(getCurrentFile()));
	}
	
	/**
	 * Starts the shown track. Local files, assets and live streams play directly. A remote file
	 * plays from cache if it is stored there. Otherwise it either streams (STREAM mode) or is
	 * downloaded with playback requested.
	 */
	private void playItem(PlayerType playerType) {
		// isValidIndex guards trackIndex, so nothing happens when no track is shown.
		if (playlist != null && playlist.isValidIndex(trackIndex)) {
			if (audioService != null) {
				// The player takes this playlist before any PLAY intent, so TRACK_INDEX in the
				// intent refers to this list.
				audioService.setPlaylist(playlist);
				audioService.playerType = 2;
				audioService.setActive(true);
			}

			final AudioItem item = playlist.getItem(trackIndex);
			if (item != null) {
				// Local, bundled and live-stream items play directly; downloadable items go through
				// the cache checks below.
				if (item.isLocalFile() || item.isAsset() || item.type.isLiveStream()) {
					final Intent intent = new Intent("com.mivorio.dev430593.app473830.audio.action.PLAY", 
    		     			   							 null, getApplicationContext(), AudioService.class);
			    	intent.putExtra("com.mivorio.dev430593.app473830.extra.TRACK_INDEX", trackIndex);
			    	intent.putExtra("com.mivorio.dev430593.app473830.extra.PLAYER_TYPE", 2);
			    	// The seek bar value, either restored or dragged, becomes SEEK_TO and is also
			    	// saved as cache progress. Playback therefore starts where the bar shows.
			    	final int seekTo = getProgressValue();
			    	intent.putExtra("com.mivorio.dev430593.app473830.extra.SEEK_TO", seekTo);
			    	if (audioCacheService != null)
			    		audioCacheService.setProgress(item.uri, seekTo);
					setStatusState(CacheState.PLAYING);
					startAudioService(intent);
				} else if (!item.type.isLiveStream() && item.isRemote()) {
					if (audioCacheService != null) {
						if (audioCacheService.isCached(item.uri)) {
							final Intent intent = new Intent("com.mivorio.dev430593.app473830.audio.action.PLAY", 
									 						 null, getApplicationContext(), AudioService.class);
							intent.putExtra("com.mivorio.dev430593.app473830.extra.TRACK_INDEX", trackIndex);
				        	intent.putExtra("com.mivorio.dev430593.app473830.extra.PLAYER_TYPE", 2);
				        	final int seekTo = getProgressValue();				        	
				        	intent.putExtra("com.mivorio.dev430593.app473830.extra.SEEK_TO", seekTo);				        	
				        	audioCacheService.setProgress(item.uri, seekTo);
				        	boolean playing = false;
				        	// Shows STREAMING when the player is already streaming this file, and
				        	// PLAYING otherwise.
				        	if (audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isStreaming()) {
				        		playing = true;
				        	}
				        	setStatusState(playing ? CacheState.STREAMING : CacheState.PLAYING);
							startAudioService(intent);
							return;
						}
							
							if (playerType == PlayerType.STREAM) {
								final Intent intent = new Intent("com.mivorio.dev430593.app473830.audio.action.PLAY", 
		         			   							 null, getApplicationContext(), AudioService.class);
						    	intent.putExtra("com.mivorio.dev430593.app473830.extra.TRACK_INDEX", trackIndex);
						    	intent.putExtra("com.mivorio.dev430593.app473830.extra.PLAYER_TYPE", 2);
						    	final int seekTo = getProgressValue();				        	
						    	intent.putExtra("com.mivorio.dev430593.app473830.extra.SEEK_TO", seekTo);
						    	audioCacheService.setProgress(item.uri, seekTo);
								boolean playing = false;
					        	// In stream mode the status is STREAMING unless the player is
					        	// already playing this file from cache.
					        	if (audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isPlayingFromCache()) {
					        		playing = true;
					        	}
					        	setStatusState(playing ? CacheState.PLAYING : CacheState.STREAMING);
								startAudioService(intent);
								return;
							} else if (isDownloadable(item.uri)) {
								final String from = item.uri;
								if (from != null && from.length() > 0) {
									if (StorageUtils.isExternalStorageAvailable()) {
										audioCacheService.setProgress(item.uri, getProgressValue());
						    			// The second argument true goes with this play request. A
						    			// false return shows the download error toast.
						    			if (!audioCacheService.download(from, true))
						    				Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
						    			return;
									} else {
										Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
									}
								}
							}
						} else {
							// Without a bound cache service a remote file can neither stream nor
							// download, so the user sees this toast.
							Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
						}
					}									
			}
		}		
	}

	/**
	 * Sends the intent first, then binds if needed. When already bound, the seek bar is refreshed
	 * here; otherwise onServiceConnected refreshes it.
	 */
	private void startAudioService(Intent startIntent) {		
		startService(startIntent);
    	if (!audioServiceBound) {
    		audioServiceBinding = true;
    		bindService(startIntent, audioConnection, BIND_AUTO_CREATE);
    	} else {
    		updateSeekBar();
    	}
	}

	/**
	 * Sets the download, cancel and delete items for the shown file and invalidates the menu only
	 * when a visibility actually changed. The rebuilt menu then runs onPrepareOptionsMenu, which
	 * reapplies these rules together with downloadEnabled.
	 */
	private void updateDownloadMenu() {
		boolean updateOptionsMenu = false;
		
		if (audioCacheService != null && playlist != null) {
			final String from = getCurrentFile();
			boolean remoteUncached = false;
			final AudioItem item = playlist.getItem(trackIndex);
			
			// remoteUncached is true only for a remote item the cache does not hold. Both download
			// and cancel require it.
			if (item != null && item.isRemote() && !audioCacheService.isCached(from))
				remoteUncached = true;

			if (downloadItem != null) {
				final boolean visible = downloadItem.isVisible();
				final boolean showDownload = remoteUncached && isDownloadable(from);				
				if (visible != showDownload) {
					downloadItem.setVisible(showDownload);
					updateOptionsMenu = true;
				}
			}
    		
			if (cancelDownloadItem != null) {
				final boolean visible = cancelDownloadItem.isVisible();
				final boolean showCancelDownload = remoteUncached && isQueuedOrDownloading(from);				
				if (visible != showCancelDownload) {
					cancelDownloadItem.setVisible(showCancelDownload);
					updateOptionsMenu = true;
				}				
			}
    		
			if (deleteItem != null) {
				final boolean visible = deleteItem.isVisible();
				// Delete shows only for a remote item already in the cache.
				final boolean showDelete = item != null && item.isRemote() && audioCacheService.isCached(getCurrentFile());				
				if (visible != showDelete) {
					deleteItem.setVisible(showDelete);
					updateOptionsMenu = true;
				}
			}
    	} else {
			// Without a cache service or a playlist, all three items are hidden.
			if (downloadItem != null && downloadItem.isVisible()) {
				downloadItem.setVisible(false);
				updateOptionsMenu = true;
			}
    		
			if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
				cancelDownloadItem.setVisible(false);
				updateOptionsMenu = true;
			}				
			
			if (deleteItem != null && deleteItem.isVisible()) {
				deleteItem.setVisible(false);
				updateOptionsMenu = true;
			}
    	}

		if (updateOptionsMenu)
			supportInvalidateOptionsMenu();
	}
	
	private boolean isDownloading(final String from) {
		if (audioCacheService == null)
			return false;		
		return audioCacheService.getState(from) == CacheState.DOWNLOADING;
	}
	
	/**
	 * Returns false while the cache is unbound.
	 */
	private boolean isQueuedOrDownloading(final String from) {
		if (audioCacheService == null)
			return false;		
		final CacheState state = audioCacheService.getState(from);
		if (state == CacheState.QUEUED || state == CacheState.DOWNLOADING)
			return true;				
		return false;
	}

	/**
	 * Adds an entry only if its id is not already in the menu, so repeated calls cannot duplicate
	 * it.
	 */
	private static void addMenuItem(ContextMenu menu, int menuItemId, int titleResourceId) {
		if (menu.findItem(menuItemId) == null)
			menu.add(0, menuItemId, 0, titleResourceId);
	}

	/**
	 * Compares only the local playlist's current index with the shown track. It does not look at
	 * the player.
	 */
	private boolean isCurrentTrack() {
		return (playlist != null && playlist.getCurrentIndex() == trackIndex);
	}

	/**
	 * True when the player holds the same playlist with its currentIndex at the shown track,
	 * whether it is playing, paused or stopped.
	 */
	private boolean isCurrentPlaying() {		
		if (audioService == null || playlist == null)
			return false;
    	boolean match = false;
    	if (playlist.isSamePlaylist(audioService.getPlaylist())) {
    		if (audioService.currentIndex == trackIndex)
				match = true;
		}
    	return match;
	}

	/**
	 * True when the player is bound and holds the same playlist, whatever the track.
	 */
	private boolean isServicePlaylist() {
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	private CacheState getCacheState(String from) {
		if (audioCacheService == null)
			return CacheState.NONE;
		
		return audioCacheService.getState(from);		
	}

	/**
	 * False for QUEUED, DOWNLOADING, DOWNLOADED and PLAYING, and false while the cache is unbound.
	 * Every other state, NONE included, allows a download.
	 */
	private boolean isDownloadable(String from) {
		if (audioCacheService == null)
			return false;
		final CacheState state = audioCacheService.getState(from);
		if (state == CacheState.QUEUED || state == CacheState.DOWNLOADING || state == CacheState.DOWNLOADED || state == CacheState.PLAYING)
			return false;
		return true;
	}
    
    /**
     * The item shows when the player runs this playlist with a track shown here, but the
     * playlist's current track is another one. The menu is invalidated only when that changes.
     */
    private void updateGotoItem() {
		if (goToCurrentTrackItem != null) {
			final boolean visible = goToCurrentTrackItem.isVisible();			
			final boolean showGoto = (audioService != null && trackIndex != -1 && isServicePlaylist() && !isCurrentTrack());

			if (visible != showGoto) {
				goToCurrentTrackItem.setVisible(showGoto);
				supportInvalidateOptionsMenu();
			}
		}		
	}
	
	/**
	 * Leaves the time visible, so a pause never freezes it in the hidden phase.
	 */
	private void stopBlink() {
		if (blinkController != null)
			blinkController.stop();
		if (currentTimeView != null)
			currentTimeView.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Does nothing until the time view has been looked up, because the blink has no view to toggle
	 * before then.
	 */
	private void startBlink() {
		if (blinkController != null && currentTimeView != null) {
			blinkController.start();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Podcast Episode";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Podcast18269_activity_title);
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable() {
		// Delegates to the shared static checker, passing "material" as given.
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean getHandleCustomWindowColor() { return false; }

	@Override
	protected boolean isDetailActivity() { return true; }
	
	/* Activity lifecycle */

	@Override
	protected boolean isToolbarEnabled() { return true; }
	
	@Override
	public void onBackPressed() {
		finish();
		super.onBackPressed();
	}

	/**
	 * Sets up the controls, the context menus and the initial track. Binding and receivers wait
	 * for onStart.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come first, because onStart registers the receivers through this manager.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	
		setToolbarTitle(R.string.Podcast18269_activity_title);
		
		{
			ViewStub controlsStub = (ViewStub)findViewById(R.id.music_controls);
			if (controlsStub != null) {
				// The controls layout is inflated into the stub. If inflation yields no view, the
				// stub is hidden.
				controlsStub.setLayoutResource(R.layout.episode_controls);
				// With View.NO_ID the inflated root keeps the id from its own layout.
				controlsStub.setInflatedId(View.NO_ID);
		    	final View controlsView = controlsStub.inflate();
		    	if (controlsView == null)
		    		controlsStub.setVisibility(View.GONE);
	    	}
		}

    	if (playButton == null)
    		playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null) {
			playButton.setOnClickListener(playClickListener);
			// Play, pause and the buttons container all open the audio context menu on long press.
			registerForContextMenu(playButton);
		}

    	if (pauseButton == null)
    		pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null) {
			pauseButton.setOnClickListener(pauseClickListener);
			registerForContextMenu(pauseButton);
		}

    	if (buttonsView == null)
    		buttonsView = findViewById(R.id.buttons);
    	if (buttonsView != null)
    		registerForContextMenu(buttonsView);
    	    		
		if (activityId == -1)
			activityId = ActivityIdResolver.resolve(this, "com.mivorio.dev430593.app473830.Podcast18269");
		
		if (savedInstanceState != null) {
			// Restores the saved track index. showTrack runs here only if a playlist is already
			// set; otherwise onStart shows the track once it loads the playlist.
			trackIndex = savedInstanceState.getInt("Track");
			if (playlist != null && trackIndex != -1)
				showTrack(trackIndex);
		}
		
		if (playlist != null && trackIndex == -1) {
			final Intent intent = getIntent();
			if (intent != null) {
				// A missing TRACK_INDEX extra gives -1, and showTrack then finds no item and
				// changes nothing.
				final int index = intent.getIntExtra("TRACK_INDEX", -1);
				playlist = Podcast18269_PlaylistManager.getCurrentPlaylist();
				showTrack(index);
			}
		}
		AdLoader.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
		
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		// -1 tints the controls with the toolbar theme's text color until a swatch arrives.
		applyToolbarColor(-1);
	}
	
	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_episode_main);
	}
	
	/**
	 * Builds the long-press menu from the current cache and player state. Without a cache service
	 * or a playlist, only the header title is set.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, view, menuInfo);
		if (menu == null)
			return;
		menu.setHeaderTitle(R.string.audio_context_menu_title);
		if (audioCacheService != null && playlist != null) {
			final AudioItem item = playlist.getItem(trackIndex);

			// This branch is for a remote episode not yet cached: download entries, cancel, stream
			// and pause or stop as they apply.
			if (item != null && item.isRemote() && !audioCacheService.isCached(getCurrentFile())) {
				if (downloadEnabled && isDownloadable(getCurrentFile())) {
					addMenuItem(menu, MENU_ID_DOWNLOAD_AND_PLAY, R.string.audio_context_menu_download_and_play);
					addMenuItem(menu, MENU_ID_DOWNLOAD, R.string.audio_context_menu_download);
				}

				if (isQueuedOrDownloading(getCurrentFile())) {
	    			addMenuItem(menu, MENU_ID_CANCEL_DOWNLOAD, R.string.audio_context_menu_cancel_download);
	    		}

				boolean showStream = false;
				final String from = getCurrentFile();
				if (audioCacheService != null) {
					final CacheState state = audioCacheService.getState(from);
					// Streaming is offered unless the file is already STREAMING, DOWNLOADING,
					// DOWNLOADED, PLAYING or PAUSED.
					if (state != CacheState.STREAMING && state != CacheState.DOWNLOADING && state != CacheState.DOWNLOADED && state != CacheState.PLAYING && state != CacheState.PAUSED)
						showStream = true;
				}
				
				if (showStream)
					addMenuItem(menu, MENU_ID_STREAM, R.string.audio_context_menu_stream);

				if (isCurrentPlaying() && audioService.isPlaying())
					addMenuItem(menu, MENU_ID_PAUSE, R.string.audio_context_menu_pause);
				if (isCurrentPlaying() && (audioService.isPlaying() || audioService.isPaused()))
					addMenuItem(menu, MENU_ID_STOP, R.string.audio_context_menu_stop);
			} else if (audioService == null) {
				// Not downloadable, or already cached
				if (!isCurrentPlaying() || !audioService.isPlaying())
					addMenuItem(menu, MENU_ID_PLAY, R.string.audio_context_menu_play);
			} else {
				// Play shows unless the player is actively playing this track. Pause and stop need
				// the player to be on this track.
				if (!isCurrentPlaying() || !audioService.isPlaying())
					addMenuItem(menu, MENU_ID_PLAY, R.string.audio_context_menu_play);

				if (isCurrentPlaying() && audioService.isPlaying())
					addMenuItem(menu, MENU_ID_PAUSE, R.string.audio_context_menu_pause);
				if (isCurrentPlaying() && (audioService.isPlaying() || audioService.isPaused()))
					addMenuItem(menu, MENU_ID_STOP, R.string.audio_context_menu_stop);
			}

			// Rewind is offered only when the bar sits past zero.
			if (seekBar != null && seekBar.getProgress() > 0)
				addMenuItem(menu, MENU_ID_REWIND, R.string.audio_context_menu_rewind);

			if (audioCacheService.isCached(getCurrentFile()))	        		
				addMenuItem(menu, MENU_ID_DELETE_FROM_CACHE, R.string.audio_context_menu_delete);
		}
	}

	/**
	 * Inflates the menu and keeps references to the items that the update methods toggle later.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		final MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_episode_options_menu, menu);
		
    	goToCurrentTrackItem = menu.findItem(R.id.goto_current_track);
    	downloadItem = menu.findItem(R.id.download);
    	cancelDownloadItem = menu.findItem(R.id.cancel_download);
		deleteItem = menu.findItem(R.id.delete);
		
		// Sharing shows as a toolbar action with its icon when enabled, and is removed from the
		// menu otherwise.
		if (canShare) {
			final MenuItem share = menu.findItem(R.id.share);
			if (share != null) {
				share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (share != null) {
					share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					share.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		
		return super.onCreateOptionsMenu(inflater, menu, true);
	}
	
	/**
	 * Ids for the entries added in onCreateContextMenu, matched by onContextItemSelected. Each
	 * constant is different.
	 */
	private static final int MENU_ID_PLAY = 15;
	private static final int MENU_ID_STOP = 17;
	private static final int MENU_ID_REWIND = 18;
	private static final int MENU_ID_PAUSE = 16;
	private static final int MENU_ID_DOWNLOAD = 12;
	private static final int MENU_ID_CANCEL_DOWNLOAD = 13;
	private static final int MENU_ID_DOWNLOAD_AND_PLAY = 11;
	private static final int MENU_ID_DELETE_FROM_CACHE = 19;
	private static final int MENU_ID_STREAM = 14;
	
	/**
	 * Runs context menu actions on the shown episode. Where the cache service is unbound, download
	 * and delete are sent to it as intents instead.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		switch (item.getItemId()) {
	        case MENU_ID_DOWNLOAD_AND_PLAY:
	        	if (playlist != null) {
		        	final AudioItem audioItem = playlist.getItem(trackIndex);
		        	if (audioItem != null) {
		        		// A fresh request code keeps each play PendingIntent from being matched to
		        		// an earlier one with the same request code.
		        		final int requestCode = RequestCodes.next();
		        		final PendingIntent autoPlayIntent = Podcast18269.createPlayPendingIntent(Podcast18269_Episode.this, playlist, trackIndex, audioItem.title, requestCode);
	        			if (audioCacheService != null) {
	        				audioCacheService.downloadFile(getCurrentFile(), false, true, autoPlayIntent);
	        			} else {
	   	    				// Without a bound cache, the same request goes through a service
	   	    				// intent that carries the URI, the autoplay flag and the play intent.
	   	    				final Intent intent = new Intent("com.mivorio.dev430593.app473830.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
	   	    				intent.putExtra("com.mivorio.dev430593.app473830.extra.FROM_URI", getCurrentFile());
			            	intent.putExtra("com.mivorio.dev430593.app473830.extra.AUTOPLAY", true);
			            	intent.putExtra("com.mivorio.dev430593.app473830.extra.AUTOPLAY_INTENT", autoPlayIntent);
			            	startService(intent);
	        			}
	        			Podcast18269_Episode.this.getActivityTitleForAnalytics();
	        			FirebaseTracker.logEvent("Podcast Episode", "Play", "Podcast18269");
	        		}
	        	}
	        	return true;
	        case MENU_ID_DOWNLOAD:
	        	if (audioCacheService != null) {
	        		audioCacheService.download(getCurrentFile(), false);
	        	} else {
    				final Intent intent = new Intent("com.mivorio.dev430593.app473830.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
    				intent.putExtra("com.mivorio.dev430593.app473830.extra.FROM_URI", getCurrentFile());
	            	intent.putExtra("com.mivorio.dev430593.app473830.extra.AUTOPLAY", false);
	            	startService(intent);
	        	}
	        	return true;
	        case MENU_ID_CANCEL_DOWNLOAD:
	        	if (audioCacheService != null)
	        		audioCacheService.cancelDownload(getCurrentFile());
	        	return true;
	        case MENU_ID_PLAY:
	        	playItem(defaultPlayMode);

	        	Podcast18269_Episode.this.getActivityTitleForAnalytics();
	        	FirebaseTracker.logEvent("Podcast Episode", "Play", "Podcast18269");
	        	return true;
	        case MENU_ID_PAUSE:
	        	if (isCurrentPlaying())
	        		pausePlayback();
	        	return true;
	        case MENU_ID_STOP:
	        	if (isServicePlaylist()) {
        			startService(new Intent("com.mivorio.dev430593.app473830.audio.action.STOP", 
        							   		null, getApplicationContext(), AudioService.class));
	        	}
	        	return true;
	        // The player seeks to 0 and the playlist's current item has its saved progress
	        // cleared. The shown bar resets only if the player is on this track.
	        case MENU_ID_REWIND:
	        	if (isServicePlaylist()) {
        			audioService.seekTo(0);
        			if (audioCacheService != null && playlist != null) {
        				final AudioItem currentItem = playlist.getCurrentItem();
        				if (currentItem != null)
        					audioCacheService.setProgress(currentItem.uri, 0);
        			}
        			if (getSeekBar() != null) {
	        			if (isCurrentPlaying()) {
	        				seekBar.setProgress(0);
	        				setCurrentTime("0:00");
	        			}
        			}
	        	}
	        	return true;
	        case MENU_ID_DELETE_FROM_CACHE:
        	if (audioCacheService != null) {
        		audioCacheService.deleteCachedFile(getCurrentFile());
        	} else {
        		final Intent intent = new Intent("com.mivorio.dev430593.app473830.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
            	intent.putExtra("com.mivorio.dev430593.app473830.extra.FROM_URI", getCurrentFile());
            	startService(intent);
        	}
        	return true;
	        case MENU_ID_STREAM:
	        	playItem(PlayerType.STREAM);

	        	Podcast18269_Episode.this.getActivityTitleForAnalytics();
	        	FirebaseTracker.logEvent("Podcast Episode", "Play", "Podcast18269");
	        	return true;
		}
		return super.onContextItemSelected(item);
	}
	
	/**
	 * Items that set intent break out to startActivity at the end. Items that act directly return
	 * true inside the switch.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Intent intent = null;
		
		switch (item.getItemId()) {
		case R.id.preferences:
			intent = new Intent(this, PodcastPreferences.class);
			break;
		// Jumps to the playlist's current track, or shows a toast when there is none or no
		// playlist.
		case R.id.goto_current_track:
			int index = -1;
			if (playlist != null) {
				if ((index = playlist.getCurrentIndex()) != -1)
					showTrack(index);
				else
					Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			} else
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return true;
		case R.id.delete:
        	if (audioCacheService != null)
        		audioCacheService.deleteCachedFile(getCurrentFile());
        	else {
        		intent = new Intent("com.mivorio.dev430593.app473830.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
            	intent.putExtra("com.mivorio.dev430593.app473830.extra.FROM_URI", getCurrentFile());
            	startService(intent);
        	}
        	return true;
		case R.id.cancel_download:
        	if (audioCacheService != null)
        		audioCacheService.cancelDownload(getCurrentFile());
			return true;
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
		case R.id.stop:
        	if (isServicePlaylist())
        		startService(new Intent("com.mivorio.dev430593.app473830.audio.action.STOP", 
        							   	null, getApplicationContext(), AudioService.class));
			return true;
		case R.id.rewind:
			if (isServicePlaylist()) {
				audioService.seekTo(0);
				if (audioCacheService != null && playlist != null) {
					final AudioItem currentItem = playlist.getCurrentItem();
					if (currentItem != null)
						audioCacheService.setProgress(currentItem.uri, 0);
				}
				if (getSeekBar() != null && isCurrentPlaying()) {
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}
			}
			return true;
		case R.id.share:
			// The activity title is shared only when there is no playlist.
			String currentTitle = getTitle().toString();
			String url = "";

			if (playlist != null) {
				final AudioItem audioItem = playlist.getItem(trackIndex);
				
				if (audioItem != null) {
					String title = audioItem.title;
					url = audioItem.uri;
					final String author = audioItem.artist;
					final String subtitle = audioItem.album;
					String date = audioItem.date;
					final Date dateValue;

					final boolean hasAuthor = author != null && author.length() > 0;
					final boolean hasSubtitle = subtitle != null && subtitle.length() > 0;
					final boolean hasDate = date != null && date.length() > 0;
					
					// Author, subtitle and date go in parentheses, joined by commas. For example,
					// title T with author A, subtitle S and a parsable date D gives "T (A, S, D)".
					// A date that does not parse is left out.
					if (hasAuthor || hasSubtitle || hasDate) {
						title = title + " (";
						if (hasAuthor) {
							title = title + author;
							if (hasSubtitle)
								title = title + ", " + subtitle;
							if (hasDate) {
								dateValue = DateParser.parse(date);
								if (dateValue != null)
									title = title + ", " + DateUtils.formatDateTime(this, dateValue.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
							}
						} else if (hasSubtitle) {
							title = title + subtitle;
							if (hasDate) {
								dateValue = DateParser.parse(date);
								if (dateValue != null)
									title = title + ", " + DateUtils.formatDateTime(this, dateValue.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
							}							
						} else if (hasDate) {
							dateValue = DateParser.parse(date);
							if (dateValue != null)
								title = title + DateUtils.formatDateTime(this, dateValue.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
						}						
						title = title + ")";
					}
					// The shared text is the decorated title, a space, then the episode URI,
					// placed into the listening_to string.
					url = title + " " + url;
				}
				currentTitle = url;
			}
			
			intent = new Intent(android.content.Intent.ACTION_SEND); 
			intent.setType("text/plain"); 
			intent.putExtra(android.content.Intent.EXTRA_TEXT, getString(R.string.listening_to, currentTitle)); 
			break;
		default:
			return super.onOptionsItemSelected(item);
		}
		
        startActivity(intent);
        return true;		
	}
	
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
    	AdLoader.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onDestroy() {
		stopBlink();
		super.onDestroy();
	}

	/**
	 * Reuses this instance for a new request. The playlist is replaced only when the manager has
	 * one, and a missing index keeps the current track.
	 */
	@Override
	public void onNewIntent(Intent intent) {
		if (intent != null) {
			setIntent(intent);
			final Playlist newPlaylist = Podcast18269_PlaylistManager.getCurrentPlaylist();
			if (newPlaylist != null)
				playlist = newPlaylist;
			final int index = intent.getIntExtra("TRACK_INDEX", -1);
			if (index != -1)
				showTrack(index);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
	}
	
	@Override
	protected void onToolbarSwatchReady(int rgb, int complementColor) {
		// -1 means there is no swatch color, so the backgrounds stay as they are. The complement
		// color still goes to applyToolbarColor, where -1 means the theme color.
		if (rgb != -1) {
			toolbarColor = rgb;
			LinearLayout linearLayout = (LinearLayout)findViewById(R.id.music_controls);
			if (linearLayout != null)
				linearLayout.setBackgroundColor(toolbarColor);
			linearLayout = (LinearLayout)findViewById(R.id.episode_header);
			if (linearLayout != null)
				linearLayout.setBackgroundColor(toolbarColor);
		}
		applyToolbarColor(complementColor);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Unlike updateGotoItem, this compares the local playlist's current index and does not
		// require a shown track.
		if (goToCurrentTrackItem != null) {
			if (playlist != null && audioService != null) {
				final boolean match = playlist.isSamePlaylist(audioService.getPlaylist());
				final int currentTrack = playlist.getCurrentIndex();
				goToCurrentTrackItem.setVisible(match && currentTrack != -1 && currentTrack != trackIndex);
			} else
				goToCurrentTrackItem.setVisible(false);
		}
		
		// Recomputes all three download items each time the menu is prepared, with downloadEnabled
		// as an extra gate that updateDownloadMenu does not apply.
		if (playlist != null && downloadEnabled && audioCacheService != null) {
			final String from = getCurrentFile();
			boolean remoteUncached = false;
			final AudioItem item = playlist.getItem(trackIndex);
			
			if (item != null && item.isRemote() && !audioCacheService.isCached(from))
				remoteUncached = true;
			if (downloadItem != null)
				downloadItem.setVisible(remoteUncached && isDownloadable(from));
			if (cancelDownloadItem != null)
				cancelDownloadItem.setVisible(remoteUncached && isQueuedOrDownloading(from));
			if (deleteItem != null)
				deleteItem.setVisible(item != null && item.isRemote() && audioCacheService.isCached(getCurrentFile()));
		} else {
			if (downloadItem != null)
				downloadItem.setVisible(false);
			if (cancelDownloadItem != null)
				cancelDownloadItem.setVisible(false);
			if (deleteItem != null)
				deleteItem.setVisible(false);
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Read back in onCreate as the "Track" int.
		outState.putInt("Track", trackIndex); 
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}
	
	/**
	 * Loads the playlist, shows the track, binds both services and registers the receivers. The
	 * track is shown before the services connect, so cacheConnection repeats the status and
	 * progress steps once the cache arrives.
	 */
	@Override
	public void onStart() {
		super.onStart();

		if (playlist == null)
			playlist = Podcast18269_PlaylistManager.getCurrentPlaylist();
		
    	if (playlist != null) {
    		if (trackIndex != -1) {
    			showTrack(trackIndex);
    		} else {
    			final Intent intent = getIntent();
    			if (intent != null) {
    				final int index = intent.getIntExtra("TRACK_INDEX", -1);
    				if (index != -1)
    					showTrack(index);
    			}
    		}
    	}

		defaultPlayMode = PodcastPreferences.getDefaultPlayMode(this);
		
    	// The player is only bound here, not started. It starts on the first play through
    	// startAudioService.
    	if (!audioServiceBound && !audioServiceBinding) { 
    		audioServiceBinding = true;
    		final Intent intent = new Intent("com.mivorio.dev430593.app473830.audio.action.START", 
	     			   							 null, getApplicationContext(), AudioService.class);
			intent.putExtra("com.mivorio.dev430593.app473830.extra.PLAYER_TYPE", 2);
			bindService(intent, audioConnection, BIND_AUTO_CREATE);
		}    	
    	if (!cacheBound && !cacheBinding) {
    		cacheBinding = true;
    		final Intent intent = new Intent("com.mivorio.dev430593.app473830.AudioCache.action.START", 
  		   			 						 null, getApplicationContext(), AudioCacheService.class);
    		// The cache service is started as well as bound, so it keeps running after this screen
    		// unbinds in onStop.
    		startService(intent);
    		bindService(intent, cacheConnection, BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
    	} else if (cacheBound && audioCacheService != null) {
    		audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.preload("Podcast18269_cache.dat");
    	}
    	// Each receiver is registered only while its field is null. onStop nulls the fields, so
    	// every start registers exactly once.
    	if (audioServiceReceiver == null) {
    		IntentFilter mediaPlaybackFilter = new IntentFilter("com.mivorio.dev430593.app473830.broadcast.STATE_CHANGED");
			mediaPlaybackFilter.addAction("com.mivorio.dev430593.app473830.broadcast.NOW_PLAYING_TEXT_CHANGED");
			mediaPlaybackFilter.addAction("com.mivorio.dev430593.app473830.broadcast.POSITION_CHANGED");
			mediaPlaybackFilter.addAction("com.mivorio.dev430593.app473830.broadcast.TRACK_CHANGED");
			mediaPlaybackFilter.addAction("com.mivorio.dev430593.app473830.broadcast.ERROR");
			mediaPlaybackFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
				broadcastManager.registerReceiver(audioServiceReceiver, mediaPlaybackFilter);
    	}
    	if (fileDownloaderReceiver == null) {
    		IntentFilter fileDownloaderFilter = new IntentFilter("com.mivorio.dev430593.app473830.FileDownloader.broadcast.DOWNLOADED");
    		fileDownloaderFilter.addAction("com.mivorio.dev430593.app473830.FileDownloader.broadcast.PROGRESS");
    		fileDownloaderFilter.addAction("com.mivorio.dev430593.app473830.FileDownloader.broadcast.CANCELLED");
    		fileDownloaderFilter.addAction("com.mivorio.dev430593.app473830.FileDownloader.broadcast.ERROR");
			fileDownloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
			fileDownloaderReceiver = new FileDownloaderReceiver();
			if (fileDownloaderReceiver != null)
				broadcastManager.registerReceiver(fileDownloaderReceiver, fileDownloaderFilter);
    	}
    	if (audioCacheReceiver == null) {
    		IntentFilter audioCacheFilter = new IntentFilter("com.mivorio.dev430593.app473830.AudioCache.broadcast.DOWNLOADED");
    		audioCacheFilter.addAction("com.mivorio.dev430593.app473830.AudioCache.broadcast.STATUS_CHANGE");
    		audioCacheFilter.addAction("com.mivorio.dev430593.app473830.AudioCache.broadcast.LOADED");
    		audioCacheFilter.addAction("com.mivorio.dev430593.app473830.AudioCache.broadcast.DOWNLOADING");
    		audioCacheFilter.addAction("com.mivorio.dev430593.app473830.AudioCache.broadcast.ALREADY_IN_CACHE");
    		audioCacheFilter.addAction("com.mivorio.dev430593.app473830.AudioCache.broadcast.DELETED");
    		audioCacheFilter.addAction("com.mivorio.dev430593.app473830.AudioCache.broadcast.CANCELLED");
    		audioCacheFilter.addAction("com.mivorio.dev430593.app473830.AudioCache.broadcast.ERROR");
			audioCacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
    		audioCacheReceiver = new AudioCacheServiceReceiver();
    		if (audioCacheReceiver != null)
    			broadcastManager.registerReceiver(audioCacheReceiver, audioCacheFilter);
    	}

    	// Runs last, so that when the player is already bound the bar reflects the track shown
    	// above.
    	updateSeekBar();
	}

	@Override
	public void onStop() {
		super.onStop();
    	// Saves the cache state before the reference is cleared below.
    	AudioCacheService.requestSave(this, audioCacheService);
    	// Unbinds when either the bind is pending or connected, then clears both flags and the
    	// reference so onStart binds again.
    	if (audioServiceBound || audioServiceBinding) {
    		unbindService(audioConnection);
    		audioServiceBound = false;
    		audioServiceBinding = false;
    		audioService = null;
    	}
    	if (cacheBound || cacheBinding) {
    		unbindService(cacheConnection);
    		cacheBound = false;
    		cacheBinding = false;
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

		// These views are dropped so the next start looks them up afresh.
		statusText = null;
		seekBar = null;
	}
	
}
