/*
 * Shows one podcast's episode list and drives playback, downloads, sharing, track-info dialogs and
 * sound setting for it through two bound services: AudioService for playback and AudioCacheService
 * for downloads and saved positions. onStart binds both services and registers four local
 * receivers. onStop saves an expandable list, unbinds, drops cacheService and unregisters the
 * receivers. The playlist is either built at once from resource arrays or loaded or expanded by
 * Podcast20699_PlaylistManager, whose broadcast replaces the playlist field, syncs it into the
 * audio service and rebuilds the adapter. Commands reach the audio service as start-service
 * intents, and CacheStatusTask reconciles cache entries with files on disk and with the playing
 * track, then redraws.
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
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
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

import com.mivorio.dev430593.app473830.AudioService.PlaybackState;
import com.mivorio.dev430593.app473830.CacheItem.CacheState;
import com.mivorio.dev430593.app473830.Playlist.AdvanceMode;
import com.mivorio.dev430593.app473830.Playlist.PlaylistExpander;
import com.mivorio.dev430593.app473830.Playlist.PlaylistSource;
import com.mivorio.dev430593.app473830.Playlist.RepeatMode;
import com.mivorio.dev430593.app473830.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * The activity acts as its own button, row-click, context-menu and adapter listener. That is why
 * refreshAdapter passes this twice to the PlaylistAdapter constructor, along with the playlist and
 * the cache service.
 */
public class Podcast20699 extends MivorioActivity implements View.OnClickListener, ItemListeners.ItemClickListener, ItemListeners.ContextMenuListener, PlaylistAdapter.AdapterListener, PlaylistAdapter.AdapterCacheListener {
    /**
     * Request codes 1 to 3 are used twice. They are the permission request code that
     * setSoundWithPermission passes to requestPermissions, and they are the value held in
     * pendingPermissionAction. onRequestPermissionsResult and setSoundWithPermission therefore
     * switch on the same constants, so changing one value changes both paths.
     */
    private static final int REQUEST_CODE_SET_RINGTONE = 1;
    private static final int REQUEST_CODE_SET_NOTIFICATION = 2;
    private static final int REQUEST_CODE_SET_ALARM = 3;
    /**
     * Used only with startActivityForResult for the system write-settings screen. onActivityResult
     * matches it and resumes the pending sound request.
     */
    private static final int REQUEST_CODE_WRITE_SETTINGS = 50;

    // Context menu group ids
    private static final int GROUP_ID_SET_RINGTONE = 1;
    /**
     * Each context menu entry carries one of these group ids as its action and the track position
     * as its item id, and onContextItemSelected reads both back. The values only need to differ
     * from one another, because they are never compared with the request codes above.
     */
    private static final int GROUP_ID_SET_NOTIFICATION = 2;
    private static final int GROUP_ID_SET_ALARM = 3;
    private static final int GROUP_ID_SHARE = 4;
    private static final int GROUP_ID_TRACK_INFO = 6;
    private static final int GROUP_ID_DOWNLOAD_AND_PLAY = 11;
    private static final int GROUP_ID_DOWNLOAD = 12;
    private static final int GROUP_ID_CANCEL_DOWNLOAD = 13;
    private static final int GROUP_ID_STREAM = 14;
    private static final int GROUP_ID_PLAY = 15;
    private static final int GROUP_ID_PAUSE = 16;
    private static final int GROUP_ID_STOP = 17;
    private static final int GROUP_ID_RESTART = 18;
    private static final int GROUP_ID_DELETE_FILE = 19;

    /**
     * Static, so one value is shared by every instance of this screen. While it is false,
     * onCreateItemContextMenu leaves out the Download and Download-and-play entries.
     */
    private static boolean downloadEnabled;
    /**
     * Static helper that isParentReachable consults with the key "material".
     */
    private static ParentChecker parentResolver = new ParentChecker();
    /**
     * The list this screen shows. It is replaced by the manager's list on load or expansion, and
     * by the audio service's own instance when the service already plays the same list. Code that
     * needs the current list must therefore read the field again rather than keep a copy.
     */
    private Playlist playlist;
    private AudioService audioService;
    /**
     * A binding flag is set before bindService is called, and a bound flag only when the
     * connection arrives. onStart checks both so it never starts a second bind while one is
     * pending, and onStop unbinds when either flag is set, then clears both.
     */
    private boolean audioBound = false;
    private boolean audioBinding = false;
    private boolean cacheBound;
    private boolean cacheBinding;
    /**
     * Every receiver below is registered with this in-process manager, so it hears only broadcasts
     * sent through LocalBroadcastManager inside this app.
     */
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioCacheService cacheService;
    private CacheSnapshot cacheSource;
    private AudioCacheServiceReceiver cacheReceiver;
    /**
     * At most one reconciliation run is kept. Every place that starts a CacheStatusTask cancels
     * the previous one first, and onStop cancels it and drops it.
     */
    private CacheStatusTask cacheTask;
    private SeekBar seekBar;
    private TextView titleView;
    private View trackInfoView;
    /**
     * Created while the activity is constructed on the main thread, so its posts run on the UI
     * thread. showTrackInfo and the info-task failure paths use it to move dialog work there.
     */
    private final Handler handler = new Handler();
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private TextView currentTimeView;
    /**
     * Last status or error text written to the title view. It is kept so onSaveInstanceState can
     * restore it after recreation.
     */
    private String statusText;
    private PlayerType playerType = PlayerType.STREAM;
    private int toolbarColor;
    private int pendingTitleColor = -536870913;
    private int pendingBodyColor = -536870913;
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Stays -1 until onCreate reads the rotation of the default display.
     */
    private int displayRotation = -1;

    /**
     * Final step of setting a track as ringtone, notification or alarm, reached once
     * write-settings is granted. It stores the action and track first, so a later permission
     * result or dialog can still find them. Then it either asks for storage permission or, when
     * that permission is held, starts the work at once.
     */
    private void setSoundWithPermission(final int soundType, final int currentTrackIndex) {
        this.pendingPermissionAction = soundType;
        this.pendingTrackIndex = currentTrackIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // The user denied before, so a rationale dialog comes first. Its OK button requests
            // the permission with pendingPermissionAction as the request code. Cancel, any other
            // button or a back-press clears the pending pair, so nothing fires later.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
				   Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Podcast20699.this,
									new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
									Podcast20699.this.pendingPermissionAction);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                Podcast20699.this.pendingPermissionAction = -1;
                                Podcast20699.this.pendingTrackIndex = -1;
                                break;
                        }
					}
				};
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					public void onCancel (DialogInterface dialog) {
						Podcast20699.this.pendingPermissionAction = -1;
						Podcast20699.this.pendingTrackIndex = -1;
					}
				};
				showPermissionRationale(getString(R.string.file_save_permission_request), listener, cancelListener);
			} else {
				// No rationale is needed, so the permission is requested directly. soundType is
				// the request code, which lets onRequestPermissionsResult map it back to the sound
				// type.
				ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
											soundType);
			}
		} else {
			// Permission is already held, so the request code maps to a RingtoneManager type; for
			// example, REQUEST_CODE_SET_ALARM (3) becomes TYPE_ALARM. Any other code matches no
			// case, and only the pending pair is cleared.
			switch (soundType) {
				case REQUEST_CODE_SET_RINGTONE:
					setAsSound(currentTrackIndex, RingtoneManager.TYPE_RINGTONE);
					break;

				case REQUEST_CODE_SET_NOTIFICATION:
					setAsSound(currentTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;

				case REQUEST_CODE_SET_ALARM:
					setAsSound(currentTrackIndex, RingtoneManager.TYPE_ALARM);
					break;
			}
            this.pendingPermissionAction = -1;
            this.pendingTrackIndex = -1;
		}
	}

	/**
	 * True only when both the audio service and this screen's list exist and isSamePlaylist
	 * matches them. The audio receiver and the previous and next buttons use it to decide whether
	 * to send commands to the service or act on the list alone.
	 */
	private boolean isPlayingThisPlaylist() {
        if (audioService != null && playlist != null) {
            return playlist.isSamePlaylist(audioService.getPlaylist());
        } else {
            return false;
        }
	}

    /**
     * From API 23 (M), changing system settings needs a separate grant, which
     * Settings.System.canWrite reports. Earlier versions grant it at install time, so true is
     * returned there.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
	    return true;
	}

	/**
	 * Used when write-settings is missing. It stores the pending pair and explains the need in a
	 * dialog whose OK opens the system settings screen. The flow resumes in onActivityResult,
	 * which calls setSoundWithPermission when the grant was given.
	 */
	private void requestWriteSettingsPermission(final int soundType, final int currentTrackIndex) {
		this.pendingPermissionAction = soundType;
		this.pendingTrackIndex = currentTrackIndex;
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // The result comes back to onActivityResult under
                        // REQUEST_CODE_WRITE_SETTINGS, with the pending pair still set for the
                        // retry.
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package: URI selects the entry for the named package on that screen.
                        intent.setData(Uri.parse("package:com.mivorio.dev430593.app473830"));

                        startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
                        break;

                    // Cancel or any other button drops the pending request, so a later
                    // onActivityResult finds nothing to resume.
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        Podcast20699.this.pendingPermissionAction = -1;
                        Podcast20699.this.pendingTrackIndex = -1;
                        break;
                }
			}
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            public void onCancel (DialogInterface dialog) {
                Podcast20699.this.pendingPermissionAction = -1;
                Podcast20699.this.pendingTrackIndex = -1;
            }
        };
        showPermissionRationale(getString(R.string.write_settings_permission_request), listener, cancelListener);
    }

	/**
	 * Only a device that reports PHONE_TYPE_NONE counts as non-cellular; a missing
	 * TelephonyManager counts as cellular. setAsSound uses this to refuse ringtones on devices
	 * without a phone.
	 */
	private boolean isCellularDevice() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

	/**
	 * Only MEDIA_MOUNTED passes. Read-only media and removed or unmounted storage all return
	 * false, and setAsSound then shows the no-storage message.
	 */
	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

    /**
     * Stores the text for instance-state saving, then looks up the title view lazily. onStop and
     * playTrack reset titleView to null, so the next call finds the view again after the layout
     * may have changed.
     */
    private void setStatusText(String text) {
        statusText = text;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
	}

	/**
	 * Fills the track-info dialog from the trackInfo fields, and does nothing unless the dialog is
	 * marked showing and onCreateDialog has inflated its view. Each optional section (artist,
	 * album, year, trackInfoShoutcast and description) shows its heading, divider and text only
	 * when its field is non-empty, and is set GONE otherwise. The empty strings that showTrackInfo
	 * writes therefore hide those sections. A null or empty title falls back to the
	 * track_has_no_title string.
	 */
	private void setupTrackInfoViews() {
        if (showingTrackInfo && trackInfoView != null) {
            TextView titleTextView = (TextView)trackInfoView.findViewById(R.id.title_text);
            if (titleTextView != null) {
                titleTextView.setText((trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title)));
            }
            View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
            View artistLineView = trackInfoView.findViewById(R.id.artist_line);
            TextView artistTextView = (TextView)trackInfoView.findViewById(R.id.artist_text);
            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                if (artistHeadingView != null) {
                    artistHeadingView.setVisibility(View.VISIBLE);
                }
                if (artistLineView != null) {
                    artistLineView.setVisibility(View.VISIBLE);
                }
                if (artistTextView != null) {
                    artistTextView.setText(trackInfoArtist);
                    artistTextView.setVisibility(View.VISIBLE);
                }
            } else {
                if (artistHeadingView != null) {
                    artistHeadingView.setVisibility(View.GONE);
                }
                if (artistLineView != null) {
                    artistLineView.setVisibility(View.GONE);
                }
                if (artistTextView != null) {
                    artistTextView.setVisibility(View.GONE);
                }
            }
            View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
            View albumLineView = trackInfoView.findViewById(R.id.album_line);
            TextView albumTextView = (TextView)trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                if (albumHeadingView != null) {
                    albumHeadingView.setVisibility(View.VISIBLE);
                }
                if (albumLineView != null) {
                    albumLineView.setVisibility(View.VISIBLE);
                }
                if (albumTextView != null) {
                    albumTextView.setText(trackInfoAlbum);
                    albumTextView.setVisibility(View.VISIBLE);
                }
            } else {
                if (albumHeadingView != null) {
                    albumHeadingView.setVisibility(View.GONE);
                }
                if (albumLineView != null) {
                    albumLineView.setVisibility(View.GONE);
                }
                if (albumTextView != null) {
                    albumTextView.setVisibility(View.GONE);
                }
            }
            View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
            View yearLineView = trackInfoView.findViewById(R.id.year_line);
            TextView yearTextView = (TextView)trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0) {
                if (yearHeadingView != null) {
                    yearHeadingView.setVisibility(View.VISIBLE);
                }
                if (yearLineView != null) {
                    yearLineView.setVisibility(View.VISIBLE);
                }
                if (yearTextView != null) {
                    yearTextView.setText(trackInfoYear);
                    yearTextView.setVisibility(View.VISIBLE);
                }
            } else {
                if (yearHeadingView != null) {
                    yearHeadingView.setVisibility(View.GONE);
                }
                if (yearLineView != null) {
                    yearLineView.setVisibility(View.GONE);
                }
                if (yearTextView != null) {
                    yearTextView.setVisibility(View.GONE);
                }
            }
            View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
            TextView shoutcastTextView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                if (shoutcastHeadingView != null) {
                    shoutcastHeadingView.setVisibility(View.VISIBLE);
                }
                if (shoutcastLineView != null) {
                    shoutcastLineView.setVisibility(View.VISIBLE);
                }
                if (shoutcastTextView != null) {
                    shoutcastTextView.setText(trackInfoShoutcast);
                    shoutcastTextView.setVisibility(View.VISIBLE);
                }
            } else {
                if (shoutcastHeadingView != null) {
                    shoutcastHeadingView.setVisibility(View.GONE);
                }
                if (shoutcastLineView != null) {
                    shoutcastLineView.setVisibility(View.GONE);
                }
                if (shoutcastTextView != null) {
                    shoutcastTextView.setVisibility(View.GONE);
                }
            }
            View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
            View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
            TextView descriptionTextView = (TextView)trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                if (descriptionHeadingView != null) {
                    descriptionHeadingView.setVisibility(View.VISIBLE);
                }
                if (descriptionLineView != null) {
                    descriptionLineView.setVisibility(View.VISIBLE);
                }
                if (descriptionTextView != null) {
                    descriptionTextView.setText(trackInfoDescription);
                    descriptionTextView.setVisibility(View.VISIBLE);
                    // The saved offset is applied in a posted runnable, so it runs after the new
                    // description text is laid out. ScrollView clamps scrollTo to the content
                    // size, so an offset applied before layout could be cut short.
                    final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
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
                if (descriptionHeadingView != null) {
                    descriptionHeadingView.setVisibility(View.GONE);
                }
                if (descriptionLineView != null) {
                    descriptionLineView.setVisibility(View.GONE);
                }
                if (descriptionTextView != null) {
                    descriptionTextView.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Scroll offset of the info dialog. onSaveInstanceState reads it from the live view, onCreate
     * restores it, and showTrackInfo resets it to 0 for each new track.
     */
    int trackInfoScrollY;
	/**
	 * Texts shown in the info dialog. showTrackInfo fills them on the UI thread and
	 * onSaveInstanceState persists them, so a recreated screen reopens the dialog with the same
	 * content.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

    /**
     * One click listener serves both buttons, so it must tell them apart by its which argument.
     * The separate cancel listener covers a back-press or a touch outside the dialog, which fire
     * no button.
     */
    private void showPermissionRationale(String requestText,
                                         DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder b = new AlertDialog.Builder(this);
        b.setMessage(requestText).setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener)
                .create().show();
    }

    /**
     * True when the URI is non-null and differs from the last stream whose info fetch failed or
     * returned empty info. Example: after a failed fetch, lastBadHtml holds "s", so isNewHtml("s")
     * is false and onPrepareDialog opens the info dialog with empty info instead of fetching
     * again.
     */
    private boolean isNewHtml(String html) {
		return html != null && !html.equals(lastBadHtml);
	}

    /**
     * Connection for AudioService, which reconciles the two lists when it connects. If the service
     * holds a non-empty list that isSamePlaylist matches, the activity adopts the service's
     * instance. If the service holds nothing, it receives this screen's list. A non-empty service
     * list for another podcast is left untouched, and so is its playback.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder carries a reference to the service. The cast result can be null, which
            // the checks below allow for.
            ServiceBinder sb = (ServiceBinder)service;
            Podcast20699.this.audioService = (AudioService) sb.serviceReference.get();
            Podcast20699.this.audioBound = true;
			if (Podcast20699.this.playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (Podcast20699.this.playlist.isSamePlaylist(servicePlaylist)) {
                        // The service's instance carries the current index and playback state it
                        // updates. Switching the adapter to it lets the rows show them.
                        Podcast20699.this.playlist = servicePlaylist;
                        audioService.playerType = 2;
                        audioService.setActive(true);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    Playlist playlist = Podcast20699.this.playlist;
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setActive(true);
                }
                // Cache states depend on which item the service plays, so reconciliation restarts
                // now that the service is known.
                if (cacheTask != null) cacheTask.cancel(true);
                cacheTask = new CacheStatusTask();
                if (cacheTask != null) {
                    cacheTask.execute();
                }
                // A track requested by the launching intent wins over startFromFirst. Both are
                // cleared so playback starts only once. As in refreshAdapter, this list's or
                // another list's ongoing playback is not interrupted.
                boolean canAutoPlay = audioService.isStopped() || (audioService.isPaused()
                        && !Podcast20699.this.playlist.isSamePlaylist(audioService.getPlaylist()));
                if (autoPlayTrack >= 0) {
                    if (canAutoPlay) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    startFromFirst = false;
				} else if (Podcast20699.this.startFromFirst) {
                    if (canAutoPlay) {
                        Podcast20699.this.playTrack(0);
                    }
                    Podcast20699.this.startFromFirst = false;
                }
			}
			// Rebuilds the options menu so goto_current_track can become visible now that the
			// service is known.
			Podcast20699.this.supportInvalidateOptionsMenu();
        }

        // Called when the service's process is lost, not on unbindService. Only audioBound is
        // cleared here.
        @Override
        public void onServiceDisconnected(ComponentName name) {
            Podcast20699.this.audioBound = false;
        }
    };

    /**
     * Connection for AudioCacheService. On connect it selects the shared cache file, then preloads
     * this podcast's file. The LOADED receiver checks for exactly these two names before it
     * restarts reconciliation.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder sb = (ServiceBinder)service;
            Podcast20699.this.cacheService = (AudioCacheService) sb.serviceReference.get();
            Podcast20699.this.cacheBound = true;
            Podcast20699.this.cacheService.selectFile("audio_cache.dat");
            Podcast20699.this.cacheService.preload("Podcast20699_cache.dat");
            if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
                audioService.setActive(true);
			}
			// The adapter gets the live service so its rows can read download states and saved
			// progress.
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCache(Podcast20699.this.cacheService);
            }
			// Entries may have changed while unbound, so a fresh reconciliation run replaces any
			// earlier one.
			if (Podcast20699.this.cacheTask != null) Podcast20699.this.cacheTask.cancel(true);
			Podcast20699.this.cacheTask = new CacheStatusTask();
            if (Podcast20699.this.cacheTask != null) {
            	Podcast20699.this.cacheTask.execute();
            }
        }

        // Removes the cache from the adapter so rows stop reading a service that is gone.
        @Override
        public void onServiceDisconnected(ComponentName name) {
            Podcast20699.this.cacheBound = false;
            Podcast20699.this.cacheSource = null;
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCache((CacheSnapshot) null);
            }
        }
    };

    /**
     * Toggled on each blink run. The first run sees false and hides the current-time view, the
     * next shows it, and so on.
     */
    private boolean blinkOn = false;

    private BlinkTimer blinkHandler = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Updates the seek bar and elapsed time from the service, then reposts itself every 1000 ms on
     * the seek bar while the service plays. When playback stops or the seek bar is null, the chain
     * ends and must be posted again to resume. A position of -1 shows 0:00, and ProgressBar clamps
     * that value to its minimum.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
			if (audioService == null)
				return;

			if (seekBar != null) {
				int seekPosition = audioService.getPosition();
                if (seekPosition != -1) {
                    seekBar.setProgress(seekPosition);
                    if (currentTimeView == null) {
                        currentTimeView = (TextView)findViewById(R.id.time_current);
                    }
                    if (currentTimeView != null) {
                        currentTimeView.setText(TimeFormatter.formatTime(seekPosition));
                    }
				} else {
                    seekBar.setProgress(seekPosition);
                    if (currentTimeView == null) {
                        currentTimeView = (TextView)findViewById(R.id.time_current);
                    }
                    if (currentTimeView != null) {
                        currentTimeView.setText("0:00");
                    }
                }
                if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000);
                }
			}
		}
	};

	/**
	 * Each request code equals a REQUEST_CODE_SET value, so it maps back to its sound type. Only
	 * the first grant result is checked, because one permission is asked for. An empty result
	 * array, seen when the request is interrupted, counts as denied. The pending pair is cleared
	 * in every case, granted or not, including codes handed to the superclass.
	 */
	@Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_CODE_SET_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;

            case REQUEST_CODE_SET_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;

            case REQUEST_CODE_SET_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        this.pendingPermissionAction = -1;
        this.pendingTrackIndex = -1;
    }

	/**
	 * A negative position, such as RecyclerView's NO_POSITION, is ignored. The playlist is handed
	 * over through the manager's static current playlist, so the episode screen works on this same
	 * object. CLEAR_TOP brings back an existing episode screen instead of stacking another, and
	 * the launch goes through AdLoader.launch rather than startActivity.
	 */
	@Override
	public final void onItemClick(int index) {
        if (index >= 0) {
            Intent i = new Intent(this, Podcast20699_Episode.class);
			i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			i.putExtra("TRACK_INDEX", index);
            Podcast20699_PlaylistManager.setCurrentPlaylist(playlist);
			AdLoader.launch(this, new LaunchRequest(this, i));
		}
	}

    /**
     * PendingIntent equality ignores extras. With flags 0, a second call with the same request
     * code would return the first PendingIntent, still holding its first track index. The download
     * path therefore passes a fresh RequestCodes.next() value for each call.
     */
    static PendingIntent buildPlayPendingIntent(Context context, Playlist playList, int index, String title, int requestCode) {
        PendingIntent result = null;

        Intent intent = buildPlayIntent(context, playList, index, title);
        result = PendingIntent.getService(context, requestCode, intent, 0);
        return result;
    }

    /**
     * Builds the AudioService PLAY intent. It carries the track index, player type 2, the playlist
     * id when a list is given, the manager's action prefix and a non-empty title. It also carries
     * a PendingIntent that starts the manager loading Podcast20699_playlist.json, created under
     * its own request code.
     */
    private static Intent buildPlayIntent(Context context, Playlist playList, int index, String title) {
        Intent result = null;

        result = new Intent("com.mivorio.dev430593.app473830.audio.action.PLAY", null, context, AudioService.class);
        result.putExtra("com.mivorio.dev430593.app473830.extra.TRACK_INDEX", index);
        result.putExtra("com.mivorio.dev430593.app473830.extra.PLAYER_TYPE", 2);
        if (playList != null) {
            result.putExtra("com.mivorio.dev430593.app473830.extra.PLAYLIST_ID", playList.id);
        }
        result.putExtra("com.mivorio.dev430593.app473830.extra.PLAYLIST_MANAGER_PREFIX", Podcast20699_PlaylistManager.getActionPrefix());
        if (title != null && !title.isEmpty()) {
            result.putExtra("com.mivorio.dev430593.app473830.extra.TITLE", title);
        }
        Intent loadIntent = Podcast20699_PlaylistManager.createLoadIntent(context, "Podcast20699_playlist.json");
        PendingIntent pendingLoadIntent = PendingIntent.getService(context, RequestCodes.next(), loadIntent, 0);
        result.putExtra("com.mivorio.dev430593.app473830.extra.PLAYLIST_LOAD_INTENT", pendingLoadIntent);
        return result;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Builds the long-press menu for one row; an invalid position adds nothing. Remote tracks that
     * are neither local nor cached get download, stream and transport entries based on their cache
     * state. Other tracks get play, transport, rewind and delete entries based on the playlist's
     * playback state. Without a bound cache service, only Track info and Share can appear.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        AudioItem item = null;
        boolean canPlay = false;

        if (playlist != null && playlist.isValidIndex(position)) {
            item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(GROUP_ID_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (cacheService != null) {
                // Example: a remote uncached episode in state NONE, with downloads enabled, gets
                // Download and play, Download and Stream. The same episode in state DOWNLOADING
                // gets only Cancel download from this group.
                if (item != null && item.isRemote() && !item.isLocalFile() && !cacheService.isCached(item.uri)) {
                    if (downloadEnabled) {
                        CacheState downloadState = cacheService.getState(item.uri);
                        // Downloads are offered only when the URI is not queued, downloading,
                        // downloaded or playing. Download and play is also held back while the URI
                        // streams.
                        if (downloadState != CacheState.QUEUED && downloadState != CacheState.DOWNLOADING
                                && downloadState != CacheState.DOWNLOADED && downloadState != CacheState.PLAYING) {
                            if (cacheService.getState(item.uri) != CacheState.STREAMING) {
                                menu.add(GROUP_ID_DOWNLOAD_AND_PLAY, position, 0, R.string.audio_context_menu_download_and_play);
                            }
                            menu.add(GROUP_ID_DOWNLOAD, position, 0, R.string.audio_context_menu_download);
                        }
                    }
                    if (cacheService.getState(item.uri) == CacheState.DOWNLOADING) {
                        menu.add(GROUP_ID_CANCEL_DOWNLOAD, position, 0, R.string.audio_context_menu_cancel_download);
                    }
                    CacheState streamState = cacheService.getState(item.uri);
                    // Stream is offered unless the URI already streams, downloads, has downloaded
                    // or plays.
                    if (streamState != CacheState.STREAMING && streamState != CacheState.DOWNLOADING
                            && streamState != CacheState.DOWNLOADED && streamState != CacheState.PLAYING) {
						menu.add(GROUP_ID_STREAM, position, 0, R.string.audio_context_menu_stream);
					}

                    // Transport entries apply only when the audio service plays this list and this
                    // row is its current track.
                    canPlay = (audioService != null) &&
                            (playlist.isSamePlaylist(audioService.getPlaylist())) &&
                            (playlist.isCurrent(position));

                    if (canPlay && audioService.isPlaying()) {
                        menu.add(GROUP_ID_PAUSE, position, 0, R.string.audio_context_menu_pause);
                    }

                    if (canPlay && (audioService.isPlaying() || audioService.isPaused())) {
						menu.add(GROUP_ID_STOP, position, 0, R.string.audio_context_menu_stop);
                        if (audioService != null && audioService.getPosition() > 0) {
                            menu.add(GROUP_ID_RESTART, position, 0, R.string.audio_context_menu_rewind);
                        }
					} else if (cacheService.getProgress(item.uri) > 0) {
                        menu.add(GROUP_ID_RESTART, position, 0, R.string.audio_context_menu_rewind);
                    }
				} else {
                    canPlay = (audioService != null) &&
                            (playlist.isSamePlaylist(audioService.getPlaylist())) &&
                            (playlist.isCurrent(position));
                    // The playlist's copy of the service's state, which syncServicePlaylist and
                    // the audio connection keep current.
                    PlaybackState state = playlist.state;

                    // Play is offered on every row except the current one while it is Playing.
                    if (!canPlay || state != PlaybackState.Playing) {
                        menu.add(GROUP_ID_PLAY, position, 0, R.string.audio_context_menu_play);
                    }

                    if (canPlay) {
                        if (state == PlaybackState.Playing || state == PlaybackState.Preparing) {
                            menu.add(GROUP_ID_PAUSE, position, 0, R.string.audio_context_menu_pause);
                        }
                        if (state != PlaybackState.Stopped) {
                            menu.add(GROUP_ID_STOP, position, 0, R.string.audio_context_menu_stop);
                        }
                        if (audioService != null && audioService.getPosition() > 0) {
                            menu.add(GROUP_ID_RESTART, position, 0, R.string.audio_context_menu_rewind);
                        }
                    } else if (cacheService.getProgress(item.uri) > 0) {
                        menu.add(GROUP_ID_RESTART, position, 0, R.string.audio_context_menu_rewind);
                    }

                    // Delete appears only when the cache reports a file for this URI.
                    if (item != null && cacheService.isCached(item.uri)) {
                        menu.add(GROUP_ID_DELETE_FILE, position, 0, R.string.audio_context_menu_delete);
                    }
				}
            }

            // Share does not depend on either service and appears for every valid row while
            // sharing is enabled.
            if (shareEnabled) {
				menu.add(GROUP_ID_SHARE, position, 0, R.string.audio_context_menu_share);
			}
        }
	}

	/**
	 * The item id is the track position and the group id is the action. An id of -1 and unknown
	 * groups go to the superclass. Handled groups return true even when the action does nothing,
	 * such as Pause on a row that is not current.
	 */
	@Override
    public boolean onContextItemSelected(MenuItem item) {
        int index = item.getItemId();
        boolean result = true;
        boolean canPlay = false;

		int groupId = item.getGroupId();
		if (index != -1) {
			switch (groupId) {
				case GROUP_ID_TRACK_INFO:
					if (playlist != null) {
						AudioItem track = playlist.getItem(index);
						if (track != null) {
							// pendingItem must be set before showDialog(3), because
							// onPrepareDialog reads it to start the info fetch.
							pendingItem = track;
							showDialog(3);
						}
					}
					break;

				case GROUP_ID_SET_RINGTONE:
					if (ringtoneEnabled) {
						// Sound entries need write-settings first. setSoundWithPermission then
						// handles storage permission, while requestWriteSettingsPermission stores
						// the pair and resumes through onActivityResult.
						if (canWriteSettings()) {
							setSoundWithPermission(
                                    REQUEST_CODE_SET_RINGTONE,
                                    index
                            );
						} else {
							requestWriteSettingsPermission(
                                    REQUEST_CODE_SET_RINGTONE,
                                    index
                            );
						}
					}
					break;

				case GROUP_ID_SET_NOTIFICATION:
					if (notificationEnabled) {
						if (canWriteSettings()) {
							setSoundWithPermission(
                                    REQUEST_CODE_SET_NOTIFICATION,
                                    index
                            );
						} else {
							requestWriteSettingsPermission(
                                    REQUEST_CODE_SET_NOTIFICATION,
                                    index
                            );
						}
					}
					break;

				case GROUP_ID_SET_ALARM:
					if (alarmEnabled) {
						if (canWriteSettings()) {
							setSoundWithPermission(
                                    REQUEST_CODE_SET_ALARM,
                                    index
                            );
						} else {
		                    requestWriteSettingsPermission(
                                    REQUEST_CODE_SET_ALARM,
                                    index
                            );
						}
					}
					break;

				case GROUP_ID_DELETE_FILE:
					if (playlist != null) {
						AudioItem track = playlist.getItem(index);
						if (track != null) {
                            // Without a bound cache service, the delete is sent as a start-service
                            // intent naming the URI; with one, it is a direct call.
                            if (cacheService == null) {
                                Intent i = new Intent("com.mivorio.dev430593.app473830.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                i.putExtra("com.mivorio.dev430593.app473830.extra.FROM_URI", track.uri);
                                startService(i);
                            } else {
                                cacheService.deleteCachedFile(track.uri);
                            }
						}
					}
					break;

				case GROUP_ID_PAUSE:
					// Pause is sent only when the service plays this list and this row is current,
					// so pausing a row from another list does nothing.
					canPlay = (audioService != null) &&
							(playlist != null) &&
                            (playlist.isSamePlaylist(audioService.getPlaylist())) &&
							(playlist.isCurrent(index));
					if (canPlay) {
						audioService.playerType = 2;
						audioService.setActive(true);
						Intent i = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(i);
					}
					break;

				case GROUP_ID_STREAM:
				case GROUP_ID_PLAY:
                    // Stream and Play share playTrack, which also passes the cached saved position
                    // to the service.
                    playTrack(index);

                    getEventName();
                    getActivityTitleForAnalytics();
                    FirebaseTracker.logEvent("Podcast", "Play", "Podcast20699");
					break;

				case GROUP_ID_SHARE:
					if (shareEnabled) {
						// Share text comes from describeItem. When it is empty, the listening_to
						// string is filled with the name ActivityIdResolver gives for
						// fallbackSourceId. A missing item or playlist shows a toast and shares
						// nothing.
						String listeningTo = "";
                        if (playlist != null) {
                            AudioItem track = playlist.getItem(index);
                            if (track != null) {
                                listeningTo = describeItem(track);
                                if (listeningTo.length() == 0) {
                                    listeningTo = getString(R.string.listening_to, ActivityIdResolver.getName(this, fallbackSourceId));
                                }
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                listeningTo = null;
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            listeningTo = null;
                        }
						Intent shareIntent = null;
						if (listeningTo != null) {
							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, listeningTo);
						}
						if (shareIntent != null) {
							startActivity(shareIntent);
						}
					}
					break;

				case GROUP_ID_STOP:
					canPlay = (audioService != null) &&
							(playlist != null) &&
                            (playlist.isSamePlaylist(audioService.getPlaylist())) &&
							(playlist.isCurrent(index));
					if (canPlay) {
						audioService.playerType = 2;
						audioService.setActive(true);
						Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(i);
					}
					break;

				case GROUP_ID_DOWNLOAD:
					if (playlist != null) {
						AudioItem track = playlist.getItem(index);
						if (track != null) {
							// Live streams and non-remote tracks are never downloaded.
							if (track.isRemote() && !track.type.isLiveStream()) {
                                if (cacheService == null) {
                                    Intent i = new Intent("com.mivorio.dev430593.app473830.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    i.putExtra("com.mivorio.dev430593.app473830.extra.FROM_URI", track.uri);
                                    i.putExtra("com.mivorio.dev430593.app473830.extra.AUTOPLAY", false);
                                    startService(i);
                                } else {
                                    cacheService.download(track.uri, false);
                                }
							}
						}
					}
					break;

				case GROUP_ID_DOWNLOAD_AND_PLAY:
					if (playlist != null) {
						AudioItem track = playlist.getItem(index);
						if (track != null) {
							if (track.isRemote() && !track.type.isLiveStream()) {
                                // A fresh request code keeps this PendingIntent from matching an
                                // earlier one that holds another track index.
                                int requestCode = RequestCodes.next();
                                PendingIntent pendingIntent = buildPlayPendingIntent(this, playlist, index, track.title, requestCode);
                                if (pendingIntent != null) {
                                    if (cacheService != null) {
                                        cacheService.downloadFile(track.uri, false, true, pendingIntent);
                                    } else {
                                        // Without a bound service, the same request goes as an
                                        // intent, with AUTOPLAY true and the PendingIntent as
                                        // AUTOPLAY_INTENT.
                                        Intent i = new Intent("com.mivorio.dev430593.app473830.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                        i.putExtra("com.mivorio.dev430593.app473830.extra.FROM_URI", track.uri);
                                        i.putExtra("com.mivorio.dev430593.app473830.extra.AUTOPLAY", true);
                                        i.putExtra("com.mivorio.dev430593.app473830.extra.AUTOPLAY_INTENT", pendingIntent);
                                        startService(i);
                                    }

                                    getEventName();
                                    getActivityTitleForAnalytics();
                                    FirebaseTracker.logEvent("Podcast", "Play", "Podcast20699");
								} else {
									Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
								}
							}
						}
					}
                    break;

				case GROUP_ID_CANCEL_DOWNLOAD:
					if (playlist != null && cacheService != null) {
						AudioItem track = playlist.getItem(index);
						if (track != null) {
                            cacheService.cancelDownload(track.uri);
						}
					}
					break;

				// Rewinds the row. The service's current track is seeked to 0 and its saved
				// position zeroed. Any other row only has its saved position zeroed, which needs
				// the cache service. Example: for row 3, not current, with the cache bound,
				// progress becomes 0, so a later playTrack(3) sends SEEK_TO 0. The list redraws
				// only when something was reset.
				case GROUP_ID_RESTART:
					if (audioService != null && playlist != null) {
						boolean restarted = false;
						canPlay = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(index);
						if (canPlay) {
							audioService.playerType = 2;
							audioService.setActive(true);
							audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getUri(index), 0);
                            }
							restarted = true;
                        } else {
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getUri(index), 0);
                                restarted = true;
                            }
                        }
						if (restarted) {
	                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
	                        if (adapter != null) {
	                            adapter.notifyDataSetChanged();
	                        }
						}
					}
					break;

				default:
					result = super.onContextItemSelected(item);
			}
		} else {
			result = super.onContextItemSelected(item);
		}
        return result;
    }

	@Override
	protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast20699_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
        return "Podcast";
	}

	@Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
		return parentResolver.isReachable(this, "material");
	}

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Returning from the write-settings screen, canWriteSettings decides the outcome rather than
     * resultCode. A grant resumes with the storage step only if both pending values are still set;
     * no grant clears them.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
			case REQUEST_CODE_WRITE_SETTINGS:
				if (canWriteSettings()) {
                    if (pendingPermissionAction != -1 && pendingTrackIndex != -1) {
                        setSoundWithPermission(pendingPermissionAction, pendingTrackIndex);
                    }
                } else {
                    this.pendingPermissionAction = -1;
                    this.pendingTrackIndex = -1;
                }
                break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

    /**
     * Saving here covers every way of leaving the screen. retainingConfig is cleared because it is
     * set later, between onStop and onDestroy, only for a configuration change.
     */
    @Override
    public void onPause() {
        super.onPause();
        savePlaybackState();
        retainingConfig = false;
    }

    /**
     * Writes the first fully visible row, storing -1 (no row fully visible, as with an empty list)
     * as 0. It also writes the playlist's state name and current index, all to this activity's
     * private preferences. restoreScrollPosition reads listIndex back. commit writes
     * synchronously. Nothing is written while the layout manager is null.
     */
    private void savePlaybackState() {
        int listIndex = 0;

        if (layoutManager != null) {
            listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
			}

		    SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.state.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Sets up the list, restores instance state and reads a launch-time track request. It then
     * obtains the playlist, either built now from resource arrays or requested from the manager,
     * whose broadcast delivers it later.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Podcast20699_activity_title);
        this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        boolean getInfo = false;

        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // The key must match the one written in onSaveInstanceState.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                // A saved pendingItem means a track-info fetch was running when the screen went
                // away. The list is then loaded below with an age limit of 0.
                getInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setStatusText(statusText);
            }
            // A spinner requested before recreation is kept, so onCreateOptionsMenu can start it
            // again.
            refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent i = getIntent();
        // Read only on a fresh launch, so recreation after a rotation does not start the track
        // again.
        if (i != null && savedInstanceState == null) {
            autoPlayTrack = i.getIntExtra("AutoPlayTrack", -1);
            i.getBooleanExtra("fromNotification", false);
        }

        startFromFirst = false;
        // When the manager is idle, an expandable list is loaded from its file. The age limit is 0
        // while the info dialog is involved and 86,400,000 ms (24 hours) otherwise. A fixed list
        // is built at once from the four track resource arrays and shown.
        if (!Podcast20699_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Podcast20699_track_types, R.array.Podcast20699_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                loadPlaylist((showingTrackInfo || getInfo ? 0 : 86400000L));
            } else {
                PlaylistExpander expander = new PlaylistExpander(this);
                expander.name = "Podcast20699/podcast_playlist_39";
                PlaylistExpander loaded = expander.addTracks(this, R.array.Podcast20699_track_files, R.array.Podcast20699_track_titles, R.array.Podcast20699_track_descriptions, R.array.Podcast20699_track_types);
                loaded.source = PlaylistSource.MANUAL;
                loaded.shuffleMode = getShuffleMode();
                loaded.repeatMode = RepeatMode.OFF;
                loaded.detailActivityClassName = "com.mivorio.dev430593.app473830.Podcast20699_Episode";
                playlist = loaded.build();
                refreshAdapter();
            }
        } else {
            // The manager is busy, so its broadcast will deliver the list. On a fresh launch the
            // expandable flags are computed here; after recreation the restored values stand.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Podcast20699_track_types, R.array.Podcast20699_track_files);
                needRefreshAction = playlistExpandable;
            }
            // An expansion in progress shows the refresh spinner. If the menu is not built yet,
            // startRefreshProgress records the request instead.
            if (Podcast20699_PlaylistManager.isExpanding(this)) {
                startRefreshProgress();
            }
        }
		// Volume keys adjust the music stream while this screen has focus.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadBanner(this, adLayout);
        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
    }

    /**
     * A running metadata task is cancelled first, because its listener would otherwise call
     * showTrackInfo on a destroyed screen.
     */
    @Override
    public void onDestroy() {
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Called only for a configuration change, between onStop and onDestroy. The flag stays true
     * until the next onPause.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * The scroll offset is read from the live view and written only while the info dialog shows;
     * otherwise onCreate reads the default 0. The other track-info strings are always written,
     * even when null.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds both services and registers the four receivers, each step guarded so a repeated
     * onStart without onStop does nothing twice. The cache service is started as well as bound, so
     * it keeps running after onStop unbinds. BIND_IMPORTANT raises its importance while this
     * screen is bound.
     */
    @Override
    public void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getDefaultPlayMode(this);
        if (!audioBound && !audioBinding) {
            audioBinding = true;
            Intent intent = new Intent("com.mivorio.dev430593.app473830.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev430593.app473830.extra.PLAYER_TYPE", 2);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound && !cacheBinding) {
            cacheBinding = true;
            Intent intent = new Intent("com.mivorio.dev430593.app473830.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            startService(intent);
            bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else {
            // Already bound, so the file selection that cacheConnection performs on connect is
            // repeated here.
            if (cacheBound && cacheService != null) {
                cacheService.selectFile("audio_cache.dat");
                cacheService.preload("Podcast20699_cache.dat");
            }
        }
        // Receivers exist only between onStart and onStop. These null checks pair with onStop
        // setting each one back to null.
        if (cacheReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev430593.app473830.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev430593.app473830.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.mivorio.dev430593.app473830.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.mivorio.dev430593.app473830.AudioCache.broadcast.DELETED");
            filter.addAction("com.mivorio.dev430593.app473830.AudioCache.broadcast.LOADED");
            filter.addAction("com.mivorio.dev430593.app473830.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev430593.app473830.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            cacheReceiver = new AudioCacheServiceReceiver();
            if (cacheReceiver != null) {
                broadcastManager.registerReceiver(cacheReceiver, filter);
            }
        }
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev430593.app473830.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev430593.app473830.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev430593.app473830.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev430593.app473830.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev430593.app473830.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev430593.app473830.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev430593.app473830.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev430593.app473830.Podcast20699.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev430593.app473830.Podcast20699.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev430593.app473830.Podcast20699.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev430593.app473830.Podcast20699.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev430593.app473830.Podcast20699.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
    }

    /**
     * Undoes onStart in this order: it saves an expandable list unless the manager is already
     * saving, cancels reconciliation and unbinds audio. It then detaches the cache from the
     * adapter, asks for a cache save, unbinds the cache and unregisters every receiver. View
     * references are dropped so they are looked up again after a restart.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (playlistExpandable) {
            if (!Podcast20699_PlaylistManager.isSaving(this)) {
                savePlaylist();
            }
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
        	cacheTask = null;
        }
        if (audioBound || audioBinding) {
            unbindService(audioConnection);
            this.audioBound = false;
            this.audioBinding = false;
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            adapter.setCache((CacheSnapshot) null);
        }

        // Called before unbinding, so cacheService still holds the bound service when there is
        // one.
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
        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        titleView = null;
        seekBar = null;
        stopRefreshProgress();
    }

    @Override
	public void onClick(View v) {
		if (v == null) return;
		int index = v.getId();
		// Play hands this screen's list to the service and plays its current index, or index 0
		// without a list. Unlike playTrack, it sends no saved position and does not mark the
		// service active.
		if (index == R.id.play) {
			if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                Intent i = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				index = (playlist != null ? playlist.getCurrentIndex() : 0);
				i.putExtra("com.mivorio.dev430593.app473830.extra.TRACK_INDEX", index);
                i.putExtra("com.mivorio.dev430593.app473830.extra.PLAYER_TYPE", 2);
                startService(i);

                getEventName();
                getActivityTitleForAnalytics();
                FirebaseTracker.logEvent("Podcast", "Play", "Podcast20699");
            }
        } else if (index == R.id.pause) {
			if (audioService != null) {
				Intent i = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(i);
			}
        } else if (index == R.id.stop) {
			if (audioService != null) {
				Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(i);
			}
        } else if (index == R.id.prev) {
			// When the service plays this list, previous and next are sent as its commands.
			// Otherwise the selection moves within the list alone and the rows redraw.
			if (isPlayingThisPlaylist()) {
                Intent i = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(i);
			} else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
        } else if (index == R.id.next) {
			if (isPlayingThisPlaylist()) {
                Intent i = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(i);
			} else if (playlist != null) {
                playlist.next(AdvanceMode.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
        } else if (index == R.id.indicator_shuffle) {
			// Shuffle flips between SEQUENTIAL and SHUFFLE, and only the playlist's field changes.
			ShuffleMode shuffleMode = getShuffleMode();
			String message = "";
			if (shuffleMode == ShuffleMode.SEQUENTIAL) {
				shuffleMode = ShuffleMode.SHUFFLE;
				message = getString(R.string.audio_shuffle_is_on);
			} else {
				shuffleMode = ShuffleMode.SEQUENTIAL;
				message = getString(R.string.audio_shuffle_is_off);
			}
			if (playlist != null) {
				playlist.shuffleMode = shuffleMode;
			}
			Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
		} else if (index == R.id.indicator_repeat) {
			// Repeat cycles from OFF to ONE_TRACK to ALL_TRACKS and back to OFF. A missing list or
			// mode counts as OFF, so the first tap gives ONE_TRACK.
			RepeatMode repeatMode = (playlist != null && playlist.repeatMode != null ? playlist.repeatMode : RepeatMode.OFF);
			switch (repeatMode) {
				case OFF:
					setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;

				case ONE_TRACK:
					setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;

				case ALL_TRACKS:
					setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
			}
		}
    }

    /**
     * Applies the mode to the service and the playlist, and stores its name under REPEAT_MODE,
     * where getSavedRepeatMode reads it when a list is loaded or expanded. A null or empty message
     * skips the toast. One Toast is reused, so quick taps replace its text.
     */
    private void setRepeatMode(RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev430593.app473830.SoundBoardActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

	/**
	 * Handles cache broadcasts. Status changes always redraw. Download and already-cached results
	 * redraw only for a URI in this list, and deleting such a URI shows a toast. A LOADED for
	 * either of this screen's two cache files restarts reconciliation and redraws. An error
	 * message appears as a toast.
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
            } else if ("com.mivorio.dev430593.app473830.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.mivorio.dev430593.app473830.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (Podcast20699.this.playlist != null && Podcast20699.this.playlist.indexOfUri(fromUri) != -1
                            && recyclerView.getAdapter() != null) {
                        recyclerView.getAdapter().notifyDataSetChanged();
                    }
                }
            } else if ("com.mivorio.dev430593.app473830.AudioCache.broadcast.DELETED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (playlist != null && playlist.indexOfUri(fromUri) != -1) {
                        Toast.makeText(Podcast20699.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                    }
                }
            } else if ("com.mivorio.dev430593.app473830.AudioCache.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.FILENAME");
                if (fileName != null) {
                    // These are the names selected and preloaded in onStart and cacheConnection. A
                    // load of any other file is ignored.
                    if (fileName.equals("audio_cache.dat") || fileName.equals("Podcast20699_cache.dat")) {
                        if (cacheTask != null) cacheTask.cancel(true);
                        cacheTask = new CacheStatusTask();
                        if (cacheTask != null) {
                        	cacheTask.execute();
                        }
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            } else if ("com.mivorio.dev430593.app473830.AudioCache.broadcast.CANCELLED".equals(action)) {
            } else if ("com.mivorio.dev430593.app473830.AudioCache.broadcast.ERROR".equals(action)) {
                String msg = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.ERROR_MESSAGE");
                if (msg != null && msg.length() > 0) {
                    Toast.makeText(Podcast20699.this, msg, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

	/**
	 * Ignores every audio broadcast unless the service plays this list, so another podcast's
	 * playback never moves this screen's seek bar. State changes redraw the rows, position changes
	 * set the seek bar and elapsed time, and error messages go to the title view.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("com.mivorio.dev430593.app473830.broadcast.STATE_CHANGED".equals(action)) {
				intent.getStringExtra("com.mivorio.dev430593.app473830.extra.STATE");
                intent.getIntExtra("com.mivorio.dev430593.app473830.extra.PLAYER_TYPE", 0);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev430593.app473830.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int pos = intent.getIntExtra("com.mivorio.dev430593.app473830.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    if (currentTimeView == null) {
                        currentTimeView = (TextView)findViewById(R.id.time_current);
                    }
                    if (currentTimeView != null) {
                        currentTimeView.setText(TimeFormatter.formatTime(pos));
                    }
                }
            } else if ("com.mivorio.dev430593.app473830.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev430593.app473830.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev430593.app473830.broadcast.ERROR".equals(action)) {
				String msg = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.ERROR_MESSAGE");
				if (msg != null) {
					setStatusText(msg);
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

	/**
	 * Reconciles each track's cache entry with storage and with the audio service in the
	 * background, then redraws the list if anything changed.
	 */
	final class CacheStatusTask extends AsyncTask {
        public CacheStatusTask() {
            super();
        }

        @Override
        protected Object doInBackground(Object[] params) {
            // The fields are copied to locals at the start, because onStop and the service
            // connections can reassign them on the UI thread while the loop runs.
            final AudioCacheService cacheService = Podcast20699.this.cacheService;
            final Playlist playlist = Podcast20699.this.playlist;
            final AudioService audioService = Podcast20699.this.audioService;
            Boolean result = false;
            if (playlist != null && cacheService != null) {
                boolean haveFiles = StorageUtils.isExternalStorageAvailable();
                boolean enableDownloads = StorageUtils.isDownloadAllowed();

                if (audioService != null) {
                    boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    // When the service plays another list, an empty item is used, so no track here
                    // counts as playing.
                    AudioItem currentAudio = (samePlaylist ? audioService.getCurrentItem() : AudioItem.empty());
                    result = false;
                    int count = playlist.size();
                    // isCancelled is checked on each step, so cancel(true) from a newer run or
                    // from onStop ends the loop early.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem track = playlist.getItem(i);
                        if (track != null) {
                            String uri = track.uri;
                            boolean play = (samePlaylist && track.isSameAs(currentAudio));
                            if (cacheService.hasEntry(uri)) {
                                CacheItem cacheItem = cacheService.getCacheItem(uri);
                                // An entry marked available whose file is missing becomes
                                // unavailable. With storage unavailable, haveFiles is false, so
                                // every available entry in the list is marked unavailable.
                                if (cacheItem.available) {
                                    boolean fileExists = false;
                                    if (haveFiles && cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                        File f = new File(cacheService.getFilePath(cacheItem.fileName));
                                        fileExists = f.exists();
                                    }
                                    if (!fileExists) {
                                        cacheService.setAvailable(uri, false);
                                        result = true;
                                    }
                                } else {
                                    // A finished download not marked available is restored when
                                    // its file exists, or reset to NONE when it does not. Either
                                    // way the row has changed.
                                    if (cacheItem.state == CacheState.DOWNLOADED) {
                                        boolean fileExists = false;
                                        if (haveFiles && cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                            File f = new File(cacheService.getFilePath(cacheItem.fileName));
                                            fileExists = f.exists();
                                        }
                                        if (fileExists) {
                                            cacheService.setAvailable(uri, true);
                                        } else {
                                            cacheService.setState(uri, CacheState.NONE);
                                        }
                                        result = true;
                                    }
                                }
                                CacheState currentState = cacheItem.state;
                                // Queued downloads are resumed when downloads are allowed, except
                                // for live streams and non-remote tracks.
                                if (enableDownloads && currentState == CacheState.QUEUED) {
                                    if (!track.isRemote() || track.type.isLiveStream()) {
                                        // Cannot Download!
                                    } else {
                                        cacheService.download(track.uri, false);
                                    }
                                } else if (currentState == CacheState.PLAYING || currentState == CacheState.STREAMING) {
                                    // A PLAYING or STREAMING mark on a track other than the
                                    // service's current one is stale and becomes STOPPED.
                                    if (!samePlaylist || !play) {
                                        cacheService.setState(uri, CacheState.STOPPED);
                                        result = true;
                                    }
                                }
                            }
                            // The service's current track then takes its live state, whether or
                            // not it had an entry: STREAMING or PLAYING while playing, PAUSED when
                            // paused. A stopped service leaves it unchanged.
                            if (samePlaylist && play) {
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        cacheService.setState(uri, CacheState.STREAMING);
                                    } else {
                                        cacheService.setState(uri, CacheState.PLAYING);
                                    }
                                    result = true;
                                } else if (audioService.isPaused()) {
                                    cacheService.setState(uri, CacheState.PAUSED);
                                    result = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the audio service, only the file checks run and playback marks are
                    // left as they are.
                    result = false;
                    int count = playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem track = playlist.getItem(i);
                        if (track != null) {
                            String uri = track.uri;
                            if (cacheService.hasEntry(uri)) {
                                CacheItem cacheItem = cacheService.getCacheItem(uri);
                                if (cacheItem.available) {
                                    boolean fileExists = false;
                                    if (haveFiles && cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                        File f = new File(cacheService.getFilePath(cacheItem.fileName));
                                        fileExists = f.exists();
                                    }
                                    if (!fileExists) {
                                        cacheService.setAvailable(uri, false);
                                        result = true;
                                    }
                                } else {
                                    if (cacheItem.state == CacheState.DOWNLOADED) {
                                        boolean fileExists = false;
                                        if (haveFiles && cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                            File f = new File(cacheService.getFilePath(cacheItem.fileName));
                                            fileExists = f.exists();
                                        }
                                        if (fileExists) {
                                            cacheService.setAvailable(uri, true);
                                        } else {
                                            cacheService.setState(uri, CacheState.NONE);
                                        }
                                        result = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            return result;
        }

		/**
		 * Nothing needs undoing. A cancelled run gets this call instead of onPostExecute, so it
		 * never redraws.
		 */
		@Override
		protected void onCancelled() {
		}

		@Override
		protected void onPostExecute(Object result) {
			// doInBackground always returns a Boolean, so this cast and unboxing hold. The list
			// redraws only when the run changed something.
			final Boolean modified = (Boolean)result;
			if (!isCancelled()) {
				if (modified && recyclerView != null) {
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
	                if (adapter != null) {
	                    adapter.notifyDataSetChanged();
	                }
				}
			}
		}
	}

    /**
     * Checks run in order: mounted storage, a playlist, a valid index, then refusals for live
     * streams and for ringtones on non-phone devices. Notification and alarm sounds are allowed on
     * those devices. The work goes to SetRingtoneService with the item, the playlist folder and
     * the RingtoneManager type.
     */
    private final void setAsSound(int trackIndex, int type) {
        if (isExternalStorageMounted()) {
            AudioItem track = null;
            if (playlist != null) {
                if (playlist.isValidIndex(trackIndex)) {
                    track = playlist.getItem(trackIndex);
                }
                if (track != null) {
                    if (track.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, soundTypeName(type)),
                                Toast.LENGTH_LONG).show();
                    } else if (!isCellularDevice() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, getString(R.string.unable_to_set_ringtone_on_wifi),
                                Toast.LENGTH_LONG).show();
                    } else {
                        Intent i = new Intent(this, SetRingtoneService.class);
                        i.putExtra("com.mivorio.dev430593.app473830.SetRingtoneService.AUDIO_ITEM", track);
                        i.putExtra("com.mivorio.dev430593.app473830.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        i.putExtra("com.mivorio.dev430593.app473830.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(i);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, soundTypeName(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Names only the three RingtoneManager types this screen uses. Any other value throws
     * IllegalArgumentException, so callers must pass one of them.
     */
    private String soundTypeName(int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);

            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);

            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);

            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }
    }

	/**
	 * Returns "podcast_event".
	 */
	static private String getEventName() {
		return"Podcast".toLowerCase() + "_event";
	}

    private RepeatMode getSavedRepeatMode() {
        // The mode setRepeatMode stored under REPEAT_MODE; OFF when none is stored.
        String name = getSharedPreferences("com.mivorio.dev430593.app473830.SoundBoardActivity", MODE_PRIVATE)
                .getString("REPEAT_MODE", null);
        // valueOf throws IllegalArgumentException for a name that is not a RepeatMode constant.
        // Names written by setRepeatMode come from name(), so they round-trip.
        return name != null ? RepeatMode.valueOf(name) : RepeatMode.OFF;
    }

    /**
     * Prefers the playlist's mode, then the service's, and falls back to SEQUENTIAL only when
     * neither exists.
     */
    private ShuffleMode getShuffleMode() {
        ShuffleMode result = null;
        if (result == null) {
            if (playlist != null) {
                result = playlist.shuffleMode;
            } else if (audioService != null) {
                result = audioService.getShuffleMode();
            } else {
                result = ShuffleMode.SEQUENTIAL;
            }
        }
        return result;
    }

    /**
     * True when the manager builds and stores the list rather than this screen building it from
     * resources. It decides saving in onStop, reloading in onRestart and whether the refresh
     * action stays.
     */
    private boolean playlistExpandable;
    /**
     * One-shot request to play track 0 once the list and the service are both ready.
     * refreshAdapter or the audio connection consumes it.
     */
    private boolean startFromFirst;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainingConfig;
    /**
     * The refresh menu item, or null when the menu has none or is not built yet.
     */
    private MenuItem refreshItem;
    /**
     * Whether the refresh spinner should run. It records a spin requested before the menu item
     * exists, and is saved across recreation.
     */
    private boolean refreshSpinning;
    private boolean needRefreshAction;
    /**
     * True from showTrackInfo until the info dialog is dismissed or cancelled, and restored in
     * onCreate.
     */
    boolean showingTrackInfo;

    /**
     * Asks the manager to load the playlist JSON with the given maximum age in milliseconds. The
     * outcome arrives as PLAYLIST_LOADED, which adopts the list, or PLAYLIST_NOT_LOADED, which
     * starts an expansion.
     */
    private void loadPlaylist(long maxAge) {
        Intent i = new Intent("com.mivorio.dev430593.app473830.Podcast20699.PlaylistManager.action.LOAD", null, this, Podcast20699_PlaylistManager.class);
        i.putExtra("com.mivorio.dev430593.app473830.PlaylistManager.extra.FILENAME", "Podcast20699_playlist.json");
        i.putExtra("com.mivorio.dev430593.app473830.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(i);
    }

    /**
     * Creates the adapter on first use and later swaps in the current list and cache, then
     * restores the saved scroll row. A pending auto-play starts only when the service is stopped,
     * or paused on another list, and is consumed either way. With no service yet, autoPlayTrack
     * stays set for the audio connection. Example: launched with AutoPlayTrack 4 before binding,
     * the value stays 4 and onServiceConnected plays track 4 if the service is stopped.
     */
    private void refreshAdapter() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, cacheService, R.layout.podcast_list_row_podcast20699));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
                if (cacheService != null) {
                    adapter.setCache(cacheService);
                }
            }
        }
        restoreScrollPosition();
        if (playlist != null) {
            if (audioService != null) {
                if (autoPlayTrack >= 0) {
                    final boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                } else {
                    if (startFromFirst) {
                        final boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                        if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
                            playTrack(0);
                        }
                    } else {
                        // Nothing was requested, so startFromFirst needs no reset.
                        return;
                    }
                }
                startFromFirst = false;
            }
        }
    }

    /**
     * Marks the index current even without a service. When the adapter has an item there, it hands
     * the list to the service and sends PLAY with the index and the cached saved position; any
     * position of 0 or more goes as SEEK_TO. The title view is dropped so the next status text
     * finds it. If the service is not bound, the same intent is used to bind.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (audioService != null && adapter != null) {
            AudioItem item = (adapter != null ? adapter.getItem(index) : null);
            if (item != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                audioService.setActive(true);
                Intent i = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                i.putExtra("com.mivorio.dev430593.app473830.extra.TRACK_INDEX", index);
                if (cacheService != null) {
                    int savedPosition = cacheService.getProgress(item.uri);
                    if (savedPosition >= 0) {
                        i.putExtra("com.mivorio.dev430593.app473830.extra.SEEK_TO", savedPosition);
                    }
                }
                startService(i);
                titleView = null;
                if (!audioBound) {
                    audioBinding = true;
                    bindService(i, audioConnection, Context.BIND_AUTO_CREATE);
                }
            }
        }
    }

    /**
     * Reads the row saved by savePlaybackState from this activity's private preferences, using 0
     * when none was saved.
     */
    private void restoreScrollPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * The list goes to the manager through its static current playlist before the SAVE request
     * starts.
     */
    private void savePlaylist() {
        Intent i = new Intent("com.mivorio.dev430593.app473830.Podcast20699.PlaylistManager.action.SAVE", null, this, Podcast20699_PlaylistManager.class);
        i.putExtra("com.mivorio.dev430593.app473830.PlaylistManager.extra.FILENAME", "Podcast20699_playlist.json");
        Podcast20699_PlaylistManager.setCurrentPlaylist(playlist);
        startService(i);
    }

    /**
     * Publishes a list with no tracks added, carrying this podcast's name, modes and detail
     * screen, as the seed. It then asks the manager to expand it from the four track resource
     * arrays and save the result to the JSON file. The spinner stops on PLAYLIST_EXPANDED, an
     * ERROR_EXPANDING status or onStop.
     */
    private void refreshPlaylist() {
        Intent i = new Intent("com.mivorio.dev430593.app473830.Podcast20699.PlaylistManager.action.EXPAND", null, getApplicationContext(), Podcast20699_PlaylistManager.class);
        PlaylistExpander expander = new PlaylistExpander(this);
        expander.name = "Podcast20699/podcast_playlist_39";
        expander.source = PlaylistSource.MANUAL;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = RepeatMode.OFF;
        expander.detailActivityClassName = "com.mivorio.dev430593.app473830.Podcast20699_Episode";
        Podcast20699_PlaylistManager.setCurrentPlaylist( expander.build());
        i.putExtra("com.mivorio.dev430593.app473830.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast20699_track_files);
        i.putExtra("com.mivorio.dev430593.app473830.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast20699_track_titles);
        i.putExtra("com.mivorio.dev430593.app473830.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast20699_track_descriptions);
        i.putExtra("com.mivorio.dev430593.app473830.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast20699_track_types);
        i.putExtra("com.mivorio.dev430593.app473830.PlaylistManager.extra.FILENAME", "Podcast20699_playlist.json");
        i.putExtra("com.mivorio.dev430593.app473830.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(i);
        startRefreshProgress();
    }

    /**
     * Share is pinned to the toolbar when enabled and removed otherwise. The refresh item stays
     * only when needRefreshAction is set, and a spin requested before the menu existed starts now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);
        if (shareMenuEnabled) {
            MenuItem item = menu.findItem(R.id.share);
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

        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshSpinning) {
                startRefreshProgress();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Go-to-current-track is visible only while the service plays this list and the list has a
     * current index.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem m = menu.findItem(R.id.goto_current_track);
        if (m != null) {
            boolean visible = false;
            if (this.playlist != null) {
                if (audioService != null) {
                    visible = (this.playlist.isSamePlaylist(audioService.getPlaylist()));
                    int index = this.playlist.getCurrentIndex();
                    if (index == -1) {
                        visible = false;
                    }
                }
            }
            m.setVisible(visible);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handled items return true. Shuffle items and unknown ids fall through to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;
		Intent i = null;
        switch (item.getItemId()) {
            // Opens the episode screen for the track the service plays from this list, sharing the
            // list as onItemClick does. Otherwise it shows a no_current_track toast.
            case R.id.goto_current_track:
                result = true;
                if (playlist != null && audioService != null) {
                    boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    int idx = playlist.getCurrentIndex();
                    if (isSamePlaylist && idx != -1) {
                        i = new Intent(this, Podcast20699_Episode.class);
                        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        i.putExtra("TRACK_INDEX", idx);
                        Podcast20699_PlaylistManager.setCurrentPlaylist(playlist);
                    }
                }
                if (i != null) {
                    startActivity(i);
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
				break;

            case R.id.preferences:
				result = true;
				i = new Intent(this, PodcastPreferences.class);
                startActivity(i);
				break;

            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
				}
                result = true;
				break;

            case R.id.refresh:
                // The scroll row is saved first, so refreshAdapter can return to it once the
                // refreshed list arrives.
                savePlaybackState();
                refreshPlaylist();
                result = true;

                getEventName();
                getActivityTitleForAnalytics();
                FirebaseTracker.logEvent("Podcast", "Refresh", "Podcast20699");
                break;

            case R.id.shuffle_mode_off:
                result = false;
                break;

            case R.id.shuffle_mode_on:
                result = false;
                break;

            case R.id.repeat_mode_off:
                result = false;
                if (playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                    result = true;
                }
                break;

            case R.id.repeat_mode_all:
                result = false;
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    result = true;
                }
                break;

            case R.id.repeat_mode_single:
                result = false;
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    result = true;
                }
                break;

            case R.id.share:
                String listeningTo = "";
                // Share text prefers what the service plays. listening_to wraps the now-playing
                // text unless it is empty or the no_track string, then a space and the item's URI
                // follow. Example: text Ep 5 and URI u give listening_to(Ep 5) followed by " u".
                // Otherwise describeItem of this list's current track is used, and an empty result
                // falls back to the generic name.
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String title = audioService.getNowPlayingText();
                    if ((title != null && title.length() > 0) && (!title.equals(getString(R.string.no_track)))) {
                        listeningTo = getString(R.string.listening_to, title);
                    }
                    AudioItem track = audioService.getCurrentItem();
                    if (track != null) {
                        if (listeningTo.length() > 0) {
                            listeningTo += " ";
                        }
                        listeningTo += track.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    listeningTo = describeItem(playlist.getCurrentItem());
                }
				if (listeningTo.length() == 0) {
					listeningTo = getString(R.string.listening_to, ActivityIdResolver.getName(this, fallbackSourceId));
				}
				result = true;
				i = new Intent(Intent.ACTION_SEND);
				i.setType("text/plain");
				i.putExtra(Intent.EXTRA_TEXT, listeningTo);
                startActivity(i);
				break;
		}
		return result || super.onOptionsItemSelected(item);
    }

    /**
     * Expands the refresh action view and clears the flag when the item exists. Otherwise it sets
     * the flag so onCreateOptionsMenu starts the spin.
     */
    private void startRefreshProgress() {
        boolean start = true;

        if (refreshItem != null) {
            start = false;
            MenuItemCompat.expandActionView(refreshItem);
        }
        refreshSpinning = start;
    }

    private void stopRefreshProgress() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        refreshSpinning = false;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Only manager-built lists reload on return. An EXPANDED status expands again, and SAVED loads
     * the file with a one-day age limit. Any other status leaves the list alone.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdLoader.onActivityRestart();
            PlaylistStatus status = Podcast20699_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                refreshPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    /**
     * Loads the banner again into the same content layout that onCreate uses.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadBanner(this, adLayout);
    }

    /**
     * The running metadata fetch. It is cancelled by the progress dialog's cancel and by
     * onDestroy, and set to null on each result path.
     */
    MetadataTask pendingTask;
    /**
     * The track whose info is being fetched. It is saved in instance state so a recreated screen
     * can start the fetch again.
     */
    AudioItem pendingItem;
    /**
     * Source id passed to ActivityIdResolver.getName for the generic share text.
     */
    int fallbackSourceId = -1;
    /**
     * Track index from the launching intent, or -1 when none. It is reset to -1 once playback has
     * been attempted.
     */
    private int autoPlayTrack = -1;
    /**
     * Volatile. It is written from the info-task callbacks and read by isNewHtml.
     */
    volatile String lastBadHtml;

    /**
     * Uses managed dialogs: id 2 is the track-info dialog and id 3 the fetch progress. The
     * framework creates each once and calls onPrepareDialog before every showDialog.
     * removeDialog(3) discards the progress dialog, so the next request builds a fresh one.
     * trackInfoView is kept so setupTrackInfoViews can fill it.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                Dialog trackInfoDlg = new AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok,new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                return trackInfoDlg;

            case 3:
                ProgressDialog pd = new ProgressDialog(this);
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                // Cancelling the progress dialog stops the fetch and discards the dialog. With no
                // task running, it does nothing more.
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dlg) {
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            Podcast20699.this.removeDialog(3);
                        }
                    }
                });
                return pd;
        }

        return super.onCreateDialog(id);
    }

    /**
     * Dialog 2 is refilled from the fields each time it shows. Dialog 3 starts the fetch for
     * pendingItem. A live stream uses StreamInfoTask unless its URI last failed, in which case
     * empty info is shown. An asset uses AssetInfoTask on a file descriptor, and other tracks use
     * RemoteInfoTask. Without a pending item, the progress dialog is removed on a later loop pass.
     */
    @Override
    protected void onPrepareDialog(int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            setupTrackInfoViews();
        } else if (id == 3) {
            final AudioItem track = pendingItem;
            if (track != null) {
                if (track.type.isLiveStream()) {
                    if (isNewHtml(track.uri)) {
                        this.pendingItem = track;
                        StreamInfoTask.DownloadListener streamInfoListener = new StreamInfoTask.DownloadListener() {
                            @Override
                            public void onTrackInfo(ShoutcastInfo info) {
                                pendingTask = null;
                                // Any result other than the empty info clears the bad mark. An
                                // empty result sets it, so the next request for this stream skips
                                // the fetch.
                                if (info != ShoutcastInfo.empty()) {
                                    lastBadHtml = null;
                                } else {
                                    lastBadHtml = track.uri;
                                }
                                showTrackInfo(track, info);
                            }

                            @Override
                            public void onError(String reason, int code) {
                                pendingTask = null;
                                pendingItem = null;
                                // An error also marks the URI and closes the progress dialog
                                // without showing info.
                                lastBadHtml = track.uri;
                                removeDialog(3);
                            }
                        };
                        pendingTask = new StreamInfoTask(streamInfoListener);
                        pendingTask.execute(track.uri);
                    } else {
                        showTrackInfo(track, ShoutcastInfo.empty());
                    }
                } else {
                    this.pendingItem = track;
                    TrackInfoListener infoListener = new TrackInfoListener() {
                        @Override
                        public void onTrackInfo(ShoutcastInfo info) {
                            pendingTask = null;
                            // For non-stream tracks the fetched info is not passed on.
                            // showTrackInfo gets null and shows only the track's own title and
                            // description.
                            showTrackInfo(track, null);
                        }

                        public void onFailure(String reason) {
                            pendingTask = null;
                            pendingItem = null;
                            // Failure still opens the info dialog with the track's own data,
                            // posted through the handler.
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    showTrackInfo(track, null);
                                }
                            });
                        }
                    };
                    if (track.isAsset()) {
                        pendingTask = new AssetInfoTask(infoListener);
                        try {
                            String fileName = track.uri;
                            String audioFolder = playlist != null ? playlist.folder : null;
                            // An asset path gets the list folder as a prefix when there is one;
                            // for example, folder audio and URI ep1.mp3 open audio/ep1.mp3.
                            if (audioFolder != null && !"".equals(audioFolder)) {
                                audioFolder += "/";
                                audioFolder += fileName;
                                fileName = audioFolder;
                            }
                            AssetFileDescriptor afd = getAssets().openFd(fileName);
                            pendingTask.execute(afd);
                        } catch (IOException ioe) {
                            ioe.printStackTrace();
                            pendingTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        showTrackInfo(track, null);
                                    }
                                });
                            }
                        }
                    } else {
                        pendingTask = new RemoteInfoTask(infoListener);
                        pendingTask.execute(track.uri);
                    }
                }
            } else {
                // Nothing to fetch, so the progress dialog is removed in a posted runnable rather
                // than from inside its own preparation.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            pendingItem = null;
                            removeDialog(3);
                        }
                    });
                }
            }
        }
    }

    /**
     * Clears the pending task and item at once, then on the handler's thread closes the progress
     * dialog, fills the info fields and opens dialog 2. Null or empty info leaves
     * trackInfoShoutcast empty, which hides its section. Artist, album and year are always blank,
     * which hides those sections too.
     */
    private void showTrackInfo( final AudioItem track, final ShoutcastInfo info) {
        pendingTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    if (info == null || info == ShoutcastInfo.empty()) {
                        trackInfoTitle = track.title;
                        trackInfoShoutcast = "";
                    } else {
                        String lineSep = System.getProperty("line.separator");
                        // Example: track Morning Show with song Tune gives Morning Show, a blank
                        // line, then Tune. An empty song title leaves the track title alone.
                        trackInfoTitle = (info.getSongTitle().length() > 0 ? track.title + lineSep + lineSep + info.getSongTitle() : track.title);
                        trackInfoShoutcast =
                                getString((info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)) + lineSep +
                                getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + lineSep +
                                getString(R.string.metadata_peak_listeners, info.peakListeners) + lineSep +
                                getString(R.string.metadata_max_listeners, info.maxListeners) + lineSep +
                                getString(R.string.metadata_bitrate, info.bitrate);
                    }
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = track.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(track.uri);
                }
            });
        }
    }

    /**
     * Builds share text as "Title (Album, Artist, Date) URI", leaving out absent parts and the
     * parentheses when none exist. With no title only the URI is used. The result is wrapped in
     * the listening_to string, and is empty when there is neither a title nor a URI.
     */
    private String describeItem(AudioItem track) {
        String listeningTo = "";
        if (track != null && track.title != null && track.title.length() > 0) {
            String album = track.album;
            String artist = track.artist;
            String date = track.date;
            boolean hasAlbum = (album != null ? album.length() > 0 : false);
            boolean hasArtist = (artist != null ? artist.length() > 0 : false);
            boolean hasDate = (date != null ? date.length() > 0 : false);
            listeningTo = track.title;
            if (hasAlbum || hasArtist || hasDate) {
                listeningTo += " (";
                if (hasAlbum) {
                    listeningTo += album;
                    if (hasArtist) {
                        listeningTo += ", " + artist;
                    }
                    if (hasDate) {
                        // The date is parsed by DateParser and shown by DateUtils as an
                        // abbreviated date without a time.
                        listeningTo += ", " + DateUtils.formatDateTime(this, DateParser.parse(date).getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                    }
                } else if (hasArtist) {
                    listeningTo += artist;
                    if (hasDate) {
                        listeningTo += ", " + DateUtils.formatDateTime(this, DateParser.parse(date).getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                    }
                } else if (hasDate) {
                    listeningTo += DateUtils.formatDateTime(this, DateParser.parse(date).getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                }
                listeningTo += ")";
            }
            // The title part is never empty here, so a space always separates it from the URI.
            // Example: title Ep 1, artist Host and URI u give Ep 1 (Host) u before wrapping.
            if (listeningTo.length() > 0) {
                listeningTo += " ";
            }
            listeningTo += track.uri;
        } else if (track != null && track.uri != null && track.uri.length() > 0) {
            listeningTo = track.uri;
        }
        listeningTo = listeningTo.length() > 0 ? getString(R.string.listening_to, listeningTo) : "";
        return listeningTo;
    }


    /**
     * A value of -1 means no sound request is pending. Both fields are set and cleared together,
     * and they last across the permission and settings round trips but are not saved in instance
     * state.
     */
    private int pendingPermissionAction = -1;
    private int pendingTrackIndex = -1;

    // Hands the given playlist to the audio service, keeping the service's current track when it plays the same list.
    private void syncServicePlaylist(Playlist pl) {
        if (audioService != null && pl != null) {
            Playlist current = audioService.getPlaylist();
            if (current != null) {
                Playlist.isLoggingEnabled();
                // When the service holds another instance of the same list, its current track is
                // carried into pl. The service's index is kept if it still names the playing item;
                // otherwise the playing item is matched in pl, then its URI. Example: if the
                // service's index no longer names its playing item and pl holds that item at 2,
                // pl's index becomes 2.
                if (!current.equals(playlist)) {
                    // A different list in the service is left alone, and pl is not handed over.
                    if (!current.isSamePlaylist(pl)) {
                        return;
                    }
                    int index = current.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(current.getItem(index), audioService.getCurrentItem())) {
                        AudioItem track = audioService.getCurrentItem();
                        if (track != null) {
                            index = pl.indexOf(track);
                            if (index == -1) {
                                index = pl.indexOfUri(track.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index that is not valid for pl, including -1, leaves pl's current index
                    // unchanged.
                    if (pl.isValidIndex(index)) {
                        pl.setCurrentIndex(index);
                    }
                }
                // pl takes the service's playback state, which the context menu reads through
                // playlist.state.
                pl.state = audioService.getState();
            }
            audioService.setPlaylist(pl);
            audioService.playerType = 2;
        }
    }

    /**
     * Handles playlist manager results. LOADED and EXPANDED adopt the manager's list, the saved
     * repeat mode and the current shuffle mode, sync it with the service and redraw. LOADED also saves the
     * list back. EXPANDED does not, since expansion was asked to save. NOT_LOADED starts an
     * expansion.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev430593.app473830.Podcast20699.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the field is replaced, so it compares against the previous list.
                // It is true when the service has no list or plays that one.
                boolean needAudioSync = audioService != null && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSamePlaylist(playlist));
                RepeatMode repeatMode = getSavedRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();
                Playlist pl = Podcast20699_PlaylistManager.getCurrentPlaylist();
                if (pl != null) {
                    playlist = pl;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    // A loaded list is written back to the file right away.
                    savePlaylist();
                    if (needAudioSync) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
            } else if ("com.mivorio.dev430593.app473830.Podcast20699.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                refreshPlaylist();
            } else if ("com.mivorio.dev430593.app473830.Podcast20699.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean needAudioSync = audioService != null && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSamePlaylist(playlist));
                RepeatMode repeatMode = getSavedRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();
                final Playlist pl = Podcast20699_PlaylistManager.getCurrentPlaylist();
                if (pl != null) {
                    playlist = pl;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    if (needAudioSync) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
                // The spinner stops even when no list came back.
                stopRefreshProgress();
            } else if ("com.mivorio.dev430593.app473830.Podcast20699.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev430593.app473830.Podcast20699.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.mivorio.dev430593.app473830.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // valueOf throws for a status name that is not a PlaylistStatus constant. Only
                    // ERROR_EXPANDING is acted on, by stopping the spinner.
                    PlaylistStatus error = PlaylistStatus.valueOf(statusString);
                    switch (error) {
                        case ERROR_EXPANDING:
                            stopRefreshProgress();
                            break;
                    }
                }
            }
        }
    }

    @Override
	protected void onToolbarSwatchReady(int titleColor, int bodyColor) {
        if (titleColor != -1) {
            toolbarColor = titleColor;
		}
	}

    /**
     * Shared by setRepeatMode and created on first use.
     */
    private Toast toast = null;

}
