/*
 * Shows a podcast's episodes in a list and lets the user play, download, share or inspect each one
 * through two bound services, one for playback and one for the audio cache. The playlist is either
 * built straight from resource arrays or, when it is expandable, loaded or expanded by the
 * playlist manager service, whose broadcasts replace the shared playlist field, sync it with the
 * playback service and refresh the adapter. onStart binds both services and registers four local
 * receivers, and onStop saves state and undoes all of it. A pending auto-play track is used up
 * once, by whichever of the service connection or updateAdapter first finds both a playlist and a
 * bound service. Track info is fetched by background tasks whose callbacks fill the info fields
 * before the info dialog is shown.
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
 * Acts as its own listener for row clicks, row context menus and adapter events. Its inner
 * receivers and the static nested callbacks read and write the fields below directly, so those
 * fields are shared state between the UI thread code and the task callbacks.
 */
public class Podcast20865 extends MivorioActivity implements View.OnClickListener, ItemListeners.ItemClickListener,
		ItemListeners.ContextMenuListener, PlaylistAdapter.AdapterListener, PlaylistAdapter.AdapterCacheListener
{
	/**
	 * Static and not assigned anywhere in this class, so it keeps its default of false; while it
	 * is false, onCreateItemContextMenu adds neither download entry.
	 */
	private static boolean downloadsEnabled;
	
	/**
	 * Extra key for the optional track title that createPlayIntent adds only when the title is
	 * non-empty.
	 */
	private static final String TRACK_TITLE_KEY = "com.mivorio.dev430593.app473830.extra.TITLE";
	private static final String PLAYLIST_MANAGER_PREFIX_KEY = "com.mivorio.dev430593.app473830.extra.PLAYLIST_MANAGER_PREFIX";

	/**
	 * Dialog ids passed to showDialog; onCreateDialog builds each dialog once, and onPrepareDialog
	 * refills it on every show.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;
	
	/**
	 * Request code for the system write-settings screen; onActivityResult matches it to retry a
	 * pending ringtone request.
	 */
	private static final int REQUEST_WRITE_SETTINGS = 50;
	
	/**
	 * Static, so every instance of this activity shares one checker for isParentReachable.
	 */
	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
	
	private TextView trackTitleView = null;
	
	/**
	 * Together with cacheConnected, this stops onStart from binding a second time while a bind is
	 * still pending; onStop clears both.
	 */
	private boolean cacheStartRequested = false;
	private boolean cacheConnected = false;
	private AudioCacheService cacheService = null;
	/**
	 * Cleared when the cache service disconnects, so the adapter is never left holding a snapshot
	 * from a service that is gone.
	 */
	private CacheSnapshot cacheSnapshot = null;

	private View infoView;
	/**
	 * Scroll offset of the info dialog; onSaveInstanceState captures it and onPrepareDialog
	 * restores it after a rotation.
	 */
	int infoScrollY;
	
	/**
	 * Filled by showTrackInfo or by a nested callback just before showDialog(DIALOG_TRACK_INFO);
	 * onPrepareDialog reads them, and they survive rotation through the saved bundle.
	 */
	String infoTitle, infoAlbum, infoArtist, infoYear, infoShoutcast, infoDescription;
	/**
	 * Item whose info is being fetched. While it is non-null it is saved in the bundle, and
	 * onCreate then treats the activity as being inside track info.
	 */
	AudioItem pendingItem;
	/**
	 * Running info task, kept so that cancelling the progress dialog or onDestroy can cancel it.
	 */
	MetadataTask infoTask;
	/**
	 * Stream URL that last failed to give info; ShoutcastInfoCallback.onError writes it and
	 * isNewBadHtml compares against it to skip a repeat fetch.
	 */
	volatile String lastBadHtml;
	
	private boolean playlistExpandable;
	private boolean autoPlayFirst;
	private boolean retaining;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshItem;
	/**
	 * Set when a progress spinner is asked for before the refresh menu item exists;
	 * onCreateOptionsMenu starts the spinner once the item is there.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Keeps the refresh entry in the options menu; set when the playlist is expandable.
	 */
	private boolean needRefreshAction;

	boolean showingTrackInfo;
	private Playlist playlist;
	private SeekBar seekBar;
	private TextView currentTimeText;
	private Toast toast = null;
	private int statusFlags = -536870913;
	private int statusMask = -536870913;
	private int toolbarSwatch;
	private String statusText;
	/**
	 * Stays -1 unless set elsewhere; share falls back to the name ActivityIdResolver gives for
	 * this id.
	 */
	int podcastId = -1;
	/**
	 * Both pending fields use -1 for "no request". They carry a ringtone type and track index
	 * across the permission dialogs and system screens until a result callback consumes them.
	 */
	private int pendingPermission = -1;
	private int pendingTrack = -1;
	/**
	 * Refreshed from preferences on each onStart.
	 */
	private PlayerType playMode = PlayerType.STREAM;
	/**
	 * Same pairing as the cache flags: connected and bind-requested are both cleared in onStop,
	 * and unbindService runs if either is set.
	 */
	private boolean audioConnected = false;
	private boolean audioStartRequested = false;
	private AudioService audioService;
	
	/**
	 * These flags all default to false and gate the ringtone, notification, alarm and share
	 * entries in the context menu.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareEnabled = false;
	private boolean shareInActionBar = false;
	
	private AudioCacheServiceReceiver cacheReceiver;
	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager broadcastManager;
	private boolean blinkOn = false;
	private CacheRefreshTask cacheRefreshTask;
	/**
	 * Created on the thread that builds the activity, so runnables posted to it run there; the
	 * info dialog code relies on this.
	 */
	private final Handler handler = new Handler();
	private int rotation = -1;
	/**
	 * Track index from the launching intent, read only on a fresh start; -1 means nothing to
	 * auto-play.
	 */
	private int autoPlayTrack = -1;
	
	/**
	 * Each run flips the current-time label between visible and invisible, so successive ticks
	 * make it blink; nothing happens until that label has been found.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
	{
		@Override
		public void run()
		{
			if (currentTimeText != null)
			{
				if (blinkOn)
				{
					currentTimeText.setVisibility(View.VISIBLE);
				}
				else
				{
					currentTimeText.setVisibility(View.INVISIBLE);
				}
				
				blinkOn = !blinkOn;
			}
		}
	});

	/**
	 * Wraps the play intent for the cache service to fire after a download. Callers pass a fresh
	 * RequestCodes.next() value, so two pending play intents do not collapse into one.
	 */
	static PendingIntent createPendingPlayIntent(Context context, Playlist list, int trackIndex, String trackTitle,
			int requestCode)
	{
		Intent i = createPlayIntent(context, list, trackIndex, trackTitle);
		
		return PendingIntent.getService(context, requestCode, i, 0);
	}
	
	/**
	 * Builds a PLAY intent for AudioService with the track index, the player type and the playlist
	 * id and manager prefix when present. It also nests a pending LOAD intent for the saved
	 * playlist JSON, so the service can reload the list when this activity is not running.
	 */
	private static Intent createPlayIntent(Context context, Playlist list, int trackIndex, String trackTitle)
	{
		Intent i = new Intent("com.mivorio.dev430593.app473830.audio.action.PLAY", null, context, AudioService.class);
		
		i.putExtra("com.mivorio.dev430593.app473830.extra.TRACK_INDEX", trackIndex);
		// Player type 2 is the value this class sets on the service on every path.
		i.putExtra("com.mivorio.dev430593.app473830.extra.PLAYER_TYPE", 2);
		if (list != null)
		{
			i.putExtra("com.mivorio.dev430593.app473830.extra.PLAYLIST_ID", list.id);
		}
		i.putExtra(PLAYLIST_MANAGER_PREFIX_KEY, Podcast20865_PlaylistManager.getPrefix());
		
		if ((trackTitle != null) && (!trackTitle.isEmpty()))
		{
			i.putExtra(TRACK_TITLE_KEY, trackTitle);
		}
		
		// The nested load intent gets its own request code, separate from the outer pending
		// intent.
		Intent loadIntent = Podcast20865_PlaylistManager.createLoadIntent(context, "Podcast20865_playlist.json");
		i.putExtra("com.mivorio.dev430593.app473830.extra.PLAYLIST_LOAD_INTENT",
				PendingIntent.getService(context, RequestCodes.next(), loadIntent, 0));
		
		return i;
	}

	/**
	 * Links the bound playback service to this activity's playlist, restarts the cache refresh and
	 * consumes any pending auto-play.
	 */
	private ServiceConnection audioConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder)
		{
			// The binder carries a reference to the service; the null check below covers a
			// reference that yields nothing.
			audioService = (AudioService)((ServiceBinder)binder).serviceReference.get();
			audioConnected = true;
			
			if ((playlist != null) && (audioService != null))
			{
				Playlist audioList = audioService.getPlaylist();
				
				// If the service has no tracks, it adopts this activity's playlist. If it already
				// holds a different, non-empty list, that list is left alone so another playlist's
				// playback is not replaced.
				if ((audioList == null) || (audioList.size() == 0))
				{
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
					audioService.setActive(true);
				}
				else
				{
					// When the service holds the same playlist, this activity adopts the service's
					// instance so the rows show its live current index and state.
					final boolean samePlaylist = (playlist.isSamePlaylist(audioList));
					
					if (samePlaylist)
					{
						playlist = audioList;
						
						audioService.playerType = 2;
						audioService.setActive(true);
						
						PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
						
						if (adapter != null)
						{
							adapter.setPlaylist(audioList);
						}
					}
				}
				
				// Any earlier refresh is cancelled first, so only one task reconciles the cache at
				// a time.
				if (cacheRefreshTask != null)
				{
					cacheRefreshTask.cancel(true);
				}
				cacheRefreshTask = new CacheRefreshTask();
				if (cacheRefreshTask != null)
				{
					cacheRefreshTask.execute();
				}

				// A pending autoplay runs once and is then cleared, so a later reconnect does not
				// restart the track. Ongoing playback is not interrupted.
				boolean canAutoPlay = audioService.isStopped()
					|| (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()));
				// For example, with autoPlayTrack 3 and the service stopped, track 3 plays and the
				// field goes back to -1; if the service is busy with this playlist, the field is
				// still cleared without playing.
				if (autoPlayTrack >= 0)
				{
					if (canAutoPlay)
					{
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
					autoPlayFirst = false;
				}
				else if (autoPlayFirst)
				{
					if (canAutoPlay)
					{
						playTrack(0);
					}
					autoPlayFirst = false;
				}
			}

			// Recomputes the menu so onPrepareOptionsMenu can show or hide go-to-current-track for
			// the new service state.
			supportInvalidateOptionsMenu();
		}

		@Override
		public void onServiceDisconnected(ComponentName className)
		{
			// Only the flag is cleared; audioService keeps its last reference until onDestroy.
			audioConnected = false;
		}
	};
	
	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}
	
	@Override
	protected boolean isParentReachable()
	{
		// The shared checker decides reachability using this activity and the key "material".
		return parentChecker.isReachable(this, "material");
	}
	
	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Podcast";
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Podcast20865_activity_title);
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}
	
	/**
	 * Builds the text "title (artist, album, date) uri" and leaves out missing parts. For example,
	 * title "Ep 1", artist "Ann" and album "Show" give "Ep 1 (Ann, Show) " followed by the URI.
	 * Without a title only the URI is used; a null track gives an empty description. A non-empty
	 * result is wrapped in listening_to, and an empty one stays empty.
	 */
	private String getTrackDescription(AudioItem track)
	{
		String desc = "";
		
		if (track != null)
		{
			String title = track.title;
			
			if ((title != null) && (title.length() > 0))
			{
				desc = title;
				
				String artist = track.artist;
				String album = track.album;
				String dateText = track.date;
				
				boolean hasArtist = ((artist != null) && (artist.length() > 0));
				boolean hasAlbum = ((album != null) && (album.length() > 0));
				boolean hasDate = ((dateText != null) && (dateText.length() > 0));
				
				// With only a date, for example title "Ep 1" and no artist or album, the result is
				// "Ep 1 (" followed by the formatted short date and ")".
				if (hasArtist || hasAlbum || hasDate)
				{
					desc = desc + " (";
					
					if (hasArtist)
					{
						desc = desc + artist;
						if (hasAlbum)
						{
							desc = desc + ", " + album;
						}
						if (hasDate)
						{
							// Each branch parses the stored date text and formats it as an
							// abbreviated date in the device's locale.
							Date d = DateParser.parse(dateText);
							
							desc = desc + ", " + DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
						}
					}
					else if (hasAlbum)
					{
						desc = desc + album;
						if (hasDate)
						{
							Date d = DateParser.parse(dateText);
							
							desc = desc + ", " + DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
						}
					}
					else if (hasDate)
					{
						Date d = DateParser.parse(dateText);

						desc = desc + DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
					}
				
					desc = desc + ")";
				}
				
				// Puts a space between the title block and the URI that follows.
				if (desc.length() > 0)
				{
					desc = desc + " ";
				}
				
				desc = desc + track.uri;
			}
			else
			{
				String uri = track.uri;
				
				if ((uri != null) && (uri.length() > 0))
				{
					desc = track.uri;
				}
			}
		}
		
		return desc.length() > 0 ? getString(R.string.listening_to, desc) : "";
	}
	
	/**
	 * Points the bound cache service at its files, hands it to the adapter and starts a refresh
	 * that reconciles cache entries with the playlist.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder)
		{
			cacheService = (AudioCacheService)((ServiceBinder)binder).serviceReference.get();
			cacheConnected = true;
			
			// The shared cache file is selected first and this podcast's own cache file is
			// preloaded next; a LOADED broadcast for either name later restarts the refresh task.
			cacheService.selectFile("audio_cache.dat");
			cacheService.preload("Podcast20865_cache.dat");
			// Marks the playback service active again only when it is still holding this
			// activity's playlist.
			if ((audioService != null) && (playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist())))
			{
				audioService.setActive(true);
			}
			
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			
			if (adapter != null)
			{
				adapter.setCache(cacheService);
			}
			
			if (cacheRefreshTask != null)
			{
				cacheRefreshTask.cancel(true);
			}
			cacheRefreshTask = new CacheRefreshTask();
			if (cacheRefreshTask != null)
			{
				cacheRefreshTask.execute();
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName className)
		{
			// Drops the snapshot and detaches the adapter's cache so rows stop showing cache state
			// from a service that is gone.
			cacheConnected = false;
			cacheSnapshot = null;
			
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			
			if (adapter != null)
			{
				adapter.setCache((CacheSnapshot)null);
			}
		}
	};

	/**
	 * True when the bound service holds the same playlist as this activity, whether it is playing,
	 * paused or stopped.
	 */
	private boolean isPlayingPlaylist()
	{
		return ((audioService != null) && (playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist())));
	}
	
	/**
	 * Before Android 6.0 (API 23) writing system settings needs no runtime grant, so the method
	 * returns true; from 6.0 on, Settings.System.canWrite decides.
	 */
	private boolean canWriteSettings()
	{
		boolean ret = true;
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			ret = Settings.System.canWrite(this);
		}
		
		return ret;
	}
	
	/**
	 * Stores the request, then asks the user to open the system write-settings screen for this
	 * package. The result comes back in onActivityResult under REQUEST_WRITE_SETTINGS, and
	 * declining or cancelling the dialog clears both pending values.
	 */
	private void requestWriteSettings(final int requestCode, final int trackIndex)
	{
		pendingPermission = requestCode;
		pendingTrack = trackIndex;
		
		final DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				switch (which)
				{
					case DialogInterface.BUTTON_POSITIVE:
					{
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.mivorio.dev430593.app473830"));
						
						startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
					}
					break;
					
					case DialogInterface.BUTTON_NEGATIVE:
					{
						pendingPermission = -1;
						pendingTrack = -1;
					}
					break;
					
					default:
					{
						pendingPermission = -1;
						pendingTrack = -1;
					}
					break;
				}
			}
		};
		
		final DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface dialog)
			{
				pendingPermission = -1;
				pendingTrack = -1;
			}
		};

		String msg = getString(R.string.write_settings_permission_request);
		showPermissionDialog(msg, clickListener, cancelListener);
	}

	/**
	 * True only when the external storage state is exactly MEDIA_MOUNTED; a read-only mount counts
	 * as not mounted.
	 */
	private static boolean isExternalStorageMounted()
	{
		boolean ret = false;

		String state = Environment.getExternalStorageState();
		
		if (Environment.MEDIA_MOUNTED.equals(state))
		{
			ret = true;
		}

		return ret;
	}

	/**
	 * Gives the label for a RingtoneManager type, used in error toasts; any other type throws
	 * IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int type)
	{
		int nameId;
		
		switch (type)
		{
			case RingtoneManager.TYPE_RINGTONE:
				nameId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				nameId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				nameId = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		
		return getString(nameId);
	}

	/**
	 * Assumes telephony when there is no TelephonyManager at all, and reports none only when the
	 * phone type is PHONE_TYPE_NONE.
	 */
	private boolean hasTelephony()
	{
		boolean ret = true;
		
		TelephonyManager tm = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);

		if (tm != null)
		{
			if (tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)
			{
				ret = false;
			}
		}
		
		return ret;
	}
	
	/**
	 * Checks in order: storage mounted, a playlist, a valid item, not a live stream, and for a
	 * ringtone a device with telephony. Each failure shows its own toast. When all pass,
	 * SetRingtoneService gets the item, the playlist folder and the type.
	 */
	private void setRingtone(int trackIndex, int type)
	{
		if (!isExternalStorageMounted())
		{
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
		}
		else
		{
			if (playlist != null)
			{
				AudioItem item = (playlist.isValidIndex(trackIndex)) ? playlist.getItem(trackIndex) : null;
				
				if (item != null)
				{
					if (item.type.isLiveStream())
					{
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)),
								Toast.LENGTH_LONG).show();
					}
					else if (!hasTelephony() && (type == RingtoneManager.TYPE_RINGTONE))
					{
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					}
					else
					{
						final Intent i = new Intent(this, SetRingtoneService.class);
						i.putExtra("com.mivorio.dev430593.app473830.SetRingtoneService.AUDIO_ITEM", item);
						i.putExtra("com.mivorio.dev430593.app473830.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						i.putExtra("com.mivorio.dev430593.app473830.SetRingtoneService.RINGTONE_TYPE", type);
						startService(i);
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
	}

	/**
	 * Runs the storage-permission step for a ringtone request. The type, 1, 2 or 3, doubles as the
	 * permission request code, so onRequestPermissionsResult can tell which sound was meant. When
	 * permission is already granted it sets the sound at once and clears the pending values.
	 */
	private void setRingtoneWithPermission(final int type, final int trackIndex)
	{
		pendingPermission = type;
		pendingTrack = trackIndex;
		
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
				PackageManager.PERMISSION_GRANTED)
		{
			// When the system says a rationale is due, the explanation dialog runs first, and only
			// its OK button asks for the permission.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				final DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
							case DialogInterface.BUTTON_POSITIVE:
							{
								// pendingPermission still holds the type at this point, so the
								// request code is that type.
								ActivityCompat.requestPermissions(Podcast20865.this,
									new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
									pendingPermission);
							}
							break;
							
							case DialogInterface.BUTTON_NEGATIVE:
							{
								pendingPermission = -1;
								pendingTrack = -1;
							}
							break;
							
							default:
							{
								pendingPermission = -1;
								pendingTrack = -1;
							}
							break;
						}
					}
				};
				
				final DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						pendingPermission = -1;
						pendingTrack = -1;
					}
				};

				String msg = getString(R.string.file_save_permission_request);
				showPermissionDialog(msg, clickListener, cancelListener);
			}
			else
			{
				// No rationale is needed, so the request goes straight to the system using the
				// type as its code.
				ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
					type);
			}
		}
		else
		{
			// request codes 1, 2 and 3 map to ringtone, notification and alarm
			switch (type)
			{
				case 1:
					setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				
				case 2:
					setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
					
				case 3:
					setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
			}

			// The immediate path is finished, so the pending values are cleared here; the request
			// paths above clear them in onRequestPermissionsResult instead.
			pendingPermission = -1;
			pendingTrack = -1;
		}
	}
	
	private static String getEventName()
	{
		// Always yields "podcast_event".
		return ("Podcast".toLowerCase() + "_event");
	}

	/**
	 * The mode setRepeatMode stored under REPEAT_MODE; OFF when none is stored.
	 */
	private Playlist.RepeatMode getSavedRepeatMode()
	{
		String name = getSharedPreferences("com.mivorio.dev430593.app473830.SoundBoardActivity", MODE_PRIVATE).getString("REPEAT_MODE", null);
		// Enum valueOf throws IllegalArgumentException if the stored text is not the name of a
		// RepeatMode constant.
		return (name != null) ? Playlist.RepeatMode.valueOf(name) : Playlist.RepeatMode.OFF;
	}

	/**
	 * Takes the shuffle mode from this activity's playlist, then from the service, and falls back
	 * to SEQUENTIAL only when neither exists; a playlist whose mode is null gives null.
	 */
	private Playlist.ShuffleMode getShuffleMode()
	{
		Playlist.ShuffleMode ret = null;
		
		if (ret == null)
		{
			if (playlist != null)
			{
				ret = playlist.shuffleMode;
			}
			else if (audioService != null)
			{
				ret = audioService.getShuffleMode();
			}
			else
			{
				ret = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		
		return ret;
	}
	
	/**
	 * Applies the mode to both the service and the playlist, then stores its name under
	 * REPEAT_MODE in the same preferences file that getSavedRepeatMode reads. Loaded or expanded
	 * playlists therefore pick it up again.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String msg)
	{
		if (audioService != null)
		{
			audioService.setRepeatMode(repeatMode);
		}
		
		if (playlist != null)
		{
			playlist.repeatMode = repeatMode;
		}
		
		SharedPreferences state;
		state = this.getSharedPreferences("com.mivorio.dev430593.app473830.SoundBoardActivity", MODE_PRIVATE);
		if (state != null)
		{
			SharedPreferences.Editor prefsEdit = state.edit();
			
			if (prefsEdit != null)
			{
				prefsEdit.putString("REPEAT_MODE", repeatMode.name());
				// commit writes synchronously, so the value is on disk before a playlist broadcast
				// can read it back.
				prefsEdit.commit();
			}
		}
		
		if (msg != null && msg.length() > 0)
		{
			if (msg != null && msg.length() > 0)
			{
				// One Toast is reused, so quick taps on the repeat indicator replace the text
				// instead of queueing several toasts.
				if (toast == null)
				{
					toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
				}
				
				if (toast != null)
				{
					toast.setText(msg);
					toast.show();
				}
			}
		}
	}

	/**
	 * statusText is kept even when the view is missing, because onSaveInstanceState stores it and
	 * onCreate reapplies it.
	 */
	private void setTrackTitle(String title)
	{
		statusText = title;
		
		if (trackTitleView == null)
		{
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		
		if (trackTitleView != null)
		{
			trackTitleView.setText(title);
		}
	}
	
	/**
	 * Makes the index current in the playlist, looks the item up through the adapter and asks the
	 * service to play it. Nothing is sent when there is no adapter item or no bound service. A
	 * saved cache progress of at least 0 goes along as SEEK_TO, so progress 45000 resumes there
	 * and -1 adds no extra.
	 */
	private void playTrack(int index)
	{
		if (playlist != null)
		{
			playlist.setCurrentIndex(index);
		}
		
		AudioItem currentTrack = null;
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		
		if (adapter != null)
		{
			currentTrack = adapter.getItem(index);
		}
		
		if (currentTrack != null)
		{
			if (audioService != null)
			{
				audioService.setPlaylist(playlist);
				audioService.playerType = 2;
				audioService.setActive(true);

				Intent i = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				i.putExtra("com.mivorio.dev430593.app473830.extra.TRACK_INDEX", index);
				if (cacheService != null)
				{
					int progress = cacheService.getProgress(currentTrack.uri);
					
					if (progress >= 0)
					{
						i.putExtra("com.mivorio.dev430593.app473830.extra.SEEK_TO", progress);
					}
				}
				startService(i);

				// Forces setTrackTitle to look the title view up again on its next call.
				trackTitleView = null;
				
				if (!audioConnected)
				{
					audioStartRequested = true;
					// Binds with the same play intent when not yet connected; audioStartRequested
					// makes onStop unbind it later.
					bindService(i, audioConnection, BIND_AUTO_CREATE);
				}
			}
		}
	}
	
	/**
	 * Both buttons share one click listener, which tells them apart by the which argument;
	 * dismissing the dialog goes to the cancel listener.
	 */
	private void showPermissionDialog(String msg, DialogInterface.OnClickListener clickListener,
			DialogInterface.OnCancelListener cancelListener)
	{
		new android.support.v7.app.AlertDialog.Builder(this)
			.setMessage(msg)
			.setPositiveButton(android.R.string.ok, clickListener)
			.setNegativeButton(android.R.string.cancel, clickListener)
			.setOnCancelListener(cancelListener)
			.create()
			.show();
	}

	/**
	 * Copies the service position to the seek bar and time label. A position of -1 shows "0:00".
	 * The runnable posts itself again after 1000 ms only while the service is playing, so it stops
	 * on its own at pause or stop.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			if (audioService != null)
			{
				if (seekBar != null)
				{
					int seekPosition = audioService.getPosition();

					if (seekPosition != -1)
					{
						seekBar.setProgress(seekPosition);
						if (currentTimeText == null)
						{
							currentTimeText = (TextView)findViewById(R.id.time_current);
						}
						if (currentTimeText != null)
						{
							currentTimeText.setText(TimeFormatter.formatTime(seekPosition));
						}
					}
					else
					{
						seekBar.setProgress(seekPosition);
						if (currentTimeText == null)
						{
							currentTimeText = (TextView)findViewById(R.id.time_current);
						}
						if (currentTimeText != null)
						{
							currentTimeText.setText("0:00");
						}
					}

					if (audioService.isPlaying())
					{
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// The base class is expected to have set the content view by this point, because the
		// recycler view is looked up right after.
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		super.setToolbarTitle(R.string.Podcast20865_activity_title);
		
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		boolean inTrackInfo = false;
	
		// Restores the info dialog fields, the progress flags and the status text after a
		// configuration change; a saved pendingItem marks that info was being fetched.
		if (savedInstanceState != null)
		{
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo", false);
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			
			pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null)
			{
				inTrackInfo = true;
			}
		
			infoTitle = savedInstanceState.getString("TrackInfoTitle");
			infoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			infoArtist = savedInstanceState.getString("TrackInfoArtist");
			infoYear = savedInstanceState.getString("TrackInfoYear");
			infoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			infoDescription = savedInstanceState.getString("TrackInfoDescription");
			infoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
			{
				setTrackTitle(statusText);
			}
			
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}	
		
		final Intent startIntent = getIntent();
		// Auto-play is read only on a fresh start, so a rotation does not start the track again.
		if ((startIntent != null) && (savedInstanceState == null))
		{
			autoPlayTrack = startIntent.getIntExtra("AutoPlayTrack", -1);
			startIntent.getBooleanExtra("fromNotification", false);
		}
		
		autoPlayFirst = false;

		// When the manager service is not already loading or expanding, an expandable playlist is
		// requested from it; otherwise the playlist is built here from resource arrays.
		if (!Podcast20865_PlaylistManager.isLoadingOrExpanding(this))
		{
			playlistExpandable = Playlist.isExpandable(this, R.array.Podcast20865_track_types, R.array.Podcast20865_track_files);
			
			if (playlistExpandable)
			{
				long maxAge;
				
				// maxAge goes to the manager as MAX_AGE_MILLISECS: 0 while track info is shown or
				// being fetched, otherwise one day, 86,400,000 ms.
				if (showingTrackInfo || inTrackInfo)
				{
					maxAge = 0;
				}
				else
				{
					maxAge = DateUtils.DAY_IN_MILLIS;
				}
				
				needRefreshAction = true;
				
				loadPlaylist(maxAge);
			}
			else
			{
				// A non-expandable playlist comes straight from the track resource arrays, with
				// repeat OFF and the current shuffle mode, and is shown at once.
				final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.name = "Podcast20865/podcast_playlist_5";
				final Playlist.PlaylistExpander resourceExpander = expander.addTracks(this, R.array.Podcast20865_track_files,
						R.array.Podcast20865_track_titles, R.array.Podcast20865_track_descriptions,
						R.array.Podcast20865_track_types);
				resourceExpander.source = Playlist.PlaylistSource.MANUAL;
				resourceExpander.shuffleMode = getShuffleMode();
				resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
				resourceExpander.detailActivityClassName = "com.mivorio.dev430593.app473830.Podcast20865_Episode";
				playlist = resourceExpander.build();
				updateAdapter();
			}
		}
		else
		{
			// The manager is already busy, so its broadcast will deliver the playlist; here only
			// the refresh flags are set up on a fresh start, plus a spinner while it expands.
			if (savedInstanceState == null)
			{
				playlistExpandable = Playlist.isExpandable(this, R.array.Podcast20865_track_types, R.array.Podcast20865_track_files);
				
				needRefreshAction = playlistExpandable;
			}
			
			if (Podcast20865_PlaylistManager.isExpanding(this))
			{
				startProgress();
			}
		}
		
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		AdLoader.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
		
		WindowManager wm = (WindowManager)getSystemService(WINDOW_SERVICE);
		
		Display display = wm.getDefaultDisplay();
		
		if (display != null)
		{
			// The display rotation is kept for later comparison; it is only read when a display is
			// available.
			rotation = display.getRotation();
		}
	}
	
	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		
		AdLoader.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}
	
	// Entry point for the track info callbacks
	static void deliverTrackInfo(Podcast20865 activity, AudioItem item, ShoutcastInfo shoutcastInfo)
	{
		activity.showTrackInfo(item, shoutcastInfo);
	}
	
	/**
	 * Clears the task and pending item at once, then posts the dialog work to the handler. When
	 * stream info has a song title, the dialog title becomes the item title, two line separators
	 * and the song, for example "Station", a blank line, then "Song".
	 */
	private void showTrackInfo(final AudioItem item, final ShoutcastInfo shoutcastInfo)
	{
		infoTask = null;
		pendingItem = null;
		
		if (handler != null)
		{
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					removeDialog(DIALOG_GETTING_TRACK_INFO);
					
					String shoutcastText;
					// The empty-info object is compared by reference, so only
					// ShoutcastInfo.empty() itself counts as "no stream info".
					if ((shoutcastInfo != null) && (shoutcastInfo != ShoutcastInfo.empty()))
					{
						String sep = System.getProperty("line.separator");
						if (shoutcastInfo.getSongTitle().length() > 0)
						{
							infoTitle = item.title + sep + sep + shoutcastInfo.getSongTitle();
						}
						else
						{
							infoTitle = item.title;
						}
						// Stream text is the online or offline status followed by one line each
						// for current and unique listeners, peak, maximum and bitrate.
						shoutcastText =
							((shoutcastInfo.status != 0) ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) +
							sep +
							getString(R.string.metadata_current_listeners, shoutcastInfo.currentListeners, shoutcastInfo.uniqueListeners) + sep +
							getString(R.string.metadata_peak_listeners, shoutcastInfo.peakListeners) + sep +
							getString(R.string.metadata_max_listeners, shoutcastInfo.maxListeners) + sep +
							getString(R.string.metadata_bitrate, shoutcastInfo.bitrate);
					}
					else
					{
						infoTitle = item.title;
						shoutcastText = "";
					}
					infoShoutcast = shoutcastText;
					infoArtist = "";
					infoAlbum = "";
					infoYear = "";
					infoDescription = item.description;

					infoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					
					isNewBadHtml(item.uri);
				}
			});
		}
	}

	/**
	 * True only for a non-null URL that differs from the last URL that failed; for example,
	 * lastBadHtml "u1" and uri "u1" gives false, so onPrepareDialog shows empty info instead of
	 * fetching again.
	 */
	private boolean isNewBadHtml(final String uri)
	{
		boolean isNew;
		
		if (uri != null)
		{
			isNew = (!uri.equals(lastBadHtml));
		}
		else
		{
			isNew = false;
		}
		
		return isNew;
	}
	
	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}
	
	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}
	
	/**
	 * The share entry moves into the action bar only when shareInActionBar is set, and is removed
	 * otherwise. The refresh entry is kept only when needRefreshAction is set, and is stored so
	 * startProgress and stopProgress can expand or collapse its action view.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_list_options_menu, menu);
		
		if (shareInActionBar)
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
			menu.removeItem(R.id.share);
		}
		
		if (needRefreshAction)
		{
			refreshItem = menu.findItem(R.id.refresh);
			// A spinner that was asked for before the menu existed starts now that refreshItem is
			// available.
			if (startProgressWhenReady)
			{
				startProgress();
			}
		}
		else
		{
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		
		return super.onCreateOptionsMenu(inflater, menu, true);
	}
	
	/**
	 * Builds each dialog once per id. The info dialog keeps its inflated view in infoView for
	 * onPrepareDialog and onSaveInstanceState. The progress dialog cancels the running info task
	 * on back or outside touch.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog;
		
		switch (id)
		{
			case DIALOG_TRACK_INFO:
			{
				LayoutInflater factory = LayoutInflater.from(this);
				infoView = factory.inflate(R.layout.audio_track_info, null);
				
				dialog = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(infoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							// OK and cancel both clear showingTrackInfo, so the dialog is not
							// rebuilt with old data after a later rotation.
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel(DialogInterface dialog)
						{
							showingTrackInfo = false;
						}
					})
					.create();
			}
			break;
			
			case DIALOG_GETTING_TRACK_INFO:
			{
				ProgressDialog d = new ProgressDialog(this);

				d.setMessage(getString(R.string.getting_track_info));
		        d.setIndeterminate(true);
		        d.setOnCancelListener(new DialogInterface.OnCancelListener()
		        {
		        	@Override
		        	public void onCancel(DialogInterface dialog)
		        	{
		        		// Cancelling stops the task and clears the pending item, so
		        		// onSaveInstanceState no longer stores it.
		        		if (infoTask != null)
		        		{
		        			infoTask.cancel(true);
		        			infoTask = null;

		        			pendingItem = null;

		        			removeDialog(DIALOG_GETTING_TRACK_INFO);
		        		}
		        	}
		        });
				
				dialog = d;
			}
			break;
			
			default:
			{
				dialog = super.onCreateDialog(id);
			}
			break;
		}
		
		return dialog;
	}

	/**
	 * The info case fills each section and hides its heading, separator and text when the value is
	 * empty. The progress case starts the fetch that matches the pending item's kind.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		
		switch (id)
		{
			case DIALOG_TRACK_INFO:
			{
				if (showingTrackInfo && (infoView != null))
				{
					TextView titleBox = (TextView)infoView.findViewById(R.id.title_text);
					if (titleBox != null)
					{
						String title = infoTitle;
						if ((title != null) && (title.length() > 0))
						{
							titleBox.setText(title);
						}
						else
						{
							// An empty or null title shows the no-title text instead.
							titleBox.setText(getString(R.string.track_has_no_title));
						}
					}

					View artistLabel = infoView.findViewById(R.id.artist_heading);
					View artistSeparator = infoView.findViewById(R.id.artist_line);
					TextView artistBox = (TextView)infoView.findViewById(R.id.artist_text);
					if ((infoArtist != null) && (infoArtist.length() > 0))
					{
						if (artistLabel != null)
						{
							artistLabel.setVisibility(View.VISIBLE);
						}
						if (artistSeparator != null)
						{
							artistSeparator.setVisibility(View.VISIBLE);
						}
						if (artistBox != null)
						{
							artistBox.setText(infoArtist);
							artistBox.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (artistLabel != null)
						{
							artistLabel.setVisibility(View.GONE);
						}
						if (artistSeparator != null)
						{
							artistSeparator.setVisibility(View.GONE);
						}
						if (artistBox != null)
						{
							artistBox.setVisibility(View.GONE);
						}
					}

					View albumLabel = infoView.findViewById(R.id.album_heading);
					View albumSeparator = infoView.findViewById(R.id.album_line);
					TextView albumBox = (TextView)infoView.findViewById(R.id.album_text);
					if ((infoAlbum != null) && (infoAlbum.length() > 0))
					{
						if (albumLabel != null)
						{
							albumLabel.setVisibility(View.VISIBLE);
						}
						if (albumSeparator != null)
						{
							albumSeparator.setVisibility(View.VISIBLE);
						}
						if (albumBox != null)
						{
							albumBox.setText(infoAlbum);
							albumBox.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (albumLabel != null)
						{
							albumLabel.setVisibility(View.GONE);
						}
						if (albumSeparator != null)
						{
							albumSeparator.setVisibility(View.GONE);
						}
						if (albumBox != null)
						{
							albumBox.setVisibility(View.GONE);
						}
					}

					View yearLabel = infoView.findViewById(R.id.year_heading);
					View yearSeparator = infoView.findViewById(R.id.year_line);
					TextView yearBox = (TextView)infoView.findViewById(R.id.year_text);
					if ((infoYear != null) && (infoYear.length() > 0))
					{
						if (yearLabel != null)
						{
							yearLabel.setVisibility(View.VISIBLE);
						}
						if (yearSeparator != null)
						{
							yearSeparator.setVisibility(View.VISIBLE);
						}
						if (yearBox != null)
						{
							yearBox.setText(infoYear);
							yearBox.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (yearLabel != null)
						{
							yearLabel.setVisibility(View.GONE);
						}
						if (yearSeparator != null)
						{
							yearSeparator.setVisibility(View.GONE);
						}
						if (yearBox != null)
						{
							yearBox.setVisibility(View.GONE);
						}
					}
					
					View shoutcastLabel = infoView.findViewById(R.id.shoutcast_heading);
					View shoutcastSeparator = infoView.findViewById(R.id.shoutcast_line);
					TextView shoutcastBox = (TextView)infoView.findViewById(R.id.shoutcast_text);
					if ((infoShoutcast != null) && (infoShoutcast.length() > 0))
					{
						if (shoutcastLabel != null)
						{
							shoutcastLabel.setVisibility(View.VISIBLE);
						}
						if (shoutcastSeparator != null)
						{
							shoutcastSeparator.setVisibility(View.VISIBLE);
						}
						if (shoutcastBox != null)
						{
							shoutcastBox.setText(infoShoutcast);
							shoutcastBox.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (shoutcastLabel != null)
						{
							shoutcastLabel.setVisibility(View.GONE);
						}
						if (shoutcastSeparator != null)
						{
							shoutcastSeparator.setVisibility(View.GONE);
						}
						if (shoutcastBox != null)
						{
							shoutcastBox.setVisibility(View.GONE);
						}
					}
					
					View descriptionLabel = infoView.findViewById(R.id.description_heading);
					View descriptionSeparator = infoView.findViewById(R.id.description_line);
					TextView descriptionBox = (TextView)infoView.findViewById(R.id.description_text);
					if ((infoDescription != null) && (infoDescription.length() > 0))
					{
						if (descriptionLabel != null)
						{
							descriptionLabel.setVisibility(View.VISIBLE);
						}
						if (descriptionSeparator != null)
						{
							descriptionSeparator.setVisibility(View.VISIBLE);
						}
						if (descriptionBox != null)
						{
							descriptionBox.setText(infoDescription);
							descriptionBox.setVisibility(View.VISIBLE);
						}
						else
						{
							// The method returns early when the description view is missing or the
							// description is empty, so the scroll position is restored only when a
							// description is shown.
							return;
						}
					}
					else
					{
						if (descriptionLabel != null)
						{
							descriptionLabel.setVisibility(View.GONE);
						}
						if (descriptionSeparator != null)
						{
							descriptionSeparator.setVisibility(View.GONE);
						}
						if (descriptionBox != null)
						{
							descriptionBox.setVisibility(View.GONE);
						}
						return;
					}
					
					final ScrollView scrollView = (ScrollView)infoView.findViewById(R.id.scrollview);
					if (scrollView != null)
					{
						// The scroll is posted so it runs after the dialog has laid out its
						// content; scrolling sooner could be clamped to zero.
						scrollView.post(new Runnable()
						{
							@Override
							public void run()
							{
								scrollView.scrollTo(0, infoScrollY);
							}
						});
					}
				}
			}
			break;
			
			case DIALOG_GETTING_TRACK_INFO:
			{
				AudioItem track = pendingItem;
				
				if (track != null)
				{
					// Live streams get stream info unless their URL is the last one that failed,
					// in which case the dialog opens with no stream section.
					if (track.type.isLiveStream())
					{
						if (isNewBadHtml(track.uri))
						{
							pendingItem = track;
							ShoutcastInfoCallback callback = new ShoutcastInfoCallback(this, track);
							StreamInfoTask task = new StreamInfoTask(callback);
							infoTask = task;
							task.execute(new String[] { track.uri });
							return;
						}
						
						showTrackInfo(track, ShoutcastInfo.empty());
						return;
					}
					
					pendingItem = track;
					TrackMetadataCallback callback = new TrackMetadataCallback(this, track);
					
					// Assets are opened under the playlist folder when it is set: folder "pod" and
					// uri "a.mp3" give "pod/a.mp3", while a null or empty folder gives "a.mp3".
					if (track.isAsset())
					{
						AssetInfoTask task = new AssetInfoTask(callback);
						infoTask = task;
						
						try
						{
							String uri = track.uri;
							String folder = (playlist != null) ? playlist.folder : null;
							String path = ((folder != null) && !"".equals(folder)) ? (folder + "/" + uri) : uri;
							task.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
							return;
						}
						catch (IOException x)
						{
							x.printStackTrace();
							// An asset that cannot be opened still gets a dialog; the posted
							// runnable shows the item's own title and description.
							infoTask = null;
							pendingItem = null;
							
							if (handler != null)
							{
								handler.post(new TrackInfoErrorRunnable(this, track));
							}
							return;
						}
					}
					
					// Any item that is neither a live stream nor an asset has its tags read
					// remotely from its URI.
					RemoteInfoTask task = new RemoteInfoTask(callback);
					infoTask = task;
					task.execute(new String[] { track.uri });
					return;
				}
				
				if (handler != null)
				{
					// With no pending item, for example after a process restart that lost it, the
					// progress dialog is closed with a toast.
					handler.post(new TrackInfoMissingRunnable(this));
				}
			}
			break;
			
			default:
				break;
		}
	}

	/**
	 * Handles the options menu. Entries that do nothing here, such as the two shuffle entries,
	 * clear handled so the base class gets them.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		Intent i;
		boolean handled = true;
		int itemId = item.getItemId();

		switch (itemId)
		{
			case R.id.goto_current_track:
				// Opening the current episode needs the service to hold this playlist and a
				// current index other than -1; otherwise a toast says there is no current track.
				boolean isPlayingPlaylist = ((playlist != null) && (audioService != null) && (playlist.isSamePlaylist(audioService.getPlaylist())));
				int position = (playlist != null) ? playlist.getCurrentIndex() : -1;
				if ((isPlayingPlaylist) && (position != -1))
				{
					i = new Intent(Podcast20865.this, Podcast20865_Episode.class);
					i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					i.putExtra("TRACK_INDEX", position);
					
					// The detail activity reads the playlist from the manager's static current
					// playlist, so it is published before starting.
					Podcast20865_PlaylistManager.setCurrentPlaylist(playlist);
					startActivity(i);
				}
				else
				{
					Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				}
				break;
			
			case R.id.refresh:
				// The scroll position is saved before expanding, so updateAdapter can restore it
				// when the new list arrives.
				saveListState();
				
				refreshPlaylist();
				
				getEventName();
				getActivityTitleForAnalytics();
			    FirebaseTracker.logEvent("Podcast", "Refresh", "Podcast20865");
				break;
			
			case R.id.shuffle_mode_on:
			{
				Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
				
				handled = false;
			}
			break;
			
			case R.id.shuffle_mode_off:
			{
				Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				
				handled = false;
			}
			break;
			
			// Repeat entries from the menu change the mode with no toast, and only when a playlist
			// exists.
			case R.id.repeat_mode_off:
			{
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
				}
				else
				{
					handled = false;
				}
			}
			break;
			
			case R.id.repeat_mode_single:
			{
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				}
				else
				{
					handled = false;
				}
			}
			break;
			
			case R.id.repeat_mode_all:
			{
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				}
				else
				{
					handled = false;
				}
			}
			break;
			
			case R.id.preferences:
			{
				i = new Intent(Podcast20865.this, PodcastPreferences.class);
				
				Podcast20865.this.startActivity(i);
			}
			break;
			
			case R.id.share:
			{
				String descr = "";
				
				// When the service has a track, the share text is "listening to" plus its
				// now-playing text, skipping the no-track text, followed by the track URI. Without
				// one it describes the playlist's current item, and as a last resort the activity
				// name.
				if (audioService != null && audioService.hasCurrentTrack())
				{
					String trackTitle = audioService.getNowPlayingText();
					if ((trackTitle != null) && (trackTitle.length() > 0) && (!trackTitle.equals(getString(R.string.no_track))))
					{
						descr = getString(R.string.listening_to, trackTitle);
					}
					
					AudioItem track = audioService.getCurrentItem();
					if (track != null)
					{
						if (descr.length() > 0)
						{
							descr = descr + " ";
						}
						descr = descr + track.uri;
					}
				}
				else if ((playlist != null) && (playlist.getCurrentIndex() != -1))
				{
					descr = getTrackDescription(playlist.getCurrentItem());
				}
				
				if (descr.length() == 0)
				{
					descr = getString(R.string.listening_to, ActivityIdResolver.getName(this, podcastId));
				}
				
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, descr);
				startActivity(shareIntent);
			}
			break;
			
			case R.id.stop:
			{
				if (audioService != null)
				{
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
			}
			break;
		
			default:
				handled = false;
				break;
		}

		// Unhandled items go to the base class; handled ones skip it.
		return handled || super.onOptionsItemSelected(item);
	}

	@Override
	public void onDestroy()
	{
		// Cancelling the task and dropping the service reference keeps late callbacks from working
		// on a destroyed activity.
		if (infoTask != null)
		{
			infoTask.cancel(true);
			infoTask = null;
		}
		
		pendingItem = null;

		audioService = null;
		
		super.onDestroy();
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		switch (requestCode)
		{
			// Back from the system write-settings screen: if writing is now allowed and a request
			// is pending, the request continues to the storage-permission step; otherwise it is
			// dropped.
			case REQUEST_WRITE_SETTINGS:
			{
				if (canWriteSettings())
				{
					if ((pendingPermission != -1) && (pendingTrack != -1))
					{
						setRingtoneWithPermission(pendingPermission, pendingTrack);
					}
				}
				else
				{
					pendingPermission = -1;
					pendingTrack = -1;
				}
			}
			break;
			
			default:
				break;
		}
		
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * Codes 1, 2 and 3 are the ringtone types that setRingtoneWithPermission used as request
	 * codes. A grant sets that sound for pendingTrack, and the pending values are cleared after
	 * any result, including ones forwarded to the base class.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		switch (requestCode)
		{
			case 1:
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
				{
					setRingtone(pendingTrack, RingtoneManager.TYPE_RINGTONE);
				}
				break;
				
			case 2:
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
				{
					setRingtone(pendingTrack, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
				
			case 3:
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
				{
					setRingtone(pendingTrack, RingtoneManager.TYPE_ALARM);
				}
				break;
				
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		
		pendingPermission = -1;
		pendingTrack = -1;
	}
	
	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}
	
	/**
	 * Go-to-current-track is visible only when the service holds this playlist and it has a
	 * current index.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem menuItem = menu.findItem(R.id.goto_current_track);
		if (menuItem != null)
		{
			boolean isPlayingPlaylist = ((playlist != null) && (audioService != null) && (playlist.isSamePlaylist(audioService.getPlaylist())));
			int position = (playlist != null) ? playlist.getCurrentIndex() : -1;
			menuItem.setVisible((isPlayingPlaylist) && (position != -1));
		}
		return super.onPrepareOptionsMenu(menu);
	}
	
	/**
	 * When coming back to an expandable playlist, an EXPANDED status leads to a fresh expansion
	 * and a SAVED status to a load of the saved file with a one-day maximum age.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();
		
		if (playlistExpandable)
		{
			AdLoader.onActivityRestart();
			
			PlaylistStatus status = Podcast20865_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				refreshPlaylist();
			}
			else if (status == PlaylistStatus.SAVED)
			{
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
			}
		}
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
	}
	
	/**
	 * Binds the playback service and starts, then binds, the cache service; a started service
	 * keeps running after onStop unbinds it. Each receiver is registered once through the local
	 * broadcast manager, so only broadcasts from this process reach it.
	 */
	@Override
	public void onStart()
	{
		super.onStart();

		playMode = PodcastPreferences.getDefaultPlayMode(this);
		
		if (!audioConnected && !audioStartRequested)
		{
			audioStartRequested = true;
			
			Intent i = new Intent("com.mivorio.dev430593.app473830.audio.action.START", null, this, AudioService.class);
			i.putExtra("com.mivorio.dev430593.app473830.extra.PLAYER_TYPE", 2); 
			bindService(i, audioConnection, BIND_AUTO_CREATE);
		}
		
		if (!cacheConnected && !cacheStartRequested)
		{
			cacheStartRequested = true;
			
			Intent i = new Intent("com.mivorio.dev430593.app473830.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
			startService(i);
			bindService(i, cacheConnection, BIND_AUTO_CREATE | BIND_IMPORTANT);
		}
		else if ((cacheConnected) && (cacheService != null))
		{
			cacheService.selectFile("audio_cache.dat");
			cacheService.preload("Podcast20865_cache.dat");
		}
		
		if (cacheReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev430593.app473830.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("com.mivorio.dev430593.app473830.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("com.mivorio.dev430593.app473830.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addAction("com.mivorio.dev430593.app473830.AudioCache.broadcast.DELETED");
			filter.addAction("com.mivorio.dev430593.app473830.AudioCache.broadcast.LOADED");
			filter.addAction("com.mivorio.dev430593.app473830.AudioCache.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev430593.app473830.AudioCache.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			cacheReceiver = new AudioCacheServiceReceiver();
			if (cacheReceiver != null)
			{
				broadcastManager.registerReceiver(cacheReceiver, filter);
			}
		}
		
		if (audioReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev430593.app473830.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev430593.app473830.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev430593.app473830.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev430593.app473830.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev430593.app473830.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null)
			{
				broadcastManager.registerReceiver(audioReceiver, filter);
			}
		}
		
		if (ringtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev430593.app473830.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev430593.app473830.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
			{
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}
		
		if (playlistReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev430593.app473830.Podcast20865.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev430593.app473830.Podcast20865.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev430593.app473830.Podcast20865.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev430593.app473830.Podcast20865.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev430593.app473830.Podcast20865.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
			{
				broadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}
	}

	@Override
	public void onPause()
	{
		super.onPause();
		
		// Saving in onPause keeps the list position even when the activity is never stopped
		// cleanly.
		saveListState();
		
		retaining = false;
	}

	/**
	 * Creates the adapter on first use and afterwards swaps in the new playlist and cache. It then
	 * restores the saved scroll position and consumes a pending auto-play with the same rules as
	 * the service connection: it plays only if the service is stopped, or paused on a different
	 * playlist.
	 */
	private void updateAdapter()
	{
		if (recyclerView == null)
		{
			return;
		}

		if (recyclerView.getAdapter() == null)
		{
			recyclerView.setAdapter(new PlaylistAdapter(
				this,
				this,
				this,
				playlist,
				cacheService,
				R.layout.podcast_list_row_podcast20865));
		}
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			
			if (adapter != null)
			{
				adapter.setPlaylist(playlist);
				
				if (cacheService != null)
				{
					adapter.setCache(cacheService);
				}
			}
		}
		
		restoreListIndex();
		
		if ((playlist != null) && (audioService != null))
		{
			if (autoPlayTrack >= 0)
			{
				final boolean samePlaylist = (playlist.isSamePlaylist(audioService.getPlaylist()));
				
				if ((audioService.isStopped()) ||
					(audioService.isPaused() && !samePlaylist))
				{
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
				autoPlayFirst = false;
			}
			else if (autoPlayFirst)
			{
				final boolean samePlaylist = (playlist.isSamePlaylist(audioService.getPlaylist()));
				
				if ((audioService.isStopped()) ||
					(audioService.isPaused() && !samePlaylist))
				{
					playTrack(0);
				}
				autoPlayFirst = false;
			}
		}
	}
	
	/**
	 * Asks the manager service to load the saved playlist JSON; the result arrives as a
	 * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
	 */
	private void loadPlaylist(long maxAge)
	{
		final Intent i = new Intent("com.mivorio.dev430593.app473830.Podcast20865.PlaylistManager.action.LOAD", null, this, Podcast20865_PlaylistManager.class);
		i.putExtra("com.mivorio.dev430593.app473830.PlaylistManager.extra.FILENAME", "Podcast20865_playlist.json");
		i.putExtra("com.mivorio.dev430593.app473830.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(i);
	}
	
	/**
	 * Publishes a template playlist through the manager's static slot, then asks the manager to
	 * expand it from the track resource arrays and save it afterwards. The spinner started here
	 * stops on PLAYLIST_EXPANDED or on an ERROR broadcast with status ERROR_EXPANDING.
	 */
	private void refreshPlaylist()
	{
		final Intent i = new Intent("com.mivorio.dev430593.app473830.Podcast20865.PlaylistManager.action.EXPAND", null, getApplicationContext(), Podcast20865_PlaylistManager.class);
		final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.name = "Podcast20865/podcast_playlist_5";
		expander.source = Playlist.PlaylistSource.MANUAL;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.detailActivityClassName = "com.mivorio.dev430593.app473830.Podcast20865_Episode";
		Podcast20865_PlaylistManager.setCurrentPlaylist(expander.build());
		i.putExtra("com.mivorio.dev430593.app473830.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast20865_track_files);
		i.putExtra("com.mivorio.dev430593.app473830.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast20865_track_titles);
		i.putExtra("com.mivorio.dev430593.app473830.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast20865_track_descriptions);
		i.putExtra("com.mivorio.dev430593.app473830.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast20865_track_types);
		i.putExtra("com.mivorio.dev430593.app473830.PlaylistManager.extra.FILENAME", "Podcast20865_playlist.json");
		i.putExtra("com.mivorio.dev430593.app473830.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(i);
		
		startProgress();
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		
		// The item is saved only while a fetch is pending; onCreate treats its presence as being
		// inside track info.
		if (pendingItem != null)
		{
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}
		
		// These keys must match those that onCreate reads, "LastBad7Html" included.
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo)
		{
			if (infoView != null)
			{
				View trackInfoView = infoView.findViewById(R.id.scrollview);
				if (trackInfoView != null)
				{
					// The scroll offset is read from the live view only while the dialog is
					// showing; otherwise the key is left out and onCreate uses 0.
					infoScrollY =  trackInfoView.getScrollY();
					
					outState.putInt("TrackInfoScrollY", infoScrollY);
				}
			}
		}
		outState.putString("TrackInfoTitle", infoTitle);
		outState.putString("TrackInfoAlbum", infoAlbum);
		outState.putString("TrackInfoArtist", infoArtist);
		outState.putString("TrackInfoYear", infoYear);
		outState.putString("TrackInfoShoutcast", infoShoutcast);
		outState.putString("TrackInfoDescription", infoDescription);
		
		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		
		outState.putString("StatusText", statusText);
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		retaining = true;
		
		return super.onRetainCustomNonConfigurationInstance();
	}
	
	/**
	 * If the playlist is expandable and the manager is idle, it is saved first. Then the refresh
	 * task is cancelled, both services are unbound and forgotten, all four receivers are
	 * unregistered and the spinner stops.
	 */
	@Override
	public void onStop()
	{
		super.onStop();
		
		if (playlistExpandable)
		{
			if (!Podcast20865_PlaylistManager.isSavingOrExpanding(this))
			{
				savePlaylist();
			}
		}
		
		if (cacheRefreshTask != null)
		{
			cacheRefreshTask.cancel(true);
			cacheRefreshTask = null;
		}
		
		// Unbinding also runs for a bind that is still pending, since bindService already
		// registered the connection.
		if ((audioConnected == true) || (audioStartRequested == true))
		{
			unbindService(audioConnection);
			audioConnected = false;
			audioStartRequested = false;
		}
		
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		
		if (adapter != null)
		{
			// The adapter drops its cache before the service is unbound, so rows never read a
			// released service.
			adapter.setCache((CacheSnapshot)null);
		}
		
		AudioCacheService.requestSave(this, cacheService);
		
		if ((cacheConnected == true) || (cacheStartRequested == true))
		{
			unbindService(cacheConnection);
			cacheConnected = false;
			cacheStartRequested = false;
			
			cacheService = null;
		}
		
		if (cacheReceiver != null)
		{
			broadcastManager.unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}
		
		if (audioReceiver != null)
		{
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		
		if (ringtoneReceiver != null)
		{
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		
		if (playlistReceiver != null)
		{
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		
		trackTitleView = null;
		seekBar = null;
		stopProgress();
	}

	@Override
	protected void onToolbarSwatchReady(int color, int alternateColor)
	{
		// A color of -1 is ignored and the earlier swatch is kept.
		if (color != -1)
		{
			toolbarSwatch = color;
		}
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	/**
	 * Play, pause and stop go to the playback service. Previous and next go to the service when it
	 * holds this playlist, and otherwise only move the local index and redraw. The shuffle and
	 * repeat indicators toggle modes with a toast.
	 */
	@Override
	public void onClick(View v)
	{
		if (v != null)
		{
			int id = v.getId();
			
			if (id == R.id.play)
			{
				if (audioService != null)
				{
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;

					// Play starts at the playlist's current index, or at 0 when there is no
					// playlist.
					int index = (playlist != null) ? playlist.getCurrentIndex() : 0;
					
					Intent i = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					i.putExtra("com.mivorio.dev430593.app473830.extra.TRACK_INDEX", index);
					i.putExtra("com.mivorio.dev430593.app473830.extra.PLAYER_TYPE", 2);
					startService(i);
					
					getEventName();
					getActivityTitleForAnalytics();
				    FirebaseTracker.logEvent("Podcast", "Play", "Podcast20865");
				}
			}
			else if (id == R.id.pause)
			{
				if (audioService != null)
				{
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
			}
			else if (id == R.id.stop)
			{
				if (audioService != null)
				{
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
			}
			else if (id == R.id.prev)
			{
				if (isPlayingPlaylist())
				{
					startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
				}
				else
				{
					if (playlist != null)
					{
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			}
			else if (id == R.id.next)
			{
				if (isPlayingPlaylist())
				{
					startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
				}
				else
				{
					if (playlist != null)
					{
						playlist.next(Playlist.AdvanceMode.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			}
			else if (id == R.id.indicator_shuffle)
			{
				// The toggle is worked out from getShuffleMode and written only to this activity's
				// playlist.
				Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				String msg;
				
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
				{
					shuffleMode = Playlist.ShuffleMode.SHUFFLE;
					
					msg = getString(R.string.audio_shuffle_is_on);
				}
				else
				{
					shuffleMode = Playlist.ShuffleMode.SEQUENTIAL; 

					msg = getString(R.string.audio_shuffle_is_off);
				}
				
				if (playlist != null)
				{
					playlist.shuffleMode = shuffleMode;
				}
				Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
			}
			else if (id == R.id.indicator_repeat)
			{
				Playlist.RepeatMode repeatMode = ((playlist != null) && (playlist.repeatMode != null)) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				String msg;
				
				// Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, and each step is
				// stored by setRepeatMode with its own toast.
				switch (repeatMode)
				{
					case OFF:
						repeatMode = Playlist.RepeatMode.ONE_TRACK; 
						msg = getString(R.string.repeating_current_song);
						
						setRepeatMode(repeatMode, msg);
						break;
						
					case ONE_TRACK:
						repeatMode = Playlist.RepeatMode.ALL_TRACKS;
						msg = getString(R.string.repeating_all_songs);
						
						setRepeatMode(repeatMode, msg);
						break;
						
					case ALL_TRACKS:
						repeatMode = Playlist.RepeatMode.OFF;
						msg = getString(R.string.repeat_is_off);
						
						setRepeatMode(repeatMode, msg);
						break;
						
					default:
						break;
				}
				
			}
		}
	}

	/**
	 * Runs in the background and brings each playlist entry's cache record in line with the files
	 * on disk and with the service's playback state, then returns whether anything changed. The
	 * playlist, service and cache are copied into locals at the start so later field changes do
	 * not affect one run. The loops stop early once the task is cancelled.
	 */
	final class CacheRefreshTask extends AsyncTask<Void, Playlist, Boolean>
	{

		public CacheRefreshTask()
		{
		}

		@Override
		protected Boolean doInBackground(Void... params)
		{
			boolean changed = false;
			
			AudioCacheService cache;
			
			final Playlist list = playlist;
			final AudioService audio = audioService;
			
			if ((list != null) && ((cache = cacheService) != null))
			{
				// When external storage is unavailable every existence check fails, so entries
				// marked available become unavailable and downloaded-but-unavailable entries are
				// reset to NONE.
				boolean cacheOnExternal = StorageUtils.isExternalStorageAvailable();
				
				boolean isAutoDownload = StorageUtils.isDownloadAllowed();
				
				if (audio != null)
				{
					boolean samePlaylist = list.isSamePlaylist(audio.getPlaylist());
					// For a different playlist no item matches, so isCurrent stays false for every
					// row.
					AudioItem currentItem = samePlaylist ? audio.getCurrentItem() : AudioItem.empty();

					int len = list.size();
				
					for (int i = 0; (i < len) && (!isCancelled()); ++i)
					{
						AudioItem item = list.getItem(i);
						
						if (item == null)
						{
							continue;
						}
						
						String itemUri = item.uri;
						boolean isCurrent = item.isSameAs(currentItem);
						
						// An entry marked available whose file is gone is marked unavailable. One
						// marked unavailable but DOWNLOADED is marked available if its file exists
						// and reset to NONE if not; both cases count as a change.
						if (cache.hasEntry(itemUri))
						{
							// Check if the file still exists; if not, change availability
							CacheItem cacheItem = cache.getCacheItem(itemUri);
							if (cacheItem.available == true)
							{
								boolean fileExists = ((cacheOnExternal) && (cache != null) && (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0) && new File(cache.getFilePath(cacheItem.fileName)).exists());
								if (!fileExists)
								{
									cache.setAvailable(itemUri, false);
									changed = true;
								}
							}
							else
							{
								CacheItem.CacheState state = cacheItem.state;
								if (state == CacheItem.CacheState.DOWNLOADED)
								{
									boolean fileExists = ((cacheOnExternal) && (cache != null) && (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0) && new File(cache.getFilePath(cacheItem.fileName)).exists());
									if (fileExists)
									{
										cache.setAvailable(itemUri, true);
									}
									else
									{
										cache.setState(itemUri, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
							}
							
							CacheItem.CacheState state = cacheItem.state;
							// With automatic downloads allowed, a QUEUED remote file that is not a
							// live stream starts downloading.
							if (isAutoDownload && (state == CacheItem.CacheState.QUEUED))
							{
								if ((item.isRemote()) && (!item.type.isLiveStream()))
								{
									cache.download(item.uri, false);
								}
							}
							else if ((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING))
							{
								// A PLAYING or STREAMING mark left on a track the service is not
								// playing becomes STOPPED.
								if ((!samePlaylist) || (!isCurrent))
								{
									cache.setState(itemUri, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
						}

						// The service's current track is marked STREAMING or PLAYING while it
						// plays, PAUSED while paused, and left unchanged when stopped.
						if ((samePlaylist) && (isCurrent))
						{
							if (audio.isPlaying())
							{
								cache.setState(itemUri, (audio.isStreaming()) ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
								changed = true;
							}
							else if (audio.isPaused())
							{
								cache.setState(itemUri, CacheItem.CacheState.PAUSED);
								changed = true;
							}
						}
					}
				}
				else
				{
					// Without a bound service only file availability is checked; playback marks
					// are left as they are.
					int len = list.size();
				
					for (int i = 0; (i < len) && (!isCancelled()); ++i)
					{
						AudioItem selectedItem = list.getItem(i);
						if (selectedItem == null)
						{
							continue;
						}
						
						String selectedUri = selectedItem.uri;
						
						if (cache.hasEntry(selectedUri))
						{
							// Check if the file still exists; if not, change availability
							CacheItem cacheItem = cache.getCacheItem(selectedUri);
							if (cacheItem.available == true)
							{
								boolean fileExists = ((cacheOnExternal) && (cache != null) && (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0) && new File(cache.getFilePath(cacheItem.fileName)).exists());
								if (!fileExists)
								{
									cache.setAvailable(selectedUri, false);
									changed = true;
								}
							}
							else
							{
								CacheItem.CacheState state = cacheItem.state;
								if (state == CacheItem.CacheState.DOWNLOADED)
								{
									boolean fileExists = ((cacheOnExternal) && (cache != null) && (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0) && new File(cache.getFilePath(cacheItem.fileName)).exists());
									if (fileExists)
									{
										cache.setAvailable(selectedUri, true);
									}
									else
									{
										cache.setState(selectedUri, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
							}
						}
					}
				}
			}
			else
			{
				if ((playlist != null) && (cache = cacheService) == null)
				{
				}
			}
				
			return Boolean.valueOf(changed);
		}
		
		@Override
		protected void onCancelled()
		{
		}
		
		@Override
	    protected void onPostExecute(Boolean changed)
	    {
			// Redraws only for a task that finished uncancelled and changed something, so a
			// cancelled run does not overwrite a newer one's view.
			if ((isCancelled() == false) && (changed == true))
			{
				RecyclerView rec = recyclerView;
				if (rec != null)
				{
					RecyclerView.Adapter adapter = rec.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
			}
	    }
	}

	/**
	 * Opens the episode screen for the row, reusing an existing one through CLEAR_TOP. The
	 * playlist goes through the manager's static slot, and the launch goes through the ad loader.
	 */
	@Override
	public void onItemClick(int index)
	{
		if (index < 0)
		{
			return;
		}
		
		Intent i = new Intent(Podcast20865.this, Podcast20865_Episode.class);
		i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		i.putExtra("TRACK_INDEX", index);
		
		Podcast20865_PlaylistManager.setCurrentPlaylist(playlist);
		AdLoader.launch(this, new LaunchRequest(this, i));
	}
	
	/**
	 * Group ids tell context entries apart, and each entry's item id is the row index. Groups 1 to
	 * 3 (ringtone types) and 6 (track info) are used as literals.
	 */
	protected static final int CONTEXT_SELECTION = 4;
	protected static final int CONTEXT_CACHE_PLAY_GROUP = 11;
	protected static final int CONTEXT_CACHE_GROUP = 12;
	protected static final int CONTEXT_CANCEL_GROUP = 13;
	protected static final int CONTEXT_STREAM_GROUP = 14;
	protected static final int CONTEXT_PLAY_GROUP = 15;
	protected static final int CONTEXT_PAUSE_GROUP = 16;
	protected static final int CONTEXT_STOP_GROUP = 17;
	protected static final int CONTEXT_REWIND_GROUP = 18;
	protected static final int CONTEXT_DELETE_GROUP = 19;
	
	/**
	 * Entries depend on the item. Remote, non-local, uncached items get download, cancel, stream,
	 * pause, stop and rewind entries according to cache and service state. All other rows get
	 * play, pause, stop, rewind and delete according to the playlist's playback state.
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int index)
	{
		if ((playlist != null) && (playlist.isValidIndex(index)))
		{
			AudioItem item = playlist.getItem(index);
			
			if (item != null)
			{
				menu.setHeaderTitle(item.title);
				menu.add(6, index, 0, R.string.audio_context_menu_track_info);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (cacheService != null)
			{
				// Only a remote item that is not a local file and not yet cached counts as
				// cachable.
				boolean isCachable = ((item != null) && (item.isRemote()) && (!item.isLocalFile()) && (!cacheService.isCached(item.uri)));
				
				if (isCachable)
				{
					if (downloadsEnabled)
					{
						boolean showCache = false;
						
						String uri = item.uri;
						CacheItem.CacheState state;
						// Download entries appear only when the item is not queued, downloading,
						// downloaded or playing; download-and-play is also left out while it
						// streams.
						if ((cacheService != null) && ((state = cacheService.getState(uri)) != CacheItem.CacheState.QUEUED) && (state != CacheItem.CacheState.DOWNLOADING) && (state != CacheItem.CacheState.DOWNLOADED) && (state != CacheItem.CacheState.PLAYING))
						{
							showCache = true;
						}
						if (showCache == true)
						{
							if (cacheService.getState(item.uri) != CacheItem.CacheState.STREAMING)
							{
								menu.add(CONTEXT_CACHE_PLAY_GROUP, index, 0, R.string.audio_context_menu_download_and_play);
							}

							menu.add(CONTEXT_CACHE_GROUP, index, 0, R.string.audio_context_menu_download);
						}
					}
					
					boolean inCache = false;
					if ((cacheService != null) && (cacheService.getState(item.uri) == CacheItem.CacheState.DOWNLOADING))
					{
						inCache = true;
					}
					
					if (inCache)
					{
						menu.add(CONTEXT_CANCEL_GROUP, index, 0, R.string.audio_context_menu_cancel_download);
					}
					
					boolean isStreamCandidate = false;
					CacheItem.CacheState streamState;
					if ((cacheService != null) && ((streamState = cacheService.getState(item.uri)) != CacheItem.CacheState.STREAMING) && (streamState != CacheItem.CacheState.DOWNLOADING) && (streamState != CacheItem.CacheState.DOWNLOADED) && (streamState != CacheItem.CacheState.PLAYING))
					{
						isStreamCandidate = true;
					}
					
					if (isStreamCandidate)
					{
						menu.add(CONTEXT_STREAM_GROUP, index, 0, R.string.audio_context_menu_stream);
					}
					
					// The row counts as current only if the service holds this same playlist and
					// the row is its current index.
					boolean isCurrent = (audioService != null) && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(index);
					if (isCurrent && (audioService.isPlaying()))
					{
						menu.add(CONTEXT_PAUSE_GROUP, index, 0, R.string.audio_context_menu_pause);
					}
					if (isCurrent && ((audioService.isPlaying()) || (audioService.isPaused())))
					{
						menu.add(CONTEXT_STOP_GROUP, index, 0, R.string.audio_context_menu_stop);
						
						if ((audioService != null) && (audioService.getPosition() > 0))
						{
							menu.add(CONTEXT_REWIND_GROUP, index, 0, R.string.audio_context_menu_rewind);
						}
					}
					else if (cacheService.getProgress(item.uri) > 0)
					{
						menu.add(CONTEXT_REWIND_GROUP, index, 0, R.string.audio_context_menu_rewind);
					}
				}
				else
				{
					boolean isCurrent = (audioService != null) && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(index);
					final AudioService.PlaybackState state = playlist.state;
					// Play is offered unless this row is current and the playlist state is
					// Playing.
					if ((isCurrent == false) || (state != AudioService.PlaybackState.Playing))
					{
						menu.add(CONTEXT_PLAY_GROUP, index, 0, R.string.audio_context_menu_play);
					}
					if (isCurrent)
					{
						if ((state == AudioService.PlaybackState.Playing) || (state == AudioService.PlaybackState.Preparing))
						{
							menu.add(CONTEXT_PAUSE_GROUP, index, 0, R.string.audio_context_menu_pause);
						}
						if (state != AudioService.PlaybackState.Stopped)
						{
							menu.add(CONTEXT_STOP_GROUP, index, 0, R.string.audio_context_menu_stop);
						}
						
						if ((audioService != null) && (audioService.getPosition() > 0))
						{
							menu.add(CONTEXT_REWIND_GROUP, index, 0, R.string.audio_context_menu_rewind);
						}
					}
					else if (cacheService.getProgress(item.uri) > 0)
					{
						menu.add(CONTEXT_REWIND_GROUP, index, 0, R.string.audio_context_menu_rewind);
					}
					
					if ((item != null) && cacheService.isCached(item.uri))
					{
						menu.add(CONTEXT_DELETE_GROUP, index, 0, R.string.audio_context_menu_delete);
					}
				}
			}
			
			if (shareEnabled)
			{
				menu.add(CONTEXT_SELECTION, index, 0, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * An item id of -1 is ignored. Otherwise the id is the track index set in
	 * onCreateItemContextMenu.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		boolean handled = false;
		int itemId = item.getItemId();
		
		if (itemId != -1)
		{
			handled = true;
			int groupId = item.getGroupId();
			Intent i;

			if (groupId == 6)
			{
				// group 6 shows the track info for the selected item
				if (playlist != null)
				{
					// The index from the menu item chooses the track, and showing the progress
					// dialog makes onPrepareDialog start the fetch.
					AudioItem track = playlist.getItem(itemId);
					if (track != null)
					{
						pendingItem = track;
						showDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
			}
			else
			{
				switch (groupId)
				{
					// Groups 1 to 3 set the ringtone, notification or alarm sound when allowed:
					// the write-settings grant comes first and the storage permission next, with
					// the type and index carried through the pending fields.
					case 1:
					{
						if (ringtoneAllowed)
						{
							if (canWriteSettings())
							{
								setRingtoneWithPermission(1, itemId);
							}
							else
							{
								requestWriteSettings(1, itemId);
							}
						}
					}
					break;
					
					case 2:
					{
						if (notificationAllowed)
						{
							if (canWriteSettings())
							{
								setRingtoneWithPermission(2, itemId);
							}
							else
							{
								requestWriteSettings(2, itemId);
							}
						}
					}
					break;
					
					case 3:
					{
						if (alarmAllowed)
						{
							if (canWriteSettings())
							{
								setRingtoneWithPermission(3, itemId);
							}
							else
							{
								requestWriteSettings(3, itemId);
							}
						}
					}
					break;
					
					case CONTEXT_SELECTION:
					{
						AudioItem track;
						
						// If share is disabled, the selection still counts as handled and nothing
						// happens.
						if (shareEnabled)
						{
							if (playlist != null)
							{
								track = playlist.getItem(itemId);
								if (track != null)
								{
									String descr = getTrackDescription(track);
									
									if (descr.length() == 0)
									{
										descr = getString(R.string.listening_to, ActivityIdResolver.getName(this, podcastId));
									}
									
									Intent shareIntent = new Intent(Intent.ACTION_SEND);
									shareIntent.setType("text/plain");
									shareIntent.putExtra(Intent.EXTRA_TEXT, descr);
									startActivity(shareIntent);
								}
								else
								{
									Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
								}
							}
							else
							{
								Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
							}
						}
					}
					break;
					
					// Pause and stop take effect only for the service's current track in this
					// playlist, and mark the service active first.
					case CONTEXT_PAUSE_GROUP:
					{
						boolean isPlayingPlaylist = ((playlist != null) && (audioService != null) && (playlist.isSamePlaylist(audioService.getPlaylist())));

						boolean isCurrent = isPlayingPlaylist ? playlist.isCurrent(itemId) : false;
						if ((isPlayingPlaylist) && (isCurrent))
						{
							audioService.playerType = 2;
							audioService.setActive(true);
							i = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
							startService(i);
						}
					}
					break;
					
					case CONTEXT_PLAY_GROUP:
					case CONTEXT_STREAM_GROUP:
					{
						// Play and stream both go through playTrack with the row index.
						playTrack(itemId);
						
						getEventName();
						getActivityTitleForAnalytics();
					    FirebaseTracker.logEvent("Podcast", "Play", "Podcast20865");
					}
					break;
					
					case CONTEXT_STOP_GROUP:
					{
						boolean isPlayingPlaylist = ((playlist != null) && (audioService != null) && (playlist.isSamePlaylist(audioService.getPlaylist())));
						boolean isCurrent = isPlayingPlaylist ? playlist.isCurrent(itemId) : false;
						if ((isPlayingPlaylist) && (isCurrent))
						{
							audioService.playerType = 2;
							audioService.setActive(true);
							i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
							startService(i);
						}
					}
					break;
					
					// For the current track the service seeks to 0 and the saved progress is
					// cleared; for any other row only the saved progress is cleared. The list
					// redraws so the progress display updates.
					case CONTEXT_REWIND_GROUP:
					{
						if ((audioService != null) && (playlist != null))
						{
							boolean dirty = false;
							boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(itemId);
							if (isCurrent)
							{
								audioService.playerType = 2;
								audioService.setActive(true);
								audioService.seekTo(0);
	
								if (cacheService != null)
								{
									cacheService.setProgress(playlist.getUri(itemId), 0);
								}
								dirty = true;
							}
							else if (cacheService != null)
							{
								cacheService.setProgress(playlist.getUri(itemId), 0);
								dirty = true;
							}
							
							if (dirty)
							{
								RecyclerView.Adapter adapter = recyclerView.getAdapter();
								if (adapter != null)
								{
									adapter.notifyDataSetChanged();
								}
							}
						}
					}
					break;
					
					case CONTEXT_CACHE_GROUP:
					{
						if (playlist != null)
						{
							AudioItem track = playlist.getItem(itemId);
							
							if ((track != null) && (track.isRemote()) && (!track.type.isLiveStream()))
							{
								// Without a bound cache service the download goes as a DOWNLOAD
								// intent that starts the service; AUTOPLAY false means it only
								// downloads.
								if (cacheService == null)
								{
									i = new Intent("com.mivorio.dev430593.app473830.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									i.putExtra("com.mivorio.dev430593.app473830.extra.FROM_URI", track.uri);
									i.putExtra("com.mivorio.dev430593.app473830.extra.AUTOPLAY", false);
									
									startService(i);
								}
								else
								{
									cacheService.download(track.uri, false);
								}
							}
						}
					}
					break;

					case CONTEXT_CANCEL_GROUP:
					{
						if ((playlist != null) && (cacheService != null))
						{
							AudioItem track = playlist.getItem(itemId);
							
							if (track != null)
							{
								cacheService.cancelDownload(track.uri);
							}
						}
					}
					break;

					case CONTEXT_CACHE_PLAY_GROUP:
					{
						if (playlist != null)
						{
							AudioItem track = playlist.getItem(itemId);
							
							if ((track != null) && (track.isRemote()) && (!track.type.isLiveStream()))
							{
								boolean failed = true;
								
								// Each download-and-play gets a fresh request code, so its pending
								// play intent fires for this track once the download finishes.
								int requestCode = RequestCodes.next();
								final PendingIntent pi = createPendingPlayIntent(this, playlist, itemId, track.title, requestCode);
								
								if (pi != null)
								{
									if (cacheService != null)
									{
										cacheService.downloadFile(track.uri, false, true, pi);
									}
									else
									{
										i = new Intent("com.mivorio.dev430593.app473830.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
										i.putExtra("com.mivorio.dev430593.app473830.extra.FROM_URI", track.uri);
										i.putExtra("com.mivorio.dev430593.app473830.extra.AUTOPLAY", true);
										i.putExtra("com.mivorio.dev430593.app473830.extra.AUTOPLAY_INTENT", pi);
										
										startService(i);
									}
									failed = false;
									
									getEventName();
									getActivityTitleForAnalytics();
								    FirebaseTracker.logEvent("Podcast", "Play", "Podcast20865");
								}
								
								if (failed)
								{
									Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
								}
							}
						}
					}
					break;
					
					case CONTEXT_DELETE_GROUP:
					{
						if (playlist != null)
						{
							AudioItem track = playlist.getItem(itemId);
							if (track != null)
							{
								// Deletion also works unbound by sending a DELETE intent; the
								// DELETED broadcast then shows a toast if the URI is in this
								// playlist.
								if (cacheService == null)
								{
									i = new Intent("com.mivorio.dev430593.app473830.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
									i.putExtra("com.mivorio.dev430593.app473830.extra.FROM_URI", track.uri);

									startService(i);
								}
								else
								{
									cacheService.deleteCachedFile(track.uri);
								}
							}
						}
					}
					break;
					
					default:
						handled = false;
						break;
				}
			}
		}
		
		return handled || super.onContextItemSelected(item);
	}

	/**
	 * Expands the refresh item's action view to show progress. If the menu is not built yet, the
	 * request waits in startProgressWhenReady.
	 */
	private void startProgress()
	{
		if (refreshItem != null)
		{
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
			startProgressWhenReady = false;
		}
		else
		{
			startProgressWhenReady = true;
		}
	}
	
	private void stopProgress()
	{
		if (refreshItem != null)
		{
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		}

		// Clearing the flag also cancels a deferred start that onCreateOptionsMenu has not yet
		// applied.
		startProgressWhenReady = false;
	}

	private void saveListState()
	{
		if (layoutManager == null)
		{
			return;
		}
		
		// Stores the first fully visible row, or 0 when none is fully visible, in this activity's
		// private preferences along with the player state and current track.
		int index = layoutManager.findFirstCompletelyVisibleItemPosition();
		
		if (index == -1)
		{
			index = 0;
		}
		
		SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putInt("listIndex", index);
				
				if (playlist != null)
				{
					editor.putString("playerState", playlist.state.name());
					editor.putInt("currentTrack", playlist.getCurrentIndex());
				}
				
				editor.commit();
			}
		}
	}

	/**
	 * The manager saves whatever sits in its static slot, so the playlist is published just before
	 * SAVE is sent.
	 */
	private void savePlaylist()
	{
		Intent i = new Intent("com.mivorio.dev430593.app473830.Podcast20865.PlaylistManager.action.SAVE", null, this, Podcast20865_PlaylistManager.class);
		i.putExtra("com.mivorio.dev430593.app473830.PlaylistManager.extra.FILENAME", "Podcast20865_playlist.json");
		Podcast20865_PlaylistManager.setCurrentPlaylist(playlist);
		startService(i);
	}

	private void restoreListIndex()
	{
		SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
		if (prefs != null)
		{
			// Only the list position is read back; it defaults to row 0.
			int index = prefs.getInt("listIndex", 0);
			
			if (layoutManager != null)
			{
				layoutManager.scrollToPosition(index);
			}
		}
	}
	
	/**
	 * When the service holds another instance of the same playlist, its current index is copied
	 * into list. The index is kept if its item still matches the service's current item; otherwise
	 * the item is found by identity, then by URI. A different playlist returns early and the
	 * service is left untouched. Example: the service index is 2, a new episode was added at the
	 * top, the item is found at 3, and list's index becomes 3.
	 */
	private void syncWithAudioService(Playlist list)
	{
		if ((audioService != null) && (list != null))
		{
			final Playlist audioPlaylist = audioService.getPlaylist();
			
			if (audioPlaylist != null)
			{
				Playlist.isLoggingEnabled();
				
				if (audioPlaylist != list)
				{
					if (!audioPlaylist.isSamePlaylist(list))
					{
						return;
					}
					
					int audioTrackIndex = audioPlaylist.getCurrentIndex();

					if ((audioTrackIndex == -1) || (!AudioItem.areSame(audioPlaylist.getItem(audioTrackIndex), audioService.getCurrentItem())))
					{
						// Try to get an exact match - use track URI if no item match
						AudioItem currentTrack = audioService.getCurrentItem();
						if (currentTrack != null)
						{
							audioTrackIndex = list.indexOf(currentTrack);
							if (audioTrackIndex == -1)
							{
								audioTrackIndex = list.indexOfUri(currentTrack.uri);
							}
						}
						else
						{
							audioTrackIndex = -1;
						}
					}
					
					if (list.isValidIndex(audioTrackIndex))
					{
						list.setCurrentIndex(audioTrackIndex);
					}
				}
				
				// After syncing, list takes the service's playback state and replaces the
				// service's playlist instance.
				list.state = audioService.getState();
			}
			
			audioService.setPlaylist(list);
			audioService.playerType = 2;
		}
	}

	/**
	 * Reacts only while the service holds this playlist. A state change redraws the rows, a
	 * position change moves the seek bar and time label, and an error message replaces the track
	 * title.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();
			String msg;
			
			boolean isPlayingPlaylist = isPlayingPlaylist();
			
			if (!isPlayingPlaylist)
			{
				return;
			}

			if ("com.mivorio.dev430593.app473830.broadcast.STATE_CHANGED".equals(action))
			{
				String stateName = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.STATE");
				final int playerTypeId = intent.getIntExtra("com.mivorio.dev430593.app473830.extra.PLAYER_TYPE", 0);
				
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.mivorio.dev430593.app473830.broadcast.POSITION_CHANGED".equals(action))
			{
				if (seekBar != null)
				{
					final int seekPosition = intent.getIntExtra("com.mivorio.dev430593.app473830.extra.SEEK_POSITION", 0);
					
					seekBar.setProgress(seekPosition);
					if (currentTimeText == null)
					{
						currentTimeText = (TextView)findViewById(R.id.time_current);
					}
					if (currentTimeText != null)
					{
						currentTimeText.setText(TimeFormatter.formatTime(seekPosition));
					}
				}
			}
			else if ("com.mivorio.dev430593.app473830.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
			}
			else if ("com.mivorio.dev430593.app473830.broadcast.TRACK_CHANGED".equals(action))
			{
			}
			else if ("com.mivorio.dev430593.app473830.broadcast.ERROR".equals(action))
			{
				msg = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.ERROR_MESSAGE");
				
				if (msg != null)
				{
					Podcast20865.this.setTrackTitle(msg);
				}
			}
		}
	}
	
	/**
	 * STATUS_CHANGE redraws the list. DOWNLOADED and ALREADY_IN_CACHE redraw it, and DELETED
	 * toasts, only when the URI is in this playlist. LOADED for either cache file restarts the
	 * refresh task, and ERROR shows its message.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();
			
			if ("com.mivorio.dev430593.app473830.AudioCache.broadcast.STATUS_CHANGE".equals(action))
			{
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else if (("com.mivorio.dev430593.app473830.AudioCache.broadcast.DOWNLOADED".equals(action)) || ("com.mivorio.dev430593.app473830.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)))
			{
				String uri = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.FROM_URI");
				
				if ((uri != null) && (uri.length() > 0))
				{
					if ((playlist != null) && (playlist.indexOfUri(uri) != -1) && (recyclerView.getAdapter() != null))
					{
						recyclerView.getAdapter().notifyDataSetChanged();
					}
				}
			}
			else if ("com.mivorio.dev430593.app473830.AudioCache.broadcast.DELETED".equals(action))
			{
				String uri = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.FROM_URI");
				
				if ((uri != null) && (uri.length() > 0))
				{
					if ((playlist != null) && playlist.indexOfUri(uri) != -1)
					{
						Toast.makeText(Podcast20865.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
					}
				}
			}
			else if ("com.mivorio.dev430593.app473830.AudioCache.broadcast.LOADED".equals(action))
			{
				String filename = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.FILENAME");
				
				if (filename != null)
				{
					if ((filename.equals("audio_cache.dat")) || (filename.equals("Podcast20865_cache.dat")))
					{
						// A newly loaded cache file makes earlier results stale, so the running
						// task is cancelled before a new one starts.
						if (cacheRefreshTask != null)
						{
							cacheRefreshTask.cancel(true);
						}
						cacheRefreshTask = new CacheRefreshTask();
						if (cacheRefreshTask != null)
						{
							cacheRefreshTask.execute();
						}

						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
				}
			}
			else if ("com.mivorio.dev430593.app473830.AudioCache.broadcast.CANCELLED".equals(action))
			{
			}
			else if ("com.mivorio.dev430593.app473830.AudioCache.broadcast.ERROR".equals(action))
			{
				String errorMessage = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.ERROR_MESSAGE");
				
				if ((errorMessage != null) && (errorMessage.length() > 0))
				{
					Toast.makeText(Podcast20865.this, errorMessage, Toast.LENGTH_LONG).show();
				}
			}
		}
	}
	

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();
			
			if (!"com.mivorio.dev430593.app473830.SetRingtoneService.RINGTONE_SET".equals(action))
			{
				"com.mivorio.dev430593.app473830.SetRingtoneService.ERROR".equals(action);
			}
		}
	}
	
	/**
	 * Applies the manager's results. LOADED and EXPANDED replace the playlist with the manager's
	 * copy, apply the stored repeat mode, sync with the service and update the adapter; only
	 * LOADED saves again, and only EXPANDED stops the spinner. NOT_LOADED starts an expansion
	 * instead.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();
			
			if ("com.mivorio.dev430593.app473830.Podcast20865.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				boolean restart = false;
				
				// restart is decided against the old playlist, before the field is replaced, so it
				// reflects what the service held until now.
				if (audioService != null)
				{
					if ((audioService.getPlaylist() == null) || (audioService.getPlaylist().isSamePlaylist(playlist)))
					{
						restart = true;
					}
				}
				Playlist.RepeatMode repeatMode = getSavedRepeatMode();
				// getShuffleMode runs before the playlist is replaced, so the new list keeps the
				// previous list's shuffle mode.
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Podcast20865_PlaylistManager.getCurrentPlaylist();

				if (loadedPlaylist != null)
				{
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					
					syncWithAudioService(playlist);
					
					updateAdapter();
					
					savePlaylist();
					
					if (restart)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}

					supportInvalidateOptionsMenu();
				}
			}
			else if ("com.mivorio.dev430593.app473830.Podcast20865.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				refreshPlaylist();
			}
			else if ("com.mivorio.dev430593.app473830.Podcast20865.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				boolean restart = false;
				
				if (audioService != null)
				{
					if ((audioService.getPlaylist() == null) || (audioService.getPlaylist().isSamePlaylist(playlist)))
					{
						restart = true;
					}
				}
				Playlist.RepeatMode repeatMode = getSavedRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Podcast20865_PlaylistManager.getCurrentPlaylist();
				
				if (loadedPlaylist != null)
				{
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					
					syncWithAudioService(playlist);
					
					updateAdapter();
					
					if (restart)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}

					supportInvalidateOptionsMenu();
				}
				
				stopProgress();
			}
			else if ("com.mivorio.dev430593.app473830.Podcast20865.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if ("com.mivorio.dev430593.app473830.Podcast20865.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String statusName = intent.getStringExtra("com.mivorio.dev430593.app473830.PlaylistManager.extra.STATUS");
				
				if (statusName != null)
				{
					// valueOf throws IllegalArgumentException for a name that is not a
					// PlaylistStatus constant; only ERROR_EXPANDING is acted on.
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);
					switch (status)
					{
						case ERROR_EXPANDING:
						{
							stopProgress();
						}
						break;
						
						default:
							break;
					}
				}
			}
		}
	}
	
	/**
	 * Hears the stream-info task for one item: shows its result, and keeps the URL of a page that
	 * could not be read (-1) or held no status line (-3) as lastBadHtml. (From Podcast20865$15.)
	 */
	static final class ShoutcastInfoCallback implements StreamInfoTask.DownloadListener
	{
		final Podcast20865 podcast;
		final AudioItem item;

		ShoutcastInfoCallback(Podcast20865 podcast, AudioItem item)
		{
			this.podcast = podcast;
			this.item = item;
		}

		@Override
		public void onTrackInfo(ShoutcastInfo info)
		{
			Podcast20865.deliverTrackInfo(podcast, item, info);
		}

		@Override
		public void onError(String uri, int code)
		{
			if ((code == -3) || (code == -1))
			{
				podcast.lastBadHtml = uri;
			}
		}
	}

	/**
	 * Shows the tags an asset or remote file task read for one item. A null result still shows
	 * the dialog, with artist, album and year blank. (From Podcast20865$16.)
	 */
	static final class TrackMetadataCallback implements TrackInfoListener
	{
		final Podcast20865 podcast;
		final AudioItem item;

		TrackMetadataCallback(Podcast20865 podcast, AudioItem item)
		{
			this.podcast = podcast;
			this.item = item;
		}

		@Override
		public void onTrackInfo(ShoutcastInfo info)
		{
			// Closes the progress dialog and clears the task and pending item before filling the
			// fields, so a rotation after this point does not start the fetch again.
			podcast.removeDialog(DIALOG_GETTING_TRACK_INFO);
			podcast.infoTask = null;
			podcast.pendingItem = null;
			podcast.infoTitle = item.title;
			if (info != null)
			{
				podcast.infoArtist = info.artist;
				podcast.infoAlbum = info.album;
				podcast.infoYear = info.year;
			}
			else
			{
				podcast.infoArtist = "";
				podcast.infoAlbum = "";
				podcast.infoYear = "";
			}
			podcast.infoShoutcast = "";
			podcast.infoDescription = item.description;
			podcast.infoScrollY = 0;
			podcast.showingTrackInfo = true;
			podcast.showDialog(DIALOG_TRACK_INFO);
		}
	}

	/**
	 * Shows one item's own title and description when its file could not be opened. (From
	 * Podcast20865$17.)
	 */
	static final class TrackInfoErrorRunnable implements Runnable
	{
		final Podcast20865 podcast;
		final AudioItem item;

		TrackInfoErrorRunnable(Podcast20865 podcast, AudioItem item)
		{
			this.podcast = podcast;
			this.item = item;
		}

		@Override
		public void run()
		{
			// The task and pending item are not cleared here because the failing open path in
			// onPrepareDialog cleared them before posting this runnable.
			podcast.removeDialog(DIALOG_GETTING_TRACK_INFO);
			podcast.infoTitle = item.title;
			podcast.infoArtist = "";
			podcast.infoAlbum = "";
			podcast.infoYear = "";
			podcast.infoShoutcast = "";
			podcast.infoDescription = item.description;
			podcast.infoScrollY = 0;
			podcast.showingTrackInfo = true;
			podcast.showDialog(DIALOG_TRACK_INFO);
		}
	}

	/**
	 * Closes the progress dialog and tells the user no track info could be had. (From
	 * Podcast20865$18.)
	 */
	static final class TrackInfoMissingRunnable implements Runnable
	{
		final Podcast20865 podcast;

		TrackInfoMissingRunnable(Podcast20865 podcast)
		{
			this.podcast = podcast;
		}

		@Override
		public void run()
		{
			// Runs from the handler after onPrepareDialog returns, so the progress dialog it
			// removes is already showing.
			podcast.removeDialog(DIALOG_GETTING_TRACK_INFO);
			Toast.makeText(podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
		}
	}
}
