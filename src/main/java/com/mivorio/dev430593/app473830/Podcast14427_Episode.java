/*
 * Shows one episode of a podcast playlist with play and pause buttons, a seek bar, a status line
 * and download and cache actions, and keeps that view in step with two bound services, an audio
 * player and an audio cache. onStart picks the playlist and the shown track, binds both services
 * and registers local broadcast receivers. onStop saves the cache, unbinds, and unregisters those
 * receivers. User actions reach the services by direct calls when bound, or otherwise by
 * startService intents carrying the same action strings. Broadcasts from the player, the cache and
 * the file downloader are matched against the shown track's index or URI before they touch the UI,
 * so trackIndex and playlist are the shared state behind nearly every helper.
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

public class Podcast14427_Episode extends MivorioActivity {
    /**
     * Stays -1 until onCreate resolves it. The resolved id is turned back into a name for the Show
     * Track analytics event in showTrack.
     */
    int activityId = -1;

    /**
     * Index into playlist of the episode on screen, with -1 meaning none yet. It is saved under
     * "Track" in onSaveInstanceState, and it is compared with the audio service's currentIndex to
     * tell whether the track being played is the one shown.
     */
    private int trackIndex = -1;
    private SeekBar seekBar;
	/**
	 * When false, onCreateOptionsMenu removes the share entry from the menu entirely instead of
	 * hiding it.
	 */
	private boolean shareEnabled = false;
    private TextView statusView;
	private View buttonsView;
    private ProgressBar downloadProgress;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * audioBound turns true only inside onServiceConnected. audioBindRequested is set as soon as
     * bindService is called, so onStart does not bind a second time while a connection is pending.
     * onStop also uses it to unbind a bind that never completed.
     */
    private boolean audioBound;
    private boolean audioBindRequested;
    /**
     * Same bound and requested pairing, for the cache service connection.
     */
    private boolean cacheBound;
    private boolean cacheBindRequested;
    /**
     * Visibility that the blink runnable applies on its next tick; it is flipped after every tick
     * so the current time alternates between shown and hidden.
     */
    private boolean blinkOn;
	/**
	 * These menu items are captured in onCreateOptionsMenu and stay null until the options menu is
	 * first built; updateDownloadMenu, updateGotoItem and onPrepareOptionsMenu change only their
	 * visibility.
	 */
	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem gotoItem;
	private MenuItem deleteItem;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private AudioService audioService;
    private AudioCacheService cacheService;
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    /**
     * Reloaded from preferences on every onStart. In startPlayback it decides whether a remote
     * episode that is not cached is streamed or downloaded first.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private static MivorioActivity.ParentChecker activityHelper = new MivorioActivity.ParentChecker();

    /**
     * Gates the download entries of the context menu, and also whether onPrepareOptionsMenu may
     * show the download, cancel and delete options at all.
     */
    private static boolean downloadEnabled;

	/**
	 * Main-thread handler, used only to restore the status text a few seconds after a cached file
	 * is reported deleted.
	 */
	private final Handler handler = new Handler();
	/**
	 * Taken from Podcast14427_PlaylistManager, or adopted from the audio service when the
	 * service's list belongs to this activity; every helper reads tracks through it and
	 * trackIndex.
	 */
	private Playlist playlist;

	private int accentColor = 0xDFFFFFFF; // translucent white
    /**
     * Background colour from the toolbar swatch; it is kept only after onToolbarSwatchReady
     * receives a value other than -1.
     */
    private int swatchColor;

    /**
     * Bound to the play button, and to the buttons area while nothing is playing. It starts the
     * shown track with the preferred player type and records a Play event.
     */
    private final class PlayClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            startPlayback(playerType);

 			getActivityTitleForAnalytics();
			FirebaseTracker.logEvent("Podcast Episode", "Play", "Podcast14427");
        }
    }

    private PlayClickListener playClickListener = new PlayClickListener();

    /**
     * Bound to the pause button, and to the buttons area while playing. pausePlayback acts only
     * when the service is playing this exact track.
     */
    private final class PauseClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            pausePlayback();
        }
    }

    private PauseClickListener pauseClickListener = new PauseClickListener();

    /**
     * Receives the audio service and reconciles its playlist with this activity's playlist, either
     * by handing ours over, by adopting the service's list, or by leaving a busy service alone.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder rawBinder) {
            // The binder carries a reference that may already be empty. In that case the method
            // returns before audioBound is set, and the rest of the connection setup is skipped.
            audioService = (AudioService) ((ServiceBinder) rawBinder).serviceReference.get();
            if (audioService == null) {
                return;
            }

            audioBound = true;

			// Now that the service is reachable, this refreshes the seek bar's duration and
			// position and installs the drag listener.
			updateSeekBar();
			if (playlist != null) {
                // we have a playlist
				boolean resetRequired = false;
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null  &&  servicePlaylist.size() != 0) {
					// audio service has a playlist
					if (playlist.isSamePlaylist(servicePlaylist)) {
						// items match. capture any changes in attribute values
						playlist = servicePlaylist;
					} else if (servicePlaylist.state != AudioService.PlaybackState.Preparing
							&& servicePlaylist.state != AudioService.PlaybackState.Playing
							&& servicePlaylist.state != AudioService.PlaybackState.Paused) {
						// the service is idle with a different list
						resetRequired = true;
					}
				} else {
					// audio service has no playlist
					resetRequired = true;
				}

				if (resetRequired) {
					// hand our playlist to the service
					audioService.setPlaylist(playlist);
					// Marks the service with the player-type value 2. This activity sends the same
					// value as PLAYER_TYPE and requires it in STATE_CHANGED broadcasts before it
					// reacts to them.
					audioService.playerType = 2;
				}

				// Rebuilds the options menu so that the goto and download entries reflect the
				// service that has just connected.
				supportInvalidateOptionsMenu();

				// On reconnecting to a service that is paused on the shown track, the current time
				// starts blinking again, just as a live Paused broadcast would make it.
				if (audioService != null  &&  playlist.getCurrentIndex() == trackIndex  && audioService.getState() == AudioService.PlaybackState.Paused) {
					AudioItem item = playlist.getCurrentItem();
					if (item != null && item.isSameAs(audioService.getCurrentItem())) {
						startBlinking();
					}
				}
            } else {
                // we don't have a playlist
				Playlist servicePlaylist = audioService.getPlaylist();
				// Without its own playlist, the activity adopts the service's list only if the
				// service was started with player type 2 and the list names this activity. The
				// name matches when it equals the full class name or is contained in it as a
				// fragment.
				if (servicePlaylist != null  &&  servicePlaylist.size() > 0
						&& audioService.playerType == 2) {
                    // use playlist from service
					String activityName = Podcast14427_Episode.this.getClass().getName();
					if (activityName.equals(servicePlaylist.className) || activityName.contains(servicePlaylist.classNameFragment)) {
						// we can use it
						playlist = servicePlaylist;
						showTrack(playlist.getCurrentIndex());
					}
				}
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            audioBound = false;
			audioService = null;
        }
    };

    /**
     * Receives the cache service, points it at its cache files and then restores the shown track's
     * status, saved progress and download menu.
     */
    private ServiceConnection cacheConnection =  new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder rawBinder) {
            cacheService = (AudioCacheService) ((ServiceBinder) rawBinder).serviceReference.get();
            cacheBound = true;

			if (cacheService != null ) {
                // set the cache file names
                cacheService.selectFile("audio_cache.dat");
                cacheService.preload("Podcast14427_cache.dat");

                // restore the cache state
                if (playlist != null) {
					// The status comes from the cache state of the shown track's URI.
					AudioItem trackItem = playlist.getItem(trackIndex);
                    if (trackItem != null) {
						updateStatus(trackItem.uri);
                    boolean playingThisTrack = false;

                    if (audioService != null) {
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentIndex == trackIndex) {
                            playingThisTrack = true;
                        }
                    }

                    // When the service is already playing this track, the live position set by
                    // updateSeekBar is kept. Otherwise the progress saved in the cache is shown.
                    if (!playingThisTrack) {
						restoreProgress(trackItem.uri);
					}
					}
					updateDownloadMenu();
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
     * Paused playback is shown by toggling the current-time view. BlinkTimer drives this runnable
     * between startBlinking and stopBlinking.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        // toggle the current time so that it blinks
                                                        if (currentTimeView != null) {
                                                            currentTimeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
                                                            blinkOn = !blinkOn;
                                                        }
                                                    }
                                                }
    );

    /**
     * Polls the service once a second, and moves the bar only if the service is on this playlist
     * and on the shown index. It stops posting itself once the service is paused or stopped. After
     * onStop clears seekBar, the next run returns at once, which ends the loop.
     */
    private Runnable positionUpdater = new Runnable() {
        @Override
        public void run() {
            if (seekBar == null) {
                return;
            }
            if (audioService == null) {
                return;
            }
            if (audioService.isPlaying() || audioService.isPaused()) {
                // update the progress bar and current time
                boolean trackPlaying = false;
                if (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
                    if (audioService.currentIndex == trackIndex) {
                        trackPlaying = true;
                    }
                }
                if (trackPlaying) {
                    int position = audioService.getPosition();
                    // A position of zero or less shows the start of the bar and 0:00 rather than
                    // passing a negative value on.
                    if (position > 0) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.formatTime(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }

                if (audioService.isPlaying()) {
                    // if playing, schedule another update
                    seekBar.postDelayed(positionUpdater, 1000);
                }
            }
        }

    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Receivers for the services' broadcasts are registered on this local manager in onStart
        // and removed in onStop.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast14427_activity_title);

		// inflate the episode controls
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        // The stub is replaced by the episode_controls layout. With NO_ID, the inflated root keeps
        // whatever id its own layout gives it instead of taking the stub's id.
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.episode_controls);
            viewStub.setInflatedId(View.NO_ID);
            View stubView = viewStub.inflate();
            if (stubView == null) {
                viewStub.setVisibility(View.GONE);
            }
        }

        // Views are looked up once and then reused. setControlsPlaying repeats the lookup if a
        // reference is still null.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            playButton.setOnClickListener(playClickListener);
            // A long press on the play button, the pause button or the buttons area opens the menu
            // built in onCreateContextMenu.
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

        // Resolved only once per instance, with -1 marking it as still unresolved.
        if (activityId == -1) {
            activityId = ActivityIdResolver.resolve(this, "com.mivorio.dev430593.app473830.Podcast14427");
        }

        // A restored trackIndex is not -1, so the "Track" value saved in onSaveInstanceState is
        // shown again by onStart once the playlist is known.
        if (savedInstanceState != null) {
            trackIndex = savedInstanceState.getInt("Track");

            if (playlist != null && trackIndex != -1) {
                showTrack(trackIndex);
            }
        }

        // If a playlist is already present but no track is chosen, the track comes from the
        // intent's TRACK_INDEX extra, together with the manager's current playlist.
        if (playlist != null) {
            if (trackIndex == -1) {
                Intent intent = getIntent();
                if (intent != null) {
                    int index = intent.getIntExtra("TRACK_INDEX", -1);
                    playlist = Podcast14427_PlaylistManager.getCurrentPlaylist();
					showTrack(index);
                }
            }
        }

        // load the content ad
        LinearLayout adlayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        // Loads a banner into the content ad container; onDelayedAdLoad repeats this.
        AdLoader.loadBanner(this, adlayout);

        // The hardware volume keys then adjust the music stream even while nothing is playing.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // -1 means there is no override colour yet, so the text colour is taken from the toolbar
        // theme.
        applyColors(-1);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_episode_main);

    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
        // A background of -1 means no swatch. Even then, the text colour passed in is still
        // applied below.
        if (backgroundColor != -1) {
            swatchColor = backgroundColor;

            LinearLayout bar = (LinearLayout) findViewById(R.id.music_controls);

            if (bar != null) {
                bar.setBackgroundColor(swatchColor);
            }

            bar = (LinearLayout) findViewById(R.id.episode_header);

            if (bar != null) {
                bar.setBackgroundColor(swatchColor);
            }
        }

        applyColors(textColor);
    }

    private void applyColors(int textOverrideColor) {
        // With -1, the toolbar theme's text colour is used. If the theme attribute resolves to 0,
        // the previous accentColor, translucent white at first, is kept. SRC_IN keeps each icon's
        // shape but replaces its colour with the accent.
        if (textOverrideColor == -1) {
            int useTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (useTheme != 0) {
                accentColor = ThemeUtils.getTextColor(ThemeUtils.resolveThemeValue(this, useTheme));
            }
        } else {
            accentColor = textOverrideColor;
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

    /**
     * startService keeps the player running after this activity unbinds in onStop. A bind is
     * issued only when not yet bound. When already bound, onServiceConnected will not run again,
     * so the seek bar is refreshed directly.
     */
    private void startAndBind(Intent intent) {
        startService(intent);

        if (!audioBound) {
			audioBindRequested = true;
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        } else {
			updateSeekBar();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);

		gotoItem = menu.findItem(R.id.goto_current_track);
		downloadItem = menu.findItem(R.id.download);
		cancelDownloadItem = menu.findItem(R.id.cancel_download);
		deleteItem = menu.findItem(R.id.delete);

		// The share entry is forced into the action bar with its icon when sharing is on.
		if (shareEnabled) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null)  {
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
    public boolean onOptionsItemSelected(final MenuItem item) {
        // Cases that build an intent break out to the shared startActivity at the end; every other
        // case returns straight away.
        Intent intent;
		AudioItem audioItem;
        switch (item.getItemId()) {
            case R.id.stop:
				// STOP is sent only when the service holds this playlist, so another podcast's
				// playback is not stopped from here.
				if (isPlaylistPlaying()) {
                    startService(new Intent("com.mivorio.dev430593.app473830.audio.action.STOP", null, getApplicationContext(), AudioService.class));
                }
                return true;
            case R.id.rewind:
				if (isPlaylistPlaying()) {
                    // isPlaylistPlaying has already checked that audioService is non-null. The
                    // rewind is also stored as progress 0 in the cache, so a later restoreProgress
                    // starts from the beginning. The bar itself is reset only when the shown track
                    // is the one that was rewound.
                    audioService.seekTo(0);
                	// save the progress
					if (cacheService != null && playlist != null) {
						audioItem = playlist.getCurrentItem();
						if (audioItem != null) {
							cacheService.setProgress(audioItem.uri, 0);
						}
					}
                    if (getSeekBar() != null) {
                        if (isPlayingCurrentTrack()) {
                            seekBar.setProgress(0);
                            setCurrentTime("0:00");
                        }
                    }
                }
                return true;
			case R.id.download:
				// A bound cache service is called directly. Otherwise the same request goes out as
				// a DOWNLOAD intent with autoplay off, which also starts the service.
				if (cacheService != null) {
					cacheService.download(getCurrentPath(), false);
				} else {
					intent = new Intent("com.mivorio.dev430593.app473830.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.mivorio.dev430593.app473830.extra.FROM_URI", getCurrentPath());
					intent.putExtra("com.mivorio.dev430593.app473830.extra.AUTOPLAY", false);
					startService(intent);
				}
				return true;

			case R.id.cancel_download:
				// Cancelling works only while bound; there is no intent fallback for it.
				if (cacheService != null) {
					cacheService.cancelDownload(getCurrentPath());
				}
				return true;

			case R.id.delete:
				if (cacheService != null) {
					cacheService.deleteCachedFile(getCurrentPath());
				} else {
					intent = new Intent("com.mivorio.dev430593.app473830.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.mivorio.dev430593.app473830.extra.FROM_URI", getCurrentPath());
					startService(intent);
				}
				return true;

			case R.id.share:
                // The shared text defaults to the activity title. With a playlist, it is rebuilt
                // from the shown item's title, details and URI.
                String textToShare = "";
                String templateText = this.getTitle().toString();
                if (this.playlist != null) {
					audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
						String title = audioItem.title;
						String album = audioItem.album;
						String artist = audioItem.artist;
						String dateValue = audioItem.date;
						boolean haveAlbum = false;
						boolean haveArtist = false;
						boolean haveDate = false;
						if (album != null && album.length() > 0) {
							haveAlbum = true;
						}
						if (artist != null && artist.length() > 0) {
							haveArtist = true;
						}
						if (dateValue != null && dateValue.length() > 0) {
							haveDate = true;
						}
						// Parentheses are opened once here if any of album, artist or date is
						// non-empty, and they are closed below. The parts are joined by commas in
						// the order album, artist, date, and a date that DateParser cannot parse
						// is left out. For example, title T with album Al, no artist and a
						// parseable date gives "T (Al, <short date>) " followed by the URI.
						if (haveAlbum || haveArtist || haveDate) {
							title += " (";
						}
						if (haveAlbum) {
							title += album;
							if (haveArtist) {
								title += ", " + artist;
							}
							if (haveDate) {
								Date date = DateParser.parse(dateValue);
								if (date != null) {
									title += ", " + DateUtils.formatDateTime(this, date.getTime(),
											DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
								}
							}
						} else if (haveArtist) {
							title += artist;
							if (haveDate) {
								Date date = DateParser.parse(dateValue);
								if (date != null) {
									title += ", " + DateUtils.formatDateTime(this, date.getTime(),
											DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
								}
							}
						} else if (haveDate) {
							Date date = DateParser.parse(dateValue);
							if (date != null) {
								title += DateUtils.formatDateTime(this, date.getTime(),
										DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
							}
						}
						if (haveAlbum || haveArtist || haveDate) {
							title += ")";
						}
						title += " ";
						textToShare = title + audioItem.uri;

					}
					templateText = textToShare;
                }
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                // The built text is placed into the listening_to string and sent as plain text
                // with ACTION_SEND.
                intent.putExtra(Intent.EXTRA_TEXT, this.getString(R.string.listening_to, templateText));

                break;
            case R.id.preferences:
                intent = new Intent(this, PodcastPreferences.class);
                break;
            case R.id.goto_current_track:
                // locate the track that is currently playing in the list
                int errorMessage;
				if (playlist != null) {
					int currentTrack = playlist.getCurrentIndex();
                    if (currentTrack != -1) {
                        showTrack(currentTrack);
                        return true;
                    }
                    errorMessage = R.string.no_current_track;
                } else {
                    errorMessage = R.string.error_no_playlist;
                }

                Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();

                return true;
            default:
                return super.onOptionsItemSelected(item);
        }

        startActivity(intent);

        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast Episode";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast14427_activity_title);
    }

    @Override
    protected boolean isParentReachable() {
        // The checker is static, so every instance of this activity shares it.
        return activityHelper.isReachable(this, "material");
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
     * Returns an array of candidate parents.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    public void onStart() {
        super.onStart();

		// The manager is asked only when no playlist is held, so a list adopted from the service
		// or set by onNewIntent survives a stop and start.
		if (playlist == null) {
			playlist = Podcast14427_PlaylistManager.getCurrentPlaylist();
		}
		if (playlist != null) {
            // we have a playlist
			if (this.trackIndex != -1) {
				showTrack(this.trackIndex);
			} else {
				Intent intent = getIntent();
				if (intent != null) {
					int index = intent.getIntExtra("TRACK_INDEX", -1);
					if (index != -1) {
						showTrack(index);
					}
				}
			}
		}

        playerType = PodcastPreferences.getDefaultPlayMode(this);

        // The audio service is only bound here, and BIND_AUTO_CREATE creates it without starting
        // it. startAndBind issues the actual start once playback begins.
        if (!audioBound) {
			if (!audioBindRequested) {
				audioBindRequested = true;
				Intent intent = new Intent("com.mivorio.dev430593.app473830.audio.action.START", null, getApplicationContext(), AudioService.class);
				intent.putExtra("com.mivorio.dev430593.app473830.extra.PLAYER_TYPE", 2);
				bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
			}
        }

        if (!cacheBound) {
			if (!cacheBindRequested) {
				// The cache service is started and then bound, so it outlives this binding.
				// BIND_IMPORTANT asks the system to treat it as important as this client.
				cacheBindRequested = true;
				Intent intent = new Intent("com.mivorio.dev430593.app473830.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
				startService(intent);
				bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
			}
		} else {
			if (cacheService != null) {
                // set the cache file names
                cacheService.selectFile("audio_cache.dat");
                cacheService.preload("Podcast14427_cache.dat");
            }
        }

        // Each receiver is created and registered once per start and set back to null in onStop,
        // so the null check prevents a double registration.
        if (audioReceiver == null) {
            IntentFilter audioFilter = new IntentFilter("com.mivorio.dev430593.app473830.broadcast.STATE_CHANGED");
			audioFilter.addAction("com.mivorio.dev430593.app473830.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioFilter.addAction("com.mivorio.dev430593.app473830.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.mivorio.dev430593.app473830.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.mivorio.dev430593.app473830.broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, audioFilter);
            }
        }

        if (downloaderReceiver == null) {
            IntentFilter downloaderFilter = new IntentFilter("com.mivorio.dev430593.app473830.FileDownloader.broadcast.DOWNLOADED");
            downloaderFilter.addAction("com.mivorio.dev430593.app473830.FileDownloader.broadcast.PROGRESS");
            downloaderFilter.addAction("com.mivorio.dev430593.app473830.FileDownloader.broadcast.CANCELLED");
            downloaderFilter.addAction("com.mivorio.dev430593.app473830.FileDownloader.broadcast.ERROR");
            downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, downloaderFilter);
            }
        }

        if (cacheReceiver == null) {
            IntentFilter cacheFilter = new IntentFilter("com.mivorio.dev430593.app473830.AudioCache.broadcast.DOWNLOADED");
            cacheFilter.addAction("com.mivorio.dev430593.app473830.AudioCache.broadcast.LOADED");
            cacheFilter.addAction("com.mivorio.dev430593.app473830.AudioCache.broadcast.DOWNLOADING");
            cacheFilter.addAction("com.mivorio.dev430593.app473830.AudioCache.broadcast.STATUS_CHANGE");
            cacheFilter.addAction("com.mivorio.dev430593.app473830.AudioCache.broadcast.ALREADY_IN_CACHE");
            cacheFilter.addAction("com.mivorio.dev430593.app473830.AudioCache.broadcast.DELETED");
            cacheFilter.addAction("com.mivorio.dev430593.app473830.AudioCache.broadcast.CANCELLED");
            cacheFilter.addAction("com.mivorio.dev430593.app473830.AudioCache.broadcast.ERROR");
            cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            if (cacheReceiver != null) {
                broadcastManager.registerReceiver(cacheReceiver, cacheFilter);
            }
        }

        // Brings the bar up to date. This matters when the service was already bound, because then
        // no onServiceConnected will follow.
        updateSeekBar();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Always call the superclass so it can restore the view hierarchy
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onStop() {
        // The cache is asked to save first, while cacheService still refers to the bound service;
        // it is cleared just below.
        super.onStop();

        AudioCacheService.requestSave(this, cacheService);

		// It also unbinds when the bind was only requested, because bindService had already
		// registered the connection.
		if (audioBound || audioBindRequested) {
            unbindService(audioConnection);
            audioBound = false;
            audioBindRequested = false;
            audioService = null;
        }

        if (cacheBound || cacheBindRequested) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBindRequested = false;
            cacheService = null;
        }

        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (cacheReceiver != null) {
            broadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

		// Both views are looked up again after the next start. Clearing seekBar also makes a
		// pending positionUpdater return without rescheduling itself.
		statusView = null;
		seekBar = null;
    }

    @Override
    public void onDestroy() {
        // Leaves the current time visible and stops the blink timer before the activity goes away.
        stopBlinking();
        super.onDestroy();
    }

	@Override
    public void onNewIntent(Intent intent) {
        if (intent != null) {
            setIntent(intent);

            Playlist newList = Podcast14427_PlaylistManager.getCurrentPlaylist();
			if (newList != null) {
				playlist = newList;
			}
            int index = intent.getIntExtra("TRACK_INDEX", -1);
            if (index != -1) {
                showTrack(index);
            }
        }
    }

	@Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // Read back as "Track" in onCreate.
        savedInstanceState.putInt("Track", trackIndex);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
		AudioItem audioItem;
		PlayerType useType;
        Intent intent;

        switch (item.getItemId()) {
            case 11: // download and play
                if (playlist != null) {
					audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        // Each download-and-play takes a new request code for its play
                        // PendingIntent. That intent goes to the cache service with autoplay set
                        // to true.
                        int requestId = RequestCodes.next();
                        PendingIntent itemPlayIntent = Podcast14427.buildPlayPendingIntent(this, playlist, trackIndex, audioItem.title, requestId);

                        if (cacheService != null) {
                            cacheService.downloadFile(getCurrentPath(), false, true, itemPlayIntent);
                        } else {
							intent = new Intent("com.mivorio.dev430593.app473830.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev430593.app473830.extra.FROM_URI", getCurrentPath());
							intent.putExtra("com.mivorio.dev430593.app473830.extra.AUTOPLAY", true);
							intent.putExtra("com.mivorio.dev430593.app473830.extra.AUTOPLAY_INTENT", itemPlayIntent);
							startService(intent);
                        }
                        break;
                    }
                }
                // This is reached when there is no playlist or no shown item, so nothing is
                // started or logged.
                return true;

            case 12: // download
                if (cacheService != null) {
                    cacheService.download(getCurrentPath(), false);
					return true;
                } else {
					intent = new Intent("com.mivorio.dev430593.app473830.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.mivorio.dev430593.app473830.extra.FROM_URI", getCurrentPath());
					intent.putExtra("com.mivorio.dev430593.app473830.extra.AUTOPLAY", false);
					startService(intent);
					return true;
				}
            case 13: // cancel download
                if (cacheService != null) {
                    cacheService.cancelDownload(getCurrentPath());
                }
                return true;
            case 14: // stream
				// Stream always uses STREAM, whatever the preference; Play (15) uses the preferred
				// playerType instead.
				useType = PlayerType.STREAM;
                startPlayback(useType);
				break;
            case 15: // play
				useType = playerType;
				startPlayback(useType);
                break;
            case 16: // pause
                // Pause is ignored unless the service is on this playlist and on the shown index.
                if (isPlayingCurrentTrack()) {
                    pausePlayback();
                }
                return true;
            case 17: // stop
				if (isPlaylistPlaying()) {
                    intent = new Intent("com.mivorio.dev430593.app473830.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                return true;
            case 18: // rewind
                if (isPlaylistPlaying()) {
                    audioService.seekTo(0);
                	// save the progress
					if (cacheService != null && playlist != null) {
						audioItem = playlist.getCurrentItem();
						if (audioItem != null) {
							cacheService.setProgress(audioItem.uri, 0);
						}
					}
                    if (getSeekBar() != null) {
                        if (isPlayingCurrentTrack()) {
                            seekBar.setProgress(0);
                            setCurrentTime("0:00");
                        }
                    }
                }
                return true;
            case 19: // delete
                if (cacheService != null) {
                    cacheService.deleteCachedFile(getCurrentPath());
					return true;
                } else {
					intent = new Intent("com.mivorio.dev430593.app473830.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.mivorio.dev430593.app473830.extra.FROM_URI", getCurrentPath());
					startService(intent);
				}
				return true;
            default:
                return super.onContextItemSelected(item);
        }

		getActivityTitleForAnalytics();
		FirebaseTracker.logEvent("Podcast Episode", "Play", "Podcast14427");
		return true;
    }

    /**
     * Adds an entry only if its id is not present yet, so no id appears twice in the menu.
     */
    private static void addMenuItem(ContextMenu menu, int id, int resourceId) {
        if (menu.findItem(id) == null) {
            menu.add(Menu.NONE, id, 0, resourceId);
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
                                    ContextMenu.ContextMenuInfo menuInfo) {

        super.onCreateContextMenu(menu, v, menuInfo);
        if (menu == null) {
            return;
        }

        menu.setHeaderTitle(R.string.audio_context_menu_title);
        if (cacheService == null) {
            // cache service isn't available, don't fill the context menu
            return;
        }

        if (playlist == null) {
            // no playlist, don't fill the context menu
            return;
        }

		AudioItem audioItem = playlist.getItem(trackIndex);
		// This branch covers a remote episode whose file is not in the cache yet.
		if (audioItem != null && audioItem.isRemote() && !cacheService.isCached(getCurrentPath())) {
			// download
			if (downloadEnabled && canDownload(getCurrentPath())) {
				addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
				addMenuItem(menu, 12, R.string.audio_context_menu_download);
			}

			if (isQueuedOrDownloading(getCurrentPath())) {
				// cancel download
				addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
			}

			// stream
			boolean canStream = false;
			String path = getCurrentPath();
			if (cacheService != null) {
				CacheItem.CacheState currentState = cacheService.getState(path);
				if (currentState != CacheItem.CacheState.STREAMING
						&& currentState != CacheItem.CacheState.DOWNLOADING
						&& currentState != CacheItem.CacheState.DOWNLOADED
						&& currentState != CacheItem.CacheState.PLAYING
						&& currentState != CacheItem.CacheState.PAUSED) {
					canStream = true;
				}
			}
			if (canStream) {
				addMenuItem(menu, 14, R.string.audio_context_menu_stream);
			}

			// pause
			if (isPlayingCurrentTrack() && audioService.isPlaying()) {
				addMenuItem(menu, 16, R.string.audio_context_menu_pause);
			}

			// stop
			if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused())) {
				addMenuItem(menu, 17, R.string.audio_context_menu_stop);
			}
		} else if (audioService == null) {
			// play
			if (!(isPlayingCurrentTrack() && audioService.isPlaying())) {
				addMenuItem(menu, 15, R.string.audio_context_menu_play);
			}
		} else {
			// play
			if (!(isPlayingCurrentTrack() && audioService.isPlaying())) {
				addMenuItem(menu, 15, R.string.audio_context_menu_play);
			}
			// pause
			if (isPlayingCurrentTrack() && audioService.isPlaying()) {
				addMenuItem(menu, 16, R.string.audio_context_menu_pause);
			}

			// stop
			if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused())) {
				addMenuItem(menu, 17, R.string.audio_context_menu_stop);
			}
		}

        // rewind
        if (seekBar != null && seekBar.getProgress() > 0) {
			addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
		}

		if (cacheService.isCached(getCurrentPath())) {
			// delete cached file
			addMenuItem(menu, 19, R.string.audio_context_menu_delete);
		}
	}

	/**
	 * True when the service holds this playlist, whatever track it is on.
	 */
	private boolean isPlaylistPlaying() {
		return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
	}

	/**
	 * Compares only the playlist's own current index with the shown track, without asking the
	 * service.
	 */
	private boolean isPlaylistCurrentTrack() {
		return (playlist != null && playlist.getCurrentIndex() == trackIndex);
	}

	/**
	 * Requires all three: a bound service, the service holding this playlist, and the service's
	 * index equal to the shown track.
	 */
	private boolean isPlayingCurrentTrack() {
		return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentIndex == trackIndex);
	}

    /**
     * False without a cache service; otherwise true for the QUEUED and DOWNLOADING states.
     */
    private boolean isQueuedOrDownloading(String path) {
        if (cacheService == null) {
            return false;
        }
        CacheItem.CacheState currentState = cacheService.getState(path);
        return (currentState == CacheItem.CacheState.QUEUED
				|| currentState == CacheItem.CacheState.DOWNLOADING);
    }

    private boolean isDownloading(String path) {
        if (cacheService == null) {
            return false;
        }
        CacheItem.CacheState currentState = cacheService.getState(path);
        return (currentState == CacheItem.CacheState.DOWNLOADING);
    }

    /**
     * Without a cache service nothing can be downloaded. Otherwise every state except QUEUED,
     * DOWNLOADING, DOWNLOADED and PLAYING allows a download, so NONE, CANCELLED and ERROR do.
     */
    private boolean canDownload(String path) {
        if (cacheService == null) {
            return false;
        }

		CacheItem.CacheState currentState = cacheService.getState(path);
		if (currentState != CacheItem.CacheState.QUEUED
				&& currentState != CacheItem.CacheState.DOWNLOADING
				&& currentState != CacheItem.CacheState.DOWNLOADED
				&& currentState != CacheItem.CacheState.PLAYING) {
			// definitely able to download
			return true;
		}

		return false;
	}

	private CacheItem.CacheState getCacheState(String path) {
        // NONE is returned when the cache service is not bound.
        CacheItem.CacheState result = CacheItem.CacheState.NONE;

        if (cacheService != null) {
            result = cacheService.getState(path);
        }
        return result;
    }

    /**
     * Empty names are rejected, so when no track is shown and getCurrentPath returns "", no
     * broadcast filename can match it.
     */
    private boolean isCurrentFile(String fileName) {
        return fileName != null
                && fileName.length() > 0
                && fileName.equals(getCurrentPath());
    }

    /**
     * Progress of 0 or less returns the bar to the start.
     */
    private void restoreProgress(String path) {
        // Nothing happens while the cache service is unbound. The bar is moved only if it can be
        // found, but resetProgress also sets the time text to 0:00.
        if (cacheService != null) {
            int progress = cacheService.getProgress(path);
            if (progress > 0) {
                if (getSeekBar() != null) {
                    seekBar.setProgress(progress);
                    setCurrentTime(TimeFormatter.formatTime(progress));
                }
            } else {
                resetProgress();
            }
        }
    }

    /**
     * The goto entry is visible when a track is shown and the service plays this playlist, but the
     * playlist's current index differs from the shown track. The menu is rebuilt only if the
     * visibility actually changed.
     */
    private void updateGotoItem() {
        if (gotoItem == null) {
            return;
        }
        boolean origState = gotoItem.isVisible();
        boolean newState = false;
        if (audioService != null && this.trackIndex != -1) {
			if (isPlaylistPlaying() && !isPlaylistCurrentTrack()) {
				newState = true;
			}
		}
        if (origState != newState) {
            gotoItem.setVisible(newState);
            this.supportInvalidateOptionsMenu();
        }
    }

    /**
     * Handles broadcasts from the audio service: state changes, position updates, track changes
     * and errors.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev430593.app473830.broadcast.STATE_CHANGED".equals(action)) {
                String newState = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.STATE");
				int playerTypeValue = intent.getIntExtra("com.mivorio.dev430593.app473830.extra.PLAYER_TYPE", 0);
				AudioItem currentItem = intent.getParcelableExtra("com.mivorio.dev430593.app473830.extra.CURRENT_ITEM");
				// A state change applies only to player type 2 and to the shown track. The
				// playlist's current index must equal trackIndex, and the broadcast item must
				// match that index's item. Any other state change puts the controls back to
				// not-playing, zero progress and no blinking.
				if (playerTypeValue == 2 && playlist != null && currentItem != null
						&& playlist.getCurrentIndex() == trackIndex && currentItem.isSameAs(playlist.getCurrentItem())) {
					// playlist, current track
					onPlaybackStateChanged(AudioService.PlaybackState.valueOf(newState));
					// update the goto menu entry only if state is playing
					if (AudioService.PlaybackState.valueOf(newState) == AudioService.PlaybackState.Playing) {
						updateGotoItem();
					}
				} else {
					// not this playlist or track
					resetProgress();
					setControlsPlaying(false);
                    stopBlinking();
				}
			} else {
				if ("com.mivorio.dev430593.app473830.broadcast.POSITION_CHANGED".equals(action)) {
                    String fileName = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.FILE");
					// The new position is shown and also saved as cache progress, so a restart
					// restores it.
					if (isCurrentFile(fileName)) {
						int seekPos = intent.getIntExtra("com.mivorio.dev430593.app473830.extra.SEEK_POSITION", 0);
						if (getSeekBar() != null) {
							seekBar.setProgress(seekPos);
							setCurrentTime(TimeFormatter.formatTime(seekPos));
						}
						if (cacheService != null) {
							// update the cache progress
							cacheService.setProgress(fileName, seekPos);
						}
					}
                } else {
					if ("com.mivorio.dev430593.app473830.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
						// nothing to do
					} else {
						if ("com.mivorio.dev430593.app473830.broadcast.TRACK_CHANGED".equals(action)) {
						// This local variable shadows the field. The broadcast index is compared
						// with the field, and the view follows the service to the new track only
						// while the service plays this playlist.
						int trackIndex = intent.getIntExtra("com.mivorio.dev430593.app473830.extra.TRACK_INDEX",
								-1);
						if (trackIndex != Podcast14427_Episode.this.trackIndex && isPlaylistPlaying()) {
							showTrack(trackIndex);
						}
					} else {
						if ("com.mivorio.dev430593.app473830.broadcast.ERROR".equals(action)) {
							// if the audio service is not available, don't register the error
							if (audioService != null) {
                                setStatus(CacheItem.CacheState.ERROR);
							}
						}
					}
				}
            }
            }
        }
    }

    /**
     * Handles broadcasts from the cache service about loading, downloading, deletion,
     * cancellation, errors and status changes. Apart from LOADED, each one is acted on only when
     * its URI is the shown track's path.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev430593.app473830.AudioCache.broadcast.LOADED".equals(action)) {
                // one of our cache files has been loaded
                String filename = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.FILENAME");
                // Only a load of one of the two files selected in onStart or onServiceConnected
                // refreshes the menu.
                if (filename != null  &&  (filename.equals("audio_cache.dat") || filename.equals("Podcast14427_cache.dat"))) {
					updateDownloadMenu();
                }
            } else {
                if ("com.mivorio.dev430593.app473830.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                    String fromUri = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.FROM_URI");
                    if (fromUri != null && fromUri.length() > 0) {
                        if (fromUri.equals(getCurrentPath())) {
						updateDownloadMenu();
                        }
                    }
                } else {
                    if ("com.mivorio.dev430593.app473830.AudioCache.broadcast.DOWNLOADED".equals(action)
							|| "com.mivorio.dev430593.app473830.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                        String fromUri = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.FROM_URI");
                        if (fromUri != null && fromUri.length() > 0) {
                            if (fromUri.equals(getCurrentPath())) {
								hideDownloadProgress();
								updateDownloadMenu();
                                setStatus(CacheItem.CacheState.DOWNLOADED);

                                // If the service is playing this track, the state becomes
                                // DOWNLOADED together with the current playback position.
                                // Otherwise only the state changes, and the saved progress stays
                                // as it was.
                                if (cacheService != null && playlist != null) {
                                    // track that the file has been downloaded
                                    int seekPosition = -1;
                                    if (isPlayingCurrentTrack()) {
                                        seekPosition = audioService.getPosition();
									}

                                    if (seekPosition != -1) {
                                        // set the progress state to downloaded
                                        cacheService.setProgressState(fromUri, seekPosition, CacheItem.CacheState.DOWNLOADED);
                                    } else {
										cacheService.setState(fromUri, CacheItem.CacheState.DOWNLOADED);
									}
                                }
                            }
                        }
                    } else {
                        if ("com.mivorio.dev430593.app473830.AudioCache.broadcast.DELETED".equals(action)) {
                            String fromUri = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.FROM_URI");
                            if (fromUri != null && fromUri.length() > 0) {
                                if (fromUri.equals(getCurrentPath())) {
                                    // The "deleted" text stays for 4.5 seconds, and then the
                                    // runnable below replaces it with the live status.
                                    setStatusText(context.getString(R.string.status_deleted));

                                    if (handler != null) {
                                        Runnable clearStatus = new Runnable() {
                                            @Override
                                            public void run() {
                                                // Playing comes first, then paused, then the cache
                                                // state. If the audio service is missing and the
                                                // cache service is gone too, the "deleted" text is
                                                // left as it is.
                                                CacheItem.CacheState newState = CacheItem.CacheState.NONE;
                                                if (audioService != null) {
                                                    if (audioService.isPlaying()) {
                                                        newState = CacheItem.CacheState.PLAYING;
                                                        setStatus(newState);
                                                    } else {
                                                        if (audioService.isPaused()) {
                                                            newState = CacheItem.CacheState.PAUSED;
                                                            setStatus(newState);
                                                        } else {
                                                            if (cacheService != null) {
                                                                newState = cacheService.getState(getCurrentPath());
                                                                setStatus(newState);
                                                            }
                                                        }
                                                    }
                                                } else {
                                                    if (cacheService != null) {
                                                        newState = cacheService.getState(getCurrentPath());
                                                        setStatus(newState);
                                                    }
                                                }
												updateDownloadMenu();
                                            }
                                        };

                                        handler.postDelayed(clearStatus, 4500L);
                                    }

                                    Toast.makeText(Podcast14427_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                                }
                            }
                        } else {
                            if ("com.mivorio.dev430593.app473830.AudioCache.broadcast.CANCELLED".equals(action)) {
                                String fromUri = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.FROM_URI");
                                if (fromUri != null && fromUri.length() > 0) {
                                    if (fromUri.equals(getCurrentPath())) {
										setStatus(CacheItem.CacheState.CANCELLED);
										updateDownloadMenu();
                                    }
                                }
                            } else {
                                if ("com.mivorio.dev430593.app473830.AudioCache.broadcast.ERROR".equals(action)) {
                                    String fromUri = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.FROM_URI");
                                    if (fromUri != null  &&  fromUri.length() > 0) {
                                        if (fromUri.equals(getCurrentPath())) {
                                            String errorMessage = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.ERROR_MESSAGE");
                                            if (errorMessage != null  && errorMessage.length() > 0) {
                                                // A non-empty message from the service is shown with
                                                // the error_message format; otherwise the generic
                                                // ERROR label is used.
                                                setStatusText(context.getString(R.string.error_message, errorMessage));
                                            } else {
                                                setStatus(CacheItem.CacheState.ERROR);
                                            }
											updateDownloadMenu();
                                        }
                                    }
                                } else {
                                    if ("com.mivorio.dev430593.app473830.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
										String filename = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.FILE");
										if (filename != null  && filename.length() > 0) {
											if (filename.equals(getCurrentPath())) {
												String downloadState = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.STATUS");
												if (downloadState != null) {
                                                // valueOf throws IllegalArgumentException if STATUS
                                                // is not a CacheState name.
                                                CacheItem.CacheState newState = CacheItem.CacheState.valueOf(downloadState);
                                                setStatus(newState);
                                                updateDownloadMenu();
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }
    }

    /**
     * Handles byte-level progress, cancellation and errors from the file downloader for the shown
     * track.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev430593.app473830.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.FROM_URI");
                // update the progress bar
                if (fromUri != null && fromUri.length() > 0) {
                    if (fromUri.equals(getCurrentPath())) {
                        long progressBytes = intent.getLongExtra("com.mivorio.dev430593.app473830.extra.PROGRESS_BYTES", 0L);
                        long totalBytes = intent.getLongExtra("com.mivorio.dev430593.app473830.extra.TOTAL_BYTES", 0L);
                        // With a known total, the status shows x of y and the bar shows progress
                        // in the units given by toProgressUnits. The bar hides itself once
                        // progress reaches the total, so a final PROGRESS broadcast with equal
                        // values makes it GONE. With no total, only the byte count is shown.
                        if (totalBytes > 0) {
                            setStatusText(TimeFormatter.formatProgress(context, progressBytes, totalBytes, context.getString(R.string.downloading_x_of_y_bytesize)));
                            int progress = TimeFormatter.toProgressUnits(progressBytes);
                            int total = TimeFormatter.toProgressUnits(totalBytes);
                            if (downloadProgress == null) {
                                downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
                            }
                            if (downloadProgress != null) {
                                downloadProgress.setMax(total);
                                downloadProgress.setProgress(progress);
                                downloadProgress.setVisibility(progress < total ? View.VISIBLE : View.GONE);
                            }
                        } else {
                            setStatusText(TimeFormatter.formatProgress(context, progressBytes,  context.getString(R.string.downloading_x_bytesize)));
                        }
                        updateDownloadMenu();
                    }
                }
            } else {
                if ("com.mivorio.dev430593.app473830.FileDownloader.broadcast.CANCELLED".equals(action)) {
                    String fromUri = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.FROM_URI");
                    if (fromUri != null && fromUri.length() > 0) {
                        if (fromUri.equals(getCurrentPath())) {
                            setStatus(CacheItem.CacheState.CANCELLED);
                            hideDownloadProgress();
                            updateDownloadMenu();
                        }
                    }
                } else {
                    if ("com.mivorio.dev430593.app473830.FileDownloader.broadcast.ERROR".equals(action)) {
                        String fromUri = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.FROM_URI");
                        if (fromUri != null && fromUri.length() > 0) {
                            if (fromUri.equals(getCurrentPath())) {
                                String errorMessage = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.ERROR_MESSAGE");
                                if (errorMessage != null  && errorMessage.length() > 0) {
                                    setStatusText(context.getString(R.string.error_message, errorMessage));
                                } else {
                                    setStatus(CacheItem.CacheState.ERROR);
                                }
                                hideDownloadProgress();
                                updateDownloadMenu();
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * First records PAUSED in the cache for the shown path, then sends a PAUSE action. Both happen
     * only when the service is on this playlist and on the shown index.
     */
    private void pausePlayback() {
        if (audioService != null) {
            if (playlist != null) {
                boolean playingThisTrack = false;

                if (playlist.isSamePlaylist(audioService.getPlaylist())) {
                    if (audioService.currentIndex == trackIndex) {
                        playingThisTrack = true;
                    }
                }
                if (playingThisTrack) {
                    if (cacheService != null) {
                        String currentPath = getCurrentPath();
                        cacheService.setState(currentPath, CacheItem.CacheState.PAUSED);
                    }
                    startService(new Intent("com.mivorio.dev430593.app473830.audio.action.PAUSE", null, getApplicationContext(), AudioService.class));
                }
            }
        }
    }

    /**
     * Does nothing without a playlist or with an index the playlist rejects. A bound service gets
     * this playlist before any PLAY action, so the TRACK_INDEX in the intent refers to this list.
     */
    private void startPlayback(PlayerType type) {
        if (playlist == null) {
			return;
		}

        if (!playlist.isValidIndex(trackIndex)) {
            return;
        }

        if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setActive(true);
        }

		AudioItem trackItem = playlist.getItem(trackIndex);
        if (trackItem != null) {
            // Local, resource and live-stream items play directly. Other remote items either play
            // from cache, stream, or start a download, depending on cache state and the player type.
            if (trackItem.isLocalFile() || trackItem.isAsset() || trackItem.type.isLiveStream()) {
                // play the item
                Intent intent = new Intent("com.mivorio.dev430593.app473830.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
				intent.putExtra("com.mivorio.dev430593.app473830.extra.PLAYER_TYPE", 2);
				intent.putExtra("com.mivorio.dev430593.app473830.extra.TRACK_INDEX", trackIndex);
                int seekPosition = getSeekPosition();
                intent.putExtra("com.mivorio.dev430593.app473830.extra.SEEK_TO", seekPosition);
                if (cacheService != null) {
                    cacheService.setProgress(trackItem.uri, seekPosition);
                }

				setStatus(CacheItem.CacheState.PLAYING);

                startAndBind(intent);
            } else if (!trackItem.type.isLiveStream() && trackItem.isRemote()) {
				// A remote episode cannot be resolved without the cache service, so a toast is
				// shown instead.
				if (cacheService != null) {
					if (cacheService.isCached(trackItem.uri)) {
						// play from the cached file
						Intent intent = new Intent("com.mivorio.dev430593.app473830.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
						intent.putExtra("com.mivorio.dev430593.app473830.extra.PLAYER_TYPE", 2);
						intent.putExtra("com.mivorio.dev430593.app473830.extra.TRACK_INDEX", trackIndex);
						int seekPosition = getSeekPosition();
						intent.putExtra("com.mivorio.dev430593.app473830.extra.SEEK_TO", seekPosition);

						cacheService.setProgress(trackItem.uri, seekPosition);

						// The status says STREAMING if the service is still streaming this same
						// file, and PLAYING otherwise.
						boolean streamingThisFile = false;
						if (audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isStreaming()) {
							streamingThisFile = true;
						}
						setStatus(streamingThisFile ?
								CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);

						startAndBind(intent);
					} else {
						if (type == PlayerType.STREAM) {
							Intent i = new Intent("com.mivorio.dev430593.app473830.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
							i.putExtra("com.mivorio.dev430593.app473830.extra.PLAYER_TYPE", 2);
							i.putExtra("com.mivorio.dev430593.app473830.extra.TRACK_INDEX", trackIndex);
							int seekPosition = getSeekPosition();
							i.putExtra("com.mivorio.dev430593.app473830.extra.SEEK_TO", seekPosition);

							cacheService.setProgress(trackItem.uri, seekPosition);

							// The status says PLAYING if the service is already playing this file
							// from the cache, and STREAMING otherwise.
							boolean playingThisFile = false;
							if (audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isPlayingFromCache()) {
								playingThisFile = true;
							}
							setStatus(playingThisFile ?
									CacheItem.CacheState.PLAYING : CacheItem.CacheState.STREAMING);

							startAndBind(i);
						} else {
							// Download-first mode saves the bar position as progress, then asks
							// for a download with the second argument true, unlike the false used
							// by the plain download actions. A false return or missing external
							// storage is reported with a toast.
							if (canDownload(trackItem.uri)) {
							String filename = trackItem.uri;
							if (filename != null && filename.length() > 0) {
								if (StorageUtils.isExternalStorageAvailable()) {
									cacheService.setProgress(trackItem.uri, getSeekPosition());
									if (!cacheService.download(filename, true)) {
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

    /**
     * STOPPED and READY clear the status line; every other state shows its label.
     */
    private void setStatus(CacheItem.CacheState newState) {
        if (statusView == null) {
            statusView = (TextView) findViewById(R.id.status_text);
        }
        if (statusView != null) {
            if (newState == CacheItem.CacheState.STOPPED
                    || newState == CacheItem.CacheState.READY) {
                statusView.setText("");
            } else {
				String statusText = newState.getLabel(this);
				statusView.setText(statusText);
            }
        }
    }

    private void setStatusText(String text) {
        if (statusView == null) {
            statusView = (TextView) findViewById(R.id.status_text);
        }
        if (statusView != null) {
            statusView.setText(text);
        }
    }

    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }

    private void stopBlinking() {
        // The view is made visible again because a blink may have left it hidden.
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Also used when another track or playlist takes over the player, so the bar and 0:00 show no
     * stale position.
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
     * Returns 0 when the seek bar cannot be found.
     */
    private int getSeekPosition() {
        int result = 0;
        if (getSeekBar() != null) {
            result = seekBar.getProgress();
        }
        return result;
    }

    private String getCurrentPath() {
        // Returns "" when there is no playlist or no item at trackIndex, and every URI comparison
        // then fails.
        String path = "";

		if (playlist != null) {
			AudioItem trackItem = playlist.getItem(trackIndex);
            if (trackItem != null) {
                path = trackItem.uri;
            }
        }
        return path;
    }

    private SeekBar getSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        return seekBar;
    }

    private void setCurrentTime(String text) {
		if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTime(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Exactly one of play and pause is visible. The buttons area gets the listener for the
     * opposite action, so tapping it pauses while playing and plays while stopped.
     */
    private void setControlsPlaying(boolean playing) {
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
            buttonsView.setOnClickListener(playing ? pauseClickListener : playClickListener);
        }
        if (playButton != null) {
            playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void onBackPressed() {
        finish();
        super.onBackPressed();
    }

    /**
     * Applied only to STATE_CHANGED broadcasts for the shown track. Playing and Stopped prefer the
     * cache's own state through resolveState, while Paused always shows PAUSED.
     */
    private void onPlaybackStateChanged(AudioService.PlaybackState state) {
        setControlsPlaying(state == AudioService.PlaybackState.Playing);

        if (state == AudioService.PlaybackState.Playing) {
            updateSeekBar();
            stopBlinking();
            setStatus(resolveState(getCurrentPath(), CacheItem.CacheState.PLAYING));
        } else if (state == AudioService.PlaybackState.Paused) {
            startBlinking();
            setStatus(CacheItem.CacheState.PAUSED);
        } else if (state == AudioService.PlaybackState.Stopped) {
            resetProgress();
            stopBlinking();
            setStatus(resolveState(getCurrentPath(), CacheItem.CacheState.STOPPED));
        } else if (state == AudioService.PlaybackState.Preparing) {
            stopBlinking();
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(trackIndex);
                // show buffering unless the file has already been downloaded
                if (audioItem != null && audioItem.isRemote()
                        && (cacheService == null || !cacheService.isCached(audioItem.uri))) {
                    // Buffering is shown only for a remote item that is not in the cache, because
                    // a cached file plays without network buffering.
                    setStatusText(getString(R.string.buffering));
                }
            }
        }
    }

    /**
     * Same mapping as onPlaybackStateChanged, but it reads the state from the bound service. It
     * runs after each showTrack so a newly shown track reflects what the service is doing now. If
     * the service is playing another track, the controls only return to the not-playing look.
     */
    private void syncPlaybackState() {
        if (audioService != null && !isPlayingCurrentTrack()) {
            setControlsPlaying(false);
            stopBlinking();
        } else if (audioService != null) {
			setControlsPlaying(audioService.isPlaying());

			// use the audio service playback state
			AudioService.PlaybackState currentState = audioService.getState();
			CacheItem.CacheState newCacheState = CacheItem.CacheState.NONE;

			if (currentState == AudioService.PlaybackState.Playing) {
				updateSeekBar();
                stopBlinking();
                newCacheState = CacheItem.CacheState.PLAYING;
                setStatus(resolveState(getCurrentPath(), newCacheState));
			} else {
				if (currentState == AudioService.PlaybackState.Paused) {
                    startBlinking();
                    newCacheState = CacheItem.CacheState.PAUSED;
                    setStatus(newCacheState);
				} else {
					if (currentState == AudioService.PlaybackState.Stopped) {
						resetProgress();
                        stopBlinking();
                        newCacheState = CacheItem.CacheState.STOPPED;
                        setStatus(resolveState(getCurrentPath(), newCacheState));
					} else {
						if (currentState == AudioService.PlaybackState.Preparing) {
                            stopBlinking();
                            // if the track is not downloaded to the cache, show that the
							// control is buffering its music
							if (playlist != null) {
								AudioItem audioItem = playlist.getItem(trackIndex);
								if (audioItem != null) {
									if (audioItem.isRemote()) {
                                        // update the status text unless the file has
                                        // already been downloaded
										if (cacheService == null || !cacheService.isCached(audioItem.uri)) {
											setStatusText(getString(R.string.buffering));
										}
									}
								}
							}
						}
					}
				}
			}
		}
    }

    private void updateStatus(String file) {
        if (cacheService != null) {
            CacheItem.CacheState currentState = cacheService.getState(file);
            setStatus(currentState);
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
     * Recomputes download, cancel and delete visibility for the shown path. Unlike
     * onPrepareOptionsMenu, this method does not check downloadEnabled. The menu is invalidated
     * only when at least one visibility changed, which avoids rebuilding on every progress
     * broadcast.
     */
    private void updateDownloadMenu() {
        boolean menuUpdateRequired = false;

        if (cacheService != null && playlist != null) {
            String path = getCurrentPath();
			AudioItem audioItem = playlist.getItem(trackIndex);

			boolean isProgressive = false;
			if (audioItem != null) {
				if (audioItem.isRemote()) {
					if (!cacheService.isCached(path)) {
						// A remote episode that is not cached is the only kind that can be
						// downloaded or cancelled.
						isProgressive = true;
					}
				}
			}

			boolean isVisible;
			boolean wantVisible;

			if (downloadItem != null) {
				// download menu
				isVisible = downloadItem.isVisible();
				wantVisible = isProgressive && canDownload(path);
				if (isVisible != wantVisible) {
					downloadItem.setVisible(wantVisible);
					menuUpdateRequired = true;
				}
			}

			if (cancelDownloadItem != null) {
				// cancel download menu
				isVisible = cancelDownloadItem.isVisible();
				wantVisible = isProgressive && isQueuedOrDownloading(path);
				if (isVisible != wantVisible) {
					cancelDownloadItem.setVisible(wantVisible);
					menuUpdateRequired = true;
				}
			}

			if (deleteItem != null) {
				// delete menu
				isVisible = deleteItem.isVisible();
				wantVisible = cacheService.isCached(path);
				if (isVisible != wantVisible) {
					deleteItem.setVisible(wantVisible);
					menuUpdateRequired = true;
                }
            }
        } else {
            // cache not available. Hide the menu items
			if (downloadItem != null) {
				if (downloadItem.isVisible()) {
					downloadItem.setVisible(false);
					menuUpdateRequired = true;
				}
			}
			if (cancelDownloadItem != null) {
				if (cancelDownloadItem.isVisible()) {
					cancelDownloadItem.setVisible(false);
					menuUpdateRequired = true;
				}
			}
			if (deleteItem != null) {
				if (deleteItem.isVisible()) {
					deleteItem.setVisible(false);
					menuUpdateRequired = true;
				}
			}
        }

        if (menuUpdateRequired) {
            supportInvalidateOptionsMenu();
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        MenuItem item = gotoItem;
        if (item != null) {
            boolean isVisible = false;
            int newTrack = -1;
			boolean isPlaying = false;
            if (this.playlist != null && this.audioService != null) {
                isPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                newTrack = playlist.getCurrentIndex();
				isVisible = isPlaying && newTrack != -1 && newTrack != trackIndex;
			}
            gotoItem.setVisible(isVisible);
        }

        // Download, cancel and delete are all hidden when downloads are off. This overrides
        // whatever updateDownloadMenu set, because this method runs on each menu rebuild.
        if (downloadEnabled) {
            if (cacheService != null && playlist != null) {
                String path = getCurrentPath();
                AudioItem audioItem = playlist.getItem(trackIndex);

                boolean isProgressive = false;
                if (audioItem != null) {
                    if (audioItem.isRemote()) {
                        if (!cacheService.isCached(path)) {
                            isProgressive = true;
                        }
                    }
                }

                if (downloadItem != null) {
                    downloadItem.setVisible(isProgressive && canDownload(path));
                }
                if (cancelDownloadItem != null) {
                    cancelDownloadItem.setVisible(isProgressive && isQueuedOrDownloading(path));
                }
                if (deleteItem != null) {
                    deleteItem.setVisible(cacheService.isCached(getCurrentPath()));
                }
            } else {
                // cache not available. Hide the menu items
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
        } else {
            // downloads blocked. Hide the menu items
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

    private void updateSeekBar() {
		// The view is looked up again on every call, which undoes the null that onStop leaves in
		// seekBar.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null) {
                boolean trackPlaying = false;
                if (playlist != null  &&  playlist.isSamePlaylist(audioService.getPlaylist())
                        && audioService.currentIndex == trackIndex) {
                    trackPlaying = true;
                }
                // Live values are used only when the service is prepared and on the shown track.
                // In that case the bar's maximum becomes the service duration, in the same units
                // as getPosition, and the one-second position updater starts if the service is
                // playing.
                if (audioService.isPrepared()  &&  trackPlaying) {
                    seekBar.setMax(audioService.getDuration());
                    int currentPosition = audioService.getPosition();
                    if (currentPosition > 0) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTime(TimeFormatter.formatTime(currentPosition));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int totalTime = audioService.getDuration();
                    setTotalTime((totalTime > 0 ? TimeFormatter.formatTime(totalTime) : "0:00"));
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(positionUpdater, 1000L);
                    }

                } else {
					// use the cached position
                    AudioItem audioItem = null;
                    if (playlist != null) {
						audioItem = playlist.getItem(trackIndex);
					}
                    // Otherwise the progress saved in the cache for the shown item is shown, or
                    // the bar goes back to 0.
                    if (cacheService != null &&  audioItem != null) {
                        int cachedProgress = cacheService.getProgress(audioItem.uri);
                        if (cachedProgress > 0) {
                            seekBar.setProgress(cachedProgress);
                            setCurrentTime(TimeFormatter.formatTime(cachedProgress));
                        } else {
                            seekBar.setProgress(0);
                            setCurrentTime("0:00");
                        }
                    } else {
                        seekBar.setProgress(0);
                    }
                }
                // This listener is installed only while the audio service is bound.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {

                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {

                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress,
                                                  boolean fromUser) {
                        // Only drags by the user count. The setProgress calls made by the updater
                        // and the broadcasts also call this method, and they must not seek the
                        // player.
                        if (fromUser) {

                            if (audioService != null) {
                                boolean trackPlaying = false;
                                if (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentIndex == trackIndex) {
                                    trackPlaying = true;
                                }
                                // The service seeks only when it is playing the shown track. The
                                // dragged position is saved as cache progress in either case, so a
                                // later playback starts from it.
                                if (trackPlaying) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTime(TimeFormatter.formatTime(progress));
                                if (cacheService != null) {
                                    String currentFile = getCurrentPath();
                                    cacheService.setProgress(currentFile, progress);
                                }
                            }
                        }
                    }
                });

				boolean playingThisTrack = false;
				if (audioService != null) {
					if (playlist != null  &&  playlist.isSamePlaylist(audioService.getPlaylist())
							&& audioService.currentIndex == trackIndex) {
						playingThisTrack = true;
					}
				}
				// Shows pause only when the service is playing the shown track of this playlist.
				setControlsPlaying(audioService.isPlaying() && playingThisTrack);
			}
        }
    }

    /**
     * A cache state other than NONE wins over the state passed in. For example, a file whose cache
     * state is DOWNLOADED still shows DOWNLOADED when playback reports PLAYING.
     */
    private CacheItem.CacheState resolveState(String currentPath, CacheItem.CacheState newCacheState) {
        // prefer the state stored in the cache over the given one

        CacheItem.CacheState result;
        CacheItem.CacheState cacheState = CacheItem.CacheState.NONE;

        if (cacheService != null) {
            cacheState = cacheService.getState(currentPath);
        }
        if (cacheState != CacheItem.CacheState.NONE) {
            result = cacheState;
        } else {
            result = newCacheState;
        }
        return result;
    }

    /**
     * Does nothing unless the playlist has an item at the given index. Otherwise it makes that
     * index the shown track and fills title, position in the list, date, description and artist.
     * It then refreshes status, duration, progress, menus and controls, and logs the view.
     */
    private void showTrack(int trackIndex) {
        if (playlist != null) {
            // find the track
			AudioItem audioItem = playlist.getItem(trackIndex);
            if (audioItem != null) {
                this.trackIndex = trackIndex;
                String title = audioItem.title;
                String description = audioItem.description;
                String date = audioItem.date;
                // set the track data in the view
                String dateText = "";
                // A parseable date is shown relative to now, at minute resolution and in
                // abbreviated form. A date DateParser cannot parse is shown as the raw string.
                if (date != null && date.length() > 0) {
                    Date parsedDate = DateParser.parse(date);
                    Date now = new Date();
                    if (parsedDate != null) {
                        dateText = DateUtils.getRelativeTimeSpanString(parsedDate.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
                    } else {
                        dateText = date;
                    }
                }
				TextView captionText = (TextView) findViewById(R.id.title_text);
                if (captionText != null) {
                    captionText.setText(title);
                }

                // track # of total
                captionText = (TextView) findViewById(R.id.track_text);

                String displayText = null;
                if (this.trackIndex != -1) {
                    if (playlist != null) {
                        // Index 0 in a list of 10 passes 1 and 10 to the x_of_y format.
                        displayText = getString(R.string.x_of_y, this.trackIndex + 1, playlist.size());
                    }
                }

                if (displayText != null) {
                    if (captionText != null) {
                        captionText.setText(displayText);
                    	captionText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (captionText != null) {
                        captionText.setVisibility(View.GONE);
                    }
                }

                // date
                captionText = (TextView) findViewById(R.id.date_text);
                if (dateText != null && dateText.length() > 0) {
                    if (captionText != null) {
                        captionText.setText(dateText);
                    	captionText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (captionText != null) {
                        captionText.setVisibility(View.GONE);
                    }
                }

                // description
                captionText = (TextView) findViewById(R.id.description_text);
                // A missing description is replaced by the no_description text.
                if (captionText != null) {
                    if (description == null) {
                        description = getString(R.string.no_description);
                    }
                    captionText.setText(description);
                }

                // artist
                String artistName = audioItem.artist != null ? audioItem.artist : "";

                // The heading, the divider line and the artist text are shown or hidden together,
                // depending on whether the artist is non-empty.
                TextView captionHeading = (TextView) findViewById(R.id.artist_heading);
                View captionLine = findViewById(R.id.artist_line);
                captionText = (TextView) findViewById(R.id.artist_text);
                if (artistName.length() > 0) {
                    if (captionHeading != null) {
                        captionHeading.setVisibility(View.VISIBLE);
                    }
                    if (captionLine != null) {
                        captionLine.setVisibility(View.VISIBLE);
                    }
                    if (captionText != null) {
                        captionText.setText(artistName);
                        captionText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (captionHeading != null) {
                        captionHeading.setVisibility(View.GONE);
                    }
                    if (captionLine != null) {
                        captionLine.setVisibility(View.GONE);
                    }
                    if (captionText != null) {
                        captionText.setVisibility(View.GONE);
                    }
                }
                // show the status for this track
                updateStatus(audioItem.uri);

				// The download bar stays up only while this track is DOWNLOADING, so another
				// track's bar is not left on screen.
				CacheItem.CacheState currentState = getCacheState(audioItem.uri);
                if (currentState != CacheItem.CacheState.DOWNLOADING) {
                    hideDownloadProgress();
                }
                // update the total time on the scrubber
                if (audioItem.duration > 0) {
                    // duration is given in seconds, and the bar's maximum is set in milliseconds:
                    // 1800 seconds gives a maximum of 1,800,000. This has to happen before
                    // restoreProgress, because the bar clamps progress to its maximum.
                    int totalSeconds = audioItem.duration;
                    String totalString = TimeFormatter.formatDuration(totalSeconds);
                    setTotalTime(totalString);
                    if (getSeekBar() != null) {
                        seekBar.setMax(totalSeconds * 1000);
                    }
                }
                // update the seekbar with the current progress and time
                // for the selected track
                restoreProgress(audioItem.uri);
                // These refreshes rely on trackIndex already being updated above, since each one
                // reads the shown track through it.
                updateGotoItem();
                updateDownloadMenu();
                syncPlaybackState();

				getActivityTitleForAnalytics();
				// The event category names the activity from the resolved activityId, and the
				// episode title is logged as the label.
				FirebaseTracker.logEvent("Podcast (" + ActivityIdResolver.getName(this, activityId) + ")", "Show Track", title);
			}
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
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        LinearLayout adlayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadBanner(this, adlayout);
    }

}
