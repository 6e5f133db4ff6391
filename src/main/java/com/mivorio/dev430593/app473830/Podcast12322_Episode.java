/*
 * Displays one episode from the current podcast playlist and lets the user play, pause, seek,
 * stream, download, cancel, delete and share it. In onStart the activity binds to AudioService and
 * AudioCacheService and registers three local broadcast receivers. onStop unbinds both services
 * and unregisters the receivers, so the service references and the receivers are live only between
 * those two callbacks. User actions go to the services as direct calls when a binding exists, or
 * as action intents through startService when it does not. The screen is then updated from
 * broadcasts about playback state, position, track changes, download progress and cache status.
 * The fields playlist and trackIndex name the shown track and are read by every handler; most
 * checks compare them with the service's playlist and currentIndex to decide whether the audio
 * being played is this screen's track.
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

/**
 * Shows a single podcast episode with its playback and download controls.
 */
public class Podcast12322_Episode extends MivorioActivity
{
	//-----------------------------------------------------------------------------------------------------------------
	// Member variables
	//-----------------------------------------------------------------------------------------------------------------

    private static boolean downloadsAllowed;
    /**
     * Shared by every instance of the activity; isParentReachable passes it this activity and the
     * key "material".
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    /**
     * Stays -1 until onCreate resolves it. showTrack passes it to ActivityIdResolver.getName to
     * label its analytics event.
     */
    int activityId = -1;
    
    private AudioService audioService;
	/**
	 * The playlist being shown. When the audio service connects and already holds the same
	 * playlist, this field is replaced by the service's instance, so both sides then read the same
	 * current index.
	 */
	private Playlist playlist;
	/**
	 * Index of the shown track in playlist, or -1 when none is shown. Only showTrack assigns it
	 * after construction, apart from the restore in onCreate, and onSaveInstanceState stores it
	 * under "Track".
	 */
	private int trackIndex = -1;
    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheService cacheService;
    private AudioCacheServiceReceiver cacheReceiver;
    private MenuItem gotoTrackItem;
    private MenuItem cancelDownloadItem;
    private int swatchColor;
    private int accentColor = 0xDFFFFFFF;

    private MenuItem downloadItem;
    private TextView timeCurrent;
    private SeekBar seekBar;
    /**
     * serviceBound turns true only in onServiceConnected. serviceBinding turns true as soon as
     * bindService is called, so a second onStart does not bind twice, and onStop still unbinds a
     * connection whose callback has not arrived yet.
     */
    private boolean serviceBound;
    private boolean serviceBinding;
    private TextView statusText;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private View buttonsLayout;
    /**
     * Flipped on each blinker tick to alternate the current-time label between visible and
     * invisible.
     */
    private boolean blinkVisible;
    private boolean cacheBound;
    private TextView timeTotal;
    private ProgressBar downloadProgress;

    private MenuItem deleteItem;
    private boolean showShareItem = false;

    // Play mode used by the play button, loaded from the preferences in onStart()
    private PlayerType playMode = PlayerType.STREAM;
    /**
     * Set when the cache service has been started and a bind requested. Together with cacheBound
     * it decides whether onStop must call unbindService for cacheConnection.
     */
    private boolean cacheStarted;
    
    /**
     * Created with no Looper argument, so it posts to the thread that built the activity. The
     * DELETED handler uses it to restore the status line after a delay.
     */
    private final Handler handler = new Handler();

    //-----------------------------------------------------------------------------------------------------------------
    // Properties
    //-----------------------------------------------------------------------------------------------------------------

    /**
     * Gets the SeekBar (lazy-loaded).
     */
    private SeekBar getSeekBar() {
        // The view is looked up once and then cached. onStop clears the field, so the first call
        // after a restart finds the view again.
        if (seekBar == null)
            seekBar = findViewById(R.id.seekbar);
        return seekBar;
    }

	//-----------------------------------------------------------------------------------------------------------------
	// Protected methods
	//-----------------------------------------------------------------------------------------------------------------
	
    @Override
    public String[] getParentClassNamesArray()
    {
    	return getResources().getStringArray(R.array.activity_000_classes);
    }

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void onToolbarSwatchReady(int swatchColour, int textColour) {
		// A swatch of -1 means no colour is available. In that case the backgrounds keep their
		// layout colours, but the accent colour is still applied below.
		if (swatchColour != -1) {
			swatchColor = swatchColour;

			LinearLayout layout = findViewById(R.id.music_controls);
			if (layout != null)
				layout.setBackgroundColor(swatchColour);

			// Episode header
			LinearLayout header = findViewById(R.id.episode_header);
			if (header != null)
				header.setBackgroundColor(swatchColour);

			// Do not recolor the description area
		}
		// Called on every swatch callback. A text colour of -1 makes applyAccentColor fall back to
		// the toolbar theme.
		applyAccentColor(textColour);
	}

	//-----------------------------------------------------------------------------------------------------------------
	// Public methods
	//-----------------------------------------------------------------------------------------------------------------

	/* 
	 * Window lifecycle
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
        super.onCreate(savedInstanceState);
        
        // This manager is used for every receiver registered in onStart and unregistered in
        // onStop.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        
        // Set title
        setToolbarTitle(R.string.Podcast12322_activity_title);

		// Mount and inflate controls
		ViewStub stub = findViewById(R.id.music_controls);
		// The stub is swapped for the episode_controls layout. With View.NO_ID as the inflated id,
		// the inflated root keeps the id given in that layout.
		if (stub != null) {
			stub.setLayoutResource(R.layout.episode_controls);
			stub.setInflatedId(View.NO_ID);
			if (stub.inflate() == null)
				stub.setVisibility(View.GONE);
		}

		// Both buttons get a click listener and a long-press context menu. The click listener on
		// buttonsLayout is set later by updatePlayPauseButtons, which switches it between play and
		// pause.
		playButton = findViewById(R.id.play);
		if (playButton != null) {
			playButton.setOnClickListener(playClickListener);
			registerForContextMenu(playButton);
		}

		pauseButton = findViewById(R.id.pause);
		if (pauseButton != null) {
			pauseButton.setOnClickListener(pauseClickListener);
			registerForContextMenu(pauseButton);
		}

		buttonsLayout = findViewById(R.id.buttons);
		if (buttonsLayout != null)
			registerForContextMenu(buttonsLayout);
        
        // The id is resolved only once per instance; a later onCreate on the same instance keeps
        // it.
        if (activityId == -1)
            activityId = ActivityIdResolver.resolve(this, "com.mivorio.dev430593.app473830.Podcast12322");

		// Load state from saved instance
        if (savedInstanceState != null) {
        	// The index written by onSaveInstanceState is read back here. The track is only shown
        	// when a playlist is already loaded and the index is a real one.
        	trackIndex = savedInstanceState.getInt("Track");
        	if ((playlist != null) && (trackIndex != -1))
				showTrack(trackIndex);
        }
        
    	// Load the track to show from the Intent
	    if ((playlist != null) && (trackIndex == -1)) {
		    // This path only runs when no index was restored. The playlist is reloaded from the
		    // manager before the intent's TRACK_INDEX is shown.
		    Intent intent = getIntent();
		    if (intent != null) {
		    	int track = intent.getIntExtra("TRACK_INDEX", -1);
    			playlist = Podcast12322_PlaylistManager.getCurrentPlaylist();
				showTrack(track);
		    }
	    }
        
		// Ads
		AdLoader.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // Use audio controls for volume control.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        
        // Apply accent color immediately for any pre-inflated controls
        applyAccentColor(-1);
	}
	
	@Override
	protected boolean isParentReachable()
	{
        return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isDetailActivity() {
		return true;
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_episode_main);
	}

	@Override
	public void onNewIntent(Intent intent) {
		if (intent != null) {
			// Set the intent we've been passed as the one we're using now.
            setIntent(intent);

            // Reload the current playlist and show the new track.
			Playlist currentPlaylist = Podcast12322_PlaylistManager.getCurrentPlaylist();
			if (currentPlaylist != null)
				playlist = currentPlaylist;
			// -1 means the intent carries no index, and then the shown track stays as it is.
			int track = intent.getIntExtra("TRACK_INDEX", -1);
			if (track != -1)
				showTrack(track);
		}
	}

	@Override
	public void onStart()
	{
		super.onStart();

        // The playlist is loaded lazily on the first start, and only when onCreate or onNewIntent
        // have not already set it.
        if (playlist == null)
        	playlist = Podcast12322_PlaylistManager.getCurrentPlaylist();

        // Show the current track, or the one from the Intent
		if (playlist != null) {
		    // A retained trackIndex wins over the intent's extra, so coming back from the
		    // background keeps the track the user last moved to rather than the one the activity
		    // was opened with.
		    if (trackIndex != -1) {
	        	showTrack(trackIndex);
		    } else {
			    Intent intent = getIntent();
			    if (intent != null) {
			    	int track = intent.getIntExtra("TRACK_INDEX", -1);
		            if (track != -1)
		            	showTrack(track);
			    }
		    }
		}
        
        // Load default play mode from preferences
        playMode = PodcastPreferences.getDefaultPlayMode(this);

        // The guard stops a second bind while one is bound or pending. Both flags are cleared
        // together in onStop.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
        	Intent intent = new Intent("com.mivorio.dev430593.app473830.audio.action.START", null, getApplicationContext(), AudioService.class);
        	// Player type 2 is the same value that playCurrentItem and the connection callback
        	// assign to the service, and the value AudioServiceReceiver requires before it treats
        	// a state broadcast as its own.
        	intent.putExtra("com.mivorio.dev430593.app473830.extra.PLAYER_TYPE", 2);
        	bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        
        // startService runs before bindService, so under Android's rules the cache service stays
        // running after onStop unbinds it. On a later start with a live binding, the two cache
        // data files are selected and preloaded again instead.
        if (!cacheBound && !cacheStarted) {
            cacheStarted = true;
        	Intent intent = new Intent("com.mivorio.dev430593.app473830.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
        	startService(intent);
        	bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else if (cacheBound && (cacheService != null)) {
            cacheService.selectFile("audio_cache.dat");
            cacheService.preload("Podcast12322_cache.dat");
        }
        
        // Each receiver is created and registered once per start. onStop unregisters it and sets
        // the field to null, so the next onStart registers a fresh one.
        if (audioReceiver == null) {
        	IntentFilter filter = new IntentFilter("com.mivorio.dev430593.app473830.broadcast.STATE_CHANGED");
        	filter.addAction("com.mivorio.dev430593.app473830.broadcast.NOW_PLAYING_TEXT_CHANGED");
        	filter.addAction("com.mivorio.dev430593.app473830.broadcast.POSITION_CHANGED");
        	filter.addAction("com.mivorio.dev430593.app473830.broadcast.TRACK_CHANGED");
        	filter.addAction("com.mivorio.dev430593.app473830.broadcast.ERROR");
        	filter.addCategory(Intent.CATEGORY_DEFAULT);
        	audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null)
				localBroadcastManager.registerReceiver(audioReceiver, filter);
        }
        
        if (downloaderReceiver == null) {
        	IntentFilter filter = new IntentFilter("com.mivorio.dev430593.app473830.FileDownloader.broadcast.DOWNLOADED");
        	filter.addAction("com.mivorio.dev430593.app473830.FileDownloader.broadcast.PROGRESS");
        	filter.addAction("com.mivorio.dev430593.app473830.FileDownloader.broadcast.CANCELLED");
        	filter.addAction("com.mivorio.dev430593.app473830.FileDownloader.broadcast.ERROR");
        	filter.addCategory(Intent.CATEGORY_DEFAULT);
    		downloaderReceiver = new FileDownloaderReceiver();
	    	if (downloaderReceiver != null)
	    		localBroadcastManager.registerReceiver(downloaderReceiver, filter);
		}
        
        if (cacheReceiver == null) {
        	IntentFilter filter = new IntentFilter("com.mivorio.dev430593.app473830.AudioCache.broadcast.DOWNLOADED");
        	filter.addAction("com.mivorio.dev430593.app473830.AudioCache.broadcast.LOADED");
        	filter.addAction("com.mivorio.dev430593.app473830.AudioCache.broadcast.DOWNLOADING");
        	filter.addAction("com.mivorio.dev430593.app473830.AudioCache.broadcast.STATUS_CHANGE");
        	filter.addAction("com.mivorio.dev430593.app473830.AudioCache.broadcast.ALREADY_IN_CACHE");
        	filter.addAction("com.mivorio.dev430593.app473830.AudioCache.broadcast.DELETED");
        	filter.addAction("com.mivorio.dev430593.app473830.AudioCache.broadcast.CANCELLED");
        	filter.addAction("com.mivorio.dev430593.app473830.AudioCache.broadcast.ERROR");
        	filter.addCategory(Intent.CATEGORY_DEFAULT);
        	cacheReceiver = new AudioCacheServiceReceiver();
    		if (cacheReceiver != null)
    			localBroadcastManager.registerReceiver(cacheReceiver, filter);
		}
        
        // If the audio service is not bound yet this returns early. onServiceConnected calls
        // updateSeekBar again once the binding arrives.
        updateSeekBar();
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
	
	@Override
	public void onStop()
	{
		super.onStop();

        // Have the cache data saved
        AudioCacheService.requestSave(this, cacheService);

		// unbindService is needed even while the bind is only pending, because bindService has
		// already registered audioConnection. All four fields are reset so the next onStart binds
		// again.
		if (serviceBound || serviceBinding) {
			unbindService(audioConnection);
			serviceBound = false;
			serviceBinding = false;
			audioService = null;
		}

		// Only the binding is released here. The cache service was also started, so it keeps
		// running after this.
		if (cacheBound || cacheStarted) {
			unbindService(cacheConnection);
			cacheBound = false;
			cacheStarted = false;
			cacheService = null;
		}

		if (audioReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}

		if (downloaderReceiver != null) {
			localBroadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}

		if (cacheReceiver != null) {
			localBroadcastManager.unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}
		
		// These cached views are dropped so later calls look them up again. Other cached views,
		// such as timeCurrent and the buttons, are kept.
		statusText = null;
		seekBar = null;
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Podcast12322_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Podcast Episode";
	}
	
	@Override
	public void onDestroy()
	{
		super.onDestroy();
		// Stops the blinker so it no longer toggles the time label after the activity is gone.
		stopBlinking();
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		// Stored as -1 when no track is shown. onCreate reads this value back under the same key.
		outState.putInt("Track", trackIndex);
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

    @Override
    public void onBackPressed() {
        finish();
    	super.onBackPressed();
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		AdLoader.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		// Builds a menu that depends on the current state each time it opens. Entries use the ids
		// 11 to 19 that onContextItemSelected switches on.
		super.onCreateContextMenu(menu, v, menuInfo);

		if (menu == null)
			return;
		
		menu.setHeaderTitle(R.string.audio_context_menu_title);

		// Without both a bound cache service and a playlist, the menu holds only its header.
		if ((cacheService != null) && (playlist != null)) {
			AudioItem track = playlist.getItem(trackIndex);
			// The first branch handles a remote track that is not cached yet. Every other track,
			// whether local, an asset, a live stream or already cached, gets the plain play, pause
			// and stop entries.
			if ((track != null) && track.isRemote() && (!cacheService.isCached(getCurrentFileName()))) {
				// Offer to start a download
				if (downloadsAllowed) {
					if (isDownloadable(getCurrentFileName())) {
	                	addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
	                	addMenuItem(menu, 12, R.string.audio_context_menu_download);
					}
				}
				
				// Cancel is offered whenever the file is queued or downloading, even when
				// downloads are not allowed.
				if (isQueuedOrDownloading(getCurrentFileName()))
                	addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);

				// Offer streaming
				String fileName = getCurrentFileName();
				// Stream is offered unless the cache already reports the file as streaming,
				// downloading, downloaded, playing or paused. For example, a QUEUED file still
				// gets the entry.
				boolean isDownloadable = true;
				if (cacheService != null) {
					CacheItem.CacheState status = cacheService.getState(fileName);
					if ((status == CacheItem.CacheState.STREAMING) || 
						(status == CacheItem.CacheState.DOWNLOADING) ||
						(status == CacheItem.CacheState.DOWNLOADED) ||
						(status == CacheItem.CacheState.PLAYING) ||
						(status == CacheItem.CacheState.PAUSED))
						isDownloadable = false;
				}
            	if (isDownloadable)
                	addMenuItem(menu, 14, R.string.audio_context_menu_stream);

            	// isPlayingThisTrack is checked first, so audioService is known to be non-null
            	// before isPlaying is called.
            	if (isPlayingThisTrack() && audioService.isPlaying())
                	addMenuItem(menu, 16, R.string.audio_context_menu_pause);

            	if (isPlayingThisTrack() && (audioService.isPlaying() || audioService.isPaused()))
                	addMenuItem(menu, 17, R.string.audio_context_menu_stop);
			} else {
				// With no service, isPlayingThisTrack is false, so the condition short-circuits to
				// true and Play is added without touching audioService.
				if (audioService == null) {
					if (!isPlayingThisTrack() || !audioService.isPlaying())
                    	addMenuItem(menu, 15, R.string.audio_context_menu_play);
				} else {
					if (!isPlayingThisTrack() || !audioService.isPlaying())
	                    addMenuItem(menu, 15, R.string.audio_context_menu_play);
	            	if (isPlayingThisTrack() && audioService.isPlaying())
	                	addMenuItem(menu, 16, R.string.audio_context_menu_pause);
	            	if (isPlayingThisTrack() && (audioService.isPlaying() || audioService.isPaused()))
	                	addMenuItem(menu, 17, R.string.audio_context_menu_stop);
				}
			}

			// This reads the field and not getSeekBar, so no rewind entry appears while the field
			// is null, for example after onStop cleared it.
			if (seekBar != null) {
	            if (seekBar.getProgress() > 0)
	            	addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
			}
			
            // Delete is offered for any cached file, whether or not it is remote.
            if (cacheService.isCached(getCurrentFileName()))
            	addMenuItem(menu, 19, R.string.audio_context_menu_delete);
		}
	}
	
	/**
	 * The item is added only if its id is not in the menu yet, so asking for the same id twice
	 * while building the menu leaves one entry.
	 */
	private static void addMenuItem(ContextMenu menu, int id, int title) {
		MenuItem item = menu.findItem(id);
        if (item == null)
        	menu.add(0, id, 0, title);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		Intent intent;
		
		// The ids match the ones added in onCreateContextMenu. Cases that break instead of
		// returning go on to the analytics call after the switch.
		final int menuId = item.getItemId();
		switch (menuId)
		{
		    // Download-and-play builds a PendingIntent that plays this track once the download
		    // finishes, using a fresh request code from RequestCodes.next so that it does not
		    // match earlier pending intents. The break that follows reaches the analytics call;
		    // with no playlist or track, the case returns true without logging.
		    case 11: { 
		    	// Download the file and play it when it's ready.
		        if (playlist != null) {
				    AudioItem track = playlist.getItem(trackIndex);
			        if (track != null) {
			        	final int requestCode = RequestCodes.next();
			        	
			        	PendingIntent intentToPerform = Podcast12322.createPlayPendingIntent(this, playlist, trackIndex, track.title, requestCode);
		    		    
		    		    // Pass through to service.
		    			if (cacheService != null) {
		    		    	// The same pending intent is used either way: the bound service takes
		    		    	// it directly, or else it goes in the AUTOPLAY extras of a DOWNLOAD
		    		    	// intent.
		    		    	cacheService.downloadFile(getCurrentFileName(), false, true, intentToPerform);
		    			} else {
		                    intent = new Intent("com.mivorio.dev430593.app473830.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
		    			    intent.putExtra("com.mivorio.dev430593.app473830.extra.FROM_URI", getCurrentFileName());
		    			    intent.putExtra("com.mivorio.dev430593.app473830.extra.AUTOPLAY", true);
		    			    intent.putExtra("com.mivorio.dev430593.app473830.extra.AUTOPLAY_INTENT", intentToPerform);
		    	            startService(intent);
		    	    	}
		    			break;
			        }
		        }
		    } return true;
		    
		    // Download without playing. When no binding exists, the DOWNLOAD intent carries
		    // AUTOPLAY false and no pending intent.
		    case 12: { 
		        // Download cached file 
	    		if (cacheService != null) {
					cacheService.download(getCurrentFileName(), false);
	    		} else {
	                intent = new Intent("com.mivorio.dev430593.app473830.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
				    intent.putExtra("com.mivorio.dev430593.app473830.extra.FROM_URI", getCurrentFileName());
				    intent.putExtra("com.mivorio.dev430593.app473830.extra.AUTOPLAY", false);
		            startService(intent);
		    	}
			} return true;
		    
		    case 13: { 
		        // Cancel the download
	    		if (cacheService != null)
				    cacheService.cancelDownload(getCurrentFileName());
			} return true;
		    
		    // Stream always uses STREAM, while Play (case 15) uses the mode loaded from
		    // preferences. Both break so that the play event is logged.
		    case 14: { 
		        // Stream
		    	playCurrentItem(PlayerType.STREAM);
		    } break;
		    
		    case 15: { 
		        // Play
		    	playCurrentItem(playMode);
		    } break;
		    
		    case 16: { 
		        // Pause
            	if (isPlayingThisTrack())
            		pausePlayback();
		    } return true;
		    
		    // Stop is sent only when the service holds this playlist, and it is sent as an intent
		    // even when bound.
		    case 17: { 
	        	if (isPlaylistActive()) {
		            intent = new Intent("com.mivorio.dev430593.app473830.audio.action.STOP", null, getApplicationContext(), AudioService.class);
		            startService(intent);
	        	}
		    } return true;
        
		    // The service is sought to 0 whenever it holds this playlist, even on another track.
		    // The stored progress of the playlist's current item is also reset, but the bar and
		    // label return to 0:00 only when the service is on the shown track.
		    case 18: { 
	        	if (isPlaylistActive()) {
	                audioService.seekTo(0);
		            if ((cacheService != null) && (playlist != null)) {
		                AudioItem currentItem = playlist.getCurrentItem();
		                if (currentItem != null)
		                	cacheService.setProgress(currentItem.uri, 0);
		            }
	                if (getSeekBar() != null) {
	                	if (isPlayingThisTrack()) {
                			seekBar.setProgress(0);
                			setCurrentTime("0:00");
	                	}
	                }
	        	}
		    } return true;

		    case 19: { 
		        // Delete cached version
	    		if (cacheService != null) {
				    cacheService.deleteCachedFile(getCurrentFileName());
	    		} else {
				    intent = new Intent("com.mivorio.dev430593.app473830.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
				    intent.putExtra("com.mivorio.dev430593.app473830.extra.FROM_URI", getCurrentFileName());
		            startService(intent);
		    	}
			} return true;

		    default:
		        return super.onContextItemSelected(item);
        }

		// Reached only by cases that break: a requested download-and-play, Stream, or Play.
		getActivityTitleForAnalytics();
		FirebaseTracker.logEvent("Podcast Episode", "Play", "Podcast12322");
		
	    return true;
    }
    
	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
    	// The items are kept in fields so that onPrepareOptionsMenu and updateMenuItems can change
    	// their visibility later without looking them up again.
    	inflater.inflate(R.menu.podcast_episode_options_menu, menu);
    	
        // Save some menu items
    	gotoTrackItem = menu.findItem(R.id.goto_current_track);
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);

        // Show/hide share option
        if (showShareItem) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
            	shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }
            if (shareItem != null) {
            	shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            	shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
        	menu.removeItem(R.id.share);
        }
        
        return super.onCreateOptionsMenu(inflater, menu, true);
    }
    
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
		Intent intent;
		
		switch (item.getItemId())
		{
			// Goes to the playlist's own current index. If there is none, or no playlist, a toast
			// explains why and the shown track stays.
			case R.id.goto_current_track: {
				// Go to the track being played. If there isn't one warn the user.
				int resId = 0;
				if (playlist != null) {
					int currentIndex = playlist.getCurrentIndex();
					if (currentIndex != -1) {
            			showTrack(currentIndex);
            			return true;
					} else {
		            	resId = R.string.no_current_track;
					}
				} else {
	            	resId = R.string.error_no_playlist;
				}

				Toast.makeText(this, resId, Toast.LENGTH_LONG).show();
			} return true;

		    // Same action as context item 12: a direct call when bound, otherwise a DOWNLOAD
		    // intent with AUTOPLAY false.
		    case R.id.download: {
				if (cacheService != null) {
			        cacheService.download(getCurrentFileName(), false);
				} else {
			        intent = new Intent("com.mivorio.dev430593.app473830.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
				    intent.putExtra("com.mivorio.dev430593.app473830.extra.FROM_URI", getCurrentFileName());
				    intent.putExtra("com.mivorio.dev430593.app473830.extra.AUTOPLAY", false);
		            startService(intent);
		    	}
			    return true;
		    }
		    
		    case R.id.cancel_download: {
				if (cacheService != null)
				    cacheService.cancelDownload(getCurrentFileName());
		    } return true;
	
		    case R.id.delete: {
	    		if (cacheService != null) {
				    cacheService.deleteCachedFile(getCurrentFileName());
	    		} else {
				    intent = new Intent("com.mivorio.dev430593.app473830.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
				    intent.putExtra("com.mivorio.dev430593.app473830.extra.FROM_URI", getCurrentFileName());
		            startService(intent);
		    	}
			} return true;
		    
		    case R.id.stop: {
	        	if (isPlaylistActive()) {
		            intent = new Intent("com.mivorio.dev430593.app473830.audio.action.STOP", null, getApplicationContext(), AudioService.class);
		            startService(intent);
	        	}
		    } return true;
		    
		    // Builds the shared text from the title, an optional parenthesised list and the uri.
		    // For example, with title "Ep 5", artist "Ann", an empty album and a date that parses,
		    // the text is "Ep 5 (Ann, <formatted date>) <uri>".
		    case R.id.share: {
	            // Share the current track.
		    	String episodeUrl = "";
		    	String podcastName = getTitle().toString();
		    	
		    	if (playlist != null) {
		    	    AudioItem currentItem = playlist.getItem(trackIndex);
		    	    if (currentItem != null) {
		                episodeUrl = currentItem.title;

	                    String author = currentItem.artist;
	                    String category = currentItem.album;
	                    String pubDate = currentItem.date;

	                    boolean hasAuthor = (author != null) && (author.length() > 0);
	                    boolean hasCategory = (category != null) && (category.length() > 0);
	                    boolean hasPubDate = (pubDate != null) && (pubDate.length() > 0);

	                    // The first present field has no leading comma and later ones get ", ". A
	                    // date that DateParser cannot read is left out. With only album "News",
	                    // the text is "Ep 5 (News) <uri>".
	                    if (hasAuthor || hasCategory || hasPubDate) {
                            episodeUrl += " (";
	                        if (hasAuthor) {
	                            episodeUrl += author;
	                            if (hasCategory)
	                                episodeUrl += ", " + category;
	                            if (hasPubDate) {
	                                Date date = DateParser.parse(pubDate);
	                                if (date != null)
	                                {
	                                    episodeUrl += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
	                                }
	                            }
	                        } else if (hasCategory) {
	                            episodeUrl += category;
	                            if (hasPubDate) {
	                                Date date = DateParser.parse(pubDate);
	                                if (date != null)
	                                {
	                                    episodeUrl += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
	                                }
	                            }
	                        } else if (hasPubDate) {
	                            Date date = DateParser.parse(pubDate);
	                            if (date != null)
                                {
	                        	    episodeUrl += DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                }
                            }
	                        episodeUrl += ")";
	                    }
	                    
	                    episodeUrl += " ";
		    	    	episodeUrl += currentItem.uri;
		    	    }
		    	    // With a playlist, the built text replaces the activity title as the string
		    	    // passed to listening_to.
		    	    podcastName = episodeUrl;
		    	}
		    	
		    	String message = getString(R.string.listening_to, podcastName);

		    	// A plain-text ACTION_SEND intent, which lets the system offer its share targets.
		    	intent = new Intent(android.content.Intent.ACTION_SEND);
	            intent.setType("text/plain");
	            intent.putExtra(android.content.Intent.EXTRA_TEXT, message);
	            startActivity(intent);
	            return true;
		    }

		    case R.id.rewind: {
	        	if (isPlaylistActive()) {
	                audioService.seekTo(0);
		            if ((cacheService != null) && (playlist != null)) {
		                AudioItem currentItem = playlist.getCurrentItem();
		                if (currentItem != null)
		                	cacheService.setProgress(currentItem.uri, 0);
		            }
	                if (getSeekBar() != null) {
	                	if (isPlayingThisTrack()) {
                			seekBar.setProgress(0);
                			setCurrentTime("0:00");
	                	}
	                }
	        	}
		    } return true;

	        // The only case that breaks. It leaves an intent for the startActivity call after the
	        // switch, while every other case returns on its own.
	        case R.id.preferences: {
	        	intent = new Intent(this, PodcastPreferences.class);
	        } break;
	        
		    default:
		        return super.onOptionsItemSelected(item);
		}
		
		// Start the sub-activity started by the menu item.
		startActivity(intent);
		
        return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Refresh menu item states as required before the menu is shown
		if (gotoTrackItem != null) {
			// Go to current track shows only when the service holds this playlist and that
			// playlist's current index is set and differs from the shown one. For example, the
			// service on track 4 while track 2 is shown makes it visible; showing track 4 hides
			// it.
			if ((playlist != null) && (audioService != null)) {
				boolean playlistActive = playlist.isSamePlaylist(audioService.getPlaylist());
				int currentIndex = playlist.getCurrentIndex();
	            gotoTrackItem.setVisible(playlistActive && (currentIndex != -1) && (currentIndex != trackIndex));
			} else {
	            gotoTrackItem.setVisible(false);
			}
		}

		// When downloads are not allowed, all three download items are hidden whatever the cache
		// reports.
		if (!downloadsAllowed) {
			if (downloadItem != null)
	            downloadItem.setVisible(false);
			if (cancelDownloadItem != null)
	            cancelDownloadItem.setVisible(false);
			if (deleteItem != null)
	            deleteItem.setVisible(false);
		} else {
			if ((cacheService != null) && (playlist != null)) {
				String fileName = getCurrentFileName();
				AudioItem track = playlist.getItem(trackIndex);
				// Download needs a remote, uncached track whose cache state still allows it.
				// Cancel needs a remote, uncached track that is queued or downloading. Delete
				// needs only a cached file.
				boolean isDownloadable = (track != null) && track.isRemote() && (!cacheService.isCached(fileName));

				if (downloadItem != null)
		            downloadItem.setVisible(isDownloadable && isDownloadable(fileName));
				if (cancelDownloadItem != null)
		            cancelDownloadItem.setVisible(isDownloadable && isQueuedOrDownloading(fileName));
				if (deleteItem != null)
		            deleteItem.setVisible(cacheService.isCached(getCurrentFileName()));
			} else {
				if (downloadItem != null)
		            downloadItem.setVisible(false);
				if (cancelDownloadItem != null)
		            cancelDownloadItem.setVisible(false);
				if (deleteItem != null)
		            deleteItem.setVisible(false);
			}
		}

        return super.onPrepareOptionsMenu(menu);
	}

	//-----------------------------------------------------------------------------------------------------------------
	// Private methods
	//-----------------------------------------------------------------------------------------------------------------

    /**
     * Resolves the effective cache state: the live state from the cacheService, or the
     * given fallback when the cacheService has none.
     *
     * @param fileName the file to check
     * @param fallback the status to use if the cacheService reports NONE
     * @return the live state if it isn't NONE, otherwise fallback
     */
    private CacheItem.CacheState resolveStatus(String fileName, CacheItem.CacheState fallback) {
        // Returns the cache's state unless it is NONE. For example, with fallback PLAYING, a cache
        // state of DOWNLOADED gives DOWNLOADED, while NONE or no cache service gives PLAYING.
        CacheItem.CacheState live = (cacheService != null) ? cacheService.getState(fileName) : CacheItem.CacheState.NONE;
        if (live != CacheItem.CacheState.NONE)
            return live;
        return fallback;
    }

    /**
     * Colours the player icons and text. It stores the colour in accentColor so that a later call
     * with -1 can keep it when the theme cannot be resolved.
     */
    private void applyAccentColor(int textColour) {
        // -1 asks for the toolbar theme's text colour. If the theme attribute resolves to 0,
        // accentColor keeps its previous value, which at first is the field's initial value.
        if (textColour == -1) {
            // Fall back to the text colour of the toolbar theme
            int resolved = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (resolved != 0) {
                textColour = ThemeUtils.getTextColor(ThemeUtils.resolveThemeValue(this, resolved));
                accentColor = textColour;
            }
        } else {
            accentColor = textColour;
        }

        // Player icons: play and pause
        ImageView playIcon = findViewById(R.id.play);
        if (playIcon != null)
            playIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

        ImageView pauseIcon = findViewById(R.id.pause);
        if (pauseIcon != null)
            pauseIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

        // Text counters (time positions) in player strip
        TextView tCurrent = findViewById(R.id.time_current);
        if (tCurrent != null)
            tCurrent.setTextColor(accentColor);

        // This local variable shadows the statusText field, so the cached field is not filled
        // here.
        TextView statusText = findViewById(R.id.status_text);
        if (statusText != null)
            statusText.setTextColor(accentColor);

        TextView tTotal = findViewById(R.id.time_total);
        if (tTotal != null)
            tTotal.setTextColor(accentColor);

        // Other text
        TextView trackText = findViewById(R.id.track_text);
        if (trackText != null)
            trackText.setTextColor(accentColor);

        TextView dateText = findViewById(R.id.date_text);
        if (dateText != null)
            dateText.setTextColor(accentColor);
    }

    /**
     * Null or empty names never match. That matters because getCurrentFileName returns "" when no
     * track is shown, and an empty name would otherwise count as the current item.
     */
    private boolean isCurrentItem(String file) {
    	boolean result = false;
    	
    	if ((file != null) && (file.length() > 0)) {
        	String filename = getCurrentFileName();
        	if (file.equals(filename))
    			result = true;
    	}
    	
    	return result;
    }
    
    /**
     * True when the service holds the same playlist as this screen, whatever track it is on.
     * isPlayingThisTrack also compares the index.
     */
    private boolean isPlaylistActive() {
    	boolean result = false;
    	
    	if ((audioService != null) && (playlist != null)) {
	    	Playlist servicePlaylist = audioService.getPlaylist();
	    	if (playlist.isSamePlaylist(servicePlaylist))
	    		result = true;
    	}

    	return result;
    }
    
    /**
     * Nothing happens unless trackIndex is a valid index in playlist. The mode only matters for a
     * remote track that is not cached: STREAM streams it, and any other mode downloads it with
     * autoplay.
     */
    private void playCurrentItem(PlayerType type) {
    	// Stream or download and play the current track
    	if ((playlist != null) && playlist.isValidIndex(trackIndex)) {
        	// The service is given this playlist before any PLAY intent, so the TRACK_INDEX extra
        	// is read against the shown playlist and not an older one.
        	if (audioService != null) {
	     		// Ensure the intended playlist starts and takes precedence
	            audioService.setPlaylist(playlist);
	            audioService.playerType = 2;
	            audioService.setActive(true);
        	}
        	
    		AudioItem item = playlist.getItem(trackIndex);
    		if (item != null) {
	            // Order of checks: local, offline-only or live-stream items play directly. Other
	            // non-remote items do nothing. Remote items then go through the cache: they are
	            // played from the cache if cached, streamed in STREAM mode, or otherwise
	            // downloaded with autoplay.
	            if (item.isLocalFile() || item.isAsset() || item.type.isLiveStream()) {
	                // Play local track
	                Intent intentPlay = new Intent("com.mivorio.dev430593.app473830.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
	                intentPlay.putExtra("com.mivorio.dev430593.app473830.extra.TRACK_INDEX", trackIndex);
	                intentPlay.putExtra("com.mivorio.dev430593.app473830.extra.PLAYER_TYPE", 2);
	                // Playback starts where the seek bar stands, so a position the user dragged to
	                // before pressing play is used. It is also stored as the file's cache
	                // progress.
	                int seekTo = getSeekProgress();
	                intentPlay.putExtra("com.mivorio.dev430593.app473830.extra.SEEK_TO", seekTo);
	                
	            	if (cacheService != null)
	                	cacheService.setProgress(item.uri, seekTo);
	                
	    	    	// The status is set to PLAYING right away. The STATE_CHANGED broadcast that
	    	    	// follows replaces it with the real state.
	    	    	showCacheStatus(CacheItem.CacheState.PLAYING);
	            	
	                startPlayerService(intentPlay);
	                
	            } else if (item.type.isLiveStream() || !item.isRemote()) {
	                // No file
	            } else {
	            	// Remote tracks need the cache service, to check whether they are cached and
	            	// to store progress. Without a binding the user gets a toast and nothing
	            	// plays.
	            	if (cacheService != null) {
	            		if (cacheService.isCached(item.uri)) {
	    	                // Start the service to play offline file
	    	                Intent intentPlay = new Intent("com.mivorio.dev430593.app473830.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
	    	                intentPlay.putExtra("com.mivorio.dev430593.app473830.extra.TRACK_INDEX", trackIndex);
	    	                intentPlay.putExtra("com.mivorio.dev430593.app473830.extra.PLAYER_TYPE", 2);
	    	                int seekTo = getSeekProgress();
	    	                intentPlay.putExtra("com.mivorio.dev430593.app473830.extra.SEEK_TO", seekTo);
	    	                
	    	                cacheService.setProgress(item.uri, seekTo);

	    	            	// The status is PLAYING unless the service is already streaming this
	    	            	// same item, in which case it is STREAMING.
	    	            	CacheItem.CacheState status = CacheItem.CacheState.PLAYING;
	    	        		if (audioService != null) {
		    	        		if (isCurrentItem(audioService.getCurrentItem().uri) && audioService.isStreaming())
		    	        			status = CacheItem.CacheState.STREAMING;
	    	        		}
	    	    	    	showCacheStatus(status);

	    	    	        startPlayerService(intentPlay);
	    	                
	            		} else if (type == PlayerType.STREAM) {
	    	                // Start the service to stream
	    	                Intent intentPlay = new Intent("com.mivorio.dev430593.app473830.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
	    	                intentPlay.putExtra("com.mivorio.dev430593.app473830.extra.TRACK_INDEX", trackIndex);
	    	                intentPlay.putExtra("com.mivorio.dev430593.app473830.extra.PLAYER_TYPE", 2);
	    	                int seekTo = getSeekProgress();
	    	                intentPlay.putExtra("com.mivorio.dev430593.app473830.extra.SEEK_TO", seekTo);

	    	                cacheService.setProgress(item.uri, seekTo);

	    	            	// The status is STREAMING unless the service is already on this item
	    	            	// and playing it from the cache.
	    	            	CacheItem.CacheState status = CacheItem.CacheState.STREAMING;
	    	        		if (audioService != null) {
		    	        		if (isCurrentItem(audioService.getCurrentItem().uri))
		    	        			if (audioService.isPlayingFromCache())
		    	        				status = CacheItem.CacheState.PLAYING;
	    	        		}
	    	    	    	showCacheStatus(status);

	    	    	        startPlayerService(intentPlay);

	            		} else if (isDownloadable(item.uri)) {
	                		// Start the service to download
							String uri = item.uri;
							// A missing or empty uri ends the call quietly, with no toast.
							if ((uri == null) || (uri.length() <= 0))
								return;

							// External storage must be available. The seek position is stored
							// before download is called with its flag set to true, so the position
							// is kept for later playback.
							if (StorageUtils.isExternalStorageAvailable()) {
		                        cacheService.setProgress(item.uri, getSeekProgress());
		                        // download reports false when it cannot start, and the user is
		                        // told with a toast.
		                        boolean didDownload = cacheService.download(uri, true);
		                        
		        	            if (!didDownload)
		        	                Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
							} else {
								Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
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
     * The service is started first so that playback goes on when the activity unbinds. If it is
     * not bound, a bind is requested and onServiceConnected refreshes the seek bar; otherwise the
     * bar is refreshed here.
     */
    private void startPlayerService(Intent intent) {
        // Start the service
    	startService(intent);
    	if (!serviceBound) {
            serviceBinding = true;
        	bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
    	} else {
    		updateSeekBar();
    	}
	}
	
	/**
	 * Turns the audio service's broadcasts into screen updates. Only state for player type 2 on
	 * this screen's playlist and shown track is shown as live.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
	    @Override
	    public void onReceive(Context context, Intent intent) {
	    	final String action = intent.getAction();
	        if ("com.mivorio.dev430593.app473830.broadcast.STATE_CHANGED".equals(action)) {
	        	String state = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.STATE");
	        	int playerType = intent.getIntExtra("com.mivorio.dev430593.app473830.extra.PLAYER_TYPE", 0);
	        	AudioItem item = (AudioItem)intent.getParcelableExtra("com.mivorio.dev430593.app473830.extra.CURRENT_ITEM");

	        	// Any mismatch makes the shown track look idle: progress back to 0:00, play button
	        	// shown, time label blinking. The mismatches are another player type, no playlist
	        	// or item, the playlist's current index not being the shown track, or a different
	        	// item.
	        	if ((playerType != 2) || (playlist == null) || (item == null) || (playlist.getCurrentIndex() != trackIndex) || (!item.isSameAs(playlist.getCurrentItem())))	{
		        	resetProgress();
		    		updatePlayPauseButtons(false);
		    		startBlinking();
		        	return;
	        	}

	    		// The STATE extra must be the name of a PlaybackState constant, because
	    		// Enum.valueOf throws for null or unknown names.
	    		updatePlayPauseButtons(AudioService.PlaybackState.valueOf(state) == AudioService.PlaybackState.Playing);

	    		AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
	    		// Playing refreshes the seek bar, which also starts the periodic updater. The
	    		// status is PLAYING unless the cache reports a more specific state.
	    		if (playbackState == AudioService.PlaybackState.Playing) {
		        	updateSeekBar();
		    		startBlinking();
		    		CacheItem.CacheState status = CacheItem.CacheState.PLAYING;
	    			status = resolveStatus(getCurrentFileName(), status);
	    	    	showCacheStatus(status);
	        	} else if (playbackState == AudioService.PlaybackState.Paused) {
		    		// Paused stops the blinking so that the paused position stays on screen.
		    		stopBlinking();
		    		CacheItem.CacheState status = CacheItem.CacheState.PAUSED;
	    	    	showCacheStatus(status);
	        	} else if (playbackState == AudioService.PlaybackState.Stopped) {
		        	// Stopped resets the bar to 0:00 and shows STOPPED or the cache's own state.
		        	// showCacheStatus shows STOPPED as an empty status.
		        	resetProgress();
		    		startBlinking();
		    		CacheItem.CacheState status = CacheItem.CacheState.STOPPED;
	    			status = resolveStatus(getCurrentFileName(), status);
	    	    	showCacheStatus(status);
	        	} else if (playbackState == AudioService.PlaybackState.Preparing) {
	        		// While preparing, "buffering" is shown only for a remote track that is not
	        		// cached, since a cached file does not need the network.
	        		startBlinking();

	        		if (playlist != null) {
	            		AudioItem track = playlist.getItem(trackIndex);
			        	if ((track != null) && (track.isRemote())) {
			        		if ((cacheService == null) || (!cacheService.isCached(track.uri)))
	            				setStatusMessage(getString(R.string.buffering));
	            		}
	        		}
	        	}
	
	            // The go-to item depends on whether the playing track is the shown one, so it is
	            // refreshed on every Playing state.
	            if (AudioService.PlaybackState.valueOf(state) == AudioService.PlaybackState.Playing) {
	            	updateGotoItem();
	            }
	        } else if ("com.mivorio.dev430593.app473830.broadcast.POSITION_CHANGED".equals(action)) {
		    	// Positions are applied only for the shown file. They are also written to the
		    	// cache, so reopening the episode later restores the last position.
		    	final String file = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.FILE");
		    	if (isCurrentItem(file)) {
		    		int seekPosition = intent.getIntExtra("com.mivorio.dev430593.app473830.extra.SEEK_POSITION", 0);
	                if (getSeekBar() != null) {
	    	    		seekBar.setProgress(seekPosition);
	    	    		setCurrentTime(TimeFormatter.formatTime(seekPosition));
	                }
    	        	if (cacheService != null)
    	        		cacheService.setProgress(file, seekPosition);
		    	}
	        } else if ("com.mivorio.dev430593.app473830.broadcast.TRACK_CHANGED".equals(action)) {
	        	int playlistTrackIndex = intent.getIntExtra("com.mivorio.dev430593.app473830.extra.TRACK_INDEX", -1);
	        	// showTrack runs only when the service moves, in this playlist, to a track other
	        	// than the one shown, so the same track is not redrawn.
	        	if (playlistTrackIndex != trackIndex && isPlaylistActive())
	        		showTrack(playlistTrackIndex);
	        } else if ("com.mivorio.dev430593.app473830.broadcast.ERROR".equals(action)) {
	        	// Errors are shown as a status only while the audio service is bound.
	        	if (audioService != null)
	            	showCacheStatus(CacheItem.CacheState.ERROR);
	        }
		}
	}

    /**
     * Shows download progress, cancellation and errors from the file downloader, for the shown
     * file only.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        	final String action = intent.getAction();
        	if ("com.mivorio.dev430593.app473830.FileDownloader.broadcast.PROGRESS".equals(action)) {
            	String filename = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.FROM_URI");
            	if ((filename != null) && (filename.length() > 0)) {
        			if (filename.equals(getCurrentFileName())) {
        	        	long progressBytes = intent.getLongExtra("com.mivorio.dev430593.app473830.extra.PROGRESS_BYTES", 0);
        	        	long totalBytes = intent.getLongExtra("com.mivorio.dev430593.app473830.extra.TOTAL_BYTES", 0);
        	        	// With a known total, the status shows bytes done out of total, and both
        	        	// byte counts go through TimeFormatter.toProgressUnits before reaching the
        	        	// bar. The bar hides itself once the progress reaches the maximum.
        	        	if (totalBytes > 0) {
        	            	setStatusMessage(TimeFormatter.formatProgress(context, progressBytes, totalBytes, context.getString(R.string.downloading_x_of_y_bytesize)));
        	
    						int progress = TimeFormatter.toProgressUnits(progressBytes);
    						int maximum = TimeFormatter.toProgressUnits(totalBytes);
    
    		                if (downloadProgress == null)
    		                	downloadProgress = findViewById(R.id.download_progress);
    		                if (downloadProgress != null) {
    		                	downloadProgress.setMax(maximum);
    		                	downloadProgress.setProgress(progress);
    		                	downloadProgress.setVisibility((progress < maximum ? View.VISIBLE : View.GONE));
    		                }
        	        	} else {
        	            	// A total of 0 means the size is unknown. Then only the downloaded
        	            	// byte count is shown, and the bar is left as it is.
        	            	setStatusMessage(TimeFormatter.formatProgress(context, progressBytes, context.getString(R.string.downloading_x_bytesize)));
        	        	}
        	        	updateMenuItems();
        			}
            	}
        		
        	} else if ("com.mivorio.dev430593.app473830.FileDownloader.broadcast.CANCELLED".equals(action)) {
            	String filename = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.FROM_URI");
            	if ((filename != null) && (filename.length() > 0)) {
        			if (filename.equals(getCurrentFileName())) {
        				// A cancelled download shows CANCELLED, hides the bar and refreshes the
        				// download menu items.
        				showCacheStatus(CacheItem.CacheState.CANCELLED);
        				hideDownloadProgress();
	        	    	updateMenuItems();
        			}
            	}
            	
        	} else if ("com.mivorio.dev430593.app473830.FileDownloader.broadcast.ERROR".equals(action)) {
            	String filename = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.FROM_URI");
            	if ((filename != null) && (filename.length() > 0)) {
        			if (filename.equals(getCurrentFileName())) {
	        			// An error message from the downloader is shown when one was sent;
	        			// otherwise the generic ERROR status is shown.
	        			String error = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.ERROR_MESSAGE");
	        			if ((error != null) && (error.length() > 0))
	                    	setStatusMessage(context.getString(R.string.error_message, error));
	        			else
	        				showCacheStatus(CacheItem.CacheState.ERROR);
	        	    	hideDownloadProgress();
	        	    	updateMenuItems();
        			}
            	}
	        }
        }
    }

    /**
     * Follows the cache service's broadcasts and keeps the status line and the download menu items
     * in line with the shown file's cache state.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        	final String action = intent.getAction();
        	if ("com.mivorio.dev430593.app473830.AudioCache.broadcast.LOADED".equals(action)) {
            	final String filename = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.FILENAME");
            	if (filename != null) {
	            	// LOADED matters only for the two data files this activity selects and
	            	// preloads, since either can change what is cached.
	            	if (filename.equals("audio_cache.dat") || (filename.equals("Podcast12322_cache.dat")))
	            		updateMenuItems();
            	}
            	
        	} else if ("com.mivorio.dev430593.app473830.AudioCache.broadcast.DOWNLOADING".equals(action)) {
            	final String filename = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.FROM_URI");
            	if ((filename != null) && (filename.length() > 0)) {
	            	if (filename.equals(getCurrentFileName()))
	            		updateMenuItems();
            	}
	        	
        	} else if ("com.mivorio.dev430593.app473830.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.mivorio.dev430593.app473830.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
            	final String filename = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.FROM_URI");
            	if ((filename != null) && (filename.length() > 0)) {
	            	// DOWNLOADED and ALREADY_IN_CACHE are handled the same way: the progress bar
	            	// is hidden, the menu items are refreshed and DOWNLOADED is shown.
	            	if (filename.equals(getCurrentFileName())) {
	            		hideDownloadProgress();
	            		updateMenuItems();
	            		
	            		showCacheStatus(CacheItem.CacheState.DOWNLOADED);

	            		// Remember the downloaded state, with the playback position if there is one
	                	if (cacheService != null) {
	                		if (playlist != null) {
	                    		int progress = -1;
	                    		// If the audio service is on this track, its position is stored
	                    		// with the DOWNLOADED state. A position of -1, or no service on
	                    		// this track, stores only the state.
	                    		if (isPlayingThisTrack())
	                    			progress = audioService.getPosition();
	                    		if (progress != -1)
	                    			cacheService.setProgressState(filename, progress, CacheItem.CacheState.DOWNLOADED);
	                    		else
	                    			cacheService.setState(filename, CacheItem.CacheState.DOWNLOADED);
	                		}
	                	}
	            	}
            	}
            	
        	} else if ("com.mivorio.dev430593.app473830.AudioCache.broadcast.DELETED".equals(action)) {
            	final String filename = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.FROM_URI");
            	if ((filename != null) && (filename.length() > 0)) {
	            	if (filename.equals(getCurrentFileName())) {
	                	// The deleted message stays for 4500 ms. After that the status returns to
	                	// the playback state if the service is playing or paused, or else to the
	                	// cache's state for the file.
	                	setStatusMessage(context.getString(R.string.status_deleted));

	                	if (handler != null) {
	                		// The runnable reads the fields when it runs, not when it is posted.
	                		// If the activity has stopped by then, both services are null and only
	                		// updateMenuItems runs.
	                		handler.postDelayed(new Runnable() {
								@Override
								public void run() {
	            					if (audioService != null) {
	            						if (audioService.isPlaying())
	                                        showCacheStatus(CacheItem.CacheState.PLAYING);
	            						else if (audioService.isPaused())
	                                        showCacheStatus(CacheItem.CacheState.PAUSED);
	            						else if (cacheService != null) {
	            	        	        	CacheItem.CacheState status = cacheService.getState(getCurrentFileName());
	            	                        showCacheStatus(status);
	            						}
	            					} else if (cacheService != null) {
	    	        	        		CacheItem.CacheState status = cacheService.getState(getCurrentFileName());
	    	                            showCacheStatus(status);
	            					}
	            	        	    updateMenuItems();
								}
			                }, 4500);
	                	}

	                	Toast.makeText(Podcast12322_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
	            	}
            	}
            	
        	} else if ("com.mivorio.dev430593.app473830.AudioCache.broadcast.CANCELLED".equals(action)) {
            	final String filename = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.FROM_URI");
            	if ((filename != null) && (filename.length() > 0)) {
            		if (filename.equals(getCurrentFileName())) {
	                	// A cancelled cache download shows CANCELLED and refreshes the menu items;
	                	// the downloader receiver hides the progress bar for its own cancel.
	                	showCacheStatus(CacheItem.CacheState.CANCELLED);
	        	    	updateMenuItems();
            		}
            	}
            	
        	} else if ("com.mivorio.dev430593.app473830.AudioCache.broadcast.ERROR".equals(action)) {
            	final String filename = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.FROM_URI");
            	if ((filename != null) && (filename.length() > 0)) {
	            	if (filename.equals(getCurrentFileName())) {
	        			// The error text is shown when the cache service sent one; otherwise the
	        			// generic ERROR status.
	        			String error = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.ERROR_MESSAGE");
	        			if ((error != null) && (error.length() > 0))
	                    	setStatusMessage(context.getString(R.string.error_message, error));
	        			else
	                    	showCacheStatus(CacheItem.CacheState.ERROR);

	        	    	updateMenuItems();
	            	}
            	}
            	
        	} else if ("com.mivorio.dev430593.app473830.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
            	// STATUS_CHANGE names its file in the FILE extra, not FROM_URI. Its STATUS extra
            	// must be a CacheState constant name, because valueOf throws on unknown names.
            	final String fileName = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.FILE");
            	if ((fileName != null) && (fileName.length() > 0)) {
            		if (fileName.equals(getCurrentFileName())) {
    	            	final String statusName = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.STATUS");
    	            	if (statusName != null) {
    	            		final CacheItem.CacheState status = CacheItem.CacheState.valueOf(statusName);
    	                    showCacheStatus(status);
    	        	    	updateMenuItems();
    	            	}
            		}
            	}
        	}
        }
    }
    
    /**
     * Handles the audio service binding: it reconciles the screen's playlist with the one the
     * service holds, then refreshes the bar, buttons and menu.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {

	    @Override
		public void onServiceConnected(ComponentName name, IBinder service) {
	    	// If the binder's reference is empty, the method returns with serviceBound still
	    	// false. serviceBinding stays true, so onStop still unbinds.
	    	audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
	    	if (audioService == null)
				return;

	    	serviceBound = true;
	    	
	    	// The seek bar is refreshed before the playlist is reconciled, so it reflects what the
	    	// service holds at connect time.
	    	updateSeekBar();
	    	
	    	if (playlist != null) {
	    		// Connect to the service's playlist
		    	Playlist servicePlaylist = audioService.getPlaylist();
		    	if ((servicePlaylist != null) && (servicePlaylist.size() != 0)) {
		    		// The same playlist means this screen takes the service's instance, so both
		    		// share one current index and state.
		    		if (playlist.isSamePlaylist(servicePlaylist)) {
		    			playlist = servicePlaylist;
		    		} else
		    		if (        (servicePlaylist.state != AudioService.PlaybackState.Preparing) && 
		    				   (servicePlaylist.state != AudioService.PlaybackState.Playing) && 
		    				(servicePlaylist.state != AudioService.PlaybackState.Paused)) {
	                	audioService.setPlaylist(playlist);
	                	audioService.playerType = 2;
		    		}
	    		} else {
	            	// A service with no playlist, or an empty one, simply gets this screen's
	            	// playlist.
	            	audioService.setPlaylist(playlist);
	            	audioService.playerType = 2;
	    		}
		    	
	    	    // Force menu refresh
	    	    supportInvalidateOptionsMenu();

	            // When the service is paused on this very track, blinking stops so the paused time
	            // shows steadily.
	            if ((audioService != null) && (playlist.getCurrentIndex() == trackIndex)) {
			    	if (audioService.getState() == AudioService.PlaybackState.Paused) {
			    		AudioItem track = playlist.getCurrentItem();
			    		if (track != null) {
							AudioItem serviceTrack = audioService.getCurrentItem();
				    		if (track.isSameAs(serviceTrack))
								stopBlinking();
			    		}
			    	}
	            }
	    		
	    	} else {
		    	// Try to sync with the playlist being played.
		    	Playlist currentPlaylist = audioService.getPlaylist();
		    	// With no playlist of its own, the screen adopts the service's playlist only if it
		    	// is non-empty, was set for player type 2, and names this class either in full or
		    	// by a fragment of its name.
		    	boolean relevantPlaylist = false;
	    		// Don't attempt to sync with an irrelevant playlist.
	    		if ((currentPlaylist != null) && (currentPlaylist.size() > 0)) {
			    	if (audioService.playerType == 2) {
			    		String className = Podcast12322_Episode.this.getClass().getName();
			    		if (className.equals(currentPlaylist.className) || (className.contains(currentPlaylist.classNameFragment)))
							relevantPlaylist = true;
			    	}
	    		}
	    		if (relevantPlaylist) {
	    			playlist = currentPlaylist;
	    			
		            // Show the current track, if there is one
			        showTrack(playlist.getCurrentIndex());
	    		}
	    	}
	    }

    	@Override
    	public void onServiceDisconnected(ComponentName name) {
    		// Called when the service's process goes away. The binding itself stays registered
    		// under Android's rules, which is why serviceBinding is left for onStop to clear.
    		serviceBound = false;
	    	audioService = null;
    	}
    };

    /**
     * Handles the cache service binding: it loads the cache data, then restores the shown track's
     * status, progress and menu items.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

	    @Override
		public void onServiceConnected(ComponentName name, IBinder service) {
	    	// cacheBound is set as soon as the callback arrives, even if the binder's reference is
	    	// empty.
	    	cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
	    	cacheBound = true;
	    	
    		// Load from the default cache data
	    	if (cacheService != null) {
	            // The shared cache data is selected first and this activity's own data is
	            // preloaded after it. The LOADED broadcasts for either file refresh the menu.
	            cacheService.selectFile("audio_cache.dat");
	            
            	// Also preload the data for this activity
            	cacheService.preload("Podcast12322_cache.dat");

            	if (playlist != null) {
	            	final String uri;
            		AudioItem track = playlist.getItem(trackIndex);
	            	if (track != null) {
	            		uri = track.uri;
	    	        	updateStatus(uri);
	    	            // When the audio service is on this track, updateSeekBar already shows its
	    	            // live position. Otherwise the position stored in the cache is restored.
	    	            boolean serviceActive = (audioService != null) && playlist.isSamePlaylist(audioService.getPlaylist()) && (audioService.currentIndex == trackIndex);
	    	            if (!serviceActive)
	    	            	restoreProgress(uri);
	            	}

			    	updateMenuItems();
            	}
	    	}
	    }

    	@Override
    	public void onServiceDisconnected(ComponentName name) {
    		cacheBound = false;
	    	cacheService = null;
    	}
    };

    private void updateSeekBar() {
        // The seek bar is always looked up again, and the method returns early until both the bar
        // and the audio service exist.
        seekBar = findViewById(R.id.seekbar);
		if ((seekBar == null) || (audioService == null))
			return;
		
		// Live values are used only when the service holds this playlist and is on the shown
		// track.
		boolean relevantPlaylist =  (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist());
		relevantPlaylist = (relevantPlaylist && (audioService.currentIndex == trackIndex));
		
    	// With a prepared, relevant service, the bar shows the service's duration and position.
    	// While playing, progressUpdater is scheduled one second later.
    	if (audioService.isPrepared() && relevantPlaylist) {
			seekBar.setMax(audioService.getDuration());
			int position = audioService.getPosition(); 
			if (position > 0) {
				seekBar.setProgress(position);
				setCurrentTime(TimeFormatter.formatTime(position));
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
			
			if (audioService.isPlaying())
				seekBar.postDelayed(progressUpdater, 1000);
			
    	} else {
        	// Otherwise the bar shows the stored progress from the cache. Without a cache service
        	// or item it goes back to 0, and the time label is left unchanged.
        	AudioItem item = null;
    		if (playlist != null)
    			item = playlist.getItem(trackIndex);

        	if (cacheService != null && item != null) {
				final String uri = item.uri;
	            int value = cacheService.getProgress(uri);
				if (value > 0) {
					seekBar.setProgress(value);
					setCurrentTime(TimeFormatter.formatTime(value));
				} else {
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}
	    	} else {
	    		seekBar.setProgress(0);
			}
    	}

		// A new listener is set on each call. A drag seeks the service only when it is on this
		// track, but the label and stored progress always follow the drag, so playCurrentItem
		// later starts from that point.
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
 
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // When progress bar is changed by the user let's seek the audio
        		if (fromUser && (audioService != null)) {
        			boolean playlistMatches =  (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist());
        			if (playlistMatches && (audioService.currentIndex == trackIndex))
        				audioService.seekTo(progress);
        			setCurrentTime(TimeFormatter.formatTime(progress));
        			if (cacheService != null)
        				cacheService.setProgress(getCurrentFileName(), progress);
        		}
            }
 
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        
    	// The pause button shows only while the service is playing the shown track; any other case
    	// shows play.
    	updatePlayPauseButtons(audioService.isPlaying() && relevantPlaylist);
    }
    
    /**
     * Exactly one of play and pause is visible. The click on the whole buttons area follows the
     * same state: pause while playing, play otherwise.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        if (playButton == null)
            playButton = findViewById(R.id.play);

        if (pauseButton == null)
            pauseButton = findViewById(R.id.pause);

        if (buttonsLayout == null)
        	buttonsLayout = findViewById(R.id.buttons);

        if (buttonsLayout != null) {
        	buttonsLayout.setOnClickListener(isPlaying ? pauseClickListener : playClickListener);
        }

        if (playButton != null)
            playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
        if (pauseButton != null)
            pauseButton.setVisibility(!isPlaying ? View.GONE : View.VISIBLE);
    }
    
    /**
     * Refreshes the bar and label once a second while the service plays the shown track. It stops
     * rescheduling itself as soon as the service is not playing, so a pause gives at most one more
     * update.
     */
    private Runnable progressUpdater = new Runnable() {
    	@Override
    	public void run() {
        	if ((seekBar == null) || (audioService == null))
				return;
        	if (!audioService.isPlaying() && !audioService.isPaused())
				return;

			boolean relevantPlaylist =  (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist());
			relevantPlaylist = (relevantPlaylist && (audioService.currentIndex == trackIndex));

			if (relevantPlaylist) {
				int position = audioService.getPosition();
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
    };

    /**
     * Each tick sets the current-time label to the state held in blinkVisible and then flips it,
     * so the label blinks.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
    	public void run() {
    		if (timeCurrent != null) {
	    		timeCurrent.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
	    		blinkVisible = !blinkVisible;
    		}
    	}
    });
    
    /**
     * Starts the blinker only when the time label has been found, and makes the label visible so
     * that each blink begins from a shown state.
     */
    private void startBlinking() {
    	if (blinker != null) {
    		if (timeCurrent != null) {
    			blinker.start();
    			timeCurrent.setVisibility(View.VISIBLE);
    		}
    	}
	}

	/**
	 * Stopping always leaves the label visible, whatever the last tick set.
	 */
	private void stopBlinking() {
    	if (blinker != null)
    		blinker.stop();		
    	if (timeCurrent != null)
    		timeCurrent.setVisibility(View.VISIBLE);
	}

    private void setCurrentTime(String time) {
        if (timeCurrent == null)
			timeCurrent = findViewById(R.id.time_current);
        if (timeCurrent != null)
            timeCurrent.setText(time);
    }
    
    private void setTotalTime(String time) {
        if (timeTotal == null)
			timeTotal = findViewById(R.id.time_total);
        if (timeTotal != null)
            timeTotal.setText(time);
    }
    
    /**
     * Pauses only when the service is on this playlist and track. The cache state is set to PAUSED
     * before the PAUSE intent is sent.
     */
    private void pausePlayback() {
		if (audioService != null) {
            if ((playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist())) && (audioService.currentIndex == trackIndex)) {
            	if (cacheService != null)
            		cacheService.setState(getCurrentFileName(), CacheItem.CacheState.PAUSED);

            	Intent intent = new Intent("com.mivorio.dev430593.app473830.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
	            startService(intent);
            }
		}
    }
    
    /**
     * One listener instance is shared by the play button and the buttons area, so
     * updatePlayPauseButtons can swap the listeners without creating new ones.
     */
    private PlayClickListener playClickListener = new PlayClickListener();

    final class PlayClickListener implements View.OnClickListener {
        @Override
		public void onClick(View v) {
    		playCurrentItem(playMode);

            getActivityTitleForAnalytics();
            FirebaseTracker.logEvent("Podcast Episode", "Play", "Podcast12322");
        }
    }

    private PauseClickListener pauseClickListener = new PauseClickListener();

    final class PauseClickListener implements View.OnClickListener {
        @Override
		public void onClick(View v) {
        	pausePlayback();
        }
    }

    /**
     * STOPPED and READY clear the status line; every other state shows its label.
     */
    private void showCacheStatus(final CacheItem.CacheState status) {
    	if (statusText == null)
    		statusText = findViewById(R.id.status_text);
    	if (statusText != null) {
    		if ((status == CacheItem.CacheState.STOPPED) ||
    			(status == CacheItem.CacheState.READY)) {
    			statusText.setText("");
    		} else {
        		statusText.setText(status.getLabel(this));
    		}
    	}
    }
    
    /**
     * Returns the shown item's uri, which is the key for cache lookups and broadcast matching, or
     * "" when there is no playlist or item.
     */
    private String getCurrentFileName() {
    	String result = "";
    	
    	if (playlist != null) {
    	    AudioItem currentItem = playlist.getItem(trackIndex);
    	    if (currentItem != null)
            	result = currentItem.uri;
    	}
    	
    	return result;
    }
    
    /**
     * Gives NONE when the cache service is not bound.
     */
    private CacheItem.CacheState getCacheStatus(String uri) {
    	CacheItem.CacheState result = CacheItem.CacheState.NONE;
    	
    	if (cacheService != null) {
            result = cacheService.getState(uri);
    	}
    	
    	return result;
    }
    
	/**
	 * Gives 0 when the seek bar is missing, so playback then starts from the beginning.
	 */
	private int getSeekProgress() {
    	int result = 0;
    	
    	if (getSeekBar() != null)
    		result = seekBar.getProgress();
    	
		return result;
	}
	
	private boolean isQueuedOrDownloading(String uri) {
		boolean result = false;
		
		if (cacheService != null) {
        	CacheItem.CacheState status = cacheService.getState(uri);
            if ((status == CacheItem.CacheState.QUEUED) || (status == CacheItem.CacheState.DOWNLOADING))
            	result = true;
		}

		return result;
	}
	
	/**
	 * Unlike the context menu's stream check, a PAUSED or STREAMING file still counts as
	 * downloadable here. Without a cache service the result is false.
	 */
	private boolean isDownloadable(String uri) {
		boolean result = false;
		
		if (cacheService != null) {
        	CacheItem.CacheState status = cacheService.getState(uri);
            if ((status != CacheItem.CacheState.QUEUED) && (status != CacheItem.CacheState.DOWNLOADING) && (status != CacheItem.CacheState.DOWNLOADED) && (status != CacheItem.CacheState.PLAYING))
            	result = true;
		}

		return result;
	}
	
	private boolean isDownloading(String uri) {
		boolean result = false;
		
		if (cacheService != null) {
        	CacheItem.CacheState status = cacheService.getState(uri);
            if (status == CacheItem.CacheState.DOWNLOADING)
            	result = true;
		}

		return result;
	}
    
	private void hideDownloadProgress() {
    	if (downloadProgress == null)
    		downloadProgress = findViewById(R.id.download_progress);

		if (downloadProgress != null) {
            downloadProgress.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Compares the service's playlist and index with the shown track; false when either side is
	 * missing.
	 */
	private boolean isPlayingThisTrack() {
		boolean result = false;
		
		if ((audioService != null) && (playlist != null)) {
			result = playlist.isSamePlaylist(audioService.getPlaylist());
			result = (result && (audioService.currentIndex == trackIndex));
		}
		
		return result;
	}
	
	/**
	 * Uses only the playlist's own current index, with no service involved.
	 */
	private boolean isOnCurrentTrack() {
		boolean result = false;
		
		if (playlist != null)
			result = playlist.getCurrentIndex() == trackIndex;
		
		return result;
	}
	
	/**
	 * When the stored value is positive but the seek bar is missing, nothing changes.
	 */
	private void restoreProgress(String uri) {
		if (cacheService != null) {
	        // Restore the progress from the cache
	        int value = cacheService.getProgress(uri);
			// Only a stored position above 0 is applied. A value of 0 or less returns the bar to
			// the start.
			if ((value > 0) && (getSeekBar() != null)) {
				seekBar.setProgress(value);
				setCurrentTime(TimeFormatter.formatTime(value));
			} else if (value <= 0)
				resetProgress();
		}
	}
	
	private void updateStatus(String uri) {
    	if (cacheService != null) {
        	CacheItem.CacheState status = cacheService.getState(uri);
            showCacheStatus(status);
    	}
    }

    /**
     * Used when the shown track is not playing or has stopped, so the bar and label read 0:00.
     */
    private void resetProgress() {
		if (seekBar == null)
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null)
			seekBar.setProgress(0);
		setCurrentTime("0:00");
    }
    
    /**
     * Updates go-to-track visibility between menu rebuilds, and asks for a rebuild only when the
     * visibility really changes.
     */
    private void updateGotoItem() {
	    if (gotoTrackItem != null) {        	
			boolean oldState = gotoTrackItem.isVisible();
			boolean newState = (audioService != null) && (trackIndex != -1) && isPlaylistActive() && !isOnCurrentTrack();
			if (oldState != newState) {
		    	gotoTrackItem.setVisible(newState);
		    	supportInvalidateOptionsMenu();
			}
	    }
    }
    
    /**
     * Applies the same visibility rules as onPrepareOptionsMenu without the downloadsAllowed
     * check. When any item changes, the rebuild runs onPrepareOptionsMenu, which then hides the
     * items if downloads are not allowed.
     */
    private void updateMenuItems()
    {
        boolean needsMenuRefresh = false;
        
    	if ((cacheService != null) && (playlist != null)) {
			String fileName = getCurrentFileName();
			AudioItem track = playlist.getItem(trackIndex);
			boolean isDownloadable = (track != null) && track.isRemote() && (!cacheService.isCached(fileName));

			if (downloadItem != null) {
	        	boolean oldState = downloadItem.isVisible();
	        	boolean newState = isDownloadable && isDownloadable(fileName);
	        	if (oldState != newState) {
		            downloadItem.setVisible(newState);
		            needsMenuRefresh = true;
	        	}
			}

			if (cancelDownloadItem != null) {
	        	boolean oldState = cancelDownloadItem.isVisible();
	        	boolean newState = isDownloadable && isQueuedOrDownloading(fileName);
	        	if (oldState != newState) {
			        cancelDownloadItem.setVisible(newState);
		            needsMenuRefresh = true;
	        	}
			}

			if (deleteItem != null) {
	        	boolean oldState = deleteItem.isVisible();
	        	boolean newState = cacheService.isCached(getCurrentFileName());
	        	if (oldState != newState) {
			        deleteItem.setVisible(newState);
		            needsMenuRefresh = true;
	        	}
			}
    	} else {
        	// Without a cache service or playlist, all three items are hidden, and a rebuild is
        	// asked for only if one of them was visible.
        	boolean oldState = false;
        	boolean newState = false;

        	if (downloadItem != null) {
            	oldState = downloadItem.isVisible();
            	newState = false;
            	if (oldState != newState) {
    	            downloadItem.setVisible(newState);
		            needsMenuRefresh = true;
            	}
			}

        	if (cancelDownloadItem != null) {
            	oldState = cancelDownloadItem.isVisible();
            	newState = false;
            	if (oldState != newState) {
    	            cancelDownloadItem.setVisible(newState);
    	            needsMenuRefresh = true;
	            }
			}

        	if (deleteItem != null) {
            	oldState = deleteItem.isVisible();
            	newState = false;
            	if (oldState != newState) {
    	            deleteItem.setVisible(newState);
    	            needsMenuRefresh = true;
           	}
			}
    	}

    	if (needsMenuRefresh)
	    	supportInvalidateOptionsMenu();
    }
    
    /**
     * Sets free text such as buffering, download progress or error messages, unlike
     * showCacheStatus, which shows a state label.
     */
    private void setStatusMessage(String text) {
    	if (statusText == null)
    		statusText = findViewById(R.id.status_text);
    	if (statusText != null)
			statusText.setText(text);
    }
    
    /**
     * Shows the item at index and makes it the current track. An index with no item leaves
     * trackIndex and the display unchanged.
     */
    private void showTrack(final int index) {
    	if (playlist == null)
    		return;
    	
	    // Update the display to show the specified track
	    final AudioItem item = playlist.getItem(index);
	    if (item != null) {
		    String episodeName = item.title;
		    String podcastName = item.description;

	    	trackIndex = index;

	    	String publicationDate = "";
	    	// A date that parses is shown relative to now, with minute resolution and abbreviated
	    	// units. A date that does not parse is shown as the raw string.
	    	if ((item.date != null) && (item.date.length()) > 0) {
		        Date date = DateParser.parse(item.date);
		        Date currentDate = new Date();
		        if  (date != null) {
		            publicationDate = DateUtils.getRelativeTimeSpanString(date.getTime(), currentDate.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
		        } else {
		        	publicationDate = item.date;
		        }
	    	}
	    	
		    TextView titleText = findViewById(R.id.title_text);
		    if (titleText != null)
		        titleText.setText(episodeName);
		    
	        TextView text = findViewById(R.id.track_text);
	        // The counter is one-based; for example, index 2 in a playlist of 10 passes 3 and 10
	        // to x_of_y.
	        if (trackIndex != -1) {
	        	if (playlist != null) {
	        	    String trackText = getString(R.string.x_of_y, Integer.valueOf(trackIndex + 1), Integer.valueOf(playlist.size()));
	        	    if (text != null) {
	            		text.setText(trackText);
	            	    text.setVisibility(View.VISIBLE);
	            	}
	        	}
	        } else {
	        	if (text != null)
	        	    text.setVisibility(View.GONE);
	        }
	        
	        text = findViewById(R.id.date_text);
	        if ((publicationDate != null) && (publicationDate.length() > 0)) {
        	    if (text != null) {
            		text.setText(publicationDate);
            	    text.setVisibility(View.VISIBLE);
            	}
	        } else {
	        	if (text != null)
	        	    text.setVisibility(View.GONE);
	        }

		    text = findViewById(R.id.description_text);
		    if (text != null)
			    text.setText((podcastName == null) ? getString(R.string.no_description) : podcastName);

			TextView heading = findViewById(R.id.artist_heading);
			View divider = findViewById(R.id.artist_line);
		    text = findViewById(R.id.artist_text);
		    // The artist heading, divider and text are shown or hidden together depending on
		    // whether there is an artist name.
		    final String artistName = (item.artist != null) ? item.artist : "";
		    if (artistName.length() > 0) {
		    	if (heading != null)
		    		heading.setVisibility(View.VISIBLE);
		    	if (divider != null)
		    		divider.setVisibility(View.VISIBLE);
		    	if (text != null) {
		    		text.setText(artistName);
		    		text.setVisibility(View.VISIBLE);
		    	}
		    } else {
		    	if (heading != null)
		    		heading.setVisibility(View.GONE);
		    	if (divider != null)
		    		divider.setVisibility(View.GONE);
		    	if (text != null)
		    		text.setVisibility(View.GONE);
		    }

    		updateStatus(item.uri);
    		// The progress bar is kept only while the file is downloading, so a bar from the
    		// previous track does not stay.
    		if (getCacheStatus(item.uri) != CacheItem.CacheState.DOWNLOADING)
    			hideDownloadProgress();

		    int duration = item.duration;
            // The maximum is item.duration times 1000; a duration of 90 gives a maximum of 90000.
            // A duration of 0 or less leaves the total and maximum as they were.
            if (duration > 0) {
                setTotalTime(TimeFormatter.formatDuration(duration));
                if (getSeekBar() != null)
                    seekBar.setMax(duration * 1000);
            }

		    // The stored progress is restored after the maximum is set, because SeekBar clamps
		    // progress to its current maximum.
		    restoreProgress(item.uri);

            updateGotoItem();
	        updateMenuItems();
	        // The shown track is checked against the service last, so the buttons and status
	        // reflect any playback already running.
	        syncWithService();

	        getActivityTitleForAnalytics();
	        // Logs a Show Track event named after the resolved activity id and the episode title.
	        FirebaseTracker.logEvent("Podcast (" + ActivityIdResolver.getName(this, activityId) + ")", "Show Track", episodeName);
	    }
    }
    
    /**
     * Brings the buttons, blinking and status in line with the service's current state for the
     * shown track. It does nothing when the service is not bound.
     */
    private void syncWithService() {
    	if ((audioService != null) && !isPlayingThisTrack()) {
    		// Another track is not this screen's to show as playing
    		updatePlayPauseButtons(false);
    		startBlinking();
    	} else if (audioService != null) {
		    updatePlayPauseButtons(audioService.isPlaying());

			// Uses the same state handling as the STATE_CHANGED broadcast, but reads the state
			// straight from the service.
			AudioService.PlaybackState playbackState = audioService.getState();
			if (playbackState == AudioService.PlaybackState.Playing) {
				updateSeekBar();
				startBlinking();
				CacheItem.CacheState status = CacheItem.CacheState.PLAYING;
				status = resolveStatus(getCurrentFileName(), status);
				showCacheStatus(status);

			} else if (playbackState == AudioService.PlaybackState.Paused) {
				stopBlinking();
				CacheItem.CacheState status = CacheItem.CacheState.PAUSED;
		    	showCacheStatus(status);

			} else if (playbackState == AudioService.PlaybackState.Preparing) {
				startBlinking();

				if (playlist != null) {
					AudioItem track = playlist.getItem(trackIndex);
		            if ((track != null) && track.isRemote()) {
		            	if ((cacheService == null) || (!cacheService.isCached(track.uri)))
		            		setStatusMessage(getString(R.string.buffering));
		            }
				}
				
			} else if (playbackState == AudioService.PlaybackState.Stopped) {
					resetProgress();
		    		startBlinking();
		    		CacheItem.CacheState status = CacheItem.CacheState.STOPPED;
	    			status = resolveStatus(getCurrentFileName(), status);
	    	    	showCacheStatus(status);
		    }
    	}
    }

}
