/*
 * Shows one podcast episode from a shared playlist and drives its playback through a bound
 * AudioService, while a bound AudioCacheService keeps per-URI download state and saved positions.
 * onStart picks the playlist and track, binds both services and registers three local broadcast
 * receivers; onStop saves the cache, unbinds and unregisters them, so both service fields are null
 * while the activity is stopped. Each connection callback, broadcast or track change feeds
 * showTrack, syncWithService, updateSeekBar and updateMenuItems, which rebuild the status text,
 * seek bar, play/pause buttons and menus from service state. currentTrackIndex names the displayed
 * item, and its URI from getCurrentUrl keys every cache call and every broadcast match.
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

import com.mivorio.dev430593.app473830.CacheItem.CacheState;

import java.util.Date;

public class Podcast13693_Episode extends MivorioActivity {
	/**
	 * -1 means not yet resolved; onCreate resolves it once, and showTrack turns it into the label
	 * of its analytics event.
	 */
	int analyticsId = -1;
	// Never set in this class, so the download entries stay hidden while it is false.
	private static boolean downloadsEnabled;
	private com.mivorio.dev430593.app473830.AudioService audioService;
	/**
	 * audioBinding is set from the bindService call until onStop, and audioBound only once the
	 * connection delivers a service; onStart binds only when both are false, and onStop unbinds
	 * when either is true, so each bind gets exactly one matching unbind.
	 */
	private boolean audioBinding;
	private boolean audioBound;
	private boolean cacheBound;
	private boolean cacheBinding;
	private com.mivorio.dev430593.app473830.Playlist playlist;
	/**
	 * -1 means no track is shown; only showTrack changes it, and only after the playlist returns
	 * an item for the index. It is saved under "Track" and compared with the service's
	 * currentIndex to tell whether the service is on this episode.
	 */
	private int currentTrackIndex = -1;
	private AudioServiceReceiver audioReceiver;
	private FileDownloaderReceiver downloadReceiver;
	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;
	private MenuItem gotoTrackItem;
	private LocalBroadcastManager localBroadcastManager;
	private TextView statusView;
	/**
	 * While this is false, onCreateOptionsMenu removes the share item, so the share case in
	 * onOptionsItemSelected can only be reached once it is true.
	 */
	private boolean shareEnabled = false;
	private int headerColor;
	/**
	 * Starts as STREAM and is replaced in onStart by the stored preference; the play button and
	 * the Play context item pass it to playItem, while the Stream item always forces STREAM.
	 */
	private com.mivorio.dev430593.app473830.PlayerType playMode = PlayerType.STREAM;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private SeekBar seekBar;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private View buttonsView;
	/**
	 * Runs the delayed status refresh after a cached file is deleted; being final and created with
	 * the activity, it is never null.
	 */
	private final Handler handler = new Handler();
	private int accentColor = 0xDFFFFFFF;
	private PlayClickListener playClickListener = new PlayClickListener();
	private PauseClickListener pauseClickListener = new PauseClickListener();
	/**
	 * Phase flag of the blink cycle; flipped on every tick of blinkTimer.
	 */
	private boolean currentTimeVisible;
	/**
	 * Static, so every instance of this activity shares one checker.
	 */
	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_episode_main);
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return true;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/**
	 * A swatch of 0xFFFFFFFF leaves the control strip and header backgrounds unchanged; any other
	 * swatch colours both. The contrast value is passed on in either case, so the accent is
	 * refreshed even when no swatch applies.
	 */
	@Override
	protected void onToolbarSwatchReady(int swatch, int contrast) {
		if (swatch != 0xFFFFFFFF) {
			headerColor = swatch;
			LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(headerColor);
			}
			LinearLayout episodeHeader = (LinearLayout) findViewById(R.id.episode_header);
			if (episodeHeader != null) {
				episodeHeader.setBackgroundColor(headerColor);
			}
		}
		applyAccentColor(contrast);
	}

	/**
	 * A colour of 0xFFFFFFFF selects the text colour of the toolbar theme instead. onCreate passes
	 * -1, the same int, so the first pass takes the theme path; if the theme attribute does not
	 * resolve, accentColor keeps its previous value. The result then tints the play and pause
	 * icons and colours the five text views.
	 */
	private void applyAccentColor(int color) {
		if (color == 0xFFFFFFFF) {
			int themeResId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
			if (themeResId != 0) {
				accentColor = ThemeUtils.getTextColor(ThemeUtils.resolveThemeValue(this, themeResId));
			}
		} else {
			accentColor = color;
		}

		ImageView imageView = (ImageView) findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		TextView textView = (TextView) findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(accentColor);
		}
		textView = (TextView) findViewById(R.id.status_text);
		if (textView != null) {
			textView.setTextColor(accentColor);
		}
		textView = (TextView) findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(accentColor);
		}
		textView = (TextView) findViewById(R.id.track_text);
		if (textView != null) {
			textView.setTextColor(accentColor);
		}
		textView = (TextView) findViewById(R.id.date_text);
		if (textView != null) {
			textView.setTextColor(accentColor);
		}
	}

	final class PlayClickListener implements View.OnClickListener {
		public void onClick(View v) {
			// Plays the displayed track in the preferred mode read in onStart, then logs a Play
			// event.
			playItem(playMode);
			getActivityTitleForAnalytics(); FirebaseTracker.logEvent("Podcast Episode", "Play", "Podcast13693");
		}
	}
	final class PauseClickListener implements View.OnClickListener {
		public void onClick(View v) {
			// pausePlayback does nothing unless the service is on this episode.
			pausePlayback();
		}
	}

	private ServiceConnection audioConnection = new ServiceConnection() {
	    public void onServiceConnected(ComponentName className, IBinder service) {
	    	// The binder only holds a reference to the service; when get() yields null, the
	    	// callback does nothing and audioBound stays false.
	    	audioService = (com.mivorio.dev430593.app473830.AudioService) ((ServiceBinder) service).serviceReference.get();
	    	if (audioService != null) {
        		audioBound = true;
	    		updateSeekBar();
	    		// With a local playlist, the two playlists are reconciled: an empty service takes
	    		// ours, a matching one replaces our instance so indices and state come from the
	    		// service, and a different one is replaced only while it is not preparing, playing
	    		// or paused, so running playback of another list is not cut off.
	    		if (playlist != null) {
	    			com.mivorio.dev430593.app473830.Playlist servicePlaylist = audioService.getPlaylist();
	    			if (servicePlaylist == null || servicePlaylist.size() == 0) {
	    				audioService.setPlaylist(playlist);
    					audioService.playerType = 2;
	    			} else {
	    				if (playlist.isSamePlaylist(servicePlaylist)) {
	    					playlist = servicePlaylist;
	    				} else {
	    					if (servicePlaylist.state != AudioService.PlaybackState.Preparing 
	    							&& servicePlaylist.state != AudioService.PlaybackState.Playing
	    							&& servicePlaylist.state != AudioService.PlaybackState.Paused) {
	    						audioService.setPlaylist(playlist);
	        					audioService.playerType = 2;
        			    	}
	    				}
	    		    }
	    			// The goto item depends on the service playlist, so the menu is rebuilt once
	    			// the service is known.
	    			supportInvalidateOptionsMenu();
	    		    // When the service is paused on this very item, the time stays steady instead
	    		    // of blinking, matching the Paused case of the receiver.
	    		    if (audioService != null && playlist.getCurrentIndex() == currentTrackIndex 
	    		    		&& audioService.getState() == AudioService.PlaybackState.Paused) {
		    			AudioItem audioItem = playlist.getCurrentItem();
				    	if (audioItem != null) {
				    		AudioItem serviceItem = audioService.getCurrentItem();
				    		if (audioItem.isSameAs(serviceItem)) {
				    			stopBlinking();
				    		}
				    	}
	    		    }
	    		} else {
	    			// Without a local playlist, the service's list is adopted only when its player
	    			// type is 2 and it names this activity, either by full class name or by a
	    			// fragment this name contains; the service's current index is then shown.
	    			com.mivorio.dev430593.app473830.Playlist servicePlaylist = audioService.getPlaylist();
	    			if (servicePlaylist != null && servicePlaylist.size() > 0 && audioService.playerType == 2) {
	    				String thisClassName = getClass().getName();
	    				if (thisClassName.equals(servicePlaylist.className) || thisClassName.contains(servicePlaylist.classNameFragment)) {
	    					playlist = servicePlaylist;
	    					showTrack(playlist.getCurrentIndex());
	    				}
	    			}
	    		}
	    	}
	    }
	    // Only called on an unexpected loss of the service; audioBinding stays set, so onStop
	    // still calls unbindService.
	    public void onServiceDisconnected(ComponentName className) {
	    	audioBound = false;
	    	audioService = null;
	    }
	};
	private ProgressBar downloadProgress;
	private AudioCacheService audioCacheService;
	private ServiceConnection cacheConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder service) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
			// cacheBound is set even when the reference is null, so onStop still unbinds.
			cacheBound = true;
    		if (audioCacheService != null) {
    			// Selects the shared cache file and preloads this podcast's own file; a LOADED
    			// broadcast for either name later refreshes the menu items.
    			audioCacheService.selectFile("audio_cache.dat");
                audioCacheService.preload("Podcast13693_cache.dat");
    			if (playlist != null) {
    				AudioItem audioItem = playlist.getItem(currentTrackIndex);
    				if (audioItem != null) {
    					updateStatus(audioItem.uri);
    					// The saved position is restored only when the service is not on this
    					// exact track; when it is, updateSeekBar and the position broadcasts own
    					// the bar.
    					boolean isCurrentTrack = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentIndex == currentTrackIndex;
    					if (!isCurrentTrack || audioService == null) {
	    					restoreCacheProgress(audioItem.uri);
    					}
    				}
    				updateMenuItems();
    			}
    		}
     	}
    	public void onServiceDisconnected(ComponentName className) {
    		cacheBound = false;
    		audioCacheService = null;
    	}
    };
    private AudioCacheServiceReceiver cacheReceiver;
	// Toggles the current time view on each tick so it blinks.
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		public void run() {
			if (currentTimeView != null) {
				int visibility;
				// The visibility is taken from the flag before it flips, so ticks alternate; with
				// the flag starting false, the first tick hides the time and the second shows it
				// again.
				if (currentTimeVisible) {
					visibility = View.VISIBLE;
				} else {
					visibility = View.INVISIBLE;
				}
				currentTimeView.setVisibility(visibility);
				currentTimeVisible = !currentTimeVisible;
			}
		}
	});

	@Override
	public void onNewIntent (Intent intent) {
		if (intent != null) {
			// setIntent makes the new TRACK_INDEX visible to getIntent in a later onStart.
			setIntent(intent);
			com.mivorio.dev430593.app473830.Playlist newPlaylist = Podcast13693_PlaylistManager.getCurrentPlaylist();
			// The current playlist is kept when the manager returns null; an index of -1 shows
			// nothing new.
			if (newPlaylist != null) {
				playlist = newPlaylist;
			}
			int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
			if (trackIndex != -1) {
				showTrack(trackIndex);
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Podcast13693_activity_title);

		// The controls stub is inflated with the episode controls layout; an inflated id of -1
		// (View.NO_ID) leaves the inflated root with the id given in its layout file.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.episode_controls);
			int controls_id = -1;
			stub.setInflatedId(controls_id);
			if (stub.inflate() == null) {
				stub.setVisibility(View.GONE);
			}
		}

		// Navigation widgets
		playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null) {
			playButton.setOnClickListener(playClickListener);
			// The play, pause and buttons views all open the same context menu built by
			// onCreateContextMenu.
			registerForContextMenu(playButton);
		}

		pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null) {
			pauseButton.setOnClickListener(pauseClickListener);
			registerForContextMenu(pauseButton);
		}
		buttonsView = findViewById(R.id.buttons);
		if (buttonsView != null) {
			registerForContextMenu(buttonsView);
		}

		// Resolved once per instance, so showTrack reuses the value.
		if (analyticsId == -1) {
			analyticsId = ActivityIdResolver.resolve(this,  "com.mivorio.dev430593.app473830.Podcast13693");
		}

		if (savedInstanceState != null) {
			// The restored index is kept even with no playlist yet; onStart shows it once the
			// playlist is loaded, and it takes precedence over the launch intent's TRACK_INDEX
			// there.
			currentTrackIndex = savedInstanceState.getInt("Track");
			if (playlist != null && currentTrackIndex != -1) {
				showTrack(currentTrackIndex);
			}
		}

		if (playlist != null && currentTrackIndex == -1) {
			Intent launchIntent = getIntent();
			if (launchIntent != null) {
				int trackIndex = launchIntent.getIntExtra("TRACK_INDEX", -1);
				playlist = Podcast13693_PlaylistManager.getCurrentPlaylist();
				showTrack(trackIndex);
			}
		}

		AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		// Hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// -1 equals 0xFFFFFFFF, so the accent comes from the toolbar theme until a swatch arrives.
		applyAccentColor(-1);
	}

	@Override
	protected String getActivityTitleForAnalytics() {

		return getString(R.string.Podcast13693_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Podcast Episode";
	}

	@Override
	public void onBackPressed() {
		finish();
		super.onBackPressed();
	}

	/**
	 * An item is added only when its id is not already in the menu, so the same id is never added
	 * twice.
	 */
	private static void addMenuItem(ContextMenu contextMenu, int itemId, int itemText) {

		if (contextMenu.findItem(itemId) == null) {
			contextMenu.add(Menu.NONE, itemId, Menu.NONE, itemText);
		}
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {

		super.onCreateContextMenu(menu, v, menuInfo);
		if (menu == null) {
			return;
		}
		menu.setHeaderTitle(R.string.audio_context_menu_title);
		// Nothing beyond the header is added unless both the cache service is bound and a playlist
		// exists. Remote items not yet cached get download, cancel, stream, pause and stop entries
		// by cache state; local or cached items get play, pause and stop; rewind and delete follow
		// for both.
		if (audioCacheService != null && playlist != null) {
			AudioItem audioItem = playlist.getItem(currentTrackIndex);
			if (audioItem != null && audioItem.isRemote() && !audioCacheService.isCached(getCurrentUrl())) {
				// Both download entries also require canDownload, which rejects queued,
				// downloading, downloaded and playing states.
				if (downloadsEnabled) {
					if (canDownload(getCurrentUrl())) {
						addMenuItem(menu, MENUITEM_DOWNLOAD_PLAY, R.string.audio_context_menu_download_and_play);
						addMenuItem(menu, MENUITEM_DOWNLOAD, R.string.audio_context_menu_download);
					}
				}
				if (isQueuedOrDownloading(getCurrentUrl())) {
					addMenuItem(menu, MENUITEM_CANCEL_DOWNLOAD, R.string.audio_context_menu_cancel_download);
				}
				if (canStream(getCurrentUrl())) {
					addMenuItem(menu, MENUITEM_STREAM, R.string.audio_context_menu_stream);
				}
				// Pause needs the service on this track and playing; stop also accepts paused.
				if (isCurrentPlaying() && audioService.isPlaying()) {
					addMenuItem(menu, MENUITEM_PAUSE, R.string.audio_context_menu_pause);
				}
				if (isCurrentPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
					addMenuItem(menu, MENUITEM_STOP, R.string.audio_context_menu_stop);
				}
			} else {
				// With no service bound, isCurrentPlaying is false, so the condition is settled
				// before audioService is touched and Play is added.
				if (audioService == null) {
					if (!isCurrentPlaying() || !audioService.isPlaying()) {
						addMenuItem(menu, MENUITEM_PLAY, R.string.audio_context_menu_play);
					}
				} else {
					if (!isCurrentPlaying() || !audioService.isPlaying()) {
						addMenuItem(menu, MENUITEM_PLAY, R.string.audio_context_menu_play);
					}
					if (isCurrentPlaying() && audioService.isPlaying()) {
						addMenuItem(menu, MENUITEM_PAUSE, R.string.audio_context_menu_pause);
					}
					if (isCurrentPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
						addMenuItem(menu, MENUITEM_STOP, R.string.audio_context_menu_stop);
					}
				}
			}
			// Rewind is offered only after the bar has moved past its start.
			if (seekBar != null && seekBar.getProgress() > 0) {
				addMenuItem(menu, MENUITEM_REWIND, R.string.audio_context_menu_rewind);
			}
			if (audioCacheService.isCached(getCurrentUrl())) {
				addMenuItem(menu, MENUITEM_DELETE, R.string.audio_context_menu_delete);
			}
		}
	}

	/**
	 * True when the service is bound, plays the same playlist and its currentIndex equals the
	 * displayed track; playback state is not checked, so callers add isPlaying or isPaused.
	 */
	private boolean isCurrentPlaying() {

		return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentIndex == currentTrackIndex);
	}

	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {

		Intent intent;
		switch (menuItem.getItemId()) {
		case MENUITEM_STREAM:
			playItem(PlayerType.STREAM);
			break;
		case MENUITEM_PLAY:
			playItem(playMode);
			break;
		case MENUITEM_PAUSE:
			if (isCurrentPlaying()) {
				pausePlayback();
			}
			return true;
		case MENUITEM_DOWNLOAD_PLAY:
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(currentTrackIndex);
				if (audioItem != null) {
					// A fresh request code keeps this pending intent distinct from ones made for
					// other downloads, so one does not replace another.
					int requestCode = RequestCodes.next();
					PendingIntent autoPlayIntent = Podcast13693.buildPendingPlayIntent(this, playlist, currentTrackIndex, audioItem.title, requestCode);
					// The pending intent is handed to the download so the track starts when it
					// completes; without a bound cache service, the same request travels as a
					// DOWNLOAD start command with the AUTOPLAY extras.
					if (audioCacheService != null) {
						audioCacheService.downloadFile(getCurrentUrl(), false, true, autoPlayIntent);
					} else {
						intent = new Intent("com.mivorio.dev430593.app473830.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.mivorio.dev430593.app473830.extra.FROM_URI", getCurrentUrl());
						intent.putExtra("com.mivorio.dev430593.app473830.extra.AUTOPLAY", true);
						intent.putExtra("com.mivorio.dev430593.app473830.extra.AUTOPLAY_INTENT", autoPlayIntent);
						startService(intent);
					}
					break;
				}
			}
			return true;
		case MENUITEM_STOP:
			// Stop is sent only while the service plays this playlist, whichever track it is on.
			if (isPlayingPlaylist()) {
				intent = new Intent("com.mivorio.dev430593.app473830.audio.action.STOP", null, getApplicationContext(), AudioService.class);
				startService(intent);
			}
			return true;
		case MENUITEM_DOWNLOAD:
			if (audioCacheService != null) {
				audioCacheService.download(getCurrentUrl(), false);
			} else {
				intent = new Intent("com.mivorio.dev430593.app473830.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
				intent.putExtra("com.mivorio.dev430593.app473830.extra.FROM_URI", getCurrentUrl());
				intent.putExtra("com.mivorio.dev430593.app473830.extra.AUTOPLAY", false);
				startService(intent);
			}
			return true;
		case MENUITEM_CANCEL_DOWNLOAD:
			if (audioCacheService != null) {
				audioCacheService.cancelDownload(getCurrentUrl());
			}
			return true;
		case MENUITEM_DELETE:
			if (audioCacheService != null) {
				audioCacheService.deleteCachedFile(getCurrentUrl());
			} else {
				intent = new Intent("com.mivorio.dev430593.app473830.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
				intent.putExtra("com.mivorio.dev430593.app473830.extra.FROM_URI", getCurrentUrl());
				startService(intent);
			}
			return true;
		case MENUITEM_REWIND:
			// Seeks the service to 0 and clears the saved position of the service's current item,
			// which may differ from the displayed one; the bar and time are reset only when the
			// displayed track is the one playing.
			if (isPlayingPlaylist()) {
				audioService.seekTo(0);
				if (audioCacheService != null && playlist != null) {
					AudioItem audioItem = playlist.getCurrentItem();
                    if (audioItem != null) {
                        audioCacheService.setProgress(audioItem.uri, 0);
                    }
				}
				SeekBar seekBarView = getSeekBar();
				if (seekBarView != null && isCurrentPlaying()) {
					seekBarView.setProgress(0);
					setCurrentTime("0:00");
				}
			}
			return true;
		default:
			return super.onContextItemSelected(menuItem);
		}
		getActivityTitleForAnalytics(); FirebaseTracker.logEvent("Podcast Episode", "Play", "Podcast13693");
		 
		return true;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_episode_options_menu, menu);
		gotoTrackItem = menu.findItem(R.id.goto_current_track);
		downloadItem = menu.findItem(R.id.download);
		cancelDownloadItem = menu.findItem(R.id.cancel_download);
		deleteItem = menu.findItem(R.id.delete);

		if (shareEnabled) {
			MenuItem shareItem = menu.findItem(R.id.share);
	        if (shareItem != null) {
	            shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
	            if (shareItem != null) {
	                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
	                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
	            }
	        }
		} else {
			menu.removeItem(R.id.share);
		}

		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		Intent intent;
		switch (item.getItemId()) {
		case R.id.goto_current_track:
			if (playlist != null) {
				// A current index of -1 means the playlist has no current track, shown as a toast.
				int currentTrack = playlist.getCurrentIndex();
				if (currentTrack != -1) {
					showTrack(currentTrack);
				} else {
					Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
			return true;
		case R.id.cancel_download:
			if (audioCacheService != null) {
				audioCacheService.cancelDownload(getCurrentUrl());
			}
			return true;
		case R.id.download:
			if (audioCacheService != null) {
				audioCacheService.download(getCurrentUrl(), false);
			} else {
				intent = new Intent("com.mivorio.dev430593.app473830.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
				intent.putExtra("com.mivorio.dev430593.app473830.extra.FROM_URI", getCurrentUrl());
				intent.putExtra("com.mivorio.dev430593.app473830.extra.AUTOPLAY", false);
				startService(intent);
			}
			return true;
		case R.id.delete:
			if (audioCacheService != null) {
				audioCacheService.deleteCachedFile(getCurrentUrl());
			} else {
				intent = new Intent("com.mivorio.dev430593.app473830.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
				intent.putExtra("com.mivorio.dev430593.app473830.extra.FROM_URI", getCurrentUrl());
				startService(intent);
			}
			return true;
		case R.id.rewind:
			if (isPlayingPlaylist()) {
				audioService.seekTo(0);
				if (audioCacheService != null && playlist != null) {
					AudioItem audioItem = playlist.getCurrentItem();
                    if (audioItem != null) {
                    	audioCacheService.setProgress(audioItem.uri, 0);
                    }
				}
				SeekBar seekBarView = getSeekBar();
				if (seekBarView != null && isCurrentPlaying()) {
					seekBarView.setProgress(0);
					setCurrentTime("0:00");
				}
			}
			return true;
		case R.id.preferences:
			intent = new Intent(this, PodcastPreferences.class);
			startActivity(intent);
			return true;
		case R.id.stop:
			if (isPlayingPlaylist()) {
				intent = new Intent("com.mivorio.dev430593.app473830.audio.action.STOP", null, getApplicationContext(), AudioService.class);
				startService(intent);
			}
			return true;
		case R.id.share:
		{
			// Builds "title (artist, album, date) uri" from the fields present; for example title
			// T, artist A and album B give "T (A, B) uri". A date that does not parse is left out,
			// so a title whose only extra is an unparseable date gives "T () uri".
			String shareText = "";
			String activityTitle = getTitle().toString();

			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(currentTrackIndex);
				if (audioItem != null) {
					String itemTitle = audioItem.title;
					String itemArtist = audioItem.artist;
					String itemAlbum = audioItem.album;
					String itemDate = audioItem.date;
					boolean hasArtist = (itemArtist != null && itemArtist.length() > 0);
					boolean hasAlbum = (itemAlbum != null && itemAlbum.length() > 0);
					boolean hasDate = (itemDate != null && itemDate.length() > 0);
					if (hasArtist || hasAlbum || hasDate) {
						itemTitle += " (";
						if (hasArtist) {
							itemTitle += itemArtist;
							if (hasAlbum) {
								itemTitle += ", " + itemAlbum;
							}
							if (hasDate) {
								Date date = DateParser.parse(itemDate);
								if (date != null) {
									itemTitle += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
								}
							}
						} else if (hasAlbum){
							itemTitle += itemAlbum;
							if (hasDate) {
								Date date = DateParser.parse(itemDate);
								if (date != null) {
									itemTitle += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
								}
							}
						} else if (hasDate) {
							Date date = DateParser.parse(itemDate);
							if (date != null) {
								itemTitle += DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
							}
						}
						itemTitle += ")";
					}
					itemTitle += " ";
					itemTitle += audioItem.uri;
					shareText = itemTitle;
				}
				// Once a playlist exists, the window title is replaced by the share text, which
				// stays empty when no item is found at the displayed index.
				activityTitle = shareText;
			}

		    intent = new Intent(android.content.Intent.ACTION_SEND);
		    intent.setType("text/plain");
		    // The chosen text is inserted into the listening_to string resource.
		    intent.putExtra(android.content.Intent.EXTRA_TEXT, getString(R.string.listening_to, activityTitle));
		    break;
		}

		default:
			return super.onOptionsItemSelected(item);
		}
		startActivity(intent);
		return true;
	}

	/**
	 * Ids of the context menu items, all distinct, added by onCreateContextMenu and matched in
	 * onContextItemSelected.
	 */
	private static final int MENUITEM_PLAY = 15;
	private static final int MENUITEM_STREAM = 14;
	private static final int MENUITEM_PAUSE = 16;
	private static final int MENUITEM_STOP = 17;
	private static final int MENUITEM_DOWNLOAD_PLAY = 11;
	private static final int MENUITEM_DOWNLOAD = 12;
	private static final int MENUITEM_CANCEL_DOWNLOAD = 13;
	private static final int MENUITEM_DELETE = 19;
	private static final int MENUITEM_REWIND = 18;

	/**
	 * Looked up lazily; onStop clears the field, so the next call finds the view again.
	 */
	private SeekBar getSeekBar() {

		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		return seekBar;
	}

	@Override
	public void onResume() {

		super.onResume();
	}

	@Override
	public void onPause() {

		super.onPause();
	}

	@Override
	public void onDestroy() {
		// Stops the blink timer so it does not keep ticking after the activity is gone.
		stopBlinking();
		super.onDestroy();
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Read back in onCreate, so a recreated screen returns to the same episode.
		outState.putInt("Track", currentTrackIndex);
	}

	@Override
	public void onStart() {

		super.onStart();
        // The playlist comes from the playlist manager only when none is held yet; a saved index
        // then wins over the intent's TRACK_INDEX.
        if (playlist == null) {
        	playlist = Podcast13693_PlaylistManager.getCurrentPlaylist();
        }
        if (playlist != null) {
        	int trackIndex;
        	if (currentTrackIndex != -1) {
        		trackIndex = currentTrackIndex;
				showTrack(trackIndex);
        	} else {
	        	Intent intent = getIntent();
				if (intent != null) {
					trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
	    			if (trackIndex != -1) {
	    				showTrack(trackIndex);
	    			}
				}
        	}
        }
        // The play mode is re-read on every start, so a change in the preferences screen applies
        // on return.
        playMode = PodcastPreferences.getDefaultPlayMode(this);
		if (!audioBound && !audioBinding) {
	    	audioBinding = true;
	        Intent playIntent = new Intent("com.mivorio.dev430593.app473830.audio.action.START", null, getApplicationContext(), AudioService.class);
			playIntent.putExtra("com.mivorio.dev430593.app473830.extra.PLAYER_TYPE", 2);
	        // The START action carries player type 2; BIND_AUTO_CREATE creates the service if
	        // needed, and audioConnection takes over once it connects.
	        bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheBound && !cacheBinding) {
			cacheBinding = true;
			Intent cacheIntent = new Intent("com.mivorio.dev430593.app473830.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
			// Starting before binding keeps the cache service running after onStop unbinds, as a
			// started service outlives its bindings.
			startService(cacheIntent);
			bindService(cacheIntent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
 		} else {
			// When already bound, the cache files are selected again, as the connection callback
			// does on a first bind.
			if (cacheBound) {
				if (audioCacheService != null) {
					audioCacheService.selectFile("audio_cache.dat");
	                audioCacheService.preload("Podcast13693_cache.dat");
				}
			}
		}
		// The receivers are registered after the binds, and each register method skips a receiver
		// that already exists.
		registerAudioServiceReceiver();
		registerDownloadReceiver();
		registerCacheReceiver();
		updateSeekBar();
	}

	@Override
	public void onStop() {

		super.onStop();
		// Saving is requested while the service reference is still held, before it is cleared
		// below.
		AudioCacheService.requestSave(this, audioCacheService);
		if (audioBound || audioBinding) {
			unbindService(audioConnection);
			audioBound = false;
			audioBinding = false;
	    	audioService = null;
		}
		if (cacheBound || cacheBinding) {
			unbindService(cacheConnection);
			cacheBound = false;
			cacheBinding = false;
			audioCacheService = null;
		}
		if (audioReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if (downloadReceiver != null) {
			localBroadcastManager.unregisterReceiver(downloadReceiver);
			downloadReceiver = null;
		}
		if (cacheReceiver != null) {
			localBroadcastManager.unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}

		// Clearing these cached views forces fresh lookups after the next start.
		statusView = null;
		seekBar = null;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {

		if (gotoTrackItem != null) {
			if (playlist != null && audioService != null) {
				boolean isPlayingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				int currentTrack = playlist.getCurrentIndex();
				gotoTrackItem.setVisible(isPlayingPlaylist && currentTrack != -1 && currentTrack != currentTrackIndex);
			} else {
				gotoTrackItem.setVisible(false);
			}
		}
		if (downloadsEnabled && audioCacheService != null && playlist != null) {
			String currentUrl = getCurrentUrl();
			AudioItem audioItem = playlist.getItem(currentTrackIndex);
			boolean canCacheFile = (audioItem != null && audioItem.isRemote() && !audioCacheService.isCached(currentUrl));
			if (downloadItem != null) {
				downloadItem.setVisible(canCacheFile && canDownload(currentUrl));
			}
			if (cancelDownloadItem != null) {
				cancelDownloadItem.setVisible(canCacheFile && isQueuedOrDownloading(currentUrl));
			}
			if (deleteItem != null) {
				deleteItem.setVisible(audioCacheService.isCached(getCurrentUrl()));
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
	 * True whenever the service plays this playlist, whichever track and state it has.
	 */
	private boolean isPlayingPlaylist() {

		return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
	}

	/**
	 * Compares the playlist's own current index with the displayed track, without consulting the
	 * service.
	 */
	private boolean isCurrentTrack() {

		return (playlist != null && playlist.getCurrentIndex() == currentTrackIndex);
	}

	/**
	 * The field check makes this idempotent, and LocalBroadcastManager delivers only broadcasts
	 * sent within this app's process.
	 */
	private void registerAudioServiceReceiver() {

		if (audioReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev430593.app473830.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev430593.app473830.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev430593.app473830.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev430593.app473830.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev430593.app473830.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				localBroadcastManager.registerReceiver(audioReceiver, filter);
			}
		}
	}

	private void registerDownloadReceiver() {

		if (downloadReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev430593.app473830.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.mivorio.dev430593.app473830.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.mivorio.dev430593.app473830.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev430593.app473830.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			downloadReceiver = new FileDownloaderReceiver();
			if (downloadReceiver != null) {
				localBroadcastManager.registerReceiver(downloadReceiver, filter);
			}
		}
	}

	private void registerCacheReceiver() {

		if (cacheReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev430593.app473830.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("com.mivorio.dev430593.app473830.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("com.mivorio.dev430593.app473830.AudioCache.broadcast.LOADED");
			filter.addAction("com.mivorio.dev430593.app473830.AudioCache.broadcast.DOWNLOADING");
			filter.addAction("com.mivorio.dev430593.app473830.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addAction("com.mivorio.dev430593.app473830.AudioCache.broadcast.DELETED");
			filter.addAction("com.mivorio.dev430593.app473830.AudioCache.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev430593.app473830.AudioCache.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			cacheReceiver = new AudioCacheServiceReceiver();
			if (cacheReceiver != null) {
				localBroadcastManager.registerReceiver(cacheReceiver, filter);
			}
		}
	}

	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();
			if ("com.mivorio.dev430593.app473830.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.STATE");
				int playerType = intent.getIntExtra("com.mivorio.dev430593.app473830.extra.PLAYER_TYPE", 0);
				final AudioItem currentItem = (AudioItem) intent.getParcelableExtra("com.mivorio.dev430593.app473830.extra.CURRENT_ITEM");
				// State changes apply only for player type 2 when the broadcast item is this
				// playlist's current item and that item is the displayed one; any other state
				// change resets the bar, shows Play and starts blinking.
				if (playerType == 2 && playlist != null
						&& currentItem != null && playlist.getCurrentIndex() == currentTrackIndex
						&& currentItem.isSameAs(playlist.getCurrentItem())) {
					// STATE must hold a PlaybackState name, as valueOf throws for a missing or
					// unknown one.
					setPlayControls(AudioService.PlaybackState.valueOf(state) == AudioService.PlaybackState.Playing);
					if (AudioService.PlaybackState.valueOf(state) == AudioService.PlaybackState.Playing) {
						updateSeekBar();
						startBlinking();
						String url = getCurrentUrl();
						// The cache state is shown when one is known, for example DOWNLOADED for a
						// cached file, and PLAYING only when it is NONE.
						CacheState cacheState = statusOrDefault(url, CacheState.PLAYING);
						showStatus(cacheState);
						updateGotoItem();
					} else if (AudioService.PlaybackState.valueOf(state) == AudioService.PlaybackState.Paused) {
						CacheState cacheState = CacheState.PAUSED;
						stopBlinking();
						showStatus(cacheState);
					} else if (AudioService.PlaybackState.valueOf(state) == AudioService.PlaybackState.Stopped) {
						resetProgress();
						startBlinking();
						String url = getCurrentUrl();
						CacheState defaultState = CacheState.STOPPED;
						CacheState newState = statusOrDefault(url, defaultState);
						showStatus(newState);
					} else if (AudioService.PlaybackState.valueOf(state) == AudioService.PlaybackState.Preparing) {
						startBlinking();
						if (playlist != null) {
							AudioItem audioItem = playlist.getItem(currentTrackIndex);
							if (audioItem != null && audioItem.isRemote()
									&& (audioCacheService == null || !audioCacheService.isCached(audioItem.uri))) {
								setStatusText(getString(R.string.buffering));
							}
						}
					}
				} else {
					resetProgress();
					setPlayControls(false);
					startBlinking();
				}
			} else if ("com.mivorio.dev430593.app473830.broadcast.POSITION_CHANGED".equals(action)) {
				String file = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.FILE");
				// Positions are applied only for the displayed item's URI, and each is saved to
				// the cache so the next visit restores it.
				if (isCurrentFile(file)) {
					int position = intent.getIntExtra("com.mivorio.dev430593.app473830.extra.SEEK_POSITION", 0);
					SeekBar seekBarView = getSeekBar();
					if (seekBarView != null) {
						seekBarView.setProgress(position);
						String s = TimeFormatter.formatTime(position);
						setCurrentTime(s);
					}
					if (audioCacheService != null) {
						audioCacheService.setProgress(file, position);
					}
				}
			} else if ("com.mivorio.dev430593.app473830.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// Nothing to update for now-playing text changes.
			} else if ("com.mivorio.dev430593.app473830.broadcast.TRACK_CHANGED".equals(action)) {
				int newTrackIndex = intent.getIntExtra("com.mivorio.dev430593.app473830.extra.TRACK_INDEX", -1);
				// The screen follows the service to a new track only while the service plays this
				// playlist.
				if (newTrackIndex != currentTrackIndex && isPlayingPlaylist()) {
					showTrack(newTrackIndex);
				}
			} else if ("com.mivorio.dev430593.app473830.broadcast.ERROR".equals(action)) {
				if (audioService != null) {
					showStatus(CacheState.ERROR);
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();
			if ("com.mivorio.dev430593.app473830.AudioCache.broadcast.LOADED".equals(action)) {
				String fileName = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.FILENAME");
				// Either cache file selected in onStart can finish loading, and each one can
				// change which items are cached.
				if (fileName != null && (fileName.equals("audio_cache.dat") || fileName.equals("Podcast13693_cache.dat"))) {
					updateMenuItems();
				}
			} else if ("com.mivorio.dev430593.app473830.AudioCache.broadcast.DOWNLOADING".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUrl())) {
					updateMenuItems();
				}
			} else if ("com.mivorio.dev430593.app473830.AudioCache.broadcast.DOWNLOADED".equals(action)
					|| "com.mivorio.dev430593.app473830.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUrl())) {
					hideDownloadProgress();
					updateMenuItems();
					showStatus(CacheState.DOWNLOADED);
					if (audioCacheService != null && playlist != null) {
						// -1 marks that this track is not playing; when it is, the current
						// position is saved together with the DOWNLOADED state so it is not lost.
						int progress = -1;
						if (audioService != null && isCurrentPlaying()) {
							progress = audioService.getPosition();
						}
						if (progress != -1) {
							audioCacheService.setProgressState(fromUri, progress, CacheState.DOWNLOADED);
						} else {
							audioCacheService.setState(fromUri, CacheState.DOWNLOADED);
						}
					}
				}
			} else if ("com.mivorio.dev430593.app473830.AudioCache.broadcast.DELETED".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUrl())) {
					setStatusText(context.getString(R.string.status_deleted));
					if (handler != null) {
						// The "deleted" text stays for 4500 ms, then is replaced by the live
						// state: playing, paused or else the cache state.
						handler.postDelayed(new Runnable() {
							public void run() {
								if (audioService != null) {
									if (audioService.isPlaying()) {
										showStatus(CacheState.PLAYING);
									} else if (audioService.isPaused()) {
										showStatus(CacheState.PAUSED);
									} else if (audioCacheService != null) {
										showStatus(audioCacheService.getState(getCurrentUrl()));
									}
								} else {
									if (audioCacheService != null) {
										showStatus(audioCacheService.getState(getCurrentUrl()));
									}
								}
								updateMenuItems();
							}
						}, 4500);
					}
					Toast.makeText(Podcast13693_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
				}
			} else if ("com.mivorio.dev430593.app473830.AudioCache.broadcast.CANCELLED".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUrl())) {
					showStatus(CacheState.CANCELLED);
					updateMenuItems();
				}
			} else if ("com.mivorio.dev430593.app473830.AudioCache.broadcast.ERROR".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUrl())) {
					String errorMessage = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.ERROR_MESSAGE");
					if (errorMessage != null && errorMessage.length() > 0) {
						setStatusText(context.getString(R.string.error_message, errorMessage));
					} else {
						showStatus(CacheState.ERROR);
					}
					updateMenuItems();
				}
			} else if ("com.mivorio.dev430593.app473830.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				String item = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.FILE");
				if (item != null && item.length() > 0 && item.equals(getCurrentUrl())) {
					String status = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.STATUS");
					if (status != null) {
						// STATUS must hold a CacheState name, as valueOf throws for an unknown
						// one.
						CacheState state = CacheState.valueOf(status);
						showStatus(state);
						updateMenuItems();
					}
				}
			}
		}
	}

	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();
			if ("com.mivorio.dev430593.app473830.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String item = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.FROM_URI");
				if (item != null && item.length() > 0) {
					if (item.equals(getCurrentUrl())) {
						long progress = intent.getLongExtra("com.mivorio.dev430593.app473830.extra.PROGRESS_BYTES", 0);
						long filesize = intent.getLongExtra("com.mivorio.dev430593.app473830.extra.TOTAL_BYTES", 0);
						// A total of 0 or less means the size is unknown, so only the byte count
						// is shown and the bar is left as it is.
						if (filesize > 0) {
							setStatusText(TimeFormatter.formatProgress(context, progress, filesize, context.getString(R.string.downloading_x_of_y_bytesize)));
							int progressKb = TimeFormatter.toProgressUnits(progress);
							int filesizeKb = TimeFormatter.toProgressUnits(filesize);
							if (downloadProgress == null) {
								downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
							}
							if (downloadProgress != null) {
								// The bar works in kilobytes from TimeFormatter.toProgressUnits,
								// and it hides once progress reaches the total.
								downloadProgress.setMax(filesizeKb);
								downloadProgress.setProgress(progressKb);
								downloadProgress.setVisibility((progressKb < filesizeKb) ? View.VISIBLE : View.GONE);
							}
						} else {
							setStatusText(TimeFormatter.formatProgress(context, progress, context.getString(R.string.downloading_x_bytesize)));
						}
						// Called on every progress tick, but updateMenuItems invalidates the menu
						// only when a visibility changes.
						updateMenuItems();
					}
				}
			} else if ("com.mivorio.dev430593.app473830.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String item = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.FROM_URI");
				if (item != null && item.length() > 0 && item.equals(getCurrentUrl())) {
					showStatus(CacheState.CANCELLED);
					hideDownloadProgress();
					updateMenuItems();
				}
			} else if ("com.mivorio.dev430593.app473830.FileDownloader.broadcast.ERROR".equals(action)) {
				String item = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.FROM_URI");
				if (item != null && item.length() > 0 && item.equals(getCurrentUrl())) {
					String errorMessage = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.ERROR_MESSAGE");
					if (errorMessage != null && errorMessage.length() > 0) {
						setStatusText(context.getString(R.string.error_message, errorMessage));
					} else {
						showStatus(CacheState.ERROR);
					}
					hideDownloadProgress();
					updateMenuItems();
				}
			}
		}
	}

	private void hideDownloadProgress() {

		// Looked up lazily, as the progress handler also does.
		if (downloadProgress == null) {
			downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
		}
		if (downloadProgress != null) {
			downloadProgress.setVisibility(View.GONE);
		}
	}

	protected void setCurrentTime(String currentTime) {

		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(currentTime);
		}
	}

	protected void setTotalTime(String totalTime) {

		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(totalTime);
		}
	}

	/**
	 * Swaps the play and pause buttons and retargets the buttons area, so tapping it pauses while
	 * playing and plays otherwise.
	 */
	protected void setPlayControls(boolean isPlaying) {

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

	protected void startBlinking() {

		// Blinking starts only once the time view has been found, which setCurrentTime does; the
		// view is made visible at the start of the cycle.
		if (blinkTimer != null) {
			if (currentTimeView != null) {
				blinkTimer.start();
				currentTimeView.setVisibility(View.VISIBLE);
			}
		}
	}

	protected void stopBlinking() {

		// Leaves the time view visible whichever phase the blink was in.
		if (blinkTimer != null) {
			blinkTimer.stop();
		}
		if (currentTimeView != null) {
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	protected void showStatus(CacheState state) {

		if (statusView == null) {
			statusView = (TextView) findViewById(R.id.status_text);
		}
		if (statusView != null) {
			// STOPPED and READY show no text; every other state shows its own label.
			if (state == CacheState.STOPPED || state == CacheState.READY) {
				statusView.setText("");
			} else {
				statusView.setText(state.getLabel(this));
			}
		}
	}

	protected void setStatusText(String text) {

		if (statusView == null) {
			statusView = (TextView) findViewById(R.id.status_text);
		}
		if (statusView != null) {
			statusView.setText(text);
		}
	}

	protected void resetProgress() {

		SeekBar seekBarView = getSeekBar();
		if (seekBarView != null) {
			seekBarView.setProgress(0);
		}
		setCurrentTime("0:00");
	}

	/**
	 * Polls the service once a second while it plays; when it pauses or stops, or once onStop
	 * clears seekBar, the loop stops rescheduling. The bar is updated only when the service is on
	 * the displayed track, but polling continues while it plays another one.
	 */
	private Runnable positionUpdater = new Runnable() {
		public void run() {
			if (seekBar != null && audioService != null && (audioService.isPlaying() || audioService.isPaused())) {
				if (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentIndex == currentTrackIndex) {
					int position = audioService.getPosition();
					if (position > 0) {
						seekBar.setProgress(position);
						String s = TimeFormatter.formatTime(position);
						setCurrentTime(s);
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
				if (audioService.isPlaying()) {
					seekBar.postDelayed(positionUpdater, 1000);
				}
			}
		}
	};

	private void updateSeekBar() {

		// The bar is looked up again on every call, which also refreshes the field after onStop.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null && audioService != null) {
			boolean isCurrentPlaylist = (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
			boolean isCurrentTrack = (audioService.currentIndex == currentTrackIndex);
			boolean isPlayingCurrentTrack = (isCurrentPlaylist && isCurrentTrack);
			// When the service is prepared on this track, the bar spans its duration and shows its
			// position; otherwise it shows the position saved in the cache, or 0.
			if (audioService.isPrepared() && isPlayingCurrentTrack) {
				seekBar.setMax(audioService.getDuration());
				int position = audioService.getPosition();
				if (position > 0) {
					seekBar.setProgress(position);
					String s = TimeFormatter.formatTime(position);
					setCurrentTime(s);
				} else {
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}
				int duration = audioService.getDuration();
				if (duration > 0) {
					setTotalTime(TimeFormatter.formatTime(duration));
				} else {
					setTotalTime("0:00");
				}
				if (audioService.isPlaying()) {
					// Starts the polling loop only while the service is actually playing.
					seekBar.postDelayed(positionUpdater, 1000);
				}
			} else {
				AudioItem audioItem = null;
				if (playlist != null) {
					audioItem = playlist.getItem(currentTrackIndex);
				}
				if (audioCacheService != null && audioItem != null) {
					int position = audioCacheService.getProgress(audioItem.uri);
					if (position > 0) {
						seekBar.setProgress(position);
						String s = TimeFormatter.formatTime(position);
						setCurrentTime(s);
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				} else {
					seekBar.setProgress(0);
				}
			}
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					// A drag seeks the service only when it is on this track; otherwise the
					// position is just shown and saved, and getSeekPosition passes it on the next
					// play.
					if (fromUser && audioService != null) {
						boolean isCurrentPlaylist = (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
						boolean isCurrentTrack = (audioService.currentIndex == currentTrackIndex);
						boolean isPlayingCurrentTrack = (isCurrentPlaylist && isCurrentTrack);
						if (isPlayingCurrentTrack) {
							audioService.seekTo(progress);
						}
						String s = TimeFormatter.formatTime(progress);
						setCurrentTime(s);
						if (audioCacheService != null) {
							audioCacheService.setProgress(getCurrentUrl(), progress);
						}
					}
				}
				public void onStartTrackingTouch(SeekBar seekBar) {
				}
				public void onStopTrackingTouch(SeekBar seekBar) {
				}
			});
			// The pause button is shown only while the service plays this very track.
			setPlayControls(audioService.isPlaying() && isPlayingCurrentTrack);
		}
	}

	private boolean isCurrentFile(String file) {

		return (file != null && file.length() > 0 && file.equals(getCurrentUrl()));
	}

	/**
	 * False while the cache service is unbound; otherwise true unless the URI is queued,
	 * downloading, downloaded or playing, so a URI in state NONE can be downloaded.
	 */
	boolean canDownload(String url) {

		if (audioCacheService == null) {
			return false;
		}
		CacheState state = audioCacheService.getState(url);
        return !(state == CacheState.QUEUED || state == CacheState.DOWNLOADING || state == CacheState.DOWNLOADED
                || state == CacheState.PLAYING);
    }

	/**
	 * False while unbound; otherwise false for streaming, downloading, downloaded, playing or
	 * paused, so an idle or queued URI can be streamed.
	 */
	boolean canStream(String url) {

		if (audioCacheService == null) {
			return false;
		}
		CacheState state = audioCacheService.getState(url);
        return !(state == CacheState.STREAMING || state == CacheState.DOWNLOADING || state == CacheState.DOWNLOADED
                || state == CacheState.PLAYING || state == CacheState.PAUSED);
    }

	boolean isQueuedOrDownloading(String url) {

		if (audioCacheService == null) {
			return false;
		}
		CacheState state = audioCacheService.getState(url);
		return (state == CacheState.QUEUED || state == CacheState.DOWNLOADING);
	}

	boolean isDownloading(String url) {

		if (audioCacheService == null) {
			return false;
		}
		CacheState state = audioCacheService.getState(url);
		return (state == CacheState.DOWNLOADING);
	}

	private void updateStatus(String url) {

		if (audioCacheService != null) {
			CacheState state = audioCacheService.getState(url);
			showStatus(state);
		}
	}

	/**
	 * Computes each item's visibility as onPrepareOptionsMenu does and rebuilds the menu only when
	 * one actually changed, so it can run on every broadcast.
	 */
	private void updateMenuItems() {

		boolean dirty = false;
		if (audioCacheService != null && playlist != null) {
			String currentUrl = getCurrentUrl();
			AudioItem audioItem = playlist.getItem(currentTrackIndex);

			// Only a remote item that is not yet cached can be downloaded or cancelled.
			boolean canCacheFile = (audioItem != null) && (audioItem.isRemote() && !audioCacheService.isCached(currentUrl));
			if (downloadItem != null) {
				boolean wasVisible = downloadItem.isVisible();
				boolean visible = (canCacheFile && canDownload(currentUrl));
				if (wasVisible != visible) {
					downloadItem.setVisible(visible);
					dirty = true;
				}
			}
			if (cancelDownloadItem != null) {
				boolean wasVisible = cancelDownloadItem.isVisible();
				boolean visible = (canCacheFile && isQueuedOrDownloading(currentUrl));
				if (wasVisible != visible) {
					cancelDownloadItem.setVisible(visible);
					dirty = true;
				}
			}
			if (deleteItem != null) {
				boolean wasVisible = deleteItem.isVisible();
				boolean visible = audioCacheService.isCached(getCurrentUrl());
				if (wasVisible != visible) {
					deleteItem.setVisible(visible);
					dirty = true;
				}
			}
		} else {
			if (downloadItem != null) {
				if (downloadItem.isVisible()) {
					downloadItem.setVisible(false);
					dirty = true;
				}
			}
			if (cancelDownloadItem != null) {
				if (cancelDownloadItem.isVisible()) {
					cancelDownloadItem.setVisible(false);
					dirty = true;
				}
			}
			if (deleteItem != null) {
				if (deleteItem.isVisible()) {
					deleteItem.setVisible(false);
					dirty = true;
				}
			}
		}
		if (dirty) {
			supportInvalidateOptionsMenu();
		}
	}

	/**
	 * Returns the cache state unless it is NONE or the service is unbound, in which case the
	 * default is returned; e.g. NONE with default STOPPED gives STOPPED.
	 */
	private CacheState statusOrDefault(String url, CacheState defaultState) {

		CacheState state = CacheState.NONE;
		if (audioCacheService != null) {
			state = audioCacheService.getState(url);
		}

		return (state != CacheState.NONE) ? state : defaultState;
	}

	/**
	 * A saved position above 0 is shown on the bar; otherwise the bar returns to the start.
	 */
	private void restoreCacheProgress(String url) {

        if (audioCacheService != null) {
            int position = audioCacheService.getProgress(url);
            if (position > 0) {
            	SeekBar seekBarView = getSeekBar();
            	if (seekBarView != null) {
            		seekBar.setProgress(position);
            		String s = TimeFormatter.formatTime(position);
            		setCurrentTime(s);
            	}
            } else {
            	resetProgress();
            }
        }
	}

	private void updateGotoItem() {

		if (gotoTrackItem != null) {
			boolean wasVisible = gotoTrackItem.isVisible();
			// Shown only when the service plays this playlist and the playlist's current track is
			// not the displayed one.
			boolean isVisible = (audioService != null && currentTrackIndex != -1 && isPlayingPlaylist() && !isCurrentTrack());
			if (wasVisible != isVisible) {
				gotoTrackItem.setVisible(isVisible);
				supportInvalidateOptionsMenu();
			}
		}
	}

	/**
	 * Ignored when there is no playlist or no item at the index, so currentTrackIndex keeps its
	 * old value.
	 */
	protected void showTrack(int trackIndex) {
		if (playlist != null) {
			AudioItem audioItem = playlist.getItem(trackIndex);
			if (audioItem != null) {
				currentTrackIndex = trackIndex;
				String title = audioItem.title;
				String description = audioItem.description;
				String date = "";
				if (audioItem.date != null && audioItem.date.length() > 0) {
					Date postDate = DateParser.parse(audioItem.date);
					Date now = new Date();
					if (postDate != null) {
						// A parsed date is shown relative to now, in steps of at least a minute; a
						// date that does not parse is shown as it stands.
						date = DateUtils.getRelativeTimeSpanString(postDate.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
					} else {
						date = audioItem.date;
					}
				}

			    TextView textView = (TextView) findViewById(R.id.title_text);
			    if (textView != null) {
			    	textView.setText(title);
			    }

			    TextView trackText = (TextView) findViewById(R.id.track_text);
			    if (currentTrackIndex != -1 && playlist != null) {
			    	// The indicator counts from 1: index 0 in a 12-item list shows "1 of 12".
			    	String trackIndicator = getString(R.string.x_of_y, currentTrackIndex + 1, playlist.size());
			    	if (trackText != null) {
			    		trackText.setText(trackIndicator);
			    		trackText.setVisibility(View.VISIBLE);
			    	}
			    } else {
			    	if (trackText != null) {
			    		trackText.setVisibility(View.GONE);
			    	}
			    }

			    textView = (TextView) findViewById(R.id.date_text);
			    if (date != null && date.length() > 0) {
			    	if (textView != null) {
			    		textView.setText(date);
			    		textView.setVisibility(View.VISIBLE);
			    	}
			    } else {
			    	if (textView != null) {
			    		textView.setVisibility(View.GONE);
			    	}
			    }

				textView = (TextView) findViewById(R.id.description_text);
			    if (textView != null) {
			    	if (description == null) {
			    		description = getString(R.string.no_description);
			    	}
			    	textView.setText(description);
			    }

			    TextView artistHeading = (TextView) findViewById(R.id.artist_heading);
			    View artistLine = findViewById(R.id.artist_line);
				TextView artistText = (TextView) findViewById(R.id.artist_text);

				String artist = audioItem.artist;

			    if (artist != null && artist.length() > 0) {
			    	if (artistHeading != null) {
			    		artistHeading.setVisibility(View.VISIBLE);
			    	}
			    	if (artistLine != null) {
			    		artistLine.setVisibility(View.VISIBLE);
			    	}
			    	if (artistText != null) {
			    		artistText.setText(artist);
			    		artistText.setVisibility(View.VISIBLE);
			    	}
			    } else {
			    	if (artistHeading != null) {
			    		artistHeading.setVisibility(View.GONE);
			    	}
			    	if (artistLine != null) {
			    		artistLine.setVisibility(View.GONE);
			    	}
			    	if (artistText != null) {
			    		artistText.setVisibility(View.GONE);
			    	}
			    }

				updateStatus(audioItem.uri);
				CacheState cacheState = getCacheStatus(audioItem.uri);
				// The download bar stays visible only while this item is downloading.
				if (cacheState != CacheState.DOWNLOADING) {
					hideDownloadProgress();
				}
				if (audioItem.duration > 0) {
					String s = TimeFormatter.formatDuration(audioItem.duration);
					setTotalTime(s);
					SeekBar seekBarView = getSeekBar();
					if (seekBarView != null) {
						// The duration is scaled by 1000 for the bar's maximum; a duration of 90
						// gives 90000.
						seekBarView.setMax(audioItem.duration * 1000);
					}
				}
			    // After the views, the saved position, goto item, menus and playback controls are
			    // brought in line with the services.
			    restoreCacheProgress(audioItem.uri);
				updateGotoItem();
				updateMenuItems();
				syncWithService();
				getActivityTitleForAnalytics();
				FirebaseTracker.logEvent("Podcast (" + ActivityIdResolver.getName(this, analyticsId) + ")", "Show Track", title);
			}
		}
	}

	private CacheState getCacheStatus(String url) {

		CacheState cacheState = CacheState.NONE;
		if (audioCacheService != null) {
			cacheState = audioCacheService.getState(url);
		}

		return cacheState;
	}

	private String getCurrentUrl() {

		// Returns an empty string when there is no playlist or item; the receivers require a
		// non-empty URI, so an empty one never matches a broadcast.
		String url = "";
		if (playlist != null) {
			AudioItem audioItem = playlist.getItem(currentTrackIndex);
			if (audioItem != null) {
				url = audioItem.uri;
			}
		}

		return url;
	}

	private void syncWithService() {
		// When the service is on another track, this one shows Play and a blinking time; otherwise
		// the Playing, Paused, Stopped and Preparing states are handled as AudioServiceReceiver
		// does.
		if (audioService != null && !isCurrentPlaying()) {
			setPlayControls(false);
			startBlinking();
		} else if (audioService != null) {
			setPlayControls(audioService.isPlaying());
			AudioService.PlaybackState state = audioService.getState();
			String url = null;
			if (state == AudioService.PlaybackState.Playing) {
				updateSeekBar();
				startBlinking();
				url = getCurrentUrl();
				CacheState cacheState = statusOrDefault(url, CacheState.PLAYING);
				showStatus(cacheState);
			} else if (state == AudioService.PlaybackState.Paused) {
				CacheState cacheState = CacheState.PAUSED;
				stopBlinking();
				showStatus(cacheState);
			} else if (state == AudioService.PlaybackState.Stopped) {
				resetProgress();
				startBlinking();
				url = getCurrentUrl();
				CacheState defaultState = CacheState.STOPPED;
				CacheState newState = statusOrDefault(url, defaultState);
				showStatus(newState);
			} else if (state == AudioService.PlaybackState.Preparing) {
				startBlinking();
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(currentTrackIndex);
					if (audioItem != null && audioItem.isRemote() && (audioCacheService == null || !audioCacheService.isCached(audioItem.uri))) {
						setStatusText(getString(R.string.buffering));
					}
				}
			}
		}
	}

	/**
	 * Three paths: local files, assets and live streams play at once; cached remote items play
	 * from the cache; uncached remote items stream in STREAM mode or are otherwise queued for
	 * download.
	 */
	void playItem(PlayerType playerType) {

		// The index must be valid; the playlist is installed in the service and marked active
		// before any PLAY command is sent.
		if (playlist != null && playlist.isValidIndex(currentTrackIndex)) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 2;
				audioService.setActive(true);
			}
			AudioItem audioItem = playlist.getItem(currentTrackIndex);
			if (audioItem != null) {
				if (audioItem.isLocalFile() || audioItem.isAsset() || audioItem.type.isLiveStream()) {
					Intent playIntent = new Intent("com.mivorio.dev430593.app473830.audio.action.PLAY", null, getApplicationContext(), AudioService.class);

					playIntent.putExtra("com.mivorio.dev430593.app473830.extra.TRACK_INDEX", currentTrackIndex);
					playIntent.putExtra("com.mivorio.dev430593.app473830.extra.PLAYER_TYPE", 2);
					// The start position comes from the seek bar, which may hold a restored or
					// dragged position, and is saved to the cache as well.
					int seekTo = getSeekPosition();
					playIntent.putExtra("com.mivorio.dev430593.app473830.extra.SEEK_TO", seekTo);
					if (audioCacheService != null) {
						audioCacheService.setProgress(audioItem.uri, seekTo);
					}
					CacheState status = CacheState.PLAYING;
					showStatus(status);

					startAndBindAudio(playIntent);
				} else if (!audioItem.type.isLiveStream() && audioItem.isRemote()) {
					if (audioCacheService != null) {
						if (audioCacheService.isCached(audioItem.uri)) {
							Intent playIntent = new Intent("com.mivorio.dev430593.app473830.audio.action.PLAY", null, getApplicationContext(), AudioService.class);

							playIntent.putExtra("com.mivorio.dev430593.app473830.extra.TRACK_INDEX", currentTrackIndex);
							playIntent.putExtra("com.mivorio.dev430593.app473830.extra.PLAYER_TYPE", 2);
				        	int seekTo = getSeekPosition();
				        	playIntent.putExtra("com.mivorio.dev430593.app473830.extra.SEEK_TO", seekTo);
							audioCacheService.setProgress(audioItem.uri, seekTo);
							CacheState status = CacheState.PLAYING;
				            // A cached item is labelled STREAMING only when the service is already
				            // streaming this same file; otherwise PLAYING.
				            if (audioService == null || !isCurrentFile(audioService.getCurrentItem().uri) 
				            		|| !audioService.isStreaming()) {
				                status = CacheState.PLAYING;
				            } else {
				                status = CacheState.STREAMING;
				            }
							showStatus(status);
							startAndBindAudio(playIntent);
						} else {
							if (playerType == PlayerType.STREAM) {
								Intent playIntent = new Intent("com.mivorio.dev430593.app473830.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
								playIntent.putExtra("com.mivorio.dev430593.app473830.extra.TRACK_INDEX", currentTrackIndex);
								playIntent.putExtra("com.mivorio.dev430593.app473830.extra.PLAYER_TYPE", 2);
					        	int seekTo = getSeekPosition();
					        	playIntent.putExtra("com.mivorio.dev430593.app473830.extra.SEEK_TO", seekTo);
								audioCacheService.setProgress(audioItem.uri, seekTo);
								CacheState status = CacheState.STREAMING;
					            // An uncached stream is labelled PLAYING only when the service is
					            // already playing this same file from the cache.
					            if (audioService == null || !isCurrentFile(audioService.getCurrentItem().uri)
					            		|| !audioService.isPlayingFromCache()) {
					                status = CacheState.STREAMING;
					            } else {
					                status = CacheState.PLAYING;
					            }
								showStatus(status);
								startAndBindAudio(playIntent);
							} else {
								// Outside STREAM mode an uncached item is queued for download
								// instead, if canDownload allows it and external storage is
								// available; a false return from download is reported with a
								// toast.
								if (canDownload(audioItem.uri)) {
									String fromUri = audioItem.uri;
									if (fromUri != null && fromUri.length() > 0) {
										if (StorageUtils.isExternalStorageAvailable()) {
								        	int seekTo = getSeekPosition();
											audioCacheService.setProgress(audioItem.uri, seekTo);
											if (!audioCacheService.download(fromUri, true)) {
												Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
											}
										} else {
											Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
										}
									}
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

	/**
	 * Binds only when not yet bound and sets audioBinding so onStop unbinds; when already bound no
	 * connection callback follows, so the seek bar is refreshed directly.
	 */
	protected void startAndBindAudio(Intent playIntent) {
		startService(playIntent);
		if (!audioBound) {
	    	audioBinding = true;
			bindService(playIntent, audioConnection, BIND_AUTO_CREATE);
		} else {
			updateSeekBar();
		}
	}

	int getSeekPosition() {

		// Falls back to 0 when the bar cannot be found.
		int seekTo = 0;
		SeekBar seekBarView = getSeekBar();
		if (seekBarView != null) {
			seekTo = seekBarView.getProgress();
		}
		return seekTo;
	}

	void pausePlayback() {

		// Only when the service is on the displayed track; the cache records PAUSED before the
		// PAUSE command is sent.
		if (audioService != null && isCurrentPlaying()) {
			if (audioCacheService != null) {
				audioCacheService.setState(getCurrentUrl(), CacheState.PAUSED);
			}
			startService(new Intent("com.mivorio.dev430593.app473830.audio.action.PAUSE", null, getApplicationContext(), AudioService.class));
		}
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		// The banner is loaded again when the delayed ad load arrives, as it was in onCreate.
		AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

}
