/*
 * Shows one episode of a podcast playlist and lets the user play, pause, seek, stream, download,
 * cancel and delete its audio. In onStart the activity binds to an audio playback service and an
 * audio cache service and registers three local broadcast receivers; onStop undoes all of it, so
 * every method that reads audioService or cacheService must cope with null until the connection
 * callbacks arrive. Commands go out as intents or as direct service calls. Results come back as
 * broadcasts, which the receivers match against the shown track's uri before they refresh the seek
 * bar, play/pause buttons, blinking time, status text and menu items. The shown track is
 * trackIndex within playlist, and showTrack is the one place that sets trackIndex.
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
 * Episode screen whose state lives in three places: the playlist shared with the audio service,
 * the per-file state and progress kept by the cache service, and the views. The playlist identity
 * check (isSamePlaylist) together with currentIndex == trackIndex decides whether live service
 * data applies to the shown track. Otherwise the persisted cache progress and state are shown
 * instead.
 */
public class Podcast20865_Episode extends MivorioActivity {
    /**
     * Context menu item ids. onContextItemSelected switches on them, and any other id goes to the
     * superclass, so they only need to differ from each other within the context menu.
     */
    private static final int CONTEXT_DOWNLOAD_AND_PLAY = 11;
    private static final int CONTEXT_DOWNLOAD = 12;
    private static final int CONTEXT_CANCEL_DOWNLOAD = 13;
    private static final int CONTEXT_STREAM = 14;
    private static final int CONTEXT_PLAY = 15;
    private static final int CONTEXT_PAUSE = 16;
    private static final int CONTEXT_STOP = 17;
    private static final int CONTEXT_RESTART = 18;
    private static final int CONTEXT_DELETE = 19;
    
    /**
     * Cache data file preloaded into the cache service next to "audio_cache.dat". A LOADED
     * broadcast naming either file makes the receiver refresh the menu items.
     */
    private static final String AUDIO_CACHE_FILE = "Podcast20865_cache.dat";
    
    /**
     * Obtained from the binders in the connection callbacks. They are null before the connection,
     * after a disconnect and after onStop, which is why nearly every method checks them.
     */
    private AudioService audioService;
    private AudioCacheService cacheService;
    
    /**
     * The Bound flags turn true only when the connection callback runs. The Requested flags turn
     * true as soon as bindService is called, so onStart does not bind a second time while a
     * connection is pending, and onStop still unbinds when the callback never came.
     */
    private boolean audioBound;
    private boolean cacheBound;
    private boolean audioBindRequested;
    private boolean cacheStartRequested;

    /**
     * Created and registered in onStart, then unregistered and set back to null in onStop. The
     * null check in onStart keeps each receiver registered at most once per start.
     */
    private AudioServiceReceiver audioReceiver;
    private FileDownloaderReceiver downloadReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    private LocalBroadcastManager broadcastManager;

    /**
     * Shared by all instances and used only by isParentReachable to decide whether the parent
     * screen can be reached.
     */
    private static MivorioActivity.ParentChecker navigationHelper = new MivorioActivity.ParentChecker();

	/**
	 * Static flag, shared by every instance of this activity, that gates the Download and
	 * Download-and-play context entries and the download items in onPrepareOptionsMenu.
	 */
	private static boolean downloadEnabled;
    
    /**
     * Stays -1 until onCreate resolves it from the class name. showTrack passes it to
     * ActivityIdResolver.getName to build the analytics label.
     */
    int podcastId = -1;
    /**
     * Index of the shown track in playlist, or -1 while no track is shown. onSaveInstanceState
     * stores it and onCreate reads it back.
     */
    private int trackIndex = -1;
    private boolean shareEnabled = false;
    /**
     * Used by the Play button and the Play context item. onStart reloads it from
     * PodcastPreferences. For a remote, uncached track, playTrack streams in STREAM mode and
     * otherwise queues a download.
     */
    private PlayerType playMode = PlayerType.STREAM;

    /**
     * Posts the delayed status refresh that follows a DELETED broadcast.
     */
    private final Handler handler = new Handler();
    
    /**
     * View references filled lazily by findViewById the first time they are needed. onStop clears
     * statusText and seekBar so the next start looks them up again.
     */
    private View buttonsView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    private TextView currentTimeText;
    private TextView totalTimeText;
    private TextView statusText;
    private ProgressBar downloadProgress;
    /**
     * Visibility the blink runnable applies on its next tick. The runnable flips it after each
     * tick.
     */
    private boolean blinkOn;
    /**
     * Colour applied to the play/pause icons and to the time, status, track and date texts.
     * applyTintColor replaces it with a given colour or a theme colour.
     */
    private int tintColor = 0xdfffffff;
    private int swatchColor;

    /**
     * Captured in onCreateOptionsMenu. They stay null until the options menu exists, so every
     * method that touches them checks for null first.
     */
    private MenuItem gotoTrackItem;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;
    
    /**
     * Playlist shown by this screen. It can end up as the very instance held by the audio service:
     * the connection callback adopts the service's copy when isSamePlaylist matches.
     */
    private Playlist playlist;
    
    /**
     * One instance of each listener, so updatePlayButtons can swap buttonsView's click handler
     * between them without allocating.
     */
    private PlayClickListener playClickListener = new PlayClickListener();
    private PauseClickListener pauseClickListener = new PauseClickListener();
        
    /**
     * Lazy lookup. Callers then read the seekBar field directly, which is only valid once this
     * method has returned non-null.
     */
    private SeekBar getSeekBar()
    {
    	if (seekBar == null)
        	seekBar = (SeekBar)findViewById(R.id.seekbar);
        return seekBar;
    }    
    
    /**
	 * If audio caching enabled, returns the cache state corresponding to
	 * the specified filename
	 * If audio caching not enabled or the cache state for the file is not
	 * available, returns fallback value.
	 */
	private CacheItem.CacheState resolveCacheState(String filename, CacheItem.CacheState fallback) 
	{
    	// An unbound cache service is treated as NONE, so the caller's fallback wins. Example: the
    	// caller passes PLAYING; the cache reports DOWNLOADED, so DOWNLOADED is shown; the cache
    	// reports NONE or is unbound, so PLAYING is shown.
    	CacheItem.CacheState state = (cacheService != null 
    		? cacheService.getState(filename)
    		: CacheItem.CacheState.NONE);

	    if (state != CacheItem.CacheState.NONE)
	    {
	    	return state;
	    }
	    else
	    {
	    	return fallback;
	    }
	}
	
	private void applyTintColor(int newColor)
	{
		// -1 means no colour was supplied, as in onCreate or when onToolbarSwatchReady gets no
		// text colour. The text colour of the toolbar theme is then used instead.
		if (newColor == -1)
		{
			// no color given, take the text color of the toolbar theme
        	int theme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        	// If the theme attribute resolves to 0, tintColor keeps its current value, which at
        	// first is the field's initial value, and that value is still applied below.
        	if (theme != 0)
        	{
    			newColor = ThemeUtils.getTextColor(ThemeUtils.resolveThemeValue(this, theme));
        		tintColor = newColor;
        	}
		}
		else
		{
			tintColor = newColor;
		}

		// Any of these views may be absent from the inflated layout, so each one is checked on its
		// own and the rest are still tinted.
		ImageView playImage = (ImageView)findViewById(R.id.play);
		if (playImage != null)
		{
			playImage.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView pauseImage = (ImageView)findViewById(R.id.pause);
		if (pauseImage != null)
		{
			pauseImage.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}
		
		TextView tvTime = (TextView)findViewById(R.id.time_current);
		if (tvTime != null)
		{
			tvTime.setTextColor(tintColor);
		}

		TextView tvStatus = (TextView)findViewById(R.id.status_text);
		if (tvStatus != null)
		{
			tvStatus.setTextColor(tintColor);
		}

		TextView tvTimeTotal = (TextView)findViewById(R.id.time_total);
		if (tvTimeTotal != null)
		{
			tvTimeTotal.setTextColor(tintColor);
		}

		TextView tvTrack = (TextView)findViewById(R.id.track_text);
		if (tvTrack != null)
		{
			tvTrack.setTextColor(tintColor);
		}

		TextView tvDate = (TextView)findViewById(R.id.date_text);
		if (tvDate != null)
		{
			tvDate.setTextColor(tintColor);
		}
	}
    
    /**
     * Reconciles this screen's playlist with the one the audio service holds, once the bind
     * completes. It runs after onStart's bindService or after startAudioService, and it runs again
     * after every reconnect.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName svcName, IBinder binder) {
        	// The binder carries a reference to the service object. get() yields null when that
        	// object has already been collected, and then the activity stays unbound.
        	audioService = (AudioService)(((ServiceBinder)binder).serviceReference.get());
        	if (audioService == null)
        	{
        		// the service has been destroyed & garbage-collected
        		return;
        	}

            audioBound = true;
            
            // update time display
            updateSeekBar();
            
            // Two cases. If showTrack has already loaded a playlist, that playlist is reconciled
            // with the service's. If not, the service's playlist is adopted, but only when it was
            // created by this activity class.
            if (playlist != null)
            {
            	// playlist already assigned
            	Playlist servicePlaylist = audioService.getPlaylist();
            	// Decision order: an empty or missing service playlist is replaced by ours. A
            	// matching playlist means the service's instance is adopted, so indexes and state
            	// are shared. A different playlist that is preparing, playing or paused is left
            	// alone. Any other different playlist is replaced.
            	if (servicePlaylist != null && servicePlaylist.size() != 0)
            	{
	            	if (playlist.isSamePlaylist(servicePlaylist))
	            	{
	            		// use the instance of the playlist already in the service
	            		playlist = servicePlaylist;
	            	}
	            	else if (servicePlaylist.state == AudioService.PlaybackState.Preparing
	            			|| servicePlaylist.state == AudioService.PlaybackState.Playing
	            			|| servicePlaylist.state == AudioService.PlaybackState.Paused)
	            	{
	            		// some other playlist is currently playing, do not replace
	    	        }
	            	else
	            	{
	            		// replace non-playing playlist with this playlist
	                	audioService.setPlaylist(playlist);
	                	// Player-type value 2 is the same value this activity puts into its PLAY
	                	// and START intents and compares against in the STATE_CHANGED broadcast.
	                	audioService.playerType = 2;
	            	}
            	}
            	else
            	{
            		// use this playlist
                	audioService.setPlaylist(playlist);
                	audioService.playerType = 2;
            	}
    	    	// Forces onPrepareOptionsMenu to run again now that the service is known, so the
    	    	// goto-current-track item can appear.
    	    	supportInvalidateOptionsMenu();
    	    	
    	    	// The blinker is stopped only when the service is paused on exactly the shown
    	    	// track, matching the Paused handling in updatePlaybackUi.
    	    	if (audioService != null
    	    			 && playlist.getCurrentIndex() == trackIndex
    	    			 && audioService.getState() == AudioService.PlaybackState.Paused)
    	    	{
    	    		AudioItem curTrack = playlist.getCurrentItem();
    	    		if (curTrack != null && curTrack.isSameAs(audioService.getCurrentItem()))
    	    		{
	    	    		// if Paused, stop the blinker
	       			 	stopBlinking();    	    			
    	    		}
    			}
            }
            else
            {
            	// With no playlist of its own and nothing in the service, there is no track to
            	// show, so the screen stays as it is.
            	Playlist servicePlaylist = audioService.getPlaylist();
            	if (servicePlaylist == null || servicePlaylist.size() <= 0)
            	{
	            	return;
            	}
            	
            	// The service playlist is taken over only when its player type is 2 and it records
            	// this activity's class. In that case the screen jumps to the service's current
            	// index.
            	if (audioService.playerType == 2)
            	{
	            	// check to see if the current playlist of the service belongs to this activity
	                String clsName = getClass().getName();
	                
	            	// The match is either on the full class name or on classNameFragment appearing
	            	// inside it.
	            	if (clsName.equals(servicePlaylist.className)
	            			|| clsName.contains(servicePlaylist.classNameFragment))
	            	{
	                	// activity matches the one that created the current playlist
	                    playlist = servicePlaylist;
	                    
	                    // showTrack sets trackIndex and redraws every field, the seek bar and the
	                    // buttons for the adopted playlist.
	                    showTrack(playlist.getCurrentIndex());
	            	}
            	}
            }
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Clears the service so that later calls see it as unbound. audioBindRequested stays
			// true, so onStart does not rebind until onStop has reset it.
			audioBound = false;
			audioService = null;
		}
	};

	
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName svcName, IBinder binder) {
        	// get() can return null. cacheBound is still set, so onStart does not bind again and
        	// onStop still unbinds.
        	cacheService = (AudioCacheService)((ServiceBinder)binder).serviceReference.get();

        	cacheBound = true;
        	
        	if (cacheService != null)
        	{
	        	// Done on every connection, and again from onStart when already bound, so both
	        	// cache data files are selected and loaded for this screen.
	        	cacheService.selectFile("audio_cache.dat");
	        	cacheService.preload(AUDIO_CACHE_FILE);
	        	
            	// Without a playlist there is no track to refresh yet. showTrack later reads the
            	// cache state itself.
            	if (playlist != null)
            	{
	        		// playlist already assigned
            		AudioItem item = playlist.getItem(trackIndex);
            		if (item != null)
            		{
            			String filename = item.uri;
            		    
            			// update status UI
	    	        	refreshCacheState(filename);
	    	        	
	    	        	// The saved position is restored only when the service is not on this
	    	        	// track. Otherwise the live position from updateSeekBar and
	    	        	// POSITION_CHANGED is kept.
	    	        	boolean trackPlaying = (audioService != null
	    	    	    		&& playlist.isSamePlaylist(audioService.getPlaylist())
	    	    	    		&& audioService.currentIndex == trackIndex);
        	    		if (!trackPlaying)
        	    		{
        	    			// track is not playing, restore the saved seek position
        	    			restoreSeekProgress(filename);
        	    		}
            		}
	            	
	            	// update the options menu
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
        
    /**
     * Click listener for play button
     */
	final class PlayClickListener implements View.OnClickListener {
	    @Override
	    public final void onClick(View v) {
	    	playTrack(playMode);
	    	
	    	getActivityTitleForAnalytics();
            FirebaseTracker.logEvent("Podcast Episode", "Play", "Podcast20865");
	    }
	}

	/**
     * Click listener for pause button
     */
	final class PauseClickListener implements View.OnClickListener {
	    @Override
	    public final void onClick(View v) {
	    	// pause the currently playing track
	    	pausePlayback();
	    }		    
	}

	// toggles the current time text on and off
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
	   @Override
	   public void run() {
		   // Does nothing until the current-time view has been found by setCurrentTime. After that
		   // each timer tick alternates the view between visible and invisible.
		   if (currentTimeText != null)
		   {
			   currentTimeText.setVisibility((blinkOn ? View.VISIBLE : View.INVISIBLE));
			   blinkOn = !blinkOn;
		   }
	   }
    });
	
    /**
     * Self-reposting loop that refreshes the seek bar once a second. It ends when the service is
     * no longer playing, or when seekBar or the service is null, for example after onStop.
     * updateSeekBar starts it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
        	if (seekBar != null && audioService != null
        		&& (audioService.isPlaying() || audioService.isPaused()))
        	{
        		// The seek bar moves only when the service is on the shown track. While another
        		// track plays, the loop keeps polling without touching the view.
        		boolean trackPlaying = (playlist != null 
        									&& playlist.isSamePlaylist(audioService.getPlaylist()) 
        									&& audioService.currentIndex == trackIndex);
        		if (trackPlaying)
        		{
	        		int position = audioService.getPosition();
	        		// A zero or negative position is shown as 0:00 with progress 0.
	        		if (position > 0)
	        		{
	        			seekBar.setProgress(position);
	        			setCurrentTime(TimeFormatter.formatTime(position));
	        		}
	        		else
	        		{
	        			seekBar.setProgress(0);
	        			setCurrentTime("0:00");
	        		}
        		}
        		
        		if (audioService.isPlaying())
        		{
                	// Reposted only while playing. A pause lets the loop run out after one last
                	// update.
                	seekBar.postDelayed(progressUpdater, 1000L);
        		}
        	}
        }
    };    

	/**
	 * Leaves the time text visible, so a pause never freezes it in the hidden phase.
	 */
	private void stopBlinking()
	{
		if (blinkTimer != null)
		{
			blinkTimer.stop();
		}
		if (currentTimeText != null)
		{
			currentTimeText.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Needs currentTimeText, which is only filled by setCurrentTime. Before the first time update
	 * nothing blinks.
	 */
	private void startBlinking()
	{
		if (blinkTimer != null && currentTimeText != null)
		{
			blinkTimer.start();
	
			currentTimeText.setVisibility(View.VISIBLE);
		}
	}

    /**
     * Returns the shown track's uri, or an empty string when there is no playlist or the index is
     * out of range. Every receiver compares broadcast uris against this value.
     */
    private String getCurrentFile()
    {
		String filename = "";
		if (playlist != null)
		{
			AudioItem track = playlist.getItem(trackIndex);
			if (track != null)
			{
				filename = track.uri;
			}
		}
    	return filename;
    }
    
	/**
	 * Looks up the bar lazily and hides it. Used after a cancel, an error, a completed download,
	 * or a track that is not downloading.
	 */
	private void hideDownloadProgress() {
    	if (downloadProgress == null)
    		downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
		if (downloadProgress != null)
		{
    		downloadProgress.setVisibility(View.GONE);
    	}
	}    
    
    private void showStatus(String status)
    {
    	if (statusText == null)
    		statusText = (TextView)findViewById(R.id.status_text);
    	if (statusText != null)
    	{
    		statusText.setText(status);
    	}
    }

    /**
     * Keeps the download, cancel and delete items in sync with the cache state. Only items whose
     * visibility actually changes are touched, and the menu is invalidated once at the end if any
     * changed. Example: remote track, state NONE, so Download is shown and Cancel and Delete are
     * hidden; state QUEUED, so Download is hidden and Cancel is shown.
     */
    private void updateMenuItems()
    {
		boolean managed = (cacheService != null && playlist != null);
    	
    	String filename;
		boolean needInvalidate = false;
    	
    	if (managed)
    	{
			filename = getCurrentFile();
			
    		AudioItem item = playlist.getItem(trackIndex);
			
			// Download and cancel are offered only for a remote track that is not yet cached.
			boolean canCache = (item != null
				&& item.isRemote()
				&& !cacheService.isCached(filename));
        	
        	
	    	if (downloadItem != null)
	    	{
	    		boolean visible = downloadItem.isVisible();
	    		boolean show = (canCache) && (canDownload(filename));
	    		if (visible != show)
	    		{
	    			downloadItem.setVisible(show);
	    			needInvalidate = true;
	    		}
	    	}
	    	
	    	if (cancelDownloadItem != null)
	    	{
	    		boolean visible = cancelDownloadItem.isVisible();
	    		boolean show = (canCache) && (isQueuedOrDownloading(filename));
	    		if (visible != show)
	    		{
	    			cancelDownloadItem.setVisible(show);
	    			needInvalidate = true;
	    		}
	    	}
	    	
	    	if (deleteItem != null)
	    	{
	    		boolean visible = deleteItem.isVisible();
	    		// Delete depends only on the file being cached, so it can appear for non-remote
	    		// tracks too.
	    		boolean show = cacheService.isCached(getCurrentFile());
	    		if (visible != show)
	    		{
	    			deleteItem.setVisible(show);
	    			needInvalidate = true;
	    		}
	    	}
    	}
    	else
    	{
	    	// With either service or playlist missing, all three items are hidden.
	    	if (downloadItem != null && downloadItem.isVisible())
	    	{
    			downloadItem.setVisible(false);
    			needInvalidate = true;
	    	}
	    	
	    	if (cancelDownloadItem != null && cancelDownloadItem.isVisible())
	    	{
    			cancelDownloadItem.setVisible(false);
    			needInvalidate = true;
	    	}
	    	
	    	if (deleteItem != null && deleteItem.isVisible())
	    	{
	    		deleteItem.setVisible(false);
    			needInvalidate = true;
	    	}
    	}
	    	
    	if (needInvalidate)
    		supportInvalidateOptionsMenu();
    }
    
    /**
     * Without a cache service the status text is left as it was.
     */
    private void refreshCacheState(String filename)
    {
    	if (cacheService != null)
    	{
	    	CacheItem.CacheState state = cacheService.getState(filename);
	    	
	    	updateStatusText(state);
    	}
    }
    
	/**
	 * Only DOWNLOADING counts here. isQueuedOrDownloading also counts QUEUED, and that is the test
	 * used for the Cancel options.
	 */
	private boolean isDownloading(String filename) 
	{
		boolean downloading = false;
		if (cacheService != null)
		{
	    	CacheItem.CacheState state = cacheService.getState(filename);
			if (state == CacheItem.CacheState.DOWNLOADING)
			{
				downloading = true;
			}
		}
		return downloading;
    }

    
	private boolean isQueuedOrDownloading(String filename) 
	{
		boolean downloading = false;
		if (cacheService != null)
		{
	    	CacheItem.CacheState state = cacheService.getState(filename);
			if (state == CacheItem.CacheState.QUEUED
				|| state == CacheItem.CacheState.DOWNLOADING)
			{
				downloading = true;
			}
		}
		return downloading;
    }

    
	/**
	 * Returns true if the specified file can be queued for download
	 */
	private boolean canDownload(String filename) 
	{
		// An unbound cache service means no download. Otherwise every state except QUEUED,
		// DOWNLOADING, DOWNLOADED and PLAYING allows one, including NONE, CANCELLED and ERROR.
		if (cacheService == null)
			return false;
			
	   	CacheItem.CacheState state = cacheService.getState(filename);
	   	if (state == CacheItem.CacheState.QUEUED
	   			|| state == CacheItem.CacheState.DOWNLOADING
	   			|| state == CacheItem.CacheState.DOWNLOADED
	   			|| state == CacheItem.CacheState.PLAYING)
	   	{
   			return false;
	   	}
	   	
	   	return true;
   	
    }
    
    private void setCurrentTime(String time)
    {
    	// Lazy lookup, which also makes currentTimeText available to the blink timer.
    	if (currentTimeText == null)
    		currentTimeText = (TextView)findViewById(R.id.time_current);
        if (currentTimeText != null)
        	currentTimeText.setText(time);
    }
    
    private void setTotalTime(String time)
    {
    	if (totalTimeText == null)
    		totalTimeText = (TextView)findViewById(R.id.time_total);
        if (totalTimeText != null)
        	totalTimeText.setText(time);
    }

	/**
	 * Maps a cache state to the status line. STOPPED and READY clear it, and every other state
	 * shows the label the state itself provides.
	 */
	private void updateStatusText(CacheItem.CacheState state)
    {
    	if (statusText == null)
    		statusText = (TextView)findViewById(R.id.status_text);
    	if (statusText != null)
    	{
    		// An empty status means the file is idle, so no text is shown for it.
    		if (state == CacheItem.CacheState.STOPPED || state == CacheItem.CacheState.READY)
    		{
	    		statusText.setText("");
    		}
    		else
    		{
				String text = state.getLabel(this);
				statusText.setText(text);
    		}
    	}
    }    

	/**
	 * Updates the seek bar and current time text based on the player state.
	 */
	private void updateSeekBar() 
	{
		// Always looks the view up again rather than going through getSeekBar. Returns early when
		// the audio service is unbound, and then the buttons are not redrawn either.
		seekBar = (SeekBar)findViewById(R.id.seekbar);
    	if (seekBar == null || audioService == null)
    		return;
    	
		boolean trackPlaying = (playlist != null 
				&& playlist.isSamePlaylist(audioService.getPlaylist()) 
				&& audioService.currentIndex == trackIndex);
		
    	int timeStart;
		// Live branch: the service is prepared on the shown track, so max and progress come from
		// its duration and position, and the total time is shown.
		if (audioService.isPrepared() && trackPlaying)
		{
	    	timeStart = audioService.getDuration();
	    	seekBar.setMax(timeStart);
	    	timeStart = audioService.getPosition();
	    	if (timeStart > 0)
	    	{
	    		seekBar.setProgress(timeStart);
	    		setCurrentTime(TimeFormatter.formatTime(timeStart));
	    	}
	    	else
	    	{
	    		seekBar.setProgress(0);
	    		setCurrentTime("0:00");
	    	}
	    	
	    	timeStart = audioService.getDuration();
	    	String totalTime = "0:00";
	    	if (timeStart > 0)
	    	{
	    		totalTime = TimeFormatter.formatTime(timeStart);
	    	}
	    	setTotalTime(totalTime);
	    	
    		if (audioService.isPlaying())
    		{
    			// Starts the once-a-second progressUpdater loop only while playing.
    			seekBar.postDelayed(progressUpdater, 1000L);
    		}
		}
		else
		{
			// Otherwise the position stored in the cache for the track's uri is shown. Without a
			// cache service or track, the progress goes to 0 and the time text is left unchanged.
			AudioItem track = null;
			if (playlist != null)
			{
				track = playlist.getItem(trackIndex);
			}
			
			// check persisted position
			if (cacheService != null
					&& track != null)
			{
				int seekPos = cacheService.getProgress(track.uri);
				if (seekPos > 0)
				{
					seekBar.setProgress(seekPos);
		    		setCurrentTime(TimeFormatter.formatTime(seekPos));
				}
				else
				{
					seekBar.setProgress(0);
		    		setCurrentTime("0:00");
				}
			}
			else
			{
				seekBar.setProgress(0);
			}
		}

		// Reinstalled on each call. Only user drags act. The service is seeked only when it is on
		// the shown track, but the position is stored in the cache either way, so a drag made
		// while stopped becomes the SEEK_TO of the next playTrack.
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) 
			{
				if (fromUser && audioService != null)
				{
					boolean trackPlaying = (playlist != null 
							&& playlist.isSamePlaylist(audioService.getPlaylist()) 
							&& audioService.currentIndex == trackIndex);
					if (trackPlaying)
					{
						// seek main player
						audioService.seekTo(progress);
			    	}
					
					setCurrentTime(TimeFormatter.formatTime(progress));
					
					if (cacheService != null)
					{
						cacheService.setProgress(getCurrentFile(), progress);
					}
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
		});
		
		// Pause is shown only when the service is playing the shown track.
		updatePlayButtons(audioService.isPlaying() && trackPlaying);
	}
    
    /**
     * Sets progress to 0 and the time text to 0:00 without touching the max or the total time.
     */
    private void resetSeekBar()
    {
    	if (seekBar == null)
    		seekBar = (SeekBar)findViewById(R.id.seekbar);

    	if (seekBar != null)
    	{
    		seekBar.setProgress(0);
    	}
    	setCurrentTime("0:00");
    }
    
	/**
	 * Redraws buttons, blinker and status from the service state. A service on another track
	 * shows Play and a blinking time, as STATE_CHANGED does for another track.
	 */
	private void updatePlaybackUi() 
	{
    	// Another track in the service: Play is shown and the time blinks, matching the
    	// STATE_CHANGED handling for other players.
    	if (audioService != null && !isTrackPlaying())
    	{
	    	updatePlayButtons(false);
	    	startBlinking();
    	}
    	else if (audioService != null)
    	{
	    	// From here the service is on the shown track, so the buttons follow whether it is
	    	// actually playing.
	    	updatePlayButtons(audioService.isPlaying() /* play mode */);
	    	
	    	AudioService.PlaybackState state = audioService.getState();
		
	    	CacheItem.CacheState fallbackState = null;
	    	
	    	if (state == AudioService.PlaybackState.Playing)
	    	{
	    		// player is streaming or playing cached file
	    		
	    		// update time display
	    		updateSeekBar();
	    		
	    		startBlinking();
	    		
	    		String filename = getCurrentFile();
	    	    
				fallbackState = CacheItem.CacheState.PLAYING;
				
				// The cache state overrides PLAYING when it is anything other than NONE, for
				// example DOWNLOADED.
				fallbackState = resolveCacheState(filename, fallbackState);
				
		    	updateStatusText(fallbackState);
	    	}
	    	else if (state == AudioService.PlaybackState.Paused)
	    	{
	    		// if Paused, stop the blinker
	    		stopBlinking();

				fallbackState = CacheItem.CacheState.PAUSED;
				
				updateStatusText(fallbackState);	 	
 	    	}
	    	else if (state == AudioService.PlaybackState.Stopped)
	    	{
	    		// Stopped: the seek bar is reset and the time blinks. The status comes from the
	    		// cache or falls back to STOPPED, which updateStatusText shows as blank.
	    		resetSeekBar();
	    		startBlinking();
	    		
	    		String filename = getCurrentFile();

				fallbackState = CacheItem.CacheState.STOPPED;
				
				fallbackState = resolveCacheState(filename, fallbackState);
				
		    	updateStatusText(fallbackState);	 	
	    	}
	    	else if (state == AudioService.PlaybackState.Preparing)
	    	{
	    		// Preparing: Buffering is shown only for a remote track that is not cached. The
	    		// early return leaves the status as it was for local or cached tracks.
	    		startBlinking();
			    // if the track is not cached, show Buffering...
	    		if (playlist != null)
	    		{
		    		AudioItem item = playlist.getItem(trackIndex);
		    		if (item != null && item.isRemote())
		    		{
		    			if (cacheService == null || !cacheService.isCached(item.uri))
		    			{
		    				showStatus(getString(R.string.buffering));
		    			}
				    }
	    		}
		    	return;
	    	}
		 	
    	}
	}

	/**
	 * Shows the goto-current-track item when the service holds this playlist but its current index
	 * is a different track. Example: trackIndex 5, playlist current index 3, so it is shown;
	 * current index 5, so it is hidden.
	 */
	private void updateGotoTrackItem() 
	{
		if (gotoTrackItem != null)
		{
		   	boolean visible = gotoTrackItem.isVisible();
			boolean show = (audioService != null
					&& trackIndex != -1
					&& isPlaylistPlaying() && !isPlaylistAtTrack());
			if (visible != show)
			{
				gotoTrackItem.setVisible(show);
				// The menu is invalidated only when the visibility actually flips.
				supportInvalidateOptionsMenu();
			}
		}
	}
	
    private boolean isPlaylistAtTrack()
    {
    	// Compares only indexes, without checking that the service holds this playlist.
    	return (playlist != null && playlist.getCurrentIndex() == trackIndex);
    }
    
	/**
	 * Returns true if the playlist of this activity is loaded in the service
	 * and the service is at the shown track. 
	 */
    private boolean isTrackPlaying()
    {
    	// Both identity and index must match. A service on another playlist at the same index does
    	// not count.
    	return (audioService != null 
    			&& playlist != null 
	    			&& playlist.isSamePlaylist(audioService.getPlaylist()) 
	    			&& audioService.currentIndex == trackIndex);
    }
    
    /**
	 * Returns true if the specified file is the file for the current track 
	 */
	private boolean isCurrentFile(String filename) 
	{
		// Null and empty names never match, so when no track is shown no broadcast is treated as
		// being about the current file.
		return (filename != null && filename.length() > 0
				&& filename.equals(getCurrentFile()));
    }

	/**
	 * NONE stands in for every track while the cache service is unbound.
	 */
	private CacheItem.CacheState getCacheState(String filename)
	{
		if (cacheService != null)
		{
			return cacheService.getState(filename);
		}
		else
			return CacheItem.CacheState.NONE;
	}
    
    /**
     * A saved position of 0 or less resets the seek bar.
     */
    private void restoreSeekProgress(String filename)
    {
    	// Example: a stored progress of 42000 sets the bar to 42000 and shows its formatted time.
    	// A stored 0, a missing seek bar or an unbound cache service resets the bar to 0 and 0:00.
    	if (cacheService != null)
    	{
			int seekPos = cacheService.getProgress(filename);
	    	if (seekPos > 0 && getSeekBar() != null)
	    	{
	    		seekBar.setProgress(seekPos);
	    		setCurrentTime(TimeFormatter.formatTime(seekPos));
	    		return;
	    	}
    	}
    	resetSeekBar();
    }

    /**
     * Starts the shown track. Paths in order: a downloaded or local file or a live stream plays
     * directly. Non-downloadable tracks do nothing. A cached file plays from the cache.
     * Otherwise the track streams in STREAM mode, or else is queued for download.
     */
    private void playTrack(PlayerType playMode)
    {
	    // An invalid or unset index, such as -1 before showTrack, leaves everything untouched.
	    if (playlist == null || !playlist.isValidIndex(trackIndex))
	    {
	        return;
	    }

	    // The playlist is handed to the service before the track is resolved, so the service's
	    // current playlist changes even when the play request stops below. A null service is fine,
	    // because the PLAY intent starts it and startAudioService binds it.
	    if (audioService != null)
	    {
	    	// set the playlist
	    	audioService.setPlaylist(playlist);
	    	audioService.playerType = 2;
	       	audioService.setActive(true);
	   	}
	    
	    AudioItem track = playlist.getItem(trackIndex);
	    if (track == null)
	    {
	    	return;
	    }

    	String filename = track.uri;

    	// Local files, bundled assets and live streams play directly. Only the seek position is
    	// recorded in the cache.
    	if (track.isLocalFile() || track.isAsset() || track.type.isLiveStream())
    	{
    		// play file in external storage
    		Intent intent = new Intent("com.mivorio.dev430593.app473830.audio.action.PLAY", null
			    		, getApplicationContext(), AudioService.class);
			intent.putExtra("com.mivorio.dev430593.app473830.extra.TRACK_INDEX", trackIndex);
		    intent.putExtra("com.mivorio.dev430593.app473830.extra.PLAYER_TYPE", 2);
		    // The seek bar's progress becomes both SEEK_TO and the stored progress. Example: bar
		    // at 30000, so the service starts at 30000 and the cache keeps 30000 for this uri.
		    int seekTo = this.getSeekPosition();
		    intent.putExtra("com.mivorio.dev430593.app473830.extra.SEEK_TO", seekTo);
		    if (cacheService != null)
		    {
	            cacheService.setProgress(filename, seekTo);
		    }
	    	
  			updateStatusText(CacheItem.CacheState.PLAYING);

    		startAudioService(intent);
    	}
    	else if (track.type.isLiveStream() || !track.isRemote())
    	{
    		// stream will not be cached! 
    	}
    	else
    	{
    		// if the file is cached, play it from the cache
    		boolean isCached = false;
    		if (cacheService != null)
    		{
    			isCached = cacheService.isCached(filename);
    		}
	    	if (isCached)	
	    	{
	    		Intent intent = new Intent("com.mivorio.dev430593.app473830.audio.action.PLAY", null
			    		, getApplicationContext(), AudioService.class);
				intent.putExtra("com.mivorio.dev430593.app473830.extra.TRACK_INDEX", trackIndex);
			    intent.putExtra("com.mivorio.dev430593.app473830.extra.PLAYER_TYPE", 2);
			    int seekTo = this.getSeekPosition();
			    intent.putExtra("com.mivorio.dev430593.app473830.extra.SEEK_TO", seekTo);

	            cacheService.setProgress(filename, seekTo);

	    		// STREAMING is shown only if the service is already streaming this same file.
	    		// Otherwise the status is PLAYING.
	    		boolean trackStreaming = false;
	    		if (audioService != null)
	    		{
	    			AudioItem curTrack = audioService.getCurrentItem();
	    			if (curTrack != null)
	    			{
		    			if (isCurrentFile(curTrack.uri))
		    			{
		    				trackStreaming = audioService.isStreaming();
		    			}
	    			}
	    		}
	    		
	    		CacheItem.CacheState defaultState = CacheItem.CacheState.PLAYING;
	    		if (trackStreaming)
	    		{
	    			defaultState = CacheItem.CacheState.STREAMING;
	    		}
    			updateStatusText(defaultState);

	    		
	    		startAudioService(intent);
	    	}
	    	else
	    	{
    			// Not cached: STREAM mode plays directly, any other mode queues a download when
    			// canDownload allows it, and an unbound cache service gets an error toast.
    			if (cacheService != null)
    			{
	    			if (playMode == PlayerType.STREAM)
	    			{
	    				// stream the track
			    		Intent intent = new Intent("com.mivorio.dev430593.app473830.audio.action.PLAY", null
					    		, getApplicationContext(), AudioService.class);
						intent.putExtra("com.mivorio.dev430593.app473830.extra.TRACK_INDEX", trackIndex);
					    intent.putExtra("com.mivorio.dev430593.app473830.extra.PLAYER_TYPE", 2);
					    int seekTo = this.getSeekPosition();
					    intent.putExtra("com.mivorio.dev430593.app473830.extra.SEEK_TO", seekTo);

			            cacheService.setProgress(filename, seekTo);

			    		// The status shows PLAYING if the service is already playing this file
			    		// from the cache, and STREAMING otherwise.
			    		boolean trackPlaying = false;
			    		if (audioService != null)
			    		{
			    			AudioItem curTrack = audioService.getCurrentItem();
			    			if (curTrack != null)
			    			{
				    			if (isCurrentFile(curTrack.uri))
				    			{
				    				trackPlaying = audioService.isPlayingFromCache();
				    			}
			    			}
			    		}
			    		CacheItem.CacheState defaultState = CacheItem.CacheState.PLAYING;
			    		if (trackPlaying)
			    		{
			    			defaultState = CacheItem.CacheState.PLAYING;
			    		}
			    		else
			    		{
			    			defaultState = CacheItem.CacheState.STREAMING;
			    		}
		    			updateStatusText(defaultState);

			    		startAudioService(intent);
	    			}
	    			else if (canDownload(filename))
	    			{
					    // start download
			    		if (filename != null && filename.length() > 0)
			    		{
			    			// check that external storage is available
			    			if (StorageUtils.isExternalStorageAvailable())
			    			{
			    				// remember the seek position for the download
				    			cacheService.setProgress(track.uri, getSeekPosition());
		    			    	
		    			    	// The current seek position was stored just before, so it is kept
		    			    	// for the download. A false result only produces a toast.
		    			    	boolean result = cacheService.download(filename, true);
		    			    	if (!result)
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
    			else
    			{
    				// the cache service is not available, no way to play this track
		    		Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
    			}	    		
	    	}
    	}
    }

	/**
	 * Returns 0 when the seek bar cannot be found, so playback then starts from the beginning.
	 */
	private int getSeekPosition()
	{
    	int seekPos = 0;
    	if (getSeekBar() != null)
    	{
    		seekPos = seekBar.getProgress();
    	}
    	return seekPos;
	}
    
    private boolean isPlaylistPlaying()
    {
   		// True whenever the service holds this playlist, whatever its current index or playback
   		// state.
   		boolean playlistPlaying = (audioService != null 
    			&& playlist != null 
    			&& playlist.isSamePlaylist(audioService.getPlaylist()));
   		
    	return playlistPlaying;
    }
    
    /**
     * true puts the screen in pause mode: Pause is visible, Play is gone, and a tap on buttonsView
     * pauses. false does the reverse, and a tap on buttonsView plays.
     */
    private void updatePlayButtons(boolean playMode) {
		if (playButton == null)
		{
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (pauseButton == null)
		{
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		
		if (buttonsView == null)
		{
			buttonsView = findViewById(R.id.buttons);
		}

		if (buttonsView != null)
		{
			buttonsView.setOnClickListener((playMode ? pauseClickListener : playClickListener));
		}
		
		if (playButton != null)
		{
			playButton.setVisibility((playMode ? View.GONE : View.VISIBLE));
		}
		if (pauseButton != null)
		{
			pauseButton.setVisibility((playMode ? View.VISIBLE : View.GONE));
		}
	} 
    
	@Override
    public void onNewIntent(Intent intent)
    {
        // A re-delivered launch takes the manager's current playlist, if there is one. A
        // TRACK_INDEX of -1 keeps the track already shown.
        if (intent != null)
        {
            setIntent(intent);
            Playlist fromIntent = Podcast20865_PlaylistManager.getCurrentPlaylist();
            if (fromIntent != null)
            {
            	playlist = fromIntent;
            }
	    	int index = intent.getIntExtra("TRACK_INDEX", -1);
	    	if (index != -1)
	    	{
	    		showTrack(index);
	    	}
        }
    }

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Local broadcasts only; the three receivers are registered with this manager in onStart.
		broadcastManager = LocalBroadcastManager.getInstance(this);

		// set default title
		int resTitle = R.string.Podcast20865_activity_title;
		setToolbarTitle(resTitle);
		
		// Inflates the episode controls into the music_controls stub, if the layout has one.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null)
        {
        	stub.setLayoutResource(R.layout.episode_controls);
        	// View.NO_ID makes the inflated view keep the id declared in episode_controls
        	// instead of taking a new one.
        	stub.setInflatedId(View.NO_ID);
	        View inflated = stub.inflate();
	        if (inflated == null)
	        {
	        	// controls failed to load, hide them
	        	stub.setVisibility(View.GONE);
	        }
        }
        
        // The play, pause and buttons views all open the context menu on long press, and the two
        // buttons also get their click handlers.
        if (playButton == null)
        	playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null)
		{
	        playButton.setOnClickListener(playClickListener);
	        registerForContextMenu(playButton);
		}
		
        if (pauseButton == null)
        	pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null)
		{
	        pauseButton.setOnClickListener(pauseClickListener);
			registerForContextMenu(pauseButton);
		}
		
        if (buttonsView == null)
        	buttonsView = findViewById(R.id.buttons);
		if (buttonsView != null)
		{
			registerForContextMenu(buttonsView);
		}
	    
	    // Resolved only while still -1, so an id that is already set is kept.
	    if (podcastId == -1)
	    {
	    	podcastId = ActivityIdResolver.resolve(this, "com.mivorio.dev430593.app473830.Podcast20865");
	    }

        // Restores the shown index. Nothing else is saved, and onStart shows the track once the
        // playlist is loaded.
        if (savedInstanceState != null)
        {
        	trackIndex = savedInstanceState.getInt("Track");
        	
        	// already have a track to show
	    	if (playlist != null && trackIndex != -1)
	    	{
				showTrack(trackIndex);
	    	}
        }
        
        // Both branches need a playlist that is already set when onCreate runs. Otherwise onStart
        // loads the playlist from the manager and shows the track.
        if (playlist != null && trackIndex == -1)
        {
        	Intent intent = getIntent();
        	if (intent != null)
            {
        		int index = intent.getIntExtra("TRACK_INDEX", -1);
        		
        		playlist = Podcast20865_PlaylistManager.getCurrentPlaylist();
            	showTrack(index);
            }
        }
        
        // Loads a banner into contentAdLayout. onDelayedAdLoad repeats this.
        LinearLayout ad_wrapper = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadBanner(this, ad_wrapper);

		// Makes the volume keys control the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Applies the theme colour until onToolbarSwatchReady supplies a swatch colour.
		applyTintColor(-1);
	}

	
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
    	// The header is always set. Every entry needs both the cache service and a playlist. A
    	// remote uncached track gets download, cancel, stream, pause and stop entries; any other
    	// track gets play, pause and stop.
    	super.onCreateContextMenu(menu, v, menuInfo);
    	if (menu == null)
    		return;
    	
    	menu.setHeaderTitle(R.string.audio_context_menu_title);

        if (cacheService == null || playlist == null)
        	return;

        AudioItem track = playlist.getItem(trackIndex);
		// download options only for download-able tracks that are not cached yet
		boolean canCache = (track != null
			&& track.isRemote()
			&& !cacheService.isCached(getCurrentFile()));

    	// cacheService is known to be non-null from here on, because of the early return above.
    	if (canCache)
    	{
    		if (downloadEnabled)
    		{
	        	if (canDownload(getCurrentFile()))
	        	{
		    		addMenuItemIfMissing(menu, CONTEXT_DOWNLOAD_AND_PLAY, R.string.audio_context_menu_download_and_play);
		    		addMenuItemIfMissing(menu, CONTEXT_DOWNLOAD, R.string.audio_context_menu_download);
	        	}
    		}
        	if (isQueuedOrDownloading(getCurrentFile()))
        	{
	    		addMenuItemIfMissing(menu, CONTEXT_CANCEL_DOWNLOAD, R.string.audio_context_menu_cancel_download);
        	}

			String filename = getCurrentFile();
			
			boolean canPlay = false;
			if (cacheService != null)
			{
				CacheItem.CacheState state = cacheService.getState(filename);
				// disable stream for states STREAMING, DOWNLOADING, DOWNLOADED, PLAYING or PAUSED
				canPlay = (state != CacheItem.CacheState.STREAMING
					&& state != CacheItem.CacheState.DOWNLOADING
					&& state != CacheItem.CacheState.DOWNLOADED
					&& state != CacheItem.CacheState.PLAYING
					&& state != CacheItem.CacheState.PAUSED);
			}
			
	    	if (canPlay)
	    	{
	    		addMenuItemIfMissing(menu, CONTEXT_STREAM, R.string.audio_context_menu_stream);
	    	}

			// isTrackPlaying short-circuits before audioService is dereferenced, so these tests
			// cannot reach a null service.
			if (isTrackPlaying() && audioService.isPlaying())
			{
				// if track is playing, show Pause option
	    		addMenuItemIfMissing(menu, CONTEXT_PAUSE, R.string.audio_context_menu_pause);
			}
			
			if (isTrackPlaying() && (audioService.isPlaying() || audioService.isPaused()))
			{
				// if track is playing, show Stop option
	    		addMenuItemIfMissing(menu, CONTEXT_STOP, R.string.audio_context_menu_stop);
			}
    	}
    	else
    	{
    		// An unbound service can never be on the track, so Play is always offered here.
    		if (audioService == null)
    		{
    			// if service not started, show play option
    			if (!(isTrackPlaying() && audioService.isPlaying()))
    			{
    	    		addMenuItemIfMissing(menu, CONTEXT_PLAY, R.string.audio_context_menu_play);
    			}
    		}
    		else
    		{
	    		if (!(isTrackPlaying() && audioService.isPlaying()))
	    		{
		    		addMenuItemIfMissing(menu, CONTEXT_PLAY, R.string.audio_context_menu_play);
	    		}
	
	    		if (isTrackPlaying() && audioService.isPlaying())
	    		{
	    			// if track is playing, show Pause option
		    		addMenuItemIfMissing(menu, CONTEXT_PAUSE, R.string.audio_context_menu_pause);
	    		}
				if (isTrackPlaying() && (audioService.isPlaying() || audioService.isPaused()))
				{
					// if track is playing, show Stop option
		    		addMenuItemIfMissing(menu, CONTEXT_STOP, R.string.audio_context_menu_stop);
				}
    		}
    	}
    	
		// Uses the seekBar field as it stands, so Rewind is left out while the field is null, for
		// example right after onStop.
		if (seekBar != null)
		{
			if (seekBar.getProgress() > 0)
			{
				// if the track has progress, show Rewind option
	    		addMenuItemIfMissing(menu, CONTEXT_RESTART, R.string.audio_context_menu_rewind);
			}
		}
		
		if (cacheService.isCached(getCurrentFile()))
		{
			// if track is cached, allow the file to be deleted
    		addMenuItemIfMissing(menu, CONTEXT_DELETE, R.string.audio_context_menu_delete);
		}
    }
    
    /**
     * Adds an entry only if its id is not already in the menu, so no id appears twice.
     */
    private static void addMenuItemIfMissing(ContextMenu menu, int menuId, int titleRes) {
		if (menu.findItem(menuId) == null)
		{
			menu.add(Menu.NONE, menuId, Menu.NONE, titleRes);
		}
	}
	
    @Override
    public boolean onContextItemSelected(MenuItem item) {
    	
		Intent intent = null;
    	// Cases that return true skip the analytics at the end. Only PLAY, STREAM and a
    	// DOWNLOAD_AND_PLAY that found a track break out of the switch and log a play event.
    	switch (item.getItemId())
    	{
	    	case CONTEXT_PLAY:
	    	{
	    		playTrack(playMode);
	    	}
	    	break;
	    	
	    	case CONTEXT_STREAM:
	    	{
	    		playTrack(PlayerType.STREAM);
	    	}
	    	break;

	    	case CONTEXT_DOWNLOAD:
	    	{
				// check the AudioCacheService for this file, to support multiple activities downloading concurrently
				if (cacheService != null)
				{
			    	String downloadUrl = this.getCurrentFile();
			    	cacheService.download(downloadUrl, false);
				}
				else
				{
					// With no bound cache service, the request goes to the cache service as a
					// DOWNLOAD intent with the uri and AUTOPLAY false.
					Intent downloadIntent = new Intent("com.mivorio.dev430593.app473830.AudioCache.action.DOWNLOAD", 
							  null, getApplicationContext(), AudioCacheService.class);
					downloadIntent.putExtra("com.mivorio.dev430593.app473830.extra.FROM_URI", this.getCurrentFile());
			    	downloadIntent.putExtra("com.mivorio.dev430593.app473830.extra.AUTOPLAY", false);
					startService(downloadIntent);
				}
			}
	    	return true;
	    	
	    	case CONTEXT_DOWNLOAD_AND_PLAY:
	    	{
				// on completion of the download, play the file
				if (playlist != null)
				{
					AudioItem mediaItem = playlist.getItem(trackIndex);
					if (mediaItem != null)
					{
						// A fresh request code from RequestCodes.next() is used for the pending
						// intent that plays this track after the download finishes.
						int requestCode = RequestCodes.next();
						
						PendingIntent playIntent
							= Podcast20865.createPendingPlayIntent(
								 this, playlist, trackIndex, mediaItem.title,
								 requestCode);
						
						if (cacheService != null)
						{
							// start download
			            	cacheService.downloadFile(getCurrentFile(), false, true /* start playback? */,
									playIntent);
						}
						else
						{
							Intent downloadIntent = new Intent("com.mivorio.dev430593.app473830.AudioCache.action.DOWNLOAD", 
									  null, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.mivorio.dev430593.app473830.extra.FROM_URI", this.getCurrentFile());
					    	downloadIntent.putExtra("com.mivorio.dev430593.app473830.extra.AUTOPLAY", true);
					    	downloadIntent.putExtra("com.mivorio.dev430593.app473830.extra.AUTOPLAY_INTENT", playIntent);
							startService(downloadIntent);
						}
						// Breaks to the analytics logging. When there is no playlist or track, the
						// case returns without logging.
						break;
					}
				}
		    }
	    	return true;
	    	
	    	case CONTEXT_PAUSE:
	    	{
	    		// Pause acts only when the service is on the shown track.
	    		if (isTrackPlaying())
	    		{
	    			// if the track is playing, pause playback
	    			pausePlayback();
	    		}
	    	}
	    	return true;
	    	
	    	case CONTEXT_STOP:
	    	{
	    		// Stop needs only that the service holds this playlist, so it also stops another
	    		// track of the same playlist.
	    		if (isPlaylistPlaying())
	    		{
			    	intent = new Intent("com.mivorio.dev430593.app473830.audio.action.STOP", null
			    		  , getApplicationContext(), AudioService.class);
		    		startService(intent);
	    		}
	    	}
	    	return true;

	    	case CONTEXT_CANCEL_DOWNLOAD:
	    	{
				// cancel the download
				if (cacheService != null)
				{
			    	String downloadUrl = this.getCurrentFile();
			    	cacheService.cancelDownload(downloadUrl);
				}
	    	}
	    	return true;
	    	
	    	case CONTEXT_DELETE:
	    	{
				// delete the file
				if (cacheService != null)
				{
			    	String deleteUrl = this.getCurrentFile();
			    	cacheService.deleteCachedFile(deleteUrl);
				}
				else
				{
					Intent deleteIntent = new Intent("com.mivorio.dev430593.app473830.AudioCache.action.DELETE", 
							  null, getApplicationContext(), AudioCacheService.class);
					deleteIntent.putExtra("com.mivorio.dev430593.app473830.extra.FROM_URI", this.getCurrentFile());
					startService(deleteIntent);
				}
	    	}
	    	return true;
	    	
	    	case CONTEXT_RESTART:
	    	{
	    		// Rewinds the service and clears the stored progress of the playlist's current
	    		// item, which may differ from the shown track. The seek bar resets only when the
	    		// shown track is the one in the service.
	    		if (isPlaylistPlaying())
	    		{
		    		// rewind to the start of the track
			    	audioService.seekTo(0);
			    	
			    	if (cacheService != null && playlist != null)
			    	{
				    	AudioItem curTrack = playlist.getCurrentItem();
				    	if (curTrack != null)
				    	{
			    			cacheService.setProgress(curTrack.uri, 0);
				    	}
			    	}
			    	
		    		if (getSeekBar() != null && isTrackPlaying())
		    		{
		    			seekBar.setProgress(0);
		    			setCurrentTime("0:00");
		    		}
	    		}
	    	}
	    	return true;
    		default:
    	    	return super.onContextItemSelected(item);
    	}

        getActivityTitleForAnalytics();
        FirebaseTracker.logEvent("Podcast Episode", "Play", "Podcast20865");
    	
    	return true;
    }


	/**
	 * Acts only when the service holds this playlist at the shown index. The file is marked PAUSED
	 * in the cache before the PAUSE intent goes out.
	 */
	private void pausePlayback() {
		if (audioService != null
				&& playlist != null)
		{
    		if (playlist.isSamePlaylist(audioService.getPlaylist())
    			&& audioService.currentIndex == trackIndex)
    		{
		        Intent intent = new Intent("com.mivorio.dev430593.app473830.audio.action.PAUSE", null
			    		, getApplicationContext(), AudioService.class);
		    	if (cacheService != null)
		    	{
		    		// mark the file as paused in the cache
			    	String pauseFile = getCurrentFile();
			    	cacheService.setState(pauseFile, CacheItem.CacheState.PAUSED);
		    	}
		        startService(intent);
    		}
    	}
	}

	/**
	 * The intent is both started and, when needed, bound, so the service keeps running after
	 * unbind. If it is already bound, the seek bar is refreshed at once, because no connection
	 * callback will follow.
	 */
	private void startAudioService(Intent intent)
	{
		startService(intent);
		
		if (!audioBound)
        {
        	// bind to service
			audioBindRequested = true;
        	bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        else        	
        {
        	// service already bound 
        	updateSeekBar();
        }
	}

	/**
	 * Switches the screen to a track. It ignores a missing playlist or an invalid index, sets
	 * trackIndex, fills every text field, then refreshes the cache status, the seek bar, the menu
	 * items and the playback UI, in that order.
	 */
	private void showTrack(int index) {
		if (playlist == null)
			return;

        AudioItem track = playlist.getItem(index);
        if (track == null)
        {
        	return;
        }
        
	    trackIndex = index;
		String trackTitle = track.title;
	    String description = track.description;
	    String author = (track.artist != null) ? track.artist : "";
    	String dateStr = "";
    	
    	// A parseable date is shown relative to now with minute resolution and abbreviated units.
    	// An unparseable one is shown as the raw string.
    	if (track.date != null && track.date.length() > 0)
    	{
    		Date date = DateParser.parse(track.date);
    		Date now = new Date();
    		if (date != null)
    		{
    			dateStr = DateUtils.getRelativeTimeSpanString(date.getTime(), now.getTime(), 60000L,
    					DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
    		}
    		else
    		{
    			dateStr = track.date;
    		}
    	}
	    
		TextView tvTitle = (TextView)findViewById(R.id.title_text);
		if (tvTitle != null)
		{
			tvTitle.setText(trackTitle);
		}
		
		TextView tvTrackText = (TextView)findViewById(R.id.track_text);
        if (trackIndex != -1 && playlist != null)
        {
        	// The shown number is 1-based. Example: index 0 in a 12-track playlist gives x_of_y
        	// with 1 and 12.
        	String trackStr = getString(R.string.x_of_y, trackIndex + 1, playlist.size());
	        if (tvTrackText != null)
	        {
				tvTrackText.setText(trackStr);
				tvTrackText.setVisibility(View.VISIBLE);
	        }
		}
		else
		{
	        if (tvTrackText != null)
	        {
	        	tvTrackText.setVisibility(View.GONE);
	        }
		}
		
		TextView tvDateText = (TextView)findViewById(R.id.date_text);
		if (dateStr != null && dateStr.length() > 0)
		{
	        if (tvDateText != null)
	        {
				tvDateText.setText(dateStr);
				tvDateText.setVisibility(View.VISIBLE);
	        }
		}
		else
		{
	        if (tvDateText != null)
	        {
	        	tvDateText.setVisibility(View.GONE);
	        }
		}
		
		TextView tvDescription = (TextView)findViewById(R.id.description_text);
		if (tvDescription != null)
		{
			if (description != null)
			{
				tvDescription.setText(description);
			}
			else
			{
				tvDescription.setText(getString(R.string.no_description));
			}
		}
		
		TextView tvAuthorHeading = (TextView)findViewById(R.id.artist_heading);
		View tvAuthorLine = findViewById(R.id.artist_line);
		TextView tvAuthor = (TextView)findViewById(R.id.artist_text);
		// An empty artist hides the heading, the separator line and the text together.
		if (author.length() > 0)
		{
			if (tvAuthorHeading != null)
			{
				tvAuthorHeading.setVisibility(View.VISIBLE);
			}
			if (tvAuthorLine != null)
			{
		    	tvAuthorLine.setVisibility(View.VISIBLE);
			}
			if (tvAuthor != null)
			{
				tvAuthor.setText(author);
		    	tvAuthor.setVisibility(View.VISIBLE);
			}
		}
		else
		{
			if (tvAuthorHeading != null)
			{
				tvAuthorHeading.setVisibility(View.GONE);
			}
			if (tvAuthorLine != null)
			{
				tvAuthorLine.setVisibility(View.GONE);
			}
			if (tvAuthor != null)
			{
				tvAuthor.setVisibility(View.GONE);
			}
		}
		

		String filename = track.uri; 
		
		// update status UI
		refreshCacheState(filename);
		
		// if cache is not downloading, make sure progress meter is hidden
		CacheItem.CacheState state = getCacheState(filename);
		// Any state other than DOWNLOADING hides the progress bar. FileDownloaderReceiver shows it
		// again when PROGRESS arrives.
		if (!(state == CacheItem.CacheState.DOWNLOADING))
		{
			hideDownloadProgress();
		}
		
        if (track.duration > 0)
        {
	        String duration = TimeFormatter.formatDuration(track.duration);
	        setTotalTime(duration);
	        
	    	if (getSeekBar() != null)
	    	{
	    		// The duration is multiplied by 1000 into the bar's millisecond units. Example: 90
	    		// gives a max of 90000.
	    		seekBar.setMax(track.duration * 1000); // set in milliseconds
	    	}
	     }
        
    	// Runs after setMax, because a progress larger than the old max would otherwise be
    	// clamped.
    	restoreSeekProgress(filename);
        
        updateGotoTrackItem();
    	
    	updateMenuItems();

		updatePlaybackUi();

		getActivityTitleForAnalytics();
        // The analytics category carries the resolved podcast name, and the label carries the
        // track title.
        FirebaseTracker.logEvent(
        			"Podcast (" + ActivityIdResolver.getName(this, podcastId)
        			+ ")", "Show Track", trackTitle);
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		
		// Save instance specific state
		savedInstanceState.putInt("Track", trackIndex);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onDestroy() {
		// Stops the blink timer before the activity is torn down.
		stopBlinking();
		super.onDestroy();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
	}
	

	/**
	 * Every branch except LOADED acts only when the broadcast's uri equals getCurrentFile(), so
	 * events for other episodes are ignored.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        	String action = intent.getAction();
        	// Both a finished download and a file already in the cache count as DOWNLOADED for the
        	// shown track.
        	if ("com.mivorio.dev430593.app473830.AudioCache.broadcast.DOWNLOADED".equals(action)
        			|| "com.mivorio.dev430593.app473830.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
        	{
    			String downloadUrl = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.FROM_URI");
    			if (downloadUrl != null && downloadUrl.length() > 0)
    			{
	            	if (downloadUrl.equals(getCurrentFile()))
	            	{
    					hideDownloadProgress();
    					updateMenuItems();
    					updateStatusText(CacheItem.CacheState.DOWNLOADED);
		            	
		                // store the downloaded state for the current file
		            	if (downloadUrl != null && cacheService != null && playlist != null)
		            	{
		            		// -1 means the audio service is not on this track. Then only the DOWNLOADED state
		            		// is stored; otherwise the service position is stored with it.
		            		int curPos = -1;
		                	if (audioService != null && isTrackPlaying())
		                	{
		                		curPos = audioService.getPosition();
		                	}
		            		if (curPos != -1)
		            		{
				                // keep the current position along with the state
				            	cacheService.setProgressState(downloadUrl, curPos, CacheItem.CacheState.DOWNLOADED);
		            		}
		            		else
		            		{
				            	cacheService.setState(downloadUrl, CacheItem.CacheState.DOWNLOADED);
		            		}
		            	}
	            	}
	            }
        	}	    			
        	else if ("com.mivorio.dev430593.app473830.AudioCache.broadcast.DELETED".equals(action))
        	{
    			String deleteUrl = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.FROM_URI");
    			if (deleteUrl != null && deleteUrl.length() > 0)
    			{
	            	if (deleteUrl.equals(getCurrentFile()))
	            	{
	            		// Shows Deleted at once. After 4500 ms the status goes back to Playing,
	            		// Paused or the cache state, and the menu is refreshed so Delete
	            		// disappears.
	            		showStatus(context.getString(R.string.status_deleted));
            			if (handler != null)
            			{
            				handler.postDelayed(new Runnable() {

								@Override
								public void run() {
									if (audioService != null)
									{
										if (audioService.isPlaying())
										{
											// show 'Playing' status
											CacheItem.CacheState state = CacheItem.CacheState.PLAYING;
											updateStatusText(state);
										}
										else if (audioService.isPaused())
										{
											// show 'Paused' status
											CacheItem.CacheState state = CacheItem.CacheState.PAUSED;
											updateStatusText(state);
										}
										else if (cacheService != null)
										{
											// show status based on the cache service current file state
											CacheItem.CacheState state = cacheService.getState(getCurrentFile());
											updateStatusText(state);
										}
									}
									else
									{
										if (cacheService != null)
										{
											// show status based on the cache service current file state
											CacheItem.CacheState state = cacheService.getState(getCurrentFile());
											updateStatusText(state);
										}
									}
									updateMenuItems();
								}
            				}, 4500L);
            			}

	            		Toast.makeText(Podcast20865_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
	            	}
    			}
        	}
        	else if ("com.mivorio.dev430593.app473830.AudioCache.broadcast.CANCELLED".equals(action))
        	{
    			String fromUri = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.FROM_URI");
    			if (fromUri != null && fromUri.length() > 0)
    			{
	            	if (fromUri.equals(getCurrentFile()))
	            	{
	            		updateStatusText(CacheItem.CacheState.CANCELLED);
	            		
	            		updateMenuItems();
	            	}
    			}
        	}
        	else if ("com.mivorio.dev430593.app473830.AudioCache.broadcast.STATUS_CHANGE".equals(action))
        	{
    			String fileName = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.FILE");
    			if (fileName != null && fileName.length() > 0)
    			{
	            	if (fileName.equals(getCurrentFile()))
	            	{
	            		String strState = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.STATUS");
	            		if (strState != null)
	            		{
	        	    		// valueOf throws IllegalArgumentException for a name that is not a
	        	    		// CacheState constant.
	        	    		CacheItem.CacheState state = CacheItem.CacheState.valueOf(strState);
		            		updateStatusText(state);
		            		
		            		updateMenuItems();
	            		}
	            	}
    			}
        	}
        	else if ("com.mivorio.dev430593.app473830.AudioCache.broadcast.LOADED".equals(action))
        	{
        		// a cache file finished loading
        		String filename = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.FILENAME");
        		if (filename != null)
        		{
            		// These are the two cache data files selected in the connection callback. Once
            		// either has loaded, the cached flags behind the menu items can change.
            		if (filename.equals("audio_cache.dat")
            			|| filename.equals(AUDIO_CACHE_FILE))
            		{
	        			updateMenuItems();
            		}
        		}
        	}
			else if ("com.mivorio.dev430593.app473830.AudioCache.broadcast.DOWNLOADING".equals(action))
        	{
    			String fromUri = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.FROM_URI");
    			if (fromUri != null && fromUri.length() > 0)
    			{
	            	// Only the menu is refreshed, so that Cancel shows while the file downloads.
	            	if (fromUri.equals(getCurrentFile()))
	            	{
	            		updateMenuItems();
	            	}
    			}
        	}
        	else if ("com.mivorio.dev430593.app473830.AudioCache.broadcast.ERROR".equals(action))
        	{
    			String fromUri = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.FROM_URI");
    			if (fromUri != null && fromUri.length() > 0)
    			{
	            	if (fromUri.equals(getCurrentFile()))
	            	{
	            		String errorMessage = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.ERROR_MESSAGE");
	            		// A non-empty message from the service is shown inside error_message.
	            		// Otherwise the generic ERROR label is shown.
	            		if (errorMessage != null && errorMessage.length() > 0)
	            		{
	            			showStatus(context.getString(R.string.error_message, errorMessage));
	            		}
	            		else
	            		{
	            			updateStatusText(CacheItem.CacheState.ERROR);
	            		}
	            		
						updateMenuItems();
	            	}
    			}
        	}
        }
	}


	/**
	 * Follows the audio service. STATE_CHANGED and POSITION_CHANGED redraw playback, TRACK_CHANGED
	 * moves the screen to the service's new track, and ERROR shows an error status.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            
        	if ("com.mivorio.dev430593.app473830.broadcast.STATE_CHANGED".equals(action))
        	{
            	String playState = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.STATE");
            	
                int playerType = intent.getIntExtra("com.mivorio.dev430593.app473830.extra.PLAYER_TYPE", 0);
                
            	AudioItem currentItem = (AudioItem) intent.getParcelableExtra("com.mivorio.dev430593.app473830.extra.CURRENT_ITEM");
             	// Example: player type 2, playlist current index 4, trackIndex 4, and the
             	// broadcast item matches the playlist's current item, so the state is applied.
             	// With any other index or item the screen resets to Play.
             	boolean activeOnTrack = (playerType == 2)
            			&& playlist != null && currentItem != null
            			&& playlist.getCurrentIndex() == trackIndex
            			&& (currentItem.isSameAs(playlist.getCurrentItem()));
            	if (activeOnTrack)
            	{
            		AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(playState);
		        	// Pause is shown only for Playing. Paused, Stopped and Preparing all show
		        	// Play.
		        	updatePlayButtons(state == AudioService.PlaybackState.Playing /* play mode */);
		    	
		        	CacheItem.CacheState fallbackState = null;
		        	
		        	if (state == AudioService.PlaybackState.Playing)
		        	{
		        		// player is streaming or playing cached file
		        		
		        		// update time display
		        		updateSeekBar();
		        		
		        		startBlinking();

			    	    String filename = getCurrentFile();
			    	    
						fallbackState = CacheItem.CacheState.PLAYING;
						
						fallbackState = resolveCacheState(filename, fallbackState);
				    	
						updateStatusText(fallbackState);
				    	
				    	updateGotoTrackItem();
				    	
				    	// Only the Playing branch refreshes the goto-current-track item, and it
				    	// returns here.
				    	return;
		        	}
		        	else if (state == AudioService.PlaybackState.Paused)
		        	{
		        		// if Paused, stop the blinker
		        		stopBlinking();

						fallbackState = CacheItem.CacheState.PAUSED;
						
						updateStatusText(fallbackState);
						
			 	    }
		        	else if (state == AudioService.PlaybackState.Stopped)
		        	{
		        		resetSeekBar();
		        		startBlinking();
		        		
		        		String filename = getCurrentFile();

						fallbackState = CacheItem.CacheState.STOPPED;
						
						fallbackState = resolveCacheState(filename, fallbackState);
				    	
						updateStatusText(fallbackState);
				    } 
		        	else if (state == AudioService.PlaybackState.Preparing)
		        	{
		        		startBlinking();
		        		
				    	// if the track is not cached, show Buffering...
			    		if (playlist != null)
			    		{
				    		AudioItem item = playlist.getItem(trackIndex);
				    		if (item != null && item.isRemote())
				    		{
				    			boolean isCached = false;
				    			if (cacheService != null)
				    			{
				    				isCached = cacheService.isCached(item.uri);
				    			}
				    			if (!isCached)
				    			{
				    				showStatus(getString(R.string.buffering));	 
				    			}
						    }
			    		}
		        	}
            	}
            	else
            	{
            		// broadcast from some other player
            		// clear all UI elements
            		{
                		// Another player or track is active, so the seek bar goes to 0, Play is
                		// shown and the time blinks.
                		resetSeekBar();
                		
                		updatePlayButtons(false);
                		
	            		startBlinking();
            		}
            	}
        	}
        	else if ("com.mivorio.dev430593.app473830.broadcast.POSITION_CHANGED".equals(action))
        	{
        		// audio service position change 
				String fileName = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.FILE");
				// Moves the bar and also stores the position, so the cache keeps the latest
				// position even after the service moves on.
				if (isCurrentFile(fileName))
				{
    	        	int newPos = intent.getIntExtra("com.mivorio.dev430593.app473830.extra.SEEK_POSITION", 0);

		        	if (getSeekBar() != null)
		        	{
			        	seekBar.setProgress(newPos);
			        	setCurrentTime(TimeFormatter.formatTime(newPos));
		        	}

		        	if (cacheService != null)
		        	{
						cacheService.setProgress(fileName, newPos);
		        	}
				}
			}
        	else if ("com.mivorio.dev430593.app473830.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
        	{
        		// nothing to update
        	}
        	else if ("com.mivorio.dev430593.app473830.broadcast.TRACK_CHANGED".equals(action))
        	{
				int newTrackIndex = intent.getIntExtra("com.mivorio.dev430593.app473830.extra.TRACK_INDEX", -1);
	    		// Follows the service to its new track only when it holds this playlist and the
	    		// index has changed.
	    		if (newTrackIndex != trackIndex && isPlaylistPlaying())
	    		{
			    	showTrack(newTrackIndex);
	    		}
			}
        	else if ("com.mivorio.dev430593.app473830.broadcast.ERROR".equals(action))
        	{
        		if (audioService != null)
        		{
        			// The error status is shown only while bound, and it does not check which
        			// track the error belongs to.
        			updateStatusText(CacheItem.CacheState.ERROR);
        		}
        	}
        }
	}
	
	/**
	 * Handles downloader broadcasts for the shown uri: progress text and bar, cancellation and
	 * errors.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        	String action = intent.getAction();
        	if ("com.mivorio.dev430593.app473830.FileDownloader.broadcast.PROGRESS".equals(action)) 
        	{
    	    	// update progress bar
    			String downloadUrl = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.FROM_URI");
    			if (downloadUrl != null && downloadUrl.length() > 0)
    			{
	            	if (downloadUrl.equals(getCurrentFile()))
	            	{
		    			long downloadComplete = intent.getLongExtra("com.mivorio.dev430593.app473830.extra.PROGRESS_BYTES", 0L);
		    			long downloadTotal = intent.getLongExtra("com.mivorio.dev430593.app473830.extra.TOTAL_BYTES", 0L);
		    			
	            		// With a known total, a text such as x of y plus the bar in progress
	            		// units. Example: the bar stays visible while progressUnit is below
	            		// totalUnit and hides once they are equal. With an unknown total, only the
	            		// byte count text is shown.
	            		if  (downloadTotal > 0L)
			    	    {
	            			String transferStatus = TimeFormatter.formatProgress(context,
	            					downloadComplete, downloadTotal, context.getString(R.string.downloading_x_of_y_bytesize));
	            	    	
	            	    	showStatus(transferStatus);
			    	    		
			    			int progressUnit = TimeFormatter.toProgressUnits(downloadComplete);
			    			int totalUnit = TimeFormatter.toProgressUnits(downloadTotal);
     	        	    	
			    	    	if (downloadProgress == null)
			    	    		downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
	
			    	    	if (downloadProgress != null)
			            	{
			    	    		downloadProgress.setMax(totalUnit);
			        	    	downloadProgress.setProgress(progressUnit);
			        	    	
			        	    	if (progressUnit < totalUnit)
				    	    	{
				        	    	downloadProgress.setVisibility(View.VISIBLE);
				    	    	}
				        	    else 
				        	    {
				        	    	downloadProgress.setVisibility(View.GONE);
				    	    	}
			            	}
			    	    }
			    	    else
			    	    {
	            			String transferStatus = TimeFormatter.formatProgress(context,
	            					downloadComplete, context.getString(R.string.downloading_x_bytesize));
			    	    	
	            			showStatus(transferStatus);
			    	    }
	            		
	            		updateMenuItems();
			    	}
    			}
        	}
        	else if ("com.mivorio.dev430593.app473830.FileDownloader.broadcast.CANCELLED".equals(action))
        	{
    			String fromUri = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.FROM_URI");
    			if (fromUri != null && fromUri.length() > 0)
    			{
	            	if (fromUri.equals(getCurrentFile()))
	            	{
            			updateStatusText(CacheItem.CacheState.CANCELLED);
            			
                    	hideDownloadProgress();
	            		
	            		updateMenuItems();
	            	}
    			}
        	}
        	else if ("com.mivorio.dev430593.app473830.FileDownloader.broadcast.ERROR".equals(action))
        	{
        		// show an error
    			String fromUri = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.FROM_URI");
    			if (fromUri != null && fromUri.length() > 0)
    			{
	            	if (fromUri.equals(getCurrentFile()))
	            	{
		            		String errorMessage = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.ERROR_MESSAGE");
		            		if (errorMessage != null && errorMessage.length() > 0)
		            		{
		            			showStatus(context.getString(R.string.error_message, errorMessage));
		            		}
		            		else
		            		{
		            			updateStatusText(CacheItem.CacheState.ERROR);
		            		}
                		
                		hideDownloadProgress();
	            		
	            		updateMenuItems();
	            	}
    			}
        	}
        }
	}
    
	@Override
	public void onStart() 
	{
        // Reloads the playlist, shows the track, binds both services and registers the receivers.
        // onStop reverses each of these steps.
        Intent intent;
		super.onStart();

        // restore the playlist from the manager
        if (playlist == null)
        	playlist = Podcast20865_PlaylistManager.getCurrentPlaylist();
		// A saved trackIndex takes precedence over the intent's TRACK_INDEX. With neither set, the
		// screen stays empty until the service connection adopts a playlist.
		if (playlist != null)
		{
	        if (trackIndex != -1)
	        {
	    		int index = trackIndex;
		    	showTrack(index);
	        }
	        else
	        {
	        	Intent trackIntent = getIntent();
	        	if (trackIntent != null)
	            {
	        		int index = trackIntent.getIntExtra("TRACK_INDEX", -1);
	            	if (index != -1)
	            	{
	            		showTrack(index);
	            	}
	            }
	        }
		}

		// Reloaded on every start, so a change made in the preferences screen applies when the
		// user returns.
		playMode = PodcastPreferences.getDefaultPlayMode(this);
		
        // The audio service is only bound here, not started. It is started by startAudioService
        // when the user plays.
        if (!audioBound && !audioBindRequested)
        {
        	// bind to audio service
			audioBindRequested = true;
        	intent = new Intent("com.mivorio.dev430593.app473830.audio.action.START", null
			    		, getApplicationContext(), AudioService.class);
        	intent.putExtra("com.mivorio.dev430593.app473830.extra.PLAYER_TYPE", 2);
        	bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // BIND_IMPORTANT is combined with BIND_AUTO_CREATE for the cache service binding.
        if (!cacheBound && !cacheStartRequested)
        {
        	// bind to cache service
			cacheStartRequested = true;
        	intent = new Intent("com.mivorio.dev430593.app473830.AudioCache.action.START", null
			    		, getApplicationContext(), AudioCacheService.class);
        	// start the service so it won't end on unbind
        	startService(intent);
        	bindService(intent, cacheConnection
        			, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        }
        else if (cacheBound && cacheService != null)
        {
			// already bound, select the cache files
        	cacheService.selectFile("audio_cache.dat");
        	cacheService.preload(AUDIO_CACHE_FILE);
        }
        
        if (audioReceiver == null)
        {
			IntentFilter audioFilter = new IntentFilter("com.mivorio.dev430593.app473830.broadcast.STATE_CHANGED");
			audioFilter.addAction("com.mivorio.dev430593.app473830.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioFilter.addAction("com.mivorio.dev430593.app473830.broadcast.POSITION_CHANGED");
			audioFilter.addAction("com.mivorio.dev430593.app473830.broadcast.TRACK_CHANGED");
			audioFilter.addAction("com.mivorio.dev430593.app473830.broadcast.ERROR");
	        audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
	        audioReceiver = new AudioServiceReceiver();
	        if (audioReceiver != null)
	        {
	        	broadcastManager.registerReceiver(audioReceiver, audioFilter);
	        }
        }
        
        if (downloadReceiver == null)
        {
			IntentFilter downloadFilter = new IntentFilter("com.mivorio.dev430593.app473830.FileDownloader.broadcast.DOWNLOADED");
			downloadFilter.addAction("com.mivorio.dev430593.app473830.FileDownloader.broadcast.PROGRESS");
			downloadFilter.addAction("com.mivorio.dev430593.app473830.FileDownloader.broadcast.CANCELLED");
			downloadFilter.addAction("com.mivorio.dev430593.app473830.FileDownloader.broadcast.ERROR");
	        downloadFilter.addCategory(Intent.CATEGORY_DEFAULT);
	        downloadReceiver = new FileDownloaderReceiver();
	        if (downloadReceiver != null)
	        {
	        	broadcastManager.registerReceiver(downloadReceiver, downloadFilter);
	        }
        }
        
        if (cacheReceiver == null)
        {
			IntentFilter cacheFilter = new IntentFilter("com.mivorio.dev430593.app473830.AudioCache.broadcast.DOWNLOADED");
			cacheFilter.addAction("com.mivorio.dev430593.app473830.AudioCache.broadcast.STATUS_CHANGE");
			cacheFilter.addAction("com.mivorio.dev430593.app473830.AudioCache.broadcast.ALREADY_IN_CACHE");
			cacheFilter.addAction("com.mivorio.dev430593.app473830.AudioCache.broadcast.DELETED");
			cacheFilter.addAction("com.mivorio.dev430593.app473830.AudioCache.broadcast.CANCELLED");
			cacheFilter.addAction("com.mivorio.dev430593.app473830.AudioCache.broadcast.ERROR");
			cacheFilter.addAction("com.mivorio.dev430593.app473830.AudioCache.broadcast.LOADED");
			cacheFilter.addAction("com.mivorio.dev430593.app473830.AudioCache.broadcast.DOWNLOADING");
	        cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
	        cacheReceiver = new AudioCacheServiceReceiver();
	        if (cacheReceiver != null)
	        {
	        	broadcastManager.registerReceiver(cacheReceiver, cacheFilter);
	        }
        }
        
        // Returns at once when the audio service is not connected yet. The connection callback
        // repeats the update.
        updateSeekBar();
	}
	
	@Override
	public void onStop() 
	{
		super.onStop();
        
		// save the cache before unloading services
		AudioCacheService.requestSave(this, cacheService);

		// Unbinds whenever a bind was requested, even if the callback never arrived. It then
		// resets both flags, so the next onStart binds afresh.
		if (audioBound || audioBindRequested)
		{
			unbindService(audioConnection);
			audioBound = false;
			audioBindRequested = false;
			audioService = null;
		}

		if (cacheBound || cacheStartRequested)
		{
	        unbindService(cacheConnection);
	        cacheBound = false;
	        cacheStartRequested = false;
	        cacheService = null;
		}
        
        // unregister the receivers
		if (audioReceiver != null)
		{
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if (downloadReceiver != null)
		{
			broadcastManager.unregisterReceiver(downloadReceiver);
			downloadReceiver = null;
		}
		if (cacheReceiver != null)
		{
			broadcastManager.unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}
		
		// clear cached UI references
		statusText = null;
		// Dropped so the next start looks the views up again.
		seekBar = null;
	}

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
    	
		MenuInflater mi = getMenuInflater();
		// Captures the item references used by updateMenuItems and onPrepareOptionsMenu.
		mi.inflate(R.menu.podcast_episode_options_menu, menu);
		
		gotoTrackItem = menu.findItem(R.id.goto_current_track);
		
    	downloadItem  = menu.findItem(R.id.download);
    	cancelDownloadItem  = menu.findItem(R.id.cancel_download);
    	deleteItem  = menu.findItem(R.id.delete);
    	
		// share menu
        if (shareEnabled)
        {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null)
			{
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null)
				{
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
        }
        else
        {
        	// With sharing off, the share item is removed from the menu instead of hidden.
        	menu.removeItem(R.id.share);
        }
		
		return super.onCreateOptionsMenu(mi, menu, true);
    }
    
    @Override
	public boolean onPrepareOptionsMenu(Menu menu) {
    	// Goto-current-track is shown only when the service holds this playlist and its current
    	// index is set and differs from the shown one.
    	if (gotoTrackItem != null)
    	{
    		if (playlist != null && audioService != null)
    		{
	    		int newIndex = playlist.getCurrentIndex();	
	    		boolean visible = playlist.isSamePlaylist(audioService.getPlaylist())
	    			&& newIndex != -1 && (newIndex != trackIndex);
	    		gotoTrackItem.setVisible(visible);
    		}
    		else
    		{
	    		gotoTrackItem.setVisible(false);
    		}
    	}

    	// Unlike updateMenuItems, this path also requires downloadEnabled. Without it, or without
    	// a service or playlist, all three cache items are hidden.
    	if (downloadEnabled && cacheService != null && playlist != null)
    	{
    		String filename = getCurrentFile();
    		
    		AudioItem item = playlist.getItem(trackIndex);
			boolean canCache = (item != null
				&& item.isRemote()
				&& !cacheService.isCached(filename));
	        
	    	if (downloadItem != null)
	    	{
	    		// disable download menu when one is already in progress
	    		boolean visible = canCache && canDownload(filename);
		    	downloadItem.setVisible(visible);
	    	}
	    		
			if (cancelDownloadItem != null)
			{
	    		boolean visible = canCache && isQueuedOrDownloading(filename);
	    		cancelDownloadItem.setVisible(visible);
			}

			if (deleteItem != null)
			{
		    	deleteItem.setVisible(cacheService.isCached(getCurrentFile()));
			}
    	}
    	else
    	{
	    	if (downloadItem != null)
	    	{
		    	downloadItem.setVisible(false);
	    	}
			if (cancelDownloadItem != null)
			{
	    		boolean visible = false;
	    		cancelDownloadItem.setVisible(visible);
			}
			if (deleteItem != null)
			{
				deleteItem.setVisible(false);
			}
    	}
    	
    	return super.onPrepareOptionsMenu(menu);
	}

    @Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Intent intent = null;
		// Preferences and Share break out to startActivity with the intent built in their case.
		// Every other handled item returns directly.
		switch (item.getItemId())
		{
	    	case R.id.download:
	    	{
				// check the AudioCacheService for this file, to support multiple activities downloading concurrently
				if (cacheService != null)
				{
			    	String downloadUrl = this.getCurrentFile();
			    	cacheService.download(downloadUrl, false);
				}
				else
				{
					Intent downloadIntent = new 
							Intent("com.mivorio.dev430593.app473830.AudioCache.action.DOWNLOAD", 
							  null, getApplicationContext(), AudioCacheService.class);
					downloadIntent.putExtra("com.mivorio.dev430593.app473830.extra.FROM_URI", this.getCurrentFile());
			    	downloadIntent.putExtra("com.mivorio.dev430593.app473830.extra.AUTOPLAY", false);
					startService(downloadIntent);
				}
			}
	    	return true;
	    	
			case R.id.cancel_download:
			{
				// cancel the download
				if (cacheService != null)
				{
			    	String downloadUrl = this.getCurrentFile();
			    	cacheService.cancelDownload(downloadUrl);
				}
			}
	    	return true;
	    	
			// Same rewind as the context menu: it seeks the service to 0, clears the stored
			// progress of the playlist's current item, and resets the bar only when the service is
			// on the shown track.
			case R.id.rewind:
			{
	    		if (isPlaylistPlaying())
	    		{
		    		// rewind to the start of the track
			    	audioService.seekTo(0);
			    	
			    	if (cacheService != null && playlist != null)
			    	{
				    	AudioItem curTrack = playlist.getCurrentItem();
				    	if (curTrack != null)
				    	{
			    			cacheService.setProgress(curTrack.uri, 0);
				    	}
			    	}
			    	
		    		if (getSeekBar() != null && isTrackPlaying())
		    		{
		    			seekBar.setProgress(0);
		    			setCurrentTime("0:00");
		    		}
	    		}
			}
	    	return true;
	    	
			case R.id.delete:
			{
				// delete the file
				if (cacheService != null)
				{
			    	String deleteUrl = this.getCurrentFile();
			    	cacheService.deleteCachedFile(deleteUrl);
				}
				else
				{
					Intent deleteIntent = new Intent("com.mivorio.dev430593.app473830.AudioCache.action.DELETE", 
							  null, getApplicationContext(), AudioCacheService.class);
					deleteIntent.putExtra("com.mivorio.dev430593.app473830.extra.FROM_URI", this.getCurrentFile());
					startService(deleteIntent);
				}
			}
	    	return true;
	    	
	    	case R.id.stop:
	    	{
	    		if (isPlaylistPlaying())
	    		{
			    	intent = new Intent("com.mivorio.dev430593.app473830.audio.action.STOP", null
			    		  , getApplicationContext(), AudioService.class);
		    		startService(intent);
	    		}
	    	}
	    	return true;
	    	
	    	case R.id.preferences:
        		intent = new Intent(this, PodcastPreferences.class);
	    		break;

	    	case R.id.share:
        	{
        		// The share text starts from the activity title. With a track it becomes the
        		// title, an optional bracketed group of artist and formatted date, and then the
        		// uri. An unparseable date is left out of the group.
        		String shareText = "";
        		String shareTitle = getTitle().toString();
        		if (playlist != null)
        		{
                    AudioItem track = playlist.getItem(trackIndex);
        			if (track != null)
	            	{
		            	String title = track.title;
		            	String author = track.artist;
		            	String publisher = track.artist;
		            	String dateStr = track.date;
		            	// Author and publisher both come from track.artist, so whenever an artist
		            	// is present the hasAuthor branch is the one that runs.
		            	boolean hasAuthor = author != null && author.length() > 0;
		            	boolean hasPublisher = publisher != null && publisher.length() > 0;
		            	boolean hasDate = dateStr != null && dateStr.length() > 0;
		            	
		        		if (hasAuthor || hasPublisher || hasDate)
		        		{
		        			String authorStr = null;
		        			
		        			authorStr = title + " (";
		        			if (hasAuthor)
		        			{
		        				authorStr += author;
			        			if (hasPublisher)
			        			{
			        				authorStr += ", " + publisher;
			        			}

			        			if (hasDate)
			        			{
			        				Date newDate = DateParser.parse(dateStr);
			        				if (newDate != null)
			        					authorStr += ", " + DateUtils.formatDateTime(
					        				this,
			                        		newDate.getTime(),
			                        		DateUtils.FORMAT_SHOW_DATE
			                         			| DateUtils.FORMAT_ABBREV_ALL);
			        			}
		        			}
		        			else if (hasPublisher)
		        			{
		        				authorStr += publisher;
	        					if (hasDate)
	        					{
	        						Date newDate = DateParser.parse(dateStr);
	        						if (newDate != null)
	        							authorStr += ", " + DateUtils.formatDateTime(
				        					this,
				                       		newDate.getTime(),
				                       		DateUtils.FORMAT_SHOW_DATE
				                         		| DateUtils.FORMAT_ABBREV_ALL);
	        					}
		        			}
		        			else if (hasDate)
		        			{
		        				Date newDate = DateParser.parse(dateStr);
		        				if (newDate != null)
		        					authorStr += DateUtils.formatDateTime(
		                        		this,
		                        		newDate.getTime(),
		                        		DateUtils.FORMAT_SHOW_DATE
		                         		| DateUtils.FORMAT_ABBREV_ALL);
		        			}
		        			
		        			authorStr += ")";
		        			title = authorStr;
		        		}

		        		shareText = title + " ";
		        		shareText += track.uri;
		        		
                    }
        			shareTitle = shareText;
                }
       			 	
				intent = new Intent(android.content.Intent.ACTION_SEND);
				intent.setType("text/plain");
				// The composed text is wrapped in the listening_to string and sent as plain text.
				intent.putExtra(android.content.Intent.EXTRA_TEXT, getString(R.string.listening_to, shareTitle));
        	}
        	break;
        	
			case R.id.goto_current_track:
			{
				if (playlist != null)
				{
					// Jumps to the playlist's current index. A toast reports when the playlist has
					// no current track, or when there is no playlist at all.
					int currentTrackIndex = playlist.getCurrentIndex();
					if (currentTrackIndex != -1)
					{
						showTrack(currentTrackIndex);
					}
					else
					{
						Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			return true;
			
	    	default:
		    	return super.onOptionsItemSelected(item);
		}
    	
		startActivity(intent);
		return true;
    }
    
	@Override
	protected void onToolbarSwatchReady(int swatchColor, int textColor)
	{
		// -1 means no swatch colour: the backgrounds are left as they are, but the tint is still
		// applied.
		if (swatchColor != -1)
		{
			this.swatchColor = swatchColor;
			LinearLayout ll = (LinearLayout)findViewById(R.id.music_controls);
			if (ll != null)
			{
				ll.setBackgroundColor(this.swatchColor);
			}

			ll = (LinearLayout)findViewById(R.id.episode_header);
			if (ll != null)
			{
				ll.setBackgroundColor(this.swatchColor);
			}
		}
		
		// A text colour of -1 makes applyTintColor fall back to the toolbar theme colour.
		applyTintColor(textColor);
	}

	
	@Override
	protected void setContentView()
	{
        // Inflates the episode layout. Its music_controls stub is filled in onCreate.
        setContentView(R.layout.audio_episode_main);
	}

	
    @Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override 
    public void onDelayedAdLoad()
    {
    	super.onDelayedAdLoad();
        LinearLayout ad_wrapper = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadBanner(this, ad_wrapper);
    }

    @Override
	protected boolean isParentReachable() {
		// Delegates to the shared ParentChecker with the "material" key.
		return Podcast20865_Episode.navigationHelper.isReachable(this, "material");
	}
    
    /**
     *	Return true in this method to display the toolbar in the layout.
     */
    @Override
    protected boolean isToolbarEnabled()
    {
    	return true;
    }

    /**
     *	Return true in this method to display the detail activity arrow in toolbar (Material design)
     */
    @Override
    protected boolean isDetailActivity()
    {
    	return true;
    }
	
    @Override
    public String[] getParentClassNamesArray() {
        // The parent class names come from a string-array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Podcast Episode";
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		String analyticsTitle = getString(R.string.Podcast20865_activity_title);
		
		return analyticsTitle;
	}

	@Override
	public void onBackPressed()
	{
        // The activity is finished before the superclass handles the back press.
        finish();

        super.onBackPressed();
	}


}
