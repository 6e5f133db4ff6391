/*
 * Shows one episode from a playlist, taken from Podcast18268_PlaylistManager or from the audio
 * service, and lets the user play, pause, stop, rewind, seek, stream, download, cancel or delete
 * it through buttons, the options menu and a context menu. onStart binds the audio playback
 * service and the audio cache service and registers three local broadcast receivers. onStop saves
 * cache state and undoes all of that, so the connection callbacks, not onCreate, finish filling
 * the screen. showTrack sets trackIndex and refreshes every view for that item. Later broadcasts
 * change the screen only when they match the shown track's URI, or the service's playlist and
 * index. Seek positions are kept per URI in the cache service, so a track shown again reopens at
 * its stored position.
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
 * The shown track is identified only by trackIndex within playlist. Every file-level check
 * (status, menus, receivers) goes through getCurrentFileName, so changing either field changes
 * what the whole screen follows.
 */
public class Podcast18268_Episode extends MivorioActivity
{

	/**
	 * -1 means not yet resolved. onCreate resolves it once through ActivityIdResolver, and
	 * showTrack passes it back to build the analytics event name.
	 */
	int podcastId = -1;
	/**
	 * Index of the shown item in playlist, or -1 before showTrack accepts an index. It is saved
	 * under "Track". It is compared with the service's currentIndex to decide whether live
	 * position and play state belong to this screen.
	 */
	private int trackIndex = -1;
	/**
	 * When false, onCreateOptionsMenu removes the share item. When true, the item is pinned to the
	 * toolbar with a share icon.
	 */
	private boolean shareEnabled = false;
	/**
	 * Mode used by the play button and the Play context item. onStart overwrites it from
	 * preferences, and the Stream context item ignores it and forces STREAM.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * Posts the delayed status refresh after a cached file has been deleted.
	 */
	private final Handler uiHandler = new Handler();
	private AudioService audioService;
	/**
	 * Static, so all instances share it. When false, the options menu hides download, cancel and
	 * delete, and the context menu leaves out both download entries.
	 */
	private static boolean downloadAllowed;
	/**
	 * Flipped on every blinker tick. The value before the flip decides whether the current time is
	 * shown or hidden.
	 */
	private boolean blinkVisible;
	/**
	 * Static checker, used only by isParentReachable.
	 */
	private static ParentChecker parentChecker = new ParentChecker();
	/**
	 * ARGB colour for the play/pause icons and the time, status, track and date texts. applyTint
	 * replaces it whenever it can resolve a colour.
	 */
	private int tintColor = 0xdfffffff;

	/**
	 * Set only by onToolbarSwatchReady and used as the background of the controls and header
	 * containers.
	 */
	private int toolbarColor;
	private LocalBroadcastManager broadcastManager;
	private Playlist playlist;
	/**
	 * Options menu items kept from onCreateOptionsMenu so their visibility can change without
	 * inflating the menu again. All stay null until the menu is first created.
	 */
	private MenuItem gotoTrackItem;
	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;
	private AudioServiceReceiver audioReceiver;
	private AudioCacheServiceReceiver cacheReceiver;
	private FileDownloaderReceiver downloadReceiver;
	/**
	 * audioServiceBound is true only after onServiceConnected obtained a non-null service.
	 * audioServiceBinding marks a bindService call made by onStart or startAndBind, so onStop
	 * unbinds even if the connection never completed.
	 */
	private boolean audioServiceBound;
	private boolean audioServiceBinding;
	/**
	 * cacheServiceStarted records that onStart started and bound the cache service.
	 * cacheServiceBound is set by the connection callback. onStop unbinds when either one is set.
	 */
	private boolean cacheServiceBound;
	private boolean cacheServiceStarted;
	private AudioCacheService audioCacheService;
	private TextView statusText;
	private ProgressBar downloadProgress;
	private SeekBar seekBar;
	private TextView currentTimeText;
	private TextView totalTimeText;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private View controlsView;
	/**
	 * Shared between the buttons and controlsView. updatePlayPauseState points controlsView at the
	 * listener that matches the current play state.
	 */
	private PlayClickListener playClickListener = new PlayClickListener();
	private PauseClickListener pauseClickListener = new PauseClickListener();
	/**
	 * On connect it reconciles two playlists. The screen's own playlist, or the service's if the
	 * screen has none yet, becomes the one both sides use, unless the service is busy with a
	 * different playlist.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// The binder exposes the service through a reference that can yield null. In that case
			// the connection is not marked bound, but onStop still unbinds it as a pending binding.
			audioService = (AudioService)(((ServiceBinder)service).serviceReference.get());
			if (audioService == null)
				return;

			audioServiceBound = true;
			// updateSeekBar now has a service to read duration and position from, and it also
			// attaches the seek listener.
			updateSeekBar();

			if (playlist != null)
			{
				final Playlist audioPlaylist = audioService.getPlaylist();
				if (audioPlaylist != null && audioPlaylist.size() != 0)
				{
					// Adopting the service's instance means later getCurrentIndex and
					// getCurrentItem calls see the service's progress through the list.
					if (playlist.isSamePlaylist(audioPlaylist)) {
						playlist = audioPlaylist;
					} else {
						// A different playlist that is preparing, playing or paused stays in the
						// service. In any other state, such as stopped, the screen's playlist
						// replaces it.
						if (audioPlaylist.state == AudioService.PlaybackState.Preparing ||
							audioPlaylist.state == AudioService.PlaybackState.Playing ||
							audioPlaylist.state == AudioService.PlaybackState.Paused)
						{
							// Do nothing; don't override existing playlist
						}
						else
						{
							// Override
							audioService.setPlaylist(playlist);
							// The value 2 is also sent as PLAYER_TYPE when binding and when
							// starting playback. It is what the STATE_CHANGED receiver and the
							// restore branch below require.
							audioService.playerType = 2;
						}
					}
				} else {
					// The service has no playlist yet; hand it ours.
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
				}

				// Rebuilds the options menu so the goto-track item is recomputed against the
				// service playlist that is now known.
				supportInvalidateOptionsMenu();

				// The blink starts only when the service is paused on this shown track's item. A
				// playing service, or one on another track, leaves the time steady.
				if (audioService != null && playlist.getCurrentIndex() == trackIndex &&
					audioService.getState() == AudioService.PlaybackState.Paused)
				{
					AudioItem audioItem = playlist.getCurrentItem();
					if (audioItem != null)
					{
						// If the service holds this item, show the paused indicator.
						if (audioItem.isSameAs(audioService.getCurrentItem())) {
							startBlinking();
						}
					}
				}
			} else {
				// Try to restore the playlist and show the current track
				final Playlist audioPlaylist = audioService.getPlaylist();
				// With no playlist of its own, the screen takes the service's playlist only if it
				// was set with player type 2 and names this activity, either by full class name or
				// by the stored fragment contained in that name.
				if (audioPlaylist != null && audioPlaylist.size() > 0 && audioService.playerType == 2)
				{
					final String activityName = Podcast18268_Episode.this.getClass().getName();
					if (activityName.equals(audioPlaylist.className) ||
						activityName.contains(audioPlaylist.classNameFragment))
					{
						playlist = audioPlaylist;
						// Shows the service's current track, so opening the screen without a
						// usable index lands on what the service holds.
						showTrack(playlist.getCurrentIndex());
					}
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Called when the connection is lost. The binding itself stays until onStop unbinds
			// it.
			audioServiceBound = false;
			audioService = null;
		}

	};
	/**
	 * On connect it selects and preloads the cache files, then updates status, stored position and
	 * menu items for the shown track.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			audioCacheService = (AudioCacheService)(((ServiceBinder)service).serviceReference.get());
			// Set before the null check, so even a null service reference counts as bound, and
			// onStart will not bind again until onStop clears the flag.
			cacheServiceBound = true;
			if (audioCacheService != null)
			{
				// The LOADED handler in AudioCacheServiceReceiver accepts these same two file
				// names, and refreshes the menu once either one is loaded.
				audioCacheService.selectFile("audio_cache.dat");
				audioCacheService.preload("Podcast18268_cache.dat");
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null)
					{
						refreshStatus(audioItem.uri);

						// When the service is on this very track, the live position from
						// updateSeekBar and progressUpdater takes precedence over the stored one.
						if (audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) &&
							audioService.currentIndex == trackIndex)
						{
							// The service already tracks the position of this track.
						}
						else
						{
							restoreProgress(audioItem.uri);
						}
					}
					// Inside the playlist check, so with no playlist the menu items keep their
					// current state.
					updateMenuItems();
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheServiceBound = false;
			audioCacheService = null;
		}

	};
	/**
	 * BlinkTimer runs this repeatedly while started. Each run flips currentTimeText between
	 * visible and invisible, and a run does nothing until the text view has been looked up.
	 */
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (currentTimeText != null)
			{

				if (blinkVisible)
				{
					currentTimeText.setVisibility(View.VISIBLE);
				}
				else
				{
					currentTimeText.setVisibility(View.INVISIBLE);
				}

				blinkVisible = !blinkVisible;
			}
		}
	});
	/**
	 * Refreshes the seek bar about once a second while the service plays. Each run reposts itself
	 * only if the service is still playing, so a pause gets one last update and the loop stops.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			if (seekBar != null && audioService != null &&
				(audioService.isPlaying() || audioService.isPaused()))
			{
				// The live position is shown only when the service's playlist and index match the
				// shown track. Otherwise the bar keeps the stored position.
				boolean isSameTrack = false;
				if (playlist != null &&
					playlist.isSamePlaylist(audioService.getPlaylist()) &&
					audioService.currentIndex == trackIndex)
				{
					isSameTrack = true;
				}

				if (isSameTrack)
				{
					int position = audioService.getPosition();
					// A position of zero or less, such as before the player has started, is shown
					// as 0:00.
					if (position > 0) {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.formatTime(position));
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}

				// Posted through the seek bar view, so the next run happens on the UI thread that
				// owns the views.
				if (audioService.isPlaying())
					seekBar.postDelayed(progressUpdater, 1000);
			}
		}
	};

	/**
	 * Builds the controls and looks up views. The playlist is normally attached later, in onStart
	 * or by the service connection, so showTrack here runs only if playlist is already set.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Podcast18268_activity_title);

		// The controls come from a ViewStub. Inflating it makes the play, pause and buttons views
		// available to the lookups below.
		ViewStub viewStub = (ViewStub)findViewById(R.id.music_controls);
		if (viewStub != null)
		{
			viewStub.setLayoutResource(R.layout.episode_controls);
			// With View.NO_ID the inflated root keeps the id declared in episode_controls.
			// onToolbarSwatchReady later looks that root up by R.id.music_controls.
			viewStub.setInflatedId(View.NO_ID);

			View view = viewStub.inflate();
			// If inflation yields no view, the stub is hidden so it takes no space.
			if (view == null)
			{
				viewStub.setVisibility(View.GONE);
			}
		}

		// Each button is registered for the context menu, so a long press opens the download,
		// stream and playback choices built in onCreateContextMenu.
		if (playButton == null)
		{
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null)
		{
			playButton.setOnClickListener(playClickListener);
			registerForContextMenu(playButton);
		}

		if (pauseButton == null)
		{
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(pauseClickListener);
			registerForContextMenu(pauseButton);
		}

		if (controlsView == null)
		{
			controlsView = findViewById(R.id.buttons);
		}
		if (controlsView != null)
		{
			registerForContextMenu(controlsView);
		}

		// Resolved only once. Any value other than -1 is kept.
		if (podcastId == -1)
			podcastId = ActivityIdResolver.resolve(this, "com.mivorio.dev430593.app473830.Podcast18268");

		if (savedInstanceState != null)
		{
			// getInt returns 0 for a missing key, but onSaveInstanceState always writes this key.
			// A restored value is therefore a shown index or -1. onStart shows it once the
			// playlist is loaded.
			trackIndex = savedInstanceState.getInt("Track");
			if (playlist != null && trackIndex != -1)
			{
				showTrack(trackIndex);
			}
		}

		if (playlist != null && trackIndex == -1)
		{
			Intent intent = getIntent();
			if (intent != null)
			{
				// -1 is passed to showTrack unchanged, and showTrack returns early when the
				// playlist has no item at that index.
				int index = intent.getIntExtra("TRACK_INDEX", -1);
				playlist = Podcast18268_PlaylistManager.getPlaylist();
				showTrack(index);
			}
		}

		// Loads a banner into contentAdLayout. onDelayedAdLoad loads into the same layout again.
		AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		// Let hardware volume keys control music volume
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// -1 tells applyTint to take the text colour from the toolbar theme until
		// onToolbarSwatchReady supplies one.
		applyTint(-1);
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_episode_main);
	}

	/**
	 * Loads the playlist and shows the track, then binds both services and registers the
	 * receivers. The services are usually not connected yet at this point, so showTrack's cache
	 * and playback steps do little here, and the connection callbacks complete them.
	 */
	@Override
	public void onStart()
	{
		super.onStart();

		if (playlist == null)
		{
			playlist = Podcast18268_PlaylistManager.getPlaylist();
		}

		if (playlist != null)
		{
			// Show current track from playlist, if specified.
			int index = this.trackIndex;
			// A track index kept from earlier (saved state or a previous showTrack) takes
			// precedence over the intent's TRACK_INDEX extra.
			if (index != -1)
			{
				showTrack(index);
			}
			else
			{
				Intent intent = getIntent();
				if (intent != null)
				{
					index = intent.getIntExtra("TRACK_INDEX", -1);
					if (index != -1)
					{
						showTrack(index);
					}
				}
			}
		}

		// Read on every start, so a change made in the preferences screen applies when the user
		// returns.
		playerType = PodcastPreferences.getDefaultPlayMode(this);

		// audioServiceBinding stops a second bindService while the first connection is still
		// pending. onStop clears it and unbinds the binding, whether completed or pending.
		if (!audioServiceBound && !audioServiceBinding)
		{
			audioServiceBinding = true;
			final Intent intent = new Intent("com.mivorio.dev430593.app473830.audio.action.START", null, getApplicationContext(), AudioService.class);
			intent.putExtra("com.mivorio.dev430593.app473830.extra.PLAYER_TYPE", 2);
			// BIND_AUTO_CREATE creates the service if needed. The result arrives later in
			// audioConnection.onServiceConnected.
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}

		if (!cacheServiceBound && !cacheServiceStarted)
		{
			cacheServiceStarted = true;
			Intent intent = new Intent("com.mivorio.dev430593.app473830.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
			// Starting the service as well as binding it keeps it alive after onStop unbinds,
			// until it stops itself or is stopped.
			startService(intent);
			// BIND_IMPORTANT asks the system to treat the service as being as important as this
			// activity while it is in the foreground.
			bindService(intent, cacheConnection, Context.BIND_IMPORTANT | Context.BIND_AUTO_CREATE);
		}
		else if (cacheServiceBound)
		{
			// Already bound: select and preload the same cache files the connection callback uses.
			if (audioCacheService != null)
			{
				audioCacheService.selectFile("audio_cache.dat");
				audioCacheService.preload("Podcast18268_cache.dat");
			}
		}

		// Each receiver is registered once per start. onStop unregisters it and nulls the field,
		// so the next onStart registers a new one.
		if (audioReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev430593.app473830.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.mivorio.dev430593.app473830.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.mivorio.dev430593.app473830.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.mivorio.dev430593.app473830.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.mivorio.dev430593.app473830.broadcast.ERROR");
			// With a category on the filter, an intent still matches when it carries no
			// categories, or only categories that the filter lists.
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null)
				broadcastManager.registerReceiver(audioReceiver, intentFilter);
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
				broadcastManager.registerReceiver(downloadReceiver, downloadFilter);
		}

		if (cacheReceiver == null)
		{
			IntentFilter cacheReceiverFilter = new IntentFilter("com.mivorio.dev430593.app473830.AudioCache.broadcast.DOWNLOADED");
			cacheReceiverFilter.addAction("com.mivorio.dev430593.app473830.AudioCache.broadcast.STATUS_CHANGE");
			cacheReceiverFilter.addAction("com.mivorio.dev430593.app473830.AudioCache.broadcast.LOADED");
			cacheReceiverFilter.addAction("com.mivorio.dev430593.app473830.AudioCache.broadcast.DOWNLOADING");
			cacheReceiverFilter.addAction("com.mivorio.dev430593.app473830.AudioCache.broadcast.ALREADY_IN_CACHE");
			cacheReceiverFilter.addAction("com.mivorio.dev430593.app473830.AudioCache.broadcast.DELETED");
			cacheReceiverFilter.addAction("com.mivorio.dev430593.app473830.AudioCache.broadcast.CANCELLED");
			cacheReceiverFilter.addAction("com.mivorio.dev430593.app473830.AudioCache.broadcast.ERROR");
			cacheReceiverFilter.addCategory(Intent.CATEGORY_DEFAULT);
			cacheReceiver = new AudioCacheServiceReceiver();
			if (cacheReceiver != null)
				broadcastManager.registerReceiver(cacheReceiver, cacheReceiverFilter);
		}

		// Attaches the seek listener and shows the stored or live position with whatever services
		// are connected so far.
		updateSeekBar();
	}

	/**
	 * Saves cache state while the cache service reference is still held, then undoes everything
	 * onStart set up, so the next onStart binds and registers from scratch.
	 */
	@Override
	public void onStop()
	{
		super.onStop();
		AudioCacheService.requestSave(this, audioCacheService);

		// This also unbinds a bind that is still pending. Clearing both flags lets the next
		// onStart bind again.
		if (audioServiceBound || audioServiceBinding) {
			unbindService(audioConnection);
			audioServiceBound = false;
			audioServiceBinding = false;
			audioService = null;
		}

		if (cacheServiceBound || cacheServiceStarted) {
			unbindService(cacheConnection);
			cacheServiceBound = false;
			cacheServiceStarted = false;
			audioCacheService = null;
		}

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

		// Cleared so that the next lookup runs against the current view tree. updateSeekBar,
		// getSeekBar and setStatusMessage find them again.
		statusText = null;
		seekBar = null;
		// onServiceConnected starts the blink again for a paused track on the next start.
		stopBlinking();
	}


	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		// Delegates to the shared ParentChecker with the key "material".
		return parentChecker.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Podcast18268_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Podcast Episode";
	}

	@Override
	protected boolean isToolbarEnabled() { return true; }

	@Override
	protected boolean isDetailActivity()
	{
		return true;
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Inflates the episode menu and keeps references to the four items whose visibility
		// updateMenuItems and onPrepareOptionsMenu manage.
		MenuInflater menuInflater = getMenuInflater();

		menuInflater.inflate(R.menu.podcast_episode_options_menu, menu);

		gotoTrackItem = menu.findItem(R.id.goto_current_track);
		downloadItem = menu.findItem(R.id.download);
		cancelDownloadItem = menu.findItem(R.id.cancel_download);
		deleteItem = menu.findItem(R.id.delete);

		if (shareEnabled)
		{
			MenuItem shareItem = menu.findItem(R.id.share);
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

		return super.onCreateOptionsMenu(menuInflater, menu, true);
	}

	/**
	 * Called whenever an options item is selected. See {@link Activity#onOptionsItemSelected}.
	 *
	 * @param item The menu item that was selected.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		Intent intent;
		switch (item.getItemId())
		{
			// With a bound cache service the download is requested directly. Otherwise a DOWNLOAD
			// intent with AUTOPLAY false goes through startService, which also starts the service
			// if needed.
			case R.id.download:
				if (audioCacheService != null)
				{
					audioCacheService.download(getCurrentFileName(), false);
				}
				else
				{
					intent = new Intent("com.mivorio.dev430593.app473830.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.mivorio.dev430593.app473830.extra.FROM_URI", getCurrentFileName());
					intent.putExtra("com.mivorio.dev430593.app473830.extra.AUTOPLAY", false);
					startService(intent);
				}
				return true;
			// Cancel needs the bound service. Without it, nothing is sent.
			case R.id.cancel_download:
				if (audioCacheService != null)
				{
					audioCacheService.cancelDownload(getCurrentFileName());
				}
				return true;
			case R.id.delete:
				if (audioCacheService != null)
				{
					audioCacheService.deleteCachedFile(getCurrentFileName());
				}
				else
				{
					intent = new Intent("com.mivorio.dev430593.app473830.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.mivorio.dev430593.app473830.extra.FROM_URI", getCurrentFileName());
					startService(intent);
				}
				return true;
			// Rewind acts only when the service holds this playlist. The stored progress is reset
			// to 0 for the playlist's current item, which may differ from the shown track. The bar
			// and time are reset only when the shown track is the service's track.
			case R.id.rewind:
				if (isPlaylistActive())
				{
					audioService.seekTo(0);
					if (audioCacheService != null && playlist != null)
					{
						AudioItem audioItem = playlist.getCurrentItem();
						if (audioItem != null)
						{
							audioCacheService.setProgress(audioItem.uri, 0);
						}
					}

					if (getSeekBar() != null)
					{
						if (isPlayingCurrentTrack())
						{
							seekBar.setProgress(0);
							setCurrentTime("0:00");
						}
					}
				}
				return true;
			// STOP is sent as a service command, and only when the service holds this playlist.
			case R.id.stop:
				if (isPlaylistActive()) {
					intent = new Intent("com.mivorio.dev430593.app473830.audio.action.STOP", null, getApplicationContext(), AudioService.class);
					startService(intent);
				}
				return true;
			// Jumps to the playlist's current index. A toast explains the case when there is no
			// playlist or no current track.
			case R.id.goto_current_track:
				if (playlist == null)
				{
					Toast t = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
					t.show();
				}
				else
				{
					int index = playlist.getCurrentIndex();
					if (index != -1)
					{
						showTrack(index);
						return true;
					}
					else
					{
						Toast t = Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG);
						t.show();
					}
				}
				return true;
			case R.id.preferences:
				intent = new Intent(this, PodcastPreferences.class);
				startActivity(intent);
				return true;
			// Builds "title (artist, album, date) uri" and leaves out empty parts. For example,
			// title "Episode 5", no artist, album "Season 2" and a parsable date give "Episode 5
			// (Season 2, <short date>) <uri>". A date that DateParser cannot parse is left out.
			// With a playlist but no item at trackIndex the shared text is empty, and with no
			// playlist it is the activity title.
			case R.id.share:
				String trackText = "";
				String shareText = getTitle().toString();
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null)
					{
						String title = audioItem.title;
						String artist = audioItem.artist;
						String album = audioItem.album;
						String pubDate = audioItem.date;

						boolean haveArtist = (artist != null && artist.length() > 0);
						boolean haveAlbum = (album != null && album.length() > 0);
						boolean haveDate = (pubDate != null && pubDate.length() > 0);

						if (haveArtist || haveAlbum || haveDate)
						{
							title += " (";

							if (haveArtist)
							{
								title += artist;

								if (haveAlbum)
									title += ", " + album;

								if (haveDate)
								{
									Date date = DateParser.parse(pubDate);
									if (date != null)
									{
										title += ", ";
										title += DateUtils.formatDateTime(this, date.getTime(),
											DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
									}
								}
							}
							else if (haveAlbum)
							{
								title += album;

								if (haveDate)
								{
									Date date = DateParser.parse(pubDate);
									if (date != null)
									{
										title += ", ";
										title += DateUtils.formatDateTime(this, date.getTime(),
											DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
									}
								}
							}
							else if (haveDate)
							{
								Date date = DateParser.parse(pubDate);
								if (date != null)
								{
									title += DateUtils.formatDateTime(this, date.getTime(),
										DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
								}
							}

							title += ")";
						}

						title += " ";
						title += audioItem.uri;

						trackText = title;
					}
					shareText = trackText;
				}

				intent = new Intent(android.content.Intent.ACTION_SEND);
				intent.setType("text/plain");
				// Sent as plain text through ACTION_SEND, so any app that accepts text can receive
				// it, wrapped in the listening_to string.
				intent.putExtra(android.content.Intent.EXTRA_TEXT, getString(R.string.listening_to, shareText));
				startActivity(intent);
				return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Runs each time the menu is rebuilt. Goto-track is visible only when the service holds this
	 * playlist and its current index is set and differs from the shown one. For example, a service
	 * on index 3 while index 1 is shown makes it visible, and a service on index 1 hides it.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		if (gotoTrackItem != null)
		{
			boolean isShown = false;
			if (playlist != null && audioService != null)
			{
				isShown = playlist.isSamePlaylist(audioService.getPlaylist());
			}
			int index = -1;
			if (isShown && playlist != null)
			{
				index = playlist.getCurrentIndex();

				if (index == -1 || index == trackIndex)
					isShown = false;
			}
			gotoTrackItem.setVisible(isShown);
		}

		// Download, cancel and delete need downloadAllowed, the cache service and a playlist, and
		// otherwise all three are hidden. Download shows for an uncached remote item that
		// canDownload allows, cancel for one that is queued or downloading, and delete for a
		// cached remote item.
		if (downloadAllowed && audioCacheService != null && playlist != null)
		{
			String currentUri = getCurrentFileName();
			AudioItem audioItem = playlist.getItem(trackIndex);
			boolean isDownloadable = (audioItem != null && audioItem.isRemote() && !audioCacheService.isCached(currentUri));

			if (downloadItem != null)
			{
				downloadItem.setVisible(isDownloadable && canDownload(currentUri));
			}
			if (cancelDownloadItem != null)
			{
				cancelDownloadItem.setVisible(isDownloadable && isQueuedOrDownloading(currentUri));
			}

			if (deleteItem != null)
			{
				deleteItem.setVisible(audioItem != null && audioItem.isRemote() && audioCacheService.isCached(getCurrentFileName()));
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
				cancelDownloadItem.setVisible(false);
			}
			if (deleteItem != null)
			{
				deleteItem.setVisible(false);
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Context menu ids 11 to 19 are handled in onContextItemSelected. Nothing is added unless both
	 * the cache service and a playlist exist.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
	{
		super.onCreateContextMenu(menu, v, menuInfo);
		if (menu == null)
			return;
		menu.setHeaderTitle(R.string.audio_context_menu_title);

		if (audioCacheService != null && playlist != null)
		{
			AudioItem audioItem = playlist.getItem(trackIndex);
			// First branch: a remote item not yet in the cache, which can offer download, cancel
			// and stream, plus pause and stop when this track is the service's.
			if (audioItem != null && audioItem.isRemote() && !audioCacheService.isCached(getCurrentFileName()))
			{
				if (downloadAllowed)
				{
					if (canDownload(getCurrentFileName()))
					{
						addMenuItemIfAbsent(menu, 11, R.string.audio_context_menu_download_and_play);
						addMenuItemIfAbsent(menu, 12, R.string.audio_context_menu_download);
					}
				}
				if (isQueuedOrDownloading(getCurrentFileName()))
				{
					addMenuItemIfAbsent(menu, 13, R.string.audio_context_menu_cancel_download);
				}
				boolean showStreamButton = false;

				final String currentUri = getCurrentFileName();
				if (audioCacheService != null)
				{
					CacheItem.CacheState cacheState = audioCacheService.getState(currentUri);
					// Stream is offered only when the file is not already streaming, downloading,
					// downloaded, playing or paused. A queued or cancelled file, for instance,
					// still gets it.
					if (cacheState != CacheItem.CacheState.STREAMING &&
						cacheState != CacheItem.CacheState.DOWNLOADING &&
						cacheState != CacheItem.CacheState.DOWNLOADED &&
						cacheState != CacheItem.CacheState.PLAYING &&
						cacheState != CacheItem.CacheState.PAUSED)
					{
						showStreamButton = true;
					}
				}
				if (showStreamButton)
				{
					addMenuItemIfAbsent(menu, 14, R.string.audio_context_menu_stream);
				}
				// When isPlayingCurrentTrack is true, audioService is non-null, so the calls after
				// && run only with a service.
				if (isPlayingCurrentTrack() && audioService.isPlaying())
				{
					addMenuItemIfAbsent(menu, 16, R.string.audio_context_menu_pause);
				}

				if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused()))
				{
					addMenuItemIfAbsent(menu, 17, R.string.audio_context_menu_stop);
				}
			}
			else if (audioService == null)
			{
				if (!isPlayingCurrentTrack() || !audioService.isPlaying())
				{
					addMenuItemIfAbsent(menu, 15, R.string.audio_context_menu_play);
				}
			}
			else
			{
				// Cached or non-remote item with a service: Play unless this track is playing,
				// Pause while it plays, and Stop while it plays or is paused.
				if (!isPlayingCurrentTrack() || !audioService.isPlaying())
				{
					addMenuItemIfAbsent(menu, 15, R.string.audio_context_menu_play);
				}
				if (isPlayingCurrentTrack() && audioService.isPlaying())
				{
					addMenuItemIfAbsent(menu, 16, R.string.audio_context_menu_pause);
				}
				if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused()))
				{
					addMenuItemIfAbsent(menu, 17, R.string.audio_context_menu_stop);
				}
			}
			// Rewind appears only when the bar is past zero. seekBar is null between onStop and
			// the next lookup, and that leaves the item out.
			if (seekBar != null)
			{
				if (seekBar.getProgress() > 0)
				{
					addMenuItemIfAbsent(menu, 18, R.string.audio_context_menu_rewind);
				}
			}
			// audioCacheService was checked non-null at the top, so this check runs after every
			// branch.
			if (audioCacheService.isCached(getCurrentFileName()))
			{
				addMenuItemIfAbsent(menu, 19, R.string.audio_context_menu_delete);
			}
		}
	}

	/**
	 * Called whenever a context menu item is selected. See {@link Activity#onContextItemSelected}.
	 *
	 * @param item The context menu item that was selected.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		Intent intent;
		PlayerType playMode;
		switch (item.getItemId())
		{
			// Download & Play: a PendingIntent that plays this track is built with a new request
			// code from RequestCodes.next, so it does not match an earlier one. It is handed to
			// the cache service directly, or sent as the AUTOPLAY_INTENT extra.
			case 11: // Download & Play
				if (playlist != null)
				{
					final AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem == null)
						break;
					final int pendingRequestId = RequestCodes.next();
					final PendingIntent autoPlayIntent = Podcast18268.createPlayPendingIntent(this, playlist, trackIndex, audioItem.title, pendingRequestId);
					if (audioCacheService != null)
					{
						audioCacheService.downloadFile(getCurrentFileName(), false, true, autoPlayIntent);
					}
					else
					{
						intent = new Intent("com.mivorio.dev430593.app473830.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.mivorio.dev430593.app473830.extra.FROM_URI", getCurrentFileName());
						intent.putExtra("com.mivorio.dev430593.app473830.extra.AUTOPLAY", true);
						intent.putExtra("com.mivorio.dev430593.app473830.extra.AUTOPLAY_INTENT", autoPlayIntent);
						startService(intent);
					}
					getActivityTitleForAnalytics();
					FirebaseTracker.logEvent("Podcast Episode", "Play", "Podcast18268");
				}
				break;
			case 12: // Download Only
				if (audioCacheService != null)
				{
					audioCacheService.download(getCurrentFileName(), false);
				}
				else
				{
					intent = new Intent("com.mivorio.dev430593.app473830.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.mivorio.dev430593.app473830.extra.FROM_URI", getCurrentFileName());
					intent.putExtra("com.mivorio.dev430593.app473830.extra.AUTOPLAY", false);
					startService(intent);
				}
				break;
			case 13: // Cancel Download
				if (audioCacheService != null)
				{
					audioCacheService.cancelDownload(getCurrentFileName());
				}
				break;
			// Stream and Play share one path. Play uses the preferred playerType, and Stream
			// forces STREAM.
			case 14: // Stream
			case 15: // Play
				playMode = playerType;
				if (item.getItemId() == 14)
				{
					playMode = PlayerType.STREAM;
				}
				startPlayback(playMode);
				getActivityTitleForAnalytics();
				FirebaseTracker.logEvent("Podcast Episode", "Play", "Podcast18268");
				break;
			// The pause is sent only when the service is on the shown track.
			case 16:
				if (isPlayingCurrentTrack())
				{
					pausePlayback();
				}
				break;
			case 17:
				if (isPlaylistActive()) {
					intent = new Intent("com.mivorio.dev430593.app473830.audio.action.STOP", null, getApplicationContext(), AudioService.class);
					startService(intent);
				}
				break;
			// The same rewind steps as the options menu item.
			case 18:
				if (isPlaylistActive())
				{
					audioService.seekTo(0);
					if (audioCacheService != null && playlist != null)
					{
						AudioItem audioItem = playlist.getCurrentItem();
						if (audioItem != null)
						{
							audioCacheService.setProgress(audioItem.uri, 0);
						}
					}

					if (getSeekBar() != null)
					{
						if (isPlayingCurrentTrack())
						{
							seekBar.setProgress(0);
							setCurrentTime("0:00");
						}
					}
				}
				break;
			case 19:
				if (audioCacheService != null)
				{
					audioCacheService.deleteCachedFile(getCurrentFileName());
				}
				else
				{
					intent = new Intent("com.mivorio.dev430593.app473830.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.mivorio.dev430593.app473830.extra.FROM_URI", getCurrentFileName());
					startService(intent);
				}
				break;
			// Other ids go to the superclass. Every case above returns true, even when it did
			// nothing.
			default:
				return super.onContextItemSelected(item);
		}
		return true;
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		// MUST call through to super class - each class is responsible for calling its parent.
		super.onSaveInstanceState(savedInstanceState);

		// Save UI state changes to the savedInstanceState.
		// This bundle will be passed to onCreate if the process is
		// killed and restarted.
		savedInstanceState.putInt("Track", trackIndex);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		// Always call the superclass so it can restore the view hierarchy
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * setIntent makes later getIntent calls, such as those in onStart, see the new extras. The
	 * playlist is replaced only when the manager has one, and a track is shown only if TRACK_INDEX
	 * is present.
	 */
	@Override
	public void onNewIntent(Intent intent)
	{
		if (intent != null)
		{
			setIntent(intent);

			Playlist audioPlaylist = Podcast18268_PlaylistManager.getPlaylist();
			if (audioPlaylist != null)
			{
				playlist = audioPlaylist;
			}

			int index = intent.getIntExtra("TRACK_INDEX", -1);
			if (index != -1)
			{
				showTrack(index);
			}
		}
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
	public void onDestroy()
	{
		super.onDestroy();
	}

    @Override
    public void onBackPressed()
    {
		finish();
        super.onBackPressed();
    }

	/**
	 * Fills the views for the item at index and makes it the shown track. An index with no item
	 * leaves trackIndex and the screen unchanged. It then refreshes cache status, the download
	 * bar, duration, stored position, menus and play state.
	 */
	private void showTrack(int index)
	{
		if (playlist == null)
			return;

		AudioItem audioItem = playlist.getItem(index);
		if (audioItem == null)
			return;
		else
			trackIndex = index;

		final String title = audioItem.title;
		final String description = audioItem.description;
		final String pubDate = audioItem.date;
		final String timeAgo;

		// A parsable date becomes a relative span at minute resolution. An unparsable one is shown
		// as its raw string, and a missing one hides the date view.
		if (pubDate != null && pubDate.length() > 0)
		{
			Date date = DateParser.parse(pubDate);
			Date now = new Date();

			if (date != null)
			{
				timeAgo = DateUtils.getRelativeTimeSpanString(
					date.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS,
					DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
			} else {
				timeAgo = pubDate;
			}
		} else {
			timeAgo = "";
		}

		TextView title_view = (TextView) findViewById(R.id.title_text);
		if (title_view != null)
			title_view.setText(title);

		TextView track_view = (TextView)findViewById(R.id.track_text);
		if (trackIndex != -1 && playlist != null)
		{
			// x_of_y takes a one-based position: index 0 in a 12-item playlist gives the arguments
			// 1 and 12.
			String trackText = getString(R.string.x_of_y, trackIndex + 1, playlist.size());
			if (track_view != null)
			{
				track_view.setText(trackText);
				track_view.setVisibility(View.VISIBLE);
			}
		}
		else
		{
			if (track_view != null)
				track_view.setVisibility(View.GONE);
		}

		TextView date_view = (TextView) findViewById(R.id.date_text);
		if (timeAgo != null && timeAgo.length() > 0)
		{
			if (date_view != null)
			{
				date_view.setText(timeAgo);
				date_view.setVisibility(View.VISIBLE);
			}
		}
		else
		{
			if (date_view != null)
				date_view.setVisibility(View.GONE);
		}

		TextView description_view = (TextView) findViewById(R.id.description_text);
		if (description_view != null)
		{
			String text = description;
			if (text == null)
			{
				text = getString(R.string.no_description);
			}

			description_view.setText(text);
		}

		TextView artist_heading = (TextView) findViewById(R.id.artist_heading);
		View artist_line = findViewById(R.id.artist_line);
		// A null artist becomes an empty string, so the artist heading, line and text are hidden
		// together.
		final String artist = audioItem.artist != null ? audioItem.artist : "";
		TextView artist_view = (TextView) findViewById(R.id.artist_text);
		if (artist != null && artist.length() > 0)
		{
			if (artist_heading != null)
				artist_heading.setVisibility(View.VISIBLE);
			if (artist_line != null)
				artist_line.setVisibility(View.VISIBLE);
			if (artist_view != null)
			{
				artist_view.setText(artist);
				artist_view.setVisibility(View.VISIBLE);
			}
		}
		else
		{
			if (artist_heading != null)
				artist_heading.setVisibility(View.GONE);
			if (artist_line != null)
				artist_line.setVisibility(View.GONE);
			if (artist_view != null)
				artist_view.setVisibility(View.GONE);
		}

		refreshStatus(audioItem.uri);

		// The download bar stays only while the file is downloading. With no cache service,
		// getCacheState gives NONE and the bar is hidden.
		if (getCacheState(audioItem.uri) != CacheItem.CacheState.DOWNLOADING)
			hideDownloadProgress();

		// duration is multiplied by 1000 for the seek bar maximum, so 90 gives 90000.
		// updateSeekBar later replaces the maximum with the service's getDuration when the service
		// has this track prepared. A duration of 0 leaves both unchanged.
		if (audioItem.duration > 0)
		{
			setTotalTime(TimeFormatter.formatDuration(audioItem.duration));
			if (getSeekBar() != null)
				seekBar.setMax(audioItem.duration * 1000);
		}

		// Restored after the maximum is raised, so the saved position is not clamped.
		restoreProgress(audioItem.uri);

		// Menus and play state are refreshed last, so they see the new trackIndex.
		updateGotoTrackItem();
		updateMenuItems();
		refreshPlaybackState();

		getActivityTitleForAnalytics();
		FirebaseTracker.logEvent("Podcast (" + ActivityIdResolver.getName(this, podcastId) + ")", "Show Track", title);
	}

	/**
	 * True when the service holds the same playlist, judged by isSamePlaylist, whatever its
	 * playback state or current index.
	 */
	private boolean isPlaylistActive()
	{
		if (audioService != null && playlist != null)
		{
			final Playlist audioPlaylist = audioService.getPlaylist();
			if (playlist.isSamePlaylist(audioPlaylist))
				return true;
		}

		return false;
	}

	/**
	 * Adds the index check. It does not look at whether the service is playing, so a paused or
	 * stopped service on this track also counts.
	 */
	private boolean isPlayingCurrentTrack()
	{
		if (isPlaylistActive() && audioService.currentIndex == trackIndex)
		{
			return true;
		}
		else
		{
			return false;
		}
	}

	/**
	 * Uses only the playlist's own current index, so it needs no service.
	 */
	private boolean isCurrentTrack()
	{
		if (playlist != null && playlist.getCurrentIndex() == trackIndex)
			return true;

		return false;
	}

	/**
	 * Decides how to play the shown track. Local and asset files and live streams play directly. A
	 * remote file plays from the cache if cached, and otherwise is streamed or downloaded according
	 * to playMode. Other non-remote items start nothing here.
	 */
	private void startPlayback(PlayerType playMode)
	{
		if (playlist != null && playlist.isValidIndex(trackIndex))
		{
			// The service gets this playlist before the item is examined, so the TRACK_INDEX in
			// the PLAY intent refers to it.
			if (audioService != null)
			{
				audioService.setPlaylist(playlist);
				audioService.playerType = 2;
				audioService.setActive(true);
			}

			AudioItem audioItem = playlist.getItem(trackIndex);
			if (audioItem != null)
			{
				// Start playback
				// Is the file already cached or on disk?
				boolean canPlay = false, canStream = false, canDownload = false, isLocal = false;
				String uriToDownload = null;
				// Local files, assets and live streams play directly and are marked local, so
				// their status shows PLAYING without any cache check.
				if (audioItem.isLocalFile() || audioItem.isAsset() || audioItem.type.isLiveStream())
				{
					canPlay = true;
					isLocal = true;
				}
				else if (audioItem.type.isLiveStream() || !audioItem.isRemote())
				{
					// Do nothing
				}
				else
				{
					// Remote items need the cache service to tell cached files from uncached ones.
					// Without it, a toast is shown and nothing starts.
					if (audioCacheService != null)
					{
						String url = audioItem.uri;
						if (audioCacheService.isCached(url))
						{
							canPlay = true;
						}
						else
						{
							canStream = true;
							if (canDownload(url))
							{
								canDownload = true;
								uriToDownload = url;
							}
						}
					}
					else
					{
						final Toast t = Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG);
						t.show();
					}
				}

				if (canPlay)
				{
					Intent intent = new Intent("com.mivorio.dev430593.app473830.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
					intent.putExtra("com.mivorio.dev430593.app473830.extra.TRACK_INDEX", trackIndex);
					intent.putExtra("com.mivorio.dev430593.app473830.extra.PLAYER_TYPE", 2);
					// Playback starts where the seek bar is, and that position is also stored as
					// the file's progress. A bar at 30000 sends SEEK_TO 30000.
					final int seekTo = getSeekPosition();
					intent.putExtra("com.mivorio.dev430593.app473830.extra.SEEK_TO", seekTo);
					if (audioCacheService != null)
						audioCacheService.setProgress(audioItem.uri, seekTo);
					if (isLocal)
					{
						showStatus(CacheItem.CacheState.PLAYING);
					}
					else
					{
						// For a cached remote item, the label is STREAMING only if the service is
						// already on this file and streaming it.
						boolean isStreaming = audioService != null && isCurrentItem(audioService.getCurrentItem().uri) && audioService.isStreaming();
						showStatus(isStreaming ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
					}

					startAndBind(intent);
				} else if (canStream) {
					// For an uncached remote file, STREAM mode plays it through the service. Any
					// other mode downloads it if canDownload allowed that, and otherwise nothing
					// happens.
					if (playMode == PlayerType.STREAM) {
						Intent intent = new Intent("com.mivorio.dev430593.app473830.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
						intent.putExtra("com.mivorio.dev430593.app473830.extra.TRACK_INDEX", trackIndex);
						intent.putExtra("com.mivorio.dev430593.app473830.extra.PLAYER_TYPE", 2);
						final int seekTo = getSeekPosition();
						intent.putExtra("com.mivorio.dev430593.app473830.extra.SEEK_TO", seekTo);
						// audioCacheService is non-null here, because canStream is set only inside
						// the cache-service branch.
						audioCacheService.setProgress(audioItem.uri, seekTo);
						CacheItem.CacheState status = (audioService != null && isCurrentItem(audioService.getCurrentItem().uri) && audioService.isPlayingFromCache()) ? CacheItem.CacheState.PLAYING : CacheItem.CacheState.STREAMING;
						showStatus(status);
						startAndBind(intent);
					} else if (canDownload && uriToDownload != null && uriToDownload.length() > 0) {
						// A download needs external storage. The bar position is stored first, so
						// the file's stored progress matches what the bar shows.
						if (StorageUtils.isExternalStorageAvailable()) {
							audioCacheService.setProgress(audioItem.uri, getSeekPosition());
							if (!audioCacheService.download(uriToDownload, true)) {
								Toast toast = Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG);
								toast.show();
							}
						} else {
							Toast toast = Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG);
							toast.show();
						}
					}
				}
			}
		}
	}

	/**
	 * Marks the file PAUSED in the cache before sending PAUSE, so cache-derived status already
	 * reads paused. Nothing happens unless the service is on the shown track.
	 */
	private void pausePlayback()
	{
		if (audioService != null && playlist != null)
		{
			final Playlist audioPlaylist = audioService.getPlaylist();
			boolean isSameTrack = false;
			if (playlist.isSamePlaylist(audioPlaylist) && audioService.currentIndex == trackIndex)
			{
				isSameTrack = true;
			}
			if (isSameTrack)
			{
				if (audioCacheService != null)
				{
					String currentUri = getCurrentFileName();
					audioCacheService.setState(currentUri, CacheItem.CacheState.PAUSED);
				}

				Intent intent = new Intent("com.mivorio.dev430593.app473830.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
				startService(intent);
			}
		}
	}

	/**
	 * Invalidates the menu only when the visibility actually changes, so calls that change nothing
	 * do not rebuild the menu.
	 */
	private void updateGotoTrackItem()
	{
		if (gotoTrackItem != null)
		{
			boolean isShown = gotoTrackItem.isVisible();
			boolean shouldShow = (audioService != null && trackIndex != -1 && isPlaylistActive() && !isCurrentTrack());
			if (isShown != shouldShow)
			{
				gotoTrackItem.setVisible(shouldShow);
				supportInvalidateOptionsMenu();
			}
		}
	}

	/**
	 * Applies the same visibility rules as onPrepareOptionsMenu but without the downloadAllowed
	 * gate. The rebuild it triggers runs onPrepareOptionsMenu, which applies that gate. Without a
	 * cache service or a playlist, any visible item is hidden.
	 */
	private void updateMenuItems()
	{
		boolean menuChanged = false;
		if (audioCacheService != null && playlist != null)
		{
			String currentFileName = getCurrentFileName();
			AudioItem audioItem = playlist.getItem(trackIndex);
			boolean isDownloadable = (audioItem != null && audioItem.isRemote() && !audioCacheService.isCached(currentFileName));

			if (downloadItem != null)
			{
				boolean isShown = downloadItem.isVisible();
				boolean shouldShow = (isDownloadable && canDownload(currentFileName));
				if (isShown != shouldShow)
				{
					downloadItem.setVisible(shouldShow);
					menuChanged = true;
				}
			}

			if (cancelDownloadItem != null)
			{
				boolean isShown = cancelDownloadItem.isVisible();
				boolean shouldShow = (isDownloadable && isQueuedOrDownloading(currentFileName));
				if (isShown != shouldShow)
				{
					cancelDownloadItem.setVisible(shouldShow);
					menuChanged = true;
				}
			}

			if (deleteItem != null)
			{
				boolean isShown = deleteItem.isVisible();
				boolean shouldShow = (audioItem != null && audioItem.isRemote() && audioCacheService.isCached(getCurrentFileName()));
				if (isShown != shouldShow)
				{
					deleteItem.setVisible(shouldShow);
					menuChanged = true;
				}
			}
		}
		else
		{
			if (downloadItem != null && downloadItem.isVisible())
			{
				downloadItem.setVisible(false);
				menuChanged = true;
			}

			if (cancelDownloadItem != null && cancelDownloadItem.isVisible())
			{
				cancelDownloadItem.setVisible(false);
				menuChanged = true;
			}

			if (deleteItem != null && deleteItem.isVisible())
			{
				deleteItem.setVisible(false);
				menuChanged = true;
			}
		}

		if (menuChanged)
		{
			supportInvalidateOptionsMenu();
		}
	}

	/**
	 * Returns false without a cache service, or when the file is queued, downloading, downloaded
	 * or playing. Any other state, including NONE, STREAMING or PAUSED, allows a download.
	 */
	private boolean canDownload(String currentFileName)
	{
		if (audioCacheService == null)
		{
			return false;
		}
		else
		{
			CacheItem.CacheState state = audioCacheService.getState(currentFileName);
			if (state == CacheItem.CacheState.QUEUED ||
				state == CacheItem.CacheState.DOWNLOADING ||
				state == CacheItem.CacheState.DOWNLOADED ||
				state == CacheItem.CacheState.PLAYING)
			{
				return false;
			}
		}

		return true;
	}

	private boolean isDownloading(String currentFileName)
	{
		if (audioCacheService == null)
		{
			return false;
		}
		else
		{
			CacheItem.CacheState state = audioCacheService.getState(currentFileName);
			if (state == CacheItem.CacheState.DOWNLOADING)
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * Drives the cancel menu item and the Cancel Download context entry.
	 */
	private boolean isQueuedOrDownloading(String currentFileName)
	{
		if (audioCacheService == null)
		{
			return false;
		}
		else
		{
			CacheItem.CacheState state = audioCacheService.getState(currentFileName);
			if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING)
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * Without a cache service, the status text is left as it is.
	 */
	private void refreshStatus(String currentFileName)
	{
		if (audioCacheService != null)
		{
			CacheItem.CacheState cacheState = audioCacheService.getState(currentFileName);
			showStatus(cacheState);
		}
	}

	/**
	 * Mirrors the STATE_CHANGED handling in AudioServiceReceiver, using the service's current
	 * state. When the service is on another track it shows play and stops blinking. With no
	 * service, nothing changes.
	 */
	private void refreshPlaybackState()
	{
		if (audioService != null && !isPlayingCurrentTrack())
		{
			updatePlayPauseState(false);
			stopBlinking();
		}
		else if (audioService != null)
		{
			updatePlayPauseState(audioService.isPlaying());

			AudioService.PlaybackState state = audioService.getState();
			if (state == AudioService.PlaybackState.Playing) {
				updateSeekBar();
				stopBlinking();
				CacheItem.CacheState cacheState = CacheItem.CacheState.PLAYING;
				final String currentFileName = getCurrentFileName();
				// A cache state such as DOWNLOADED takes precedence over the generic PLAYING,
				// unless the cache reports NONE.
				cacheState = resolveCacheState(currentFileName, cacheState);
				showStatus(cacheState);
			} else if (state == AudioService.PlaybackState.Paused) {
				startBlinking();
				showStatus(CacheItem.CacheState.PAUSED);
			} else if (state == AudioService.PlaybackState.Stopped) {
				resetProgress();
				stopBlinking();
				CacheItem.CacheState cacheState = CacheItem.CacheState.STOPPED;
				final String currentFileName = getCurrentFileName();
				cacheState = resolveCacheState(currentFileName, cacheState);
				showStatus(cacheState);
			} else if (state == AudioService.PlaybackState.Preparing) {
				stopBlinking();
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null)
					{
						if (audioItem.isRemote())
						{
							// Buffering is shown only for remote items that are not yet cached.
							if ((audioCacheService == null) || !audioCacheService.isCached(audioItem.uri))
							{
								setStatusMessage(getString(R.string.buffering));
							}
						}
					}
				}
			}
		}
	}

	/**
	 * startService delivers the PLAY command. The same intent is used for binding when no
	 * connection exists, and a live connection only refreshes the seek bar.
	 */
	private void startAndBind(Intent intent)
	{
		startService(intent);
		if (!audioServiceBound)
		{
			audioServiceBinding = true;
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		else
		{
			updateSeekBar();
		}
	}

	/**
	 * Looks up any missing views first. controlsView gets the listener for the opposite action, so
	 * tapping the area pauses while playing and plays otherwise.
	 */
	private void updatePlayPauseState(boolean isPlaying)
	{
		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (controlsView == null)
			controlsView = findViewById(R.id.buttons);
		if (controlsView != null)
		{
			controlsView.setOnClickListener(isPlaying ? pauseClickListener : playClickListener);
		}

		// Swap play/pause depending on state of player.
		if (playButton != null)
		{
			playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
		}
		if (pauseButton != null)
		{
			pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * Moves the bar and the current time back to zero, and looks up the bar again if onStop
	 * cleared it.
	 */
	private void resetProgress()
	{
		if (seekBar == null)
		{
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null)
			seekBar.setProgress(0);
		setCurrentTime("0:00");
	}

	// Blink the current time while playback is paused.
	private void startBlinking()
	{
		if (blinker != null)
		{
			blinker.start();
		}
	}

	/**
	 * Stopping also forces the time visible, so it is not left hidden in the off phase. If the
	 * text view has not been looked up yet, nothing happens, and the blinker is not stopped
	 * either.
	 */
	private void stopBlinking()
	{
		if (blinker != null && currentTimeText != null)
		{
			blinker.stop();
			currentTimeText.setVisibility(View.VISIBLE);
		}
	}

	private void setStatusMessage(String message)
	{
		if (statusText == null)
		{
			statusText = (TextView)findViewById(R.id.status_text);
		}
		if (statusText != null)
			statusText.setText(message);
	}

	private void hideDownloadProgress()
	{
		if (downloadProgress == null)
			downloadProgress = (ProgressBar)findViewById(R.id.download_progress);

		if (downloadProgress != null)
			downloadProgress.setVisibility(View.GONE);
	}

	/**
	 * A stored progress above zero is shown only if the bar exists. Zero or less resets both bar
	 * and time. Without a cache service, nothing changes.
	 */
	private void restoreProgress(String fileUri)
	{
		if (audioCacheService != null)
		{
			int progress = audioCacheService.getProgress(fileUri);
			if (progress > 0 && getSeekBar() != null)
			{
				seekBar.setProgress(progress);
				setCurrentTime(TimeFormatter.formatTime(progress));
			}
			else if (progress <= 0)
			{
				resetProgress();
			}
		}
	}

	/**
	 * Returns the shown item's URI, or an empty string when there is no playlist or no item.
	 * isCurrentItem and the receivers check for a non-empty URI before comparing.
	 */
	private String getCurrentFileName()
	{
		String currentFileName = "";
		if (playlist != null)
		{
			AudioItem currentAudioItem = playlist.getItem(trackIndex);
			if (currentAudioItem != null)
			{
				currentFileName = currentAudioItem.uri;
			}
		}
		return currentFileName;
	}

	/**
	 * Always looks the bar up again, because onStop clears it. When the service has this track
	 * prepared, the maximum, position and total come from the service, and the updater starts if
	 * it is playing. Otherwise the stored position from the cache is shown. It then attaches the
	 * seek listener and sets the play/pause state.
	 */
	private void updateSeekBar()
	{
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar == null)
			return;
		// Without a service nothing below runs, including the seek listener. The connection
		// callback calls this method again.
		if (audioService == null)
			return;
		boolean isShown = false;
		if (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentIndex == trackIndex)
		{
			isShown = true;
		}

		if (audioService.isPrepared() && isShown)
		{
			int max = audioService.getDuration();

			seekBar.setMax(max);
			String timeText;

			int position = audioService.getPosition();
			if (position > 0) {
				seekBar.setProgress(position);
				timeText = TimeFormatter.formatTime(position);
			} else {
				seekBar.setProgress(0);
				timeText = "0:00";
			}
			setCurrentTime(timeText);

			timeText = "0:00";
			position = audioService.getDuration();
			if (position > 0) {
				timeText = TimeFormatter.formatTime(position);
			}
			setTotalTime(timeText);

			if (audioService.isPlaying())
				seekBar.postDelayed(progressUpdater, 1000);
		}
		else
		{
			String currentFileName = null;
			AudioItem currentItem = null;
			if (playlist != null)
			{
				currentItem = playlist.getItem(trackIndex);
				if (currentItem != null)
				{
					currentFileName = currentItem.uri;
				}
			}
			if (audioCacheService != null && currentItem != null)
			{

				// Restore position
				final String timeText;
				int position = audioCacheService.getProgress(currentFileName);

				if (position > 0)
				{
					seekBar.setProgress(position);
					timeText = TimeFormatter.formatTime(position);
				}
				else
				{
					seekBar.setProgress(0);
					timeText = "0:00";
				}
				setCurrentTime(timeText);
			}
			else
			{
				seekBar.setProgress(0);
			}
		}
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
				if (fromUser) {
					if (audioService != null) {
						boolean isSameTrack = false;
						if (playlist != null) {
							Playlist audioPlaylist = audioService.getPlaylist();
							if (playlist.isSamePlaylist(audioPlaylist) && audioService.currentIndex == trackIndex) {
								isSameTrack = true;
							}
						}
						if (isSameTrack)
							audioService.seekTo(progress);
						setCurrentTime(TimeFormatter.formatTime(progress));

						if (audioCacheService != null)
						{
							audioCacheService.setProgress(getCurrentFileName(), progress);
						}
					}
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar bar) {
			}

			@Override
			public void onStopTrackingTouch(SeekBar bar) {
			}
		});

		// Pause is shown only when the service is playing and is on this track.
		updatePlayPauseState(audioService.isPlaying() && isShown);
	}

	private CacheItem.CacheState getCacheState(String fileUri)
	{
		CacheItem.CacheState cacheState = CacheItem.CacheState.NONE;
		if (audioCacheService != null)
		{
			cacheState = audioCacheService.getState(fileUri);
		}
		return cacheState;
	}

	/**
	 * Prefers the cache's own state. currentState is used only when the cache reports NONE or is
	 * not bound. For example, a fallback of STOPPED with a cache state of DOWNLOADED gives
	 * DOWNLOADED.
	 */
	private CacheItem.CacheState resolveCacheState(final String fileUri, CacheItem.CacheState currentState)
	{
		CacheItem.CacheState cacheState = CacheItem.CacheState.NONE;
		if (audioCacheService != null)
		{
			cacheState = audioCacheService.getState(fileUri);
		}

		if (cacheState != CacheItem.CacheState.NONE)
			return cacheState;
		else
			return currentState;
	}

	/**
	 * Receives playback broadcasts from the audio service and applies them only when they concern
	 * the shown track.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev430593.app473830.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.STATE");
				int playerType = intent.getIntExtra("com.mivorio.dev430593.app473830.extra.PLAYER_TYPE", 0);
				AudioItem currentItem = intent.getParcelableExtra("com.mivorio.dev430593.app473830.extra.CURRENT_ITEM");
				// A state update applies only with player type 2, when the shown track is the
				// playlist's current one and the broadcast item matches it. Any other combination
				// resets progress and shows play.
				if (playerType == 2 &&
					playlist != null &&
					currentItem != null &&
					playlist.getCurrentIndex() == trackIndex &&
					currentItem.isSameAs(playlist.getCurrentItem()))
				{
					// valueOf needs the STATE extra to be an exact PlaybackState name. An unknown
					// name throws IllegalArgumentException, and null throws NullPointerException.
					final AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
					boolean isPlayingCurrentTrack = (playbackState == AudioService.PlaybackState.Playing);
					updatePlayPauseState(isPlayingCurrentTrack);

					if (playbackState == AudioService.PlaybackState.Playing) {
						updateSeekBar();
						stopBlinking();
						CacheItem.CacheState cacheState = CacheItem.CacheState.PLAYING;
						final String currentFileName = getCurrentFileName();
						cacheState = resolveCacheState(currentFileName, cacheState);
						showStatus(cacheState);
					} else if (playbackState == AudioService.PlaybackState.Paused) {
						startBlinking();
						showStatus(CacheItem.CacheState.PAUSED);
					} else if (playbackState == AudioService.PlaybackState.Stopped) {
						resetProgress();
						stopBlinking();
						CacheItem.CacheState cacheState = CacheItem.CacheState.STOPPED;
						final String currentFileName = getCurrentFileName();
						cacheState = resolveCacheState(currentFileName, cacheState);
						showStatus(cacheState);
					} else if (playbackState == AudioService.PlaybackState.Preparing) {
						stopBlinking();
						if (playlist != null)
						{
							AudioItem audioItem = playlist.getItem(trackIndex);
							if (audioItem != null)
							{
								if (audioItem.isRemote())
								{
									if ((audioCacheService == null) || !audioCacheService.isCached(audioItem.uri))
									{
										setStatusMessage(getString(R.string.buffering));
									}
								}
							}
						}
					}

					if (AudioService.PlaybackState.valueOf(state) == AudioService.PlaybackState.Playing)
					{
						updateGotoTrackItem();
					}
				}
				else
				{
					resetProgress();
					updatePlayPauseState(false);
					stopBlinking();
				}
			} else if ("com.mivorio.dev430593.app473830.broadcast.POSITION_CHANGED".equals(action)) {
				// Matched by file URI rather than by index, and the new position is also stored in
				// the cache.
				String currentFile = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.FILE");
				if (isCurrentItem(currentFile))
				{
					int newPosition = intent.getIntExtra("com.mivorio.dev430593.app473830.extra.SEEK_POSITION", 0);
					if (getSeekBar() != null) {
						seekBar.setProgress(newPosition);
						setCurrentTime(TimeFormatter.formatTime(newPosition));
					}

					if (audioCacheService != null)
					{
						audioCacheService.setProgress(currentFile, newPosition);
					}
				}
			} else if ("com.mivorio.dev430593.app473830.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

			} else if ("com.mivorio.dev430593.app473830.broadcast.TRACK_CHANGED".equals(action)) {
				int currentIndex = intent.getIntExtra("com.mivorio.dev430593.app473830.extra.TRACK_INDEX", -1);
				if (currentIndex != trackIndex && isPlaylistActive()) {
					showTrack(currentIndex);
				}
			} else if ("com.mivorio.dev430593.app473830.broadcast.ERROR".equals(action)) {
				if (audioService != null)
				{
					showStatus(CacheItem.CacheState.ERROR);
				}
			}
		}
	}

	/**
	 * STOPPED and READY clear the text. Every other state shows its label from getLabel.
	 */
	private void showStatus(CacheItem.CacheState cacheState)
	{
		if (statusText == null)
		{
			statusText = (TextView)findViewById(R.id.status_text);
		}
		if (statusText != null)
		{
			String statusString;
			if (cacheState == CacheItem.CacheState.STOPPED || cacheState == CacheItem.CacheState.READY)
				statusString = "";
			else
			{
				statusString = cacheState.getLabel(this);
			}

			statusText.setText(statusString);
		}
	}

	/**
	 * Receives cache service broadcasts. Apart from LOADED, each one is ignored unless its
	 * FROM_URI or FILE extra equals the shown track's URI.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev430593.app473830.AudioCache.broadcast.LOADED".equals(action))
			{
				String currentCache = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.FILENAME");
				if (currentCache != null)
				{
					if (currentCache.equals("audio_cache.dat") ||
						currentCache.equals("Podcast18268_cache.dat"))
					{
						updateMenuItems();
					}
				}
			}
			else if ("com.mivorio.dev430593.app473830.AudioCache.broadcast.DOWNLOADING".equals(action))
			{
				String fromUri = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.FROM_URI");
				if (fromUri != null)
				{
					if (fromUri.length() > 0 && fromUri.equals(getCurrentFileName()))
					{
						updateMenuItems();
					}
				}
			}
			else if ("com.mivorio.dev430593.app473830.AudioCache.broadcast.DOWNLOADED".equals(action) ||
				"com.mivorio.dev430593.app473830.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
			{
				String fromUri = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.FROM_URI");
				if (fromUri != null)
				{
					if (fromUri.length() > 0 && fromUri.equals(getCurrentFileName()))
					{
						hideDownloadProgress();
						updateMenuItems();
						showStatus(CacheItem.CacheState.DOWNLOADED);
						// Runs only with a cache service and a playlist. isPlayingCurrentTrack
						// guards the read of audioService, so position stays -1 when no service is
						// on this track.
						if (audioCacheService != null && playlist != null)
						{
							int position = -1;
							if (isPlayingCurrentTrack())
							{
								position = audioService.getPosition();
							}
							// -1 stands for no service on this track, and then only the state is updated.
							if (position != -1)
							{
								audioCacheService.setProgressState(fromUri, position, CacheItem.CacheState.DOWNLOADED);
							}
							else
							{
								audioCacheService.setState(fromUri, CacheItem.CacheState.DOWNLOADED);
							}
						}
					}
				}
			}
			else if ("com.mivorio.dev430593.app473830.AudioCache.broadcast.DELETED".equals(action))
			{
				String fromUri = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.FROM_URI");
				if (fromUri != null)
				{
					if (fromUri.length() > 0 && fromUri.equals(getCurrentFileName()))
					{
						// The deleted message stays for 4500 ms. The status then returns to the
						// service's playing or paused state, or else to the file's cache state,
						// and the menu is refreshed.
						setStatusMessage(context.getString(R.string.status_deleted));

						if (uiHandler != null)
						{
							uiHandler.postDelayed(new Runnable() {
								@Override
								public void run() {
									if (audioService != null)
									{
										if (audioService.isPlaying())
										{
											showStatus(CacheItem.CacheState.PLAYING);
										}
										else if (audioService.isPaused())
										{
											showStatus(CacheItem.CacheState.PAUSED);
										}
										else if (audioCacheService != null)
										{
											showStatus(audioCacheService.getState(getCurrentFileName()));
										}
									}
									else if (audioCacheService != null)
									{
										showStatus(audioCacheService.getState(getCurrentFileName()));
									}

									updateMenuItems();
								}
							}, 4500);
						}
						Toast t = Toast.makeText(Podcast18268_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG);
						t.show();
					}
				}
			}
			else if ("com.mivorio.dev430593.app473830.AudioCache.broadcast.CANCELLED".equals(action))
			{
				String fromUri = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.FROM_URI");
				if (fromUri != null)
				{
					if (fromUri.length() > 0 && fromUri.equals(getCurrentFileName()))
					{
						showStatus(CacheItem.CacheState.CANCELLED);
						updateMenuItems();
					}
				}
			}
			else if ("com.mivorio.dev430593.app473830.AudioCache.broadcast.ERROR".equals(action))
			{
				String fromUri = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.FROM_URI");
				if (fromUri != null)
				{
					if (fromUri.length() > 0 && fromUri.equals(getCurrentFileName()))
					{
						// A non-empty error message is shown inside error_message. Otherwise the
						// generic ERROR label is used.
						final String errorMessage = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.ERROR_MESSAGE");
						if (errorMessage != null && errorMessage.length() > 0)
						{
							setStatusMessage(context.getString(R.string.error_message, errorMessage));
						}
						else
						{
							showStatus(CacheItem.CacheState.ERROR);
						}
						updateMenuItems();
					}
				}
			}
			else if ("com.mivorio.dev430593.app473830.AudioCache.broadcast.STATUS_CHANGE".equals(action))
			{
				String fromUri = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.FILE");
				if (fromUri != null)
				{
					if (fromUri.length() > 0 && fromUri.equals(getCurrentFileName()))
					{
						final String cacheStateString = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.STATUS");
						if (cacheStateString != null)
						{
							// valueOf requires STATUS to be an exact CacheState name, and throws
							// for any other value.
							CacheItem.CacheState cacheState = CacheItem.CacheState.valueOf(cacheStateString);
							showStatus(cacheState);
							updateMenuItems();
						}
					}
				}
			}
		}
	}

	/**
	 * Receives download progress, cancel and error broadcasts for the shown file. Broadcasts for
	 * other files are ignored.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev430593.app473830.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.FROM_URI");
				if (fromUri != null)
				{
					if (fromUri.length() > 0 && fromUri.equals(getCurrentFileName()))
					{
						long progress = intent.getLongExtra("com.mivorio.dev430593.app473830.extra.PROGRESS_BYTES", 0);
						long total = intent.getLongExtra("com.mivorio.dev430593.app473830.extra.TOTAL_BYTES", 0);
						// With a known total, the byte counts are converted by toProgressUnits for
						// the int-based ProgressBar. The bar hides once progress reaches the
						// total, so equal values give GONE. A total of zero shows only the byte
						// count.
						if (total > 0)
						{
							setStatusMessage(TimeFormatter.formatProgress(context, progress, total,
								context.getString(R.string.downloading_x_of_y_bytesize)));
							int progressInt = TimeFormatter.toProgressUnits(progress);
							int totalInt = TimeFormatter.toProgressUnits(total);

							if (downloadProgress == null)
								downloadProgress = (ProgressBar)findViewById(R.id.download_progress);

							if (downloadProgress != null)
							{
								downloadProgress.setMax(totalInt);
								downloadProgress.setProgress(progressInt);
								downloadProgress.setVisibility( (progressInt < totalInt) ? View.VISIBLE : View.GONE );
							}
						}
						else
						{
							setStatusMessage(TimeFormatter.formatProgress(context, progress,
								context.getString(R.string.downloading_x_bytesize)));
						}
						updateMenuItems();
					}
				}
			} else if ("com.mivorio.dev430593.app473830.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.FROM_URI");
				if (fromUri != null)
				{
					if (fromUri.length() > 0 && fromUri.equals(getCurrentFileName()))
					{
						showStatus(CacheItem.CacheState.CANCELLED);
						hideDownloadProgress();
						updateMenuItems();
					}
				}
			} else if ("com.mivorio.dev430593.app473830.FileDownloader.broadcast.ERROR".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.FROM_URI");
				if (fromUri != null)
				{
					if (fromUri.length() > 0 && fromUri.equals(getCurrentFileName()))
					{
						final String errorMessage = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.ERROR_MESSAGE");
						if (errorMessage != null && errorMessage.length() > 0)
						{
							setStatusMessage(context.getString(R.string.error_message, errorMessage));
						}
						else
						{
							showStatus(CacheItem.CacheState.ERROR);
						}
						hideDownloadProgress();
						updateMenuItems();
					}
				}
			}
		}
	}

	/**
	 * The play button and a tap on the controls area start playback in the preferred mode and log
	 * a play event.
	 */
	final class PlayClickListener implements View.OnClickListener
	{
		@Override
		public void onClick(View v) {
			startPlayback(playerType);
			getActivityTitleForAnalytics();
			FirebaseTracker.logEvent("Podcast Episode", "Play", "Podcast18268");
		}
	}

	final class PauseClickListener implements View.OnClickListener
	{
		@Override
		public void onClick(View v) {
			pausePlayback();
		}
	}

	/**
	 * Skips ids already in the menu, so no entry is added twice.
	 */
	private static void addMenuItemIfAbsent(ContextMenu menu, int itemId, int titleRes)
	{
		if (menu.findItem(itemId) == null)
			menu.add(0, itemId, 0, titleRes);
	}

	private SeekBar getSeekBar()
	{
		if (seekBar == null)
		{
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		return seekBar;
	}

	/**
	 * The bar's progress is the resume point, or 0 when no bar can be found.
	 */
	private int getSeekPosition()
	{
		final SeekBar seekBar = getSeekBar();
		if (seekBar != null)
		{
			return seekBar.getProgress();
		}

		return 0;
	}

	/**
	 * True only for a non-empty file that equals the shown URI.
	 */
	private boolean isCurrentItem(String file)
	{
		if (file != null && file.length() > 0)
		{
			if (file.equals(getCurrentFileName()))
				return true;
		}

		return false;
	}

	/**
	 * Looks the view up on first use. Both time setters do nothing if the view is absent.
	 */
	private void setTotalTime(String timeString)
	{
		if (totalTimeText == null)
		{
			totalTimeText = (TextView)findViewById(R.id.time_total);
		}

		if (totalTimeText != null)
			totalTimeText.setText(timeString);
	}

	private void setCurrentTime(String timeString)
	{
		if (currentTimeText == null)
		{
			currentTimeText = (TextView)findViewById(R.id.time_current);
		}

		if (currentTimeText != null)
			currentTimeText.setText(timeString);
	}

	/**
	 * -1 means the colour is taken from the toolbar theme. If that attribute is unset (0),
	 * tintColor keeps its previous value. Any other value is used directly. The colour then goes
	 * to the play/pause icons and to the time, status, track and date texts.
	 */
	private void applyTint(int colorTint)
	{
		int textColor = colorTint;
		if (colorTint == -1)
		{
			final int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0)
			{
				textColor = ThemeUtils.getTextColor(ThemeUtils.resolveThemeValue(this, toolbarTheme));
				tintColor = textColor;
			}
		}
		else
		{
			tintColor = textColor;
		}

		ImageView imageView = (ImageView) findViewById(R.id.play);
		if (imageView != null) {
			// SRC_IN keeps the icon's shape and replaces its colour with the tint.
			imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView) findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}

		TextView textView = (TextView) findViewById(R.id.time_current);
		if (textView != null)
		{
			textView.setTextColor(tintColor);
		}

		textView = (TextView) findViewById(R.id.status_text);
		if (textView != null)
		{
			textView.setTextColor(tintColor);
		}

		textView = (TextView) findViewById(R.id.time_total);
		if (textView != null)
		{
			textView.setTextColor(tintColor);
		}

		textView = (TextView) findViewById(R.id.track_text);
		if (textView != null)
		{
			textView.setTextColor(tintColor);
		}

		textView = (TextView) findViewById(R.id.date_text);
		if (textView != null)
		{
			textView.setTextColor(tintColor);
		}
	}

	/**
	 * A defaultColor of -1 leaves the backgrounds untouched. The text colour is always applied,
	 * and a -1 there makes applyTint fall back to the theme.
	 */
	@Override
	protected void onToolbarSwatchReady(int defaultColor, int textColor)
	{
		if (defaultColor != -1)
		{
			toolbarColor = defaultColor;

			LinearLayout musicContainer = (LinearLayout) findViewById(R.id.music_controls);
			if (musicContainer != null)
				musicContainer.setBackgroundColor(toolbarColor);

			LinearLayout headerContainer = (LinearLayout) findViewById(R.id.episode_header);
			if (headerContainer != null)
				headerContainer.setBackgroundColor(toolbarColor);
		}

		applyTint(textColor);
	}

}
