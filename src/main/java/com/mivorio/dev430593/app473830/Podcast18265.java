/*
 * Lists a podcast playlist in a RecyclerView and drives playback and offline caching through two
 * bound services: AudioService plays tracks, and AudioCacheService downloads files and tracks a
 * cache state for each uri. The playlist is built from resource arrays, or, when it is expandable,
 * it comes from Podcast18265_PlaylistManager, which loads or expands it and replies with local
 * broadcasts that PlaylistManagerReceiver handles. onStart binds both services and registers four
 * local receivers, and onStop unbinds and unregisters them, so connections and receivers exist
 * only between those two calls. Each time a service connects, a CacheSyncTask checks cache entries
 * against files on disk and against the player's state, then redraws the list. Context menu and
 * options menu choices become service intents, share intents, track info dialogs or permission
 * requests.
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

import java.io.File;
import java.io.IOException;
import java.util.Date;

public class Podcast18265 extends MivorioActivity implements View.OnClickListener, ItemListeners.ItemClickListener, ItemListeners.ContextMenuListener, PlaylistAdapter.AdapterListener, PlaylistAdapter.AdapterCacheListener {
	/**
	 * Wraps createPlayIntent in a service PendingIntent with flags 0. The system treats intents
	 * that differ only in their extras as equal, so a PendingIntent with a reused request code
	 * would return an earlier one with its old extras. Callers therefore pass a fresh code from
	 * RequestCodes.next().
	 */
	static PendingIntent createPlayPendingIntent(Context context, Playlist playlist, int play, String title, int requestCode) {
		return PendingIntent.getService(context, requestCode, createPlayIntent(context, playlist, play, title), 0);
	}

	/**
	 * Builds a PLAY intent for AudioService. It carries the track index, player type 2, the
	 * playlist id when there is a playlist, the manager prefix, the title when it is non-empty,
	 * and a nested PendingIntent that asks the playlist manager to load
	 * "Podcast18265_playlist.json".
	 */
	private static Intent createPlayIntent(Context context, Playlist playlist, int play, String title) {
		Intent i = new Intent("com.mivorio.dev430593.app473830.audio.action.PLAY", null, context, AudioService.class);
		i.putExtra("com.mivorio.dev430593.app473830.extra.TRACK_INDEX", play);
		// Type 2 is the same value this activity writes to audioService.playerType everywhere it
		// hands over a playlist.
		i.putExtra("com.mivorio.dev430593.app473830.extra.PLAYER_TYPE", 2);
		if (playlist != null) {
			i.putExtra("com.mivorio.dev430593.app473830.extra.PLAYLIST_ID", playlist.id);
		}
		i.putExtra("com.mivorio.dev430593.app473830.extra.PLAYLIST_MANAGER_PREFIX", Podcast18265_PlaylistManager.getPrefix());
		if (title != null && !title.isEmpty())
			i.putExtra("com.mivorio.dev430593.app473830.extra.TITLE", title);
		Intent loadIntent = Podcast18265_PlaylistManager.createLoadIntent(context, "Podcast18265_playlist.json");
		// The load PendingIntent takes its own request code, so it is never matched with the play
		// PendingIntent that wraps it.
		i.putExtra("com.mivorio.dev430593.app473830.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(context, RequestCodes.next(), loadIntent, 0));
		return i;
	}

	/**
	 * Shared by every instance; isParentReachable uses it to check whether the parent activity can
	 * be reached.
	 */
	private final static MivorioActivity.ParentChecker navigationHelper = new MivorioActivity.ParentChecker();

	/**
	 * Ids for the legacy showDialog/onCreateDialog/onPrepareDialog flow: one is the track info
	 * dialog, the other the progress dialog shown while metadata is fetched.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;

	/**
	 * Context menu group ids. onCreateItemContextMenu sets each menu item's id to the track index,
	 * and onContextItemSelected chooses the action by group.
	 */
	private static final int MENU_GROUP_RINGTONE = 1;
	private static final int MENU_GROUP_NOTIFICATION = 2;
	private static final int MENU_GROUP_ALARM = 3;
	private static final int MENU_GROUP_SHARE = 4;
	private static final int MENU_GROUP_TRACK_INFO = 6;
	private static final int MENU_GROUP_DOWNLOAD_AND_PLAY = 11;
	private static final int MENU_GROUP_DOWNLOAD = 12;
	private static final int MENU_GROUP_CANCEL_DOWNLOAD = 13;
	private static final int MENU_GROUP_STREAM = 14;
	private static final int MENU_GROUP_PLAY = 15;
	private static final int MENU_GROUP_PAUSE = 16;
	private static final int MENU_GROUP_STOP = 17;
	private static final int MENU_GROUP_REWIND = 18;
	private static final int MENU_GROUP_DELETE = 19;

	/**
	 * Bundle keys that onSaveInstanceState writes and onCreate reads, so that dialog contents,
	 * status text and refresh flags survive recreation.
	 */
	private static final String KEY_SHOWING_TRACK_INFO = "ShowingTrackInfo";
	private static final String KEY_LAST_BAD7_HTML = "LastBad7Html";
	private static final String KEY_GETTING_TRACK_INFO = "GettingTrackInfo";
	private static final String KEY_TRACK_INFO_TITLE = "TrackInfoTitle";
	private static final String KEY_TRACK_INFO_ALBUM = "TrackInfoAlbum";
	private static final String KEY_TRACK_INFO_ARTIST = "TrackInfoArtist";
	private static final String KEY_TRACK_INFO_YEAR = "TrackInfoYear";
	private static final String KEY_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	private static final String KEY_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
	private static final String KEY_TRACK_INFO_SCROLLY = "TrackInfoScrollY";
	private static final String KEY_STATUS_TEXT = "StatusText";
	private static final String KEY_START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
	private static final String KEY_NEED_REFRESH_ACTION = "NeedRefreshAction";
	private static final String KEY_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";

	/**
	 * Builds the share text: the title, then (album, artist, date) for whichever are set, then the
	 * uri. Title "Intro", artist "Sam", uri "a.mp3" gives "Intro (Sam) a.mp3". With no title it is
	 * just the uri, and a null item gives an empty label. A non-empty label is wrapped in
	 * R.string.listening_to; an empty one stays empty.
	 */
	private String buildTrackLabel(AudioItem item) {
		String trackLabel = "";
		if (item != null) {
			if (item.title != null && item.title.length() > 0) {
				trackLabel = item.title;
				String extraInfo = "";
				final boolean hasAlbum = item.album != null && item.album.length() > 0;
				final boolean hasArtist = item.artist != null && item.artist.length() > 0;
				final boolean hasDate = item.date != null && item.date.length() > 0;
				if (hasAlbum || hasArtist || hasDate) {
					// extraInfo starts again from the title, so the result is "title (parts)".
					// With album "Show", artist "Sam" and a date it becomes "Intro (Show, Sam,
					// <date>)", with the date formatted with an abbreviated month.
					extraInfo = extraInfo + trackLabel + " (";
					if (hasAlbum) {
						extraInfo = extraInfo + item.album;
						if (hasArtist)
							extraInfo = extraInfo + ", " + item.artist;
						if (hasDate) {
							Date d = DateParser.parse(item.date);
							extraInfo = extraInfo + ", " + DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH);
						}
					} else if (hasArtist) {
						extraInfo = extraInfo + item.artist;
						if (hasDate) {
							Date d = DateParser.parse(item.date);
							extraInfo = extraInfo + ", " + DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH);
						}
					} else if (hasDate) {
						Date d = DateParser.parse(item.date);
						extraInfo = extraInfo + DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH);
					}
					extraInfo = extraInfo + ")";
					trackLabel = extraInfo;
				}
				// trackLabel always holds at least the title at this point, so a space always
				// separates the label from the uri.
				if (trackLabel.length() > 0)
					trackLabel = trackLabel + " ";
				trackLabel = trackLabel + item.uri;
			} else if (item.uri != null && item.uri.length() > 0) {
				trackLabel = item.uri;
			}
		}
		return trackLabel.length() > 0 ? getString(R.string.listening_to, trackLabel) : "";
	}
	
	/**
	 * Handles local broadcasts from AudioService. Every action is ignored unless the service is
	 * playing this activity's playlist, so broadcasts about other players never touch this list.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();

			if (!isPlayingThisPlaylist())
				return;

			// A state change only redraws every row, so the adapter can show the new play state
			// for each item.
			if ("com.mivorio.dev430593.app473830.broadcast.STATE_CHANGED".equals(action)) {
				String stateString = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.STATE");
				int playerType = intent.getIntExtra("com.mivorio.dev430593.app473830.extra.PLAYER_TYPE", 0);
				RecyclerView.Adapter recyclerAdapter = recyclerView.getAdapter();
				if (recyclerAdapter != null) {
					recyclerAdapter.notifyDataSetChanged();
				}
				return;
			}
			// This applies only while seekBar is set. currentTimeView is looked up by id on first
			// use and then cached.
			if ("com.mivorio.dev430593.app473830.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					final int position = intent.getIntExtra("com.mivorio.dev430593.app473830.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					if (currentTimeView == null)
						currentTimeView = (TextView) findViewById(R.id.time_current);
					if (currentTimeView != null)
						currentTimeView.setText(TimeFormatter.formatTime(position));
				}
				return;
			}			
			// These two actions are registered in onStart but are consumed here with no effect.
			if ("com.mivorio.dev430593.app473830.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				return;
			}
			if ("com.mivorio.dev430593.app473830.broadcast.TRACK_CHANGED".equals(action)) {
				return;
			}
			// setStatusText also stores the message in statusText, so it is kept in the saved
			// instance state.
			if ("com.mivorio.dev430593.app473830.broadcast.ERROR".equals(action)) {
				String msg = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.ERROR_MESSAGE");
				if (msg != null)
					Podcast18265.this.setStatusText(msg);
				return;
			}
		}
	}
	
	/**
	 * Handles broadcasts from AudioCacheService. STATUS_CHANGE redraws in every case, while
	 * download and delete events are first checked against this playlist's uris.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();

			if ("com.mivorio.dev430593.app473830.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
				return;
			}
			// A row is redrawn only when the downloaded uri belongs to this playlist; indexOfUri
			// returns -1 for any other uri.
			if ("com.mivorio.dev430593.app473830.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.mivorio.dev430593.app473830.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (playlist != null && playlist.indexOfUri(fromUri) != -1) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
				}
				return;
			}
			// The toast appears only for files from this playlist, not for deletions made by other
			// lists.
			if ("com.mivorio.dev430593.app473830.AudioCache.broadcast.DELETED".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (playlist != null) {
						int trackIndex = playlist.indexOfUri(fromUri);
						if (trackIndex != -1) {
							Toast.makeText(Podcast18265.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
						}
					}
				}
				return;
			}
			// LOADED for either of the two files that are selected and preloaded on connect
			// restarts the sync. Any running sync is cancelled first; its loop checks isCancelled
			// before each item.
			if ("com.mivorio.dev430593.app473830.AudioCache.broadcast.LOADED".equals(action)) {
				String fileName = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.FILENAME");
				if (fileName != null) {
					if (fileName.equals("audio_cache.dat") || fileName.equals("Podcast18265_cache.dat")) {
						if (Podcast18265.this.cacheSyncTask != null)
							Podcast18265.this.cacheSyncTask.cancel(true);
						Podcast18265.this.cacheSyncTask = new CacheSyncTask();
						if (Podcast18265.this.cacheSyncTask != null)
							Podcast18265.this.cacheSyncTask.execute();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
				}
				return;
			}
			if ("com.mivorio.dev430593.app473830.AudioCache.broadcast.CANCELLED".equals(action)) {
				return;
			}
			// Error messages are shown only when non-empty.
			if ("com.mivorio.dev430593.app473830.AudioCache.broadcast.ERROR".equals(action)) {
				String message = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.ERROR_MESSAGE");
				if (message != null && message.length() > 0) {
					Toast.makeText(Podcast18265.this, message, Toast.LENGTH_LONG).show();
				}
			}
		}
	}
	
	/**
	 * Receives the results of SetRingtoneService; both actions are consumed with no effect.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();

			if ("com.mivorio.dev430593.app473830.SetRingtoneService.RINGTONE_SET".equals(action)) {
				return;
			}
			if ("com.mivorio.dev430593.app473830.SetRingtoneService.ERROR".equals(action)) {
				return;
			}
		}
	}
	
	/**
	 * Receives load, expand, save and error results from Podcast18265_PlaylistManager, which hands
	 * over the playlist through its static getCurrentPlaylist holder.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();

			if ("com.mivorio.dev430593.app473830.Podcast18265.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// playingSame is computed before playlist is replaced, so it compares with the old
				// playlist. It is also true when the service has no playlist, and in that case the
				// service receives the new one below.
				boolean playingSame = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode = getStoredRepeatMode();
				// getPlaylistOrder runs while playlist still refers to the old list, so the old
				// shuffle mode carries over to the new one. The repeat mode comes from shared
				// preferences.
				Playlist.ShuffleMode order = getPlaylistOrder();
				Playlist current = Podcast18265_PlaylistManager.getCurrentPlaylist();
				if (current != null) {
					boolean changed = false;
					playlist = current;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = order;
					// Gives the new list to the service, and when the service already plays an
					// equivalent list it first carries over the current index and playback state.
					syncServicePlaylist(playlist);
					if (playlist != null) {
						changed = true;
					}
					if (changed) {
						// After a load, the adapter is rebuilt, the list is saved back through the
						// manager and the options menu is rebuilt so goto_current_track reflects
						// the new list.
						setupAdapter();
						savePlaylist();
						if (playingSame) {
							audioService.setPlaylist(playlist);
							audioService.playerType = 2;
						}
						supportInvalidateOptionsMenu();
					}
				}
				return;
			}
			// When nothing could be loaded, the playlist is rebuilt from the resource arrays by an
			// EXPAND request.
			if ("com.mivorio.dev430593.app473830.Podcast18265.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				refreshPlaylistFromResources();
				return;
			}
			// This matches the loaded case but does not save, because refreshPlaylistFromResources
			// already asks the manager to save after expanding. It also hides the refresh
			// indicator.
			if ("com.mivorio.dev430593.app473830.Podcast18265.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean playingSame = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode = getStoredRepeatMode();
				Playlist.ShuffleMode order = getPlaylistOrder();
				Playlist current = Podcast18265_PlaylistManager.getCurrentPlaylist();
				if (current != null) {
					boolean changed = false;
					playlist = current;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = order;
					syncServicePlaylist(playlist);
					if (playlist != null) {
						changed = true;
					}
					if (changed) {
						setupAdapter();
						if (playingSame) {
							audioService.setPlaylist(playlist);
							audioService.playerType = 2;
						}
						supportInvalidateOptionsMenu();
					}
				}
				hideRefreshing();
				return;
			}
			if ("com.mivorio.dev430593.app473830.Podcast18265.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				return;
			}
			if ("com.mivorio.dev430593.app473830.Podcast18265.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusString = intent.getStringExtra("com.mivorio.dev430593.app473830.PlaylistManager.extra.STATUS");
				if (statusString != null) {
					// PlaylistStatus.valueOf throws IllegalArgumentException for a name that is
					// not a constant. Only ERROR_EXPANDING has an effect here: it stops the
					// refresh indicator.
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(statusString);
					switch (playlistStatus) {
						case ERROR_EXPANDING:
							hideRefreshing();
							break;
						default:
							break;
					}
				}
				return;
			}
		}
	}

	/**
	 * Runs on a background thread and matches each playlist item's cache entry with the files on
	 * disk and with the player's state. It returns true when any entry changed, and only then does
	 * onPostExecute redraw the list.
	 */
	final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
		@Override
		protected Boolean doInBackground(Void... params) {
			// Copied to a local so the loop keeps one reference even if onStop sets the field to
			// null while the task runs.
			final AudioCacheService audioCacheService = Podcast18265.this.audioCacheService;
			boolean changed = false;
			if (playlist != null && audioCacheService != null) {
				boolean checkFiles = false;
				// When external storage is unavailable, checkFiles is false. reallyAvailable then
				// starts false, so every available entry is marked unavailable and every
				// DOWNLOADED entry is reset to NONE.
				checkFiles = StorageUtils.isExternalStorageAvailable();
				boolean startQueued = false;
				// Queued downloads are started below only when StorageUtils allows downloads.
				startQueued = StorageUtils.isDownloadAllowed();
				
				if (audioService != null) {
					boolean playingSame = playlist.isSamePlaylist(audioService.getPlaylist());
					// When another playlist is playing, AudioItem.empty() is the comparison item,
					// so no item in this list should match it as current.
					AudioItem currentItem = playingSame ? audioService.getCurrentItem() : AudioItem.empty();
					Playlist pl = playlist;
					int count = pl.size();
					// The playlist reference and its size are read once before the loop. The loop
					// ends early when the task is cancelled.
					for (int i = 0; !isCancelled() && (i < count); ++i) {
						AudioItem item = pl.getItem(i);
						if (item != null) {
							// The cache is keyed by each item's uri.
							String cacheKey = item.uri;

							boolean isCurrent = item.isSameAs(currentItem);
							if (audioCacheService.hasEntry(cacheKey)) {
								CacheItem cacheItem = audioCacheService.getCacheItem(cacheKey);
								if (cacheItem.available) {
									//cache only
									if (cacheItem.available) {
										//just double-check that data still exists
										boolean reallyAvailable = checkFiles;
										// An entry stays available only if it has a file name and
										// the file exists at the cache service's path.
										if (checkFiles && (audioCacheService == null || cacheItem.fileName == null || cacheItem.fileName.length() <= 0 || !new File(audioCacheService.getFilePath(cacheItem.fileName)).exists()))
											reallyAvailable = false;
										if (!reallyAvailable) {
											audioCacheService.setAvailable(cacheKey, false);
											changed = true;
										}
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									//just double-check that data still exists
									boolean reallyDownloaded = checkFiles;
									if (checkFiles && (audioCacheService == null || cacheItem.fileName == null || cacheItem.fileName.length() <= 0 || !new File(audioCacheService.getFilePath(cacheItem.fileName)).exists()))
										reallyDownloaded = false;
									// A DOWNLOADED entry becomes available when its file exists
									// and goes back to NONE when it does not. changed is set in
									// both cases.
									if (reallyDownloaded)
										audioCacheService.setAvailable(cacheKey, true);
									else
										audioCacheService.setState(cacheKey, CacheItem.CacheState.NONE);
									changed = true;
								}

								CacheItem.CacheState currentState = cacheItem.state;
								// Queued downloads start only for remote items that are not live
								// streams.
								if (startQueued && currentState == CacheItem.CacheState.QUEUED) {
									//start queued downloads
									if (item.isRemote() && !item.type.isLiveStream())
										audioCacheService.download(item.uri, false);
								} else if (currentState == CacheItem.CacheState.PLAYING || currentState == CacheItem.CacheState.STREAMING) {
									// A PLAYING or STREAMING mark on any track other than the one
									// this playlist is playing is stale, so it is set to STOPPED.
									if (!playingSame || !isCurrent) {
										//not the track being played, so mark it stopped
										audioCacheService.setState(cacheKey, CacheItem.CacheState.STOPPED);
										changed = true;
									}
								}
							}
							// The current track's state is set from the player on every pass,
							// whether or not the track had a cache entry.
							if (playingSame && isCurrent) { //do this in all cases
								if (audioService.isPlaying()) {
									if (audioService.isStreaming())
										audioCacheService.setState(cacheKey, CacheItem.CacheState.STREAMING);
									else
										audioCacheService.setState(cacheKey, CacheItem.CacheState.PLAYING);
									changed = true;
								} else if (audioService.isPaused()) {
									audioCacheService.setState(cacheKey, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				} else { //no audioService: only check that cached files still exist
					// Without an audio service only file existence is checked. No play states are
					// changed and no queued downloads are started.
					Playlist pl = playlist;
					int count = pl.size();
					for (int i = 0; !isCancelled() && (i < count); ++i) {
						AudioItem item = pl.getItem(i);
						if (item != null) {
							String cacheKey = item.uri;

							if (audioCacheService.hasEntry(cacheKey)) {
								CacheItem cacheItem = audioCacheService.getCacheItem(cacheKey);
								if (cacheItem.available) {
									//cache only
									if (cacheItem.available) {
										//just double-check that data still exists
										boolean reallyAvailable = checkFiles;
										if (checkFiles && (audioCacheService == null || cacheItem.fileName == null || cacheItem.fileName.length() <= 0 || !new File(audioCacheService.getFilePath(cacheItem.fileName)).exists()))
											reallyAvailable = false;
										if (!reallyAvailable) {
											audioCacheService.setAvailable(cacheKey, false);
											changed = true;
										}
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									//just double-check that data still exists
									boolean reallyDownloaded = checkFiles;
									if (checkFiles && (audioCacheService == null || cacheItem.fileName == null || cacheItem.fileName.length() <= 0 || !new File(audioCacheService.getFilePath(cacheItem.fileName)).exists()))
										reallyDownloaded = false;
									if (reallyDownloaded)
										audioCacheService.setAvailable(cacheKey, true);
									else
										audioCacheService.setState(cacheKey, CacheItem.CacheState.NONE);
									changed = true;
								}
							}
						}
					}
				}
			} else if (playlist != null) {
				AudioCacheService service = audioCacheService;
			}
			return changed;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			// A cancelled task never touches the view, because a newer task or onStop has replaced
			// it.
			if (isCancelled())
				return;
			if (Podcast18265.this.recyclerView != null && result) {
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}

		@Override
		protected void onCancelled() {
		}
	}
	
	/**
	 * Set when audioServiceConnection receives the service. Methods check it for null before use.
	 */
	private AudioService audioService;

	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * Set on connect and cleared in onStop. CacheSyncTask and the context menu read it to decide
	 * what each row offers.
	 */
	private AudioCacheService audioCacheService;

	
	private AudioCacheServiceReceiver audioCacheReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * At most one task is kept here; each new start first cancels the previous one.
	 */
	private CacheSyncTask cacheSyncTask;
	
	
	/**
	 * Contents of the track info dialog. They are saved in the instance state so the dialog can be
	 * refilled after recreation.
	 */
	private View trackInfoView;
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;	
	/**
	 * The item whose metadata is being fetched. It is set before DIALOG_GETTING_TRACK_INFO is
	 * shown and cleared when the fetch ends, fails or is cancelled.
	 */
	AudioItem pendingAudioItem;
	MetadataTask infoTask;
	/**
	 * The uri of the last live stream whose info request failed; hasNewHtml uses it to skip asking
	 * that stream again.
	 */
	volatile String lastBadHtml;
	/**
	 * True when the playlist comes from the manager service instead of being built in onCreate. It
	 * decides the save in onStop and the reload in onRestart.
	 */
	private boolean playlistExpandable;
	
	private boolean autoPlayPending;
	
	/**
	 * True from onRetainCustomNonConfigurationInstance until the next onPause.
	 */
	private boolean retainingConfiguration;	
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Non-null only while the options menu contains a refresh item; showRefreshing and
	 * hideRefreshing expand and collapse its action view.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Records a refresh that was requested before the menu existed, so onCreateOptionsMenu can
	 * show it once the item is present.
	 */
	private boolean progressWhenReady;
	/**
	 * Whether the refresh item stays in the options menu.
	 */
	private boolean refreshNeeded;
	boolean showingTrackInfo;
	private Playlist playlist;
	private static boolean offlineDownloadsEnabled;
	private CacheSnapshot cacheSnapshot;
	
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView trackTitleView;
	private int toolbarColor;
	/**
	 * The last text shown in the track title view, kept so onSaveInstanceState can save it.
	 */
	private String statusText;
	@Override
	protected String getActivityTypeForAnalytics() {
		return "Podcast";
	}
	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Podcast18265_activity_title);
	}
	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}
	
	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}
	
	@Override
	protected boolean isParentReachable() {
		return navigationHelper.isReachable(this, "material");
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
	 * Passed to ActivityIdResolver.getName to name the app in share text.
	 */
	int ownerId = -1;
	/**
	 * State for the permission flow. The code is 1, 2 or 3 for ringtone, notification or alarm,
	 * and the value is a track index; -1 in both means nothing is pending.
	 */
	private int pendingRequestCode = -1;
	private int pendingRequestValue = -1;
	private PlayerType playerMode = PlayerType.STREAM;
	private Toast toast = null;
	private int pendingSeekPosition = -536870913;
	private int pendingSeekTarget = -536870913;
	/**
	 * audioServiceBinding is set when bindService is called and audioServiceBound once connected.
	 * onStart binds only when both are false, and onStop unbinds when either is true.
	 */
	private boolean audioServiceBound = false;
	private boolean audioServiceBinding = false;
	private boolean canSetRingtone = false;
	private boolean canSetNotification = false;
	private boolean canSetAlarm = false;
	private boolean shareEnabled = false;
	private boolean shareMenuVisible = false;
	private boolean titleBlinkOn = false;
	/**
	 * Created during activity construction, so it posts to the main thread's looper; dialog work
	 * from task callbacks goes through it.
	 */
	private final Handler mainHandler = new Handler();
	/**
	 * Track index from the "AutoPlayTrack" extra, or -1. It is cleared once used so a later
	 * reconnect or adapter setup does not start it again.
	 */
	private int autoPlayTrack = -1;
	private int displayRotation = -1;
	
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// The service instance comes from the reference held in the binder.
			ServiceBinder binder = (ServiceBinder) service;
			audioService = (AudioService) binder.serviceReference.get();
			audioServiceBound = true;
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				// If the service already holds a non-empty playlist that is the same list, the
				// activity adopts the service's instance so both share one object and current
				// index. A different non-empty list in the service is left alone. A null or empty
				// one is replaced by this playlist.
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					if (playlist.isSamePlaylist(servicePlaylist)) {
						playlist = servicePlaylist;
						audioService.playerType = 2;
						audioService.setActive(true);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							((PlaylistAdapter) adapter).setPlaylist(servicePlaylist);
						}
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
					audioService.setActive(true);
				}
				// The sync restarts now because play state can be read from the service.
				if (cacheSyncTask != null)
					cacheSyncTask.cancel(true);
				cacheSyncTask = new CacheSyncTask();
				if (cacheSyncTask != null)
					cacheSyncTask.execute();
				// An explicit AutoPlayTrack index wins over autoPlayPending. Both are cleared once
				// used, so a later reconnect does not replay. As in refreshAdapter, autoplay only
				// starts when the service is stopped, or paused on a different playlist.
				boolean playingSame = playlist.isSamePlaylist(audioService.getPlaylist());
				boolean canAutoPlay = audioService.isStopped() || (audioService.isPaused() && !playingSame);
				if (autoPlayTrack >= 0) {
					if (canAutoPlay)
						playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					if (canAutoPlay)
						playTrack(0);
					autoPlayPending = false;
				}
			}
			// Rebuilds the menu so goto_current_track visibility reflects the connected service.
			supportInvalidateOptionsMenu();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Only the flag is cleared; audioService keeps its reference.
			audioServiceBound = false;
		}
	};
	
	private boolean audioCacheBound;
	private boolean audioCacheBinding;
	
	private ServiceConnection audioCacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			ServiceBinder binder = (ServiceBinder) service;
			audioCacheService = (AudioCacheService) binder.serviceReference.get();
			audioCacheBound = true;
			// Selects "audio_cache.dat", then preloads "Podcast18265_cache.dat". A LOADED
			// broadcast for either name triggers another sync in AudioCacheServiceReceiver.
			audioCacheService.selectFile("audio_cache.dat");
			audioCacheService.preload("Podcast18265_cache.dat");
			if (audioService != null && playlist != null) {
				boolean playingSame = playlist.isSamePlaylist(audioService.getPlaylist());
				if (playingSame) {
					audioService.setActive(true);
				}
			}
			// The adapter reads cache states for each row from the live service.
			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (adapter != null)
				((PlaylistAdapter) adapter).setCache(audioCacheService);
			if (cacheSyncTask != null)
				cacheSyncTask.cancel(true);
			cacheSyncTask = new CacheSyncTask();
			if (cacheSyncTask != null)
				cacheSyncTask.execute();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// The snapshot and the adapter's cache are cleared so rows stop reading from a service
			// that is gone.
			audioCacheBound = false;
			cacheSnapshot = null;
			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (adapter != null)
				((PlaylistAdapter) adapter).setCache((CacheSnapshot) null);
		}
	};
	
	/**
	 * On each tick, currentTimeView is shown or hidden in turn by flipping titleBlinkOn.
	 */
	private BlinkTimer titleBlinker = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(titleBlinkOn ? View.VISIBLE : View.INVISIBLE);
				titleBlinkOn = !titleBlinkOn;
			}
		}
	});

	/**
	 * Shows the service position on the seek bar and the time label, then reposts itself on
	 * seekBar every 1000 ms while the service is playing. It stops once the service is not
	 * playing, is null, or seekBar is null. A position of -1 shows "0:00".
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService == null)
				return;
			
			if (seekBar == null)
				return;
			
			final int position = audioService.getPosition();
			if (position != -1) {
				seekBar.setProgress(position);
				if (currentTimeView == null)
					currentTimeView = (TextView) findViewById(R.id.time_current);
				if (currentTimeView != null)
					currentTimeView.setText(TimeFormatter.formatTime(position));
			} else {
				seekBar.setProgress(position);
				if (currentTimeView == null)
					currentTimeView = (TextView) findViewById(R.id.time_current);
				if (currentTimeView != null)
					currentTimeView.setText("0:00");
			}
			if (audioService.isPlaying())
				seekBar.postDelayed(progressUpdater, 1000);
		}
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		
		setToolbarTitle(R.string.Podcast18265_activity_title);

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
	    // use this setting to improve performance if you know that changes
	    // in content do not change the layout size of the RecyclerView
	    recyclerView.setHasFixedSize(true);

	    layoutManager = new LinearLayoutManager(this);
	    recyclerView.setLayoutManager(layoutManager);

	    boolean needsRefresh = false;
	    // A restored track info dialog or an unfinished metadata fetch sets needsRefresh, which
	    // forces the playlist load below to ignore its cached copy.
	    if (savedInstanceState != null) {
	    	showingTrackInfo = savedInstanceState.getBoolean(KEY_SHOWING_TRACK_INFO);
	    	needsRefresh = showingTrackInfo;
	    	lastBadHtml = savedInstanceState.getString(KEY_LAST_BAD7_HTML);
	    	pendingAudioItem = savedInstanceState.getParcelable(KEY_GETTING_TRACK_INFO);
	    	if (pendingAudioItem != null)
	    		needsRefresh = true;
	    	trackInfoTitle = savedInstanceState.getString(KEY_TRACK_INFO_TITLE);
	    	trackInfoAlbum = savedInstanceState.getString(KEY_TRACK_INFO_ALBUM);
	    	trackInfoArtist = savedInstanceState.getString(KEY_TRACK_INFO_ARTIST);
	    	trackInfoYear = savedInstanceState.getString(KEY_TRACK_INFO_YEAR);
	    	trackInfoShoutcast = savedInstanceState.getString(KEY_TRACK_INFO_SHOUTCAST);
	    	trackInfoDescription = savedInstanceState.getString(KEY_TRACK_INFO_DESCRIPTION);
	    	trackInfoScrollY = savedInstanceState.getInt(KEY_TRACK_INFO_SCROLLY, 0);
	        statusText = savedInstanceState.getString(KEY_STATUS_TEXT);
	    	if (statusText != null)
	    		setStatusText(statusText);
	    	progressWhenReady = savedInstanceState.getBoolean(KEY_START_PROGRESS_WHEN_ACTION_READY);
	    	refreshNeeded = savedInstanceState.getBoolean(KEY_NEED_REFRESH_ACTION);
	    	playlistExpandable = savedInstanceState.getBoolean(KEY_PLAYLIST_IS_EXPANDABLE);
	    }

	    Intent intent = getIntent();
	    if (intent != null) {
	    	// Read only on a fresh start, so recreating the activity does not restart playback.
	    	autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
	    	boolean fromNotification = intent.getBooleanExtra("fromNotification", false);
	    }
		autoPlayPending = false;
		// If the manager is not already busy, an expandable list is requested with a maximum age
		// of 24*60*60*1000 = 86,400,000 ms, or 0 when a dialog state is being restored. A
		// non-expandable list is built right here.
		if (!Podcast18265_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Podcast18265_track_types, R.array.Podcast18265_track_files);
			if (playlistExpandable) {
				refreshNeeded = true;
				refreshPlaylist(!showingTrackInfo && !needsRefresh ? 24 * 60 * 60 * 1000 : 0);
			} else {
				// Built from four parallel resource arrays (files, titles, descriptions, types)
				// with repeat set to OFF.
				Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(this);
				pe.name = "Podcast18265/podcast_playlist_8";

				pe = pe.addTracks(this, R.array.Podcast18265_track_files, R.array.Podcast18265_track_titles, R.array.Podcast18265_track_descriptions, R.array.Podcast18265_track_types);
				pe.source = Playlist.PlaylistSource.MANUAL;
				pe.shuffleMode = getPlaylistOrder();
				pe.repeatMode = Playlist.RepeatMode.OFF;
				pe.detailActivityClassName = "com.mivorio.dev430593.app473830.Podcast18265_Episode";
				playlist = pe.build();
				setupAdapter();
			}
		} else {
			// The manager is busy, so no new request is sent and its reply arrives at the
			// receivers that onStart registers. On a fresh start expandability is recomputed,
			// because there is no saved value.
			if (savedInstanceState == null)
				refreshNeeded = playlistExpandable = Playlist.isExpandable(this, R.array.Podcast18265_track_types, R.array.Podcast18265_track_files);
			if (Podcast18265_PlaylistManager.isExpanding(this)) {
				showRefreshing();
			}
		}
		
		// Volume keys control the music stream
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		
		
		final WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
		final Display display = windowManager.getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}
	}
	
	@Override
	protected void onToolbarSwatchReady(int primaryColor, int textColor) {
		// -1 means no color, and the previous toolbarColor is kept.
		if (primaryColor != -1)
			toolbarColor = primaryColor;
	}
	
	private boolean isPlayingThisPlaylist() {
		return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
	}

	/**
	 * The text is stored even when the view cannot be found, so it can still be saved and
	 * restored.
	 */
	private void setStatusText(String text) {
		statusText = text;
		if (trackTitleView == null)
			trackTitleView = (TextView) findViewById(R.id.track_title);
		if (trackTitleView != null)
			trackTitleView.setText(text);
	}

	private static String getEventPrefix() {
		// Returns "podcast_event".
		return "Podcast".toLowerCase() + "_event";
	}

	// Hands the given playlist to the audio service, carrying over the current track and state
	// when the service is already playing an equivalent playlist.
	private void syncServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.isLoggingEnabled();
				// When the service holds the activity's current playlist object, the index stays
				// as it is and only the state is copied. A playlist that differs and is not the
				// same list is never handed over.
				if (!servicePlaylist.equals(playlist)) {
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					int currentIndex = servicePlaylist.getCurrentIndex();
					// If the service's index is -1 or does not point at the item it is playing,
					// that item is looked up in the new list, first with indexOf, then by uri. For
					// example, a playing "b.mp3" at position 1 of the new list gives
					// setCurrentIndex(1).
					if (currentIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							currentIndex = newPlaylist.indexOf(currentItem);
							if (currentIndex == -1) {
								currentIndex = newPlaylist.indexOfUri(currentItem.uri);
							}
						} else {
							currentIndex = -1;
						}
					}
					if (newPlaylist.isValidIndex(currentIndex)) {
						newPlaylist.setCurrentIndex(currentIndex);
					}
				}
				// Copying the state lets the list show the right play state for the current track.
				newPlaylist.state = audioService.getState();
			}
			// This also runs when the service has no playlist, which gives it this one.
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 2;
		}
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
		
		// Each pause saves the scroll position and playback state for restoreScrollPosition.
		savePlaybackState();
		
		retainingConfiguration = false;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
	    // Codes 1, 2 and 3 set the pending track as ringtone, notification or alarm sound. The
	    // pending state is cleared for every code, including codes passed to super.
	    switch (requestCode) {
	        case 1: {
	            // If request is cancelled, the result arrays are empty.
	            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
	            	setRingtone(pendingRequestValue, RingtoneManager.TYPE_RINGTONE);
	            }
	            break;
	        }
	        case 2: {
	            // If request is cancelled, the result arrays are empty.
	            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
	            	setRingtone(pendingRequestValue, RingtoneManager.TYPE_NOTIFICATION);
	            }
	            break;
	        }
	        case 3: {
	            // If request is cancelled, the result arrays are empty.
	            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
	            	setRingtone(pendingRequestValue, RingtoneManager.TYPE_ALARM);
	            }
	            break;
	        }
	        default:
	        	super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	    }
		
		pendingRequestCode = -1;
		pendingRequestValue = -1;
	}
	
	/**
	 * Both buttons share one listener, which tells them apart by the which argument.
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener onClickYesNo, DialogInterface.OnCancelListener onCancel) {
		new AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, onClickYesNo)
			.setNegativeButton(android.R.string.cancel, onClickYesNo)
			.setOnCancelListener(onCancel)
			.create()
			.show();
	}
	
	/**
	 * Stores the request first because the answer may come back asynchronously. There are three
	 * paths: a rationale dialog, a direct permission request whose answer arrives in
	 * onRequestPermissionsResult, or, when permission is already granted, setRingtone at once.
	 */
	private void requestStoragePermission(final int requestCode, final int trackIndex) {
		pendingRequestCode = requestCode;
		pendingRequestValue = trackIndex;
		
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

		    // Should we show an explanation?
		    if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

		        // Show an explanation to the user *asynchronously* -- don't block
		        // this thread waiting for the user's response! After the user
		        // sees the explanation, try again to request the permission.
		    	showPermissionDialog(getString(R.string.file_save_permission_request),
		    			new DialogInterface.OnClickListener() {
			                @Override
			                public void onClick(DialogInterface dialog, int which) {
			                	switch (which) {
				                	case DialogInterface.BUTTON_NEGATIVE: {
					        			pendingRequestCode = -1;
					        			pendingRequestValue = -1;
					    				break;
				                	}
				                	case DialogInterface.BUTTON_POSITIVE: {
										// The stored pendingRequestCode is used here; it equals
										// requestCode unless another request replaced it while the
										// dialog was open.
										ActivityCompat.requestPermissions(Podcast18265.this,
												new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
												pendingRequestCode);
					    				break;
				                	}
			                		default: {
							        	pendingRequestCode = -1;
							        	pendingRequestValue = -1;
				                		break;
			                		}
			                	}
			                }},
				        	new DialogInterface.OnCancelListener() {
					            @Override
					            public void onCancel(DialogInterface dialog) {
						        	pendingRequestCode = -1;
						        	pendingRequestValue = -1;
					            }});

		        return;
		    } else {
				ActivityCompat.requestPermissions(this,
						new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
						requestCode);
			}
		} else {
			// Permission has already been granted
			switch (requestCode) {
				case 1: {
					setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				}
				case 2: {
					setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				}
				case 3: {
					setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
				}
			}
			pendingRequestCode = -1;
			pendingRequestValue = -1;
		}
	}
	
	/**
	 * Asks the user to allow writing system settings. OK opens the system screen for this package
	 * with request code 50, and onActivityResult continues with the storage permission if access
	 * was granted.
	 */
	private void requestWriteSettings(final int requestCode, final int trackIndex) {
		pendingRequestCode = requestCode;
		pendingRequestValue = trackIndex;
		showPermissionDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
	                @Override
	                public void onClick(DialogInterface dialog, int which) {
	                	switch (which) {
		                	case DialogInterface.BUTTON_NEGATIVE: {
			        			pendingRequestCode = -1;
			        			pendingRequestValue = -1;
			    				break;
		                	}
		                	case DialogInterface.BUTTON_POSITIVE: {
			    				Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
			    				intent.setData(Uri.parse("package:com.mivorio.dev430593.app473830"));
			    				startActivityForResult(intent, 50);
			    				break;
		                	}
		                	default: {
			        			pendingRequestCode = -1;
			        			pendingRequestValue = -1;
		                		break;
		                	}
	                	}
	                }
	            },
	        	new DialogInterface.OnCancelListener() {
		            @Override
		            public void onCancel(DialogInterface dialog) {
			        	pendingRequestCode = -1;
			        	pendingRequestValue = -1;
		            }});
	}
	
	private void savePlaybackState() {
		if (layoutManager != null) {
			// The first fully visible row is saved, or 0 when none is visible, as with an empty
			// list.
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == -1)
				listIndex = 0;
			// getPreferences(0) gives this activity's private preferences. commit writes them
			// synchronously before the activity goes further into the background.
			SharedPreferences prefs = getPreferences(0);
			if (prefs != null) {
				SharedPreferences.Editor prefsEditor = prefs.edit();
				if (prefsEditor != null) {
					prefsEditor.putInt("listIndex", listIndex);
					if (playlist != null) {
						prefsEditor.putString("playerState", playlist.state.name());
						prefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					prefsEditor.commit();
				}
			}
		}
	}
	
	/**
	 * Playback needs both an adapter item and a connected service. The track resumes from the
	 * cache service's saved progress when that is 0 or more. The service is started and then bound
	 * if it is not yet bound.
	 */
	private void playTrack(int currentIndex) {
		if (playlist != null)
			playlist.setCurrentIndex(currentIndex);
		RecyclerView.Adapter adapter = recyclerView.getAdapter();
		AudioItem item = adapter != null ? ((PlaylistAdapter) adapter).getItem(currentIndex) : null;
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 2;
			audioService.setActive(true);
			
			final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.mivorio.dev430593.app473830.extra.TRACK_INDEX", currentIndex);
			if (audioCacheService != null) {
				int seekPos = audioCacheService.getProgress(item.uri);
				if (seekPos >= 0)
					intent.putExtra("com.mivorio.dev430593.app473830.extra.SEEK_TO", seekPos);
			}
			startService(intent);
			// Cleared so the next setStatusText looks the view up again.
			trackTitleView = null;
			if (!audioServiceBound) {
				audioServiceBinding = true;
				bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
			}
		}

	}
	
	/**
	 * The repeat mode is applied to the service, the playlist and the shared preference
	 * REPEAT_MODE that getStoredRepeatMode reads. A single Toast is reused, so quick taps replace
	 * its text instead of stacking toasts.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev430593.app473830.SoundBoardActivity", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString("REPEAT_MODE", repeatMode.name());
				prefsEditor.commit();
			}
		}
		if (message != null && message.length() > 0)
		if (message != null && message.length() > 0) {
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}
	
	/**
	 * Returns OFF when nothing is stored or the stored name is not a RepeatMode constant.
	 */
	private Playlist.RepeatMode getStoredRepeatMode() {
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev430593.app473830.SoundBoardActivity", Context.MODE_PRIVATE);
		String name = prefs != null ? prefs.getString("REPEAT_MODE", null) : null;
		if (name != null) {
			try {
				return Playlist.RepeatMode.valueOf(name);
			} catch (IllegalArgumentException ex) {
			}
		}
		return Playlist.RepeatMode.OFF;
	}
	
	/**
	 * The mode comes from the playlist first, then from the service, and falls back to SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getPlaylistOrder() {
		Playlist.ShuffleMode playlistOrder = null;
		if (playlistOrder == null) {
			if (playlist != null)
				playlistOrder = playlist.shuffleMode;
			else if (audioService != null)
				playlistOrder = audioService.getShuffleMode();
			else
				playlistOrder = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return playlistOrder;
	}
	
	private void restoreScrollPosition() {
		SharedPreferences prefs = getPreferences(0);
		if (prefs != null) {
			// Reads the listIndex that savePlaybackState wrote, defaulting to the top.
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null)
				layoutManager.scrollToPosition(listIndex);
		}
	}
	
	/**
	 * Checks run in order: storage mounted, playlist present, valid index, not a live stream, and
	 * telephony for the ringtone type. The first that fails shows a toast. Otherwise
	 * SetRingtoneService receives the item, the playlist folder and the type.
	 */
	private void setRingtone(int trackIndex, int type) {
		if (!isExternalStorageMounted()) {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(type)), Toast.LENGTH_LONG).show();
			return;
		}

		if (playlist != null) {
			final AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
			if (item != null) {
				if (item.type.isLiveStream()) {
					Toast.makeText(this, getString(R.string.unable_to_set_live_stream, ringtoneTypeName(type)), Toast.LENGTH_LONG).show();
					return;
				}
				if (!hasTelephony() && (type == RingtoneManager.TYPE_RINGTONE)) {
					Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					return;
				}
				Intent intent = new Intent(this, SetRingtoneService.class);
				intent.putExtra("com.mivorio.dev430593.app473830.SetRingtoneService.AUDIO_ITEM", item);
				intent.putExtra("com.mivorio.dev430593.app473830.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
				intent.putExtra("com.mivorio.dev430593.app473830.SetRingtoneService.RINGTONE_TYPE", type);
				startService(intent);
			} else {
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
	}
    
	private boolean canWriteSettings() {
		// From API 23 the app must hold write-settings access; earlier versions need none.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			return Settings.System.canWrite(this);
		else
			return true;
	}
	
	private boolean hasTelephony() {
		TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// Only PHONE_TYPE_NONE counts as having no telephony. A missing TelephonyManager counts as
		// having it.
		return (manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	private String ringtoneTypeName(int type) {
		final String ringtoneTypeName;
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				ringtoneTypeName = getString(R.string.ringtone);
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				ringtoneTypeName = getString(R.string.notification_sound);
				break;
			case RingtoneManager.TYPE_ALARM:
				ringtoneTypeName = getString(R.string.alarm_sound);
				break;
			default:
				// Only the three RingtoneManager types used here are accepted.
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return ringtoneTypeName;
	}
	
	private void setupAdapter() {
		if (recyclerView == null)
			return;
		// The adapter is created on the first call, and later calls only swap its playlist and
		// cache.
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, audioCacheService, R.layout.podcast_list_row_podcast18265));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
				if (audioCacheService != null)
					adapter.setCache(audioCacheService);
			}
		}
		restoreScrollPosition();
		// Autoplay follows the same rule as on connect: it starts only when the service is
		// stopped, or paused on a different list. Without a service the request stays set until
		// onServiceConnected handles it.
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean playingSame = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !playingSame)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else if (autoPlayPending) {
				boolean playingSame = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !playingSame)) {
					playTrack(0);
				}
			} else {
				return;
			}
			autoPlayPending = false;
		}
	}
	
	private void refreshPlaylist(long maxAgeMillis) {
		// Asks the manager to load the saved list no older than maxAgeMillis; it answers with
		// PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
		Intent intent = new Intent("com.mivorio.dev430593.app473830.Podcast18265.PlaylistManager.action.LOAD", null, this, Podcast18265_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev430593.app473830.PlaylistManager.extra.FILENAME", "Podcast18265_playlist.json");
		intent.putExtra("com.mivorio.dev430593.app473830.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}
	
	private void refreshPlaylistFromResources() {
		Intent intent = new Intent("com.mivorio.dev430593.app473830.Podcast18265.PlaylistManager.action.EXPAND", null, getApplicationContext(), Podcast18265_PlaylistManager.class);

		// The playlist built here has its name and settings but no tracks added. It is published
		// to the manager before the EXPAND request, which fills it from the resource ids below and
		// saves it afterwards.
		Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(this);
		pe.name = "Podcast18265/podcast_playlist_8";

		pe.source = Playlist.PlaylistSource.MANUAL;
		pe.shuffleMode = getPlaylistOrder();
		pe.repeatMode = Playlist.RepeatMode.OFF;
		pe.detailActivityClassName = "com.mivorio.dev430593.app473830.Podcast18265_Episode";
		Podcast18265_PlaylistManager.setCurrentPlaylist(pe.build());
		
		intent.putExtra("com.mivorio.dev430593.app473830.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast18265_track_files);
		intent.putExtra("com.mivorio.dev430593.app473830.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast18265_track_titles);
		intent.putExtra("com.mivorio.dev430593.app473830.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast18265_track_descriptions);
		intent.putExtra("com.mivorio.dev430593.app473830.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast18265_track_types);
		intent.putExtra("com.mivorio.dev430593.app473830.PlaylistManager.extra.FILENAME", "Podcast18265_playlist.json");
		intent.putExtra("com.mivorio.dev430593.app473830.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		showRefreshing();
	}
	
	private void savePlaylist() {
		Intent intent = new Intent("com.mivorio.dev430593.app473830.Podcast18265.PlaylistManager.action.SAVE", null, this, Podcast18265_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev430593.app473830.PlaylistManager.extra.FILENAME", "Podcast18265_playlist.json");
		// Publishes the playlist to the manager's static holder before the SAVE request, so the
		// service saves this list.
		Podcast18265_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}
	
	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}
	
	/**
	 * Without a menu item the request is remembered in progressWhenReady and replayed by
	 * onCreateOptionsMenu.
	 */
	private void showRefreshing() {
		if (this.refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			progressWhenReady = false;
		} else
			progressWhenReady = true;
	}

	private void hideRefreshing() {
		if (this.refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		progressWhenReady = false;
	}
	
	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}
	
	@Override
	public void onClick(View v) {
		if (v != null) {
			final int id = v.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					// Plays from the playlist's current index, or from 0 when there is no
					// playlist.
					intent.putExtra("com.mivorio.dev430593.app473830.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.mivorio.dev430593.app473830.extra.PLAYER_TYPE", 2);
					startService(intent);
					// An analytics event is logged for each play.
					getEventPrefix();
					String activityTitle = getActivityTitleForAnalytics();
					FirebaseTracker.logEvent("Podcast", "Play", "Podcast18265");
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					final Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.prev) {
				// When this list is playing, the service moves to the other track. Otherwise only
				// the list's current index moves and the rows are redrawn.
				if (isPlayingThisPlaylist()) {
					final Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(intent);
				} else {
					if (playlist != null) {
						playlist.previous();
						RecyclerView.Adapter recyclerAdapter = recyclerView.getAdapter();
						if (recyclerAdapter != null)
							recyclerAdapter.notifyDataSetChanged();
					} else
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.next) {
				if (isPlayingThisPlaylist()) {
					final Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
				} else {
					if (playlist != null) {
						playlist.next(Playlist.AdvanceMode.MANUAL);
						RecyclerView.Adapter recyclerAdapter = recyclerView.getAdapter();
						if (recyclerAdapter != null)
							recyclerAdapter.notifyDataSetChanged();
					} else
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.indicator_shuffle) {
				// Toggles between SEQUENTIAL and SHUFFLE; any other mode becomes SEQUENTIAL. The
				// new mode is set on the playlist only, not stored in preferences.
				Playlist.ShuffleMode playlistOrder = getPlaylistOrder();
				String message;
				if (playlistOrder == Playlist.ShuffleMode.SEQUENTIAL) {
					playlistOrder = Playlist.ShuffleMode.SHUFFLE;
					message = getString(R.string.audio_shuffle_is_on);
				} else {
					playlistOrder = Playlist.ShuffleMode.SEQUENTIAL;
					message = getString(R.string.audio_shuffle_is_off);
				}
				if (playlist != null)
					playlist.shuffleMode = playlistOrder;
				Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
			} else if (id == R.id.indicator_repeat) {
				// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for each
				// step.
				Playlist.RepeatMode repeatMode = getStoredRepeatMode();
				switch (repeatMode) {
					case OFF:
						repeatMode = Playlist.RepeatMode.ONE_TRACK;
						setRepeatMode(repeatMode, getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						repeatMode = Playlist.RepeatMode.ALL_TRACKS;
						setRepeatMode(repeatMode, getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						repeatMode = Playlist.RepeatMode.OFF;
						setRepeatMode(repeatMode, getString(R.string.repeat_is_off));
						break;
					default:
						break;
				}
			}
		}
	}


	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		// Each section is filled from its field. An empty field hides that section's heading,
		// divider line and text together.
		if (id == DIALOG_TRACK_INFO) {
			if (!showingTrackInfo || trackInfoView == null)
				return;
			TextView dialogText = (TextView) trackInfoView.findViewById(R.id.title_text);
			if (dialogText != null) {
				dialogText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
			}
			
			View view = trackInfoView.findViewById(R.id.artist_heading);
			View lineView = trackInfoView.findViewById(R.id.artist_line);
			dialogText = (TextView) trackInfoView.findViewById(R.id.artist_text);
			if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
				if (view != null)
					view.setVisibility(View.VISIBLE);
				if (lineView != null)
					lineView.setVisibility(View.VISIBLE);
				if (dialogText != null) {
					dialogText.setText(trackInfoArtist);
					dialogText.setVisibility(View.VISIBLE);
				}
			} else {
				if (view != null)
					view.setVisibility(View.GONE);
				if (lineView != null)
					lineView.setVisibility(View.GONE);
				if (dialogText != null)
					dialogText.setVisibility(View.GONE);
			}

			view = trackInfoView.findViewById(R.id.album_heading);
			lineView = trackInfoView.findViewById(R.id.album_line);
			dialogText = (TextView) trackInfoView.findViewById(R.id.album_text);
			if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
				if (view != null)
					view.setVisibility(View.VISIBLE);
				if (lineView != null)
					lineView.setVisibility(View.VISIBLE);
				if (dialogText != null) {
					dialogText.setText(trackInfoAlbum);
					dialogText.setVisibility(View.VISIBLE);
				}
			} else {
				if (view != null)
					view.setVisibility(View.GONE);
				if (lineView != null)
					lineView.setVisibility(View.GONE);
				if (dialogText != null)
					dialogText.setVisibility(View.GONE);
			}

			view = trackInfoView.findViewById(R.id.year_heading);
			lineView = trackInfoView.findViewById(R.id.year_line);
			dialogText = (TextView) trackInfoView.findViewById(R.id.year_text);
			if (trackInfoYear != null && trackInfoYear.length() > 0) {
				if (view != null)
					view.setVisibility(View.VISIBLE);
				if (lineView != null)
					lineView.setVisibility(View.VISIBLE);
				if (dialogText != null) {
					dialogText.setText(trackInfoYear);
					dialogText.setVisibility(View.VISIBLE);
				}
			} else {
				if (view != null)
					view.setVisibility(View.GONE);
				if (lineView != null)
					lineView.setVisibility(View.GONE);
				if (dialogText != null)
					dialogText.setVisibility(View.GONE);
			}

			view = trackInfoView.findViewById(R.id.shoutcast_heading);
			lineView = trackInfoView.findViewById(R.id.shoutcast_line);
			dialogText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
			if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
				if (view != null)
					view.setVisibility(View.VISIBLE);
				if (lineView != null)
					lineView.setVisibility(View.VISIBLE);
				if (dialogText != null) {
					dialogText.setText(trackInfoShoutcast);
					dialogText.setVisibility(View.VISIBLE);
				}
			} else {
				if (view != null)
					view.setVisibility(View.GONE);
				if (lineView != null)
					lineView.setVisibility(View.GONE);
				if (dialogText != null)
					dialogText.setVisibility(View.GONE);
			}

			view = trackInfoView.findViewById(R.id.description_heading);
			lineView = trackInfoView.findViewById(R.id.description_line);
			dialogText = (TextView) trackInfoView.findViewById(R.id.description_text);
			if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
				if (view != null)
					view.setVisibility(View.VISIBLE);
				if (lineView != null)
					lineView.setVisibility(View.VISIBLE);
				if (dialogText != null) {
					dialogText.setText(trackInfoDescription);
					dialogText.setVisibility(View.VISIBLE);
					final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
					if (scrollView != null) {
						// Posted so the saved scroll offset applies after the new description text
						// is laid out.
						scrollView.post(new Runnable() {
							@Override
							public void run() {
								scrollView.scrollTo(0, trackInfoScrollY);
							}
						});
					}
				}
			} else {
				if (view != null)
					view.setVisibility(View.GONE);
				if (lineView != null)
					lineView.setVisibility(View.GONE);
				if (dialogText != null)
					dialogText.setVisibility(View.GONE);
			}
		} else if (id == DIALOG_GETTING_TRACK_INFO) {
			final AudioItem aitem = pendingAudioItem;
			if (aitem != null) {
				// A live stream is queried with StreamInfoTask unless its uri is the last one that
				// failed, in which case empty info is shown at once.
				if (aitem.type.isLiveStream()) {
					if (hasNewHtml(aitem.uri)) {
						pendingAudioItem = aitem;
						final String streamUrl = aitem.uri;
						StreamInfoTask.DownloadListener callback = new StreamInfoTask.DownloadListener() {

							@Override
							public void onTrackInfo(ShoutcastInfo info) {
								showTrackInfo(aitem, info);
							}
							@Override
							public void onError(String url, int code) {
								// Remembers the failing stream so the next request for it skips
								// the network.
								lastBadHtml = aitem.uri;
								showTrackInfo(aitem, ShoutcastInfo.empty());
							}
						};
						StreamInfoTask streamInfoTask = new StreamInfoTask(callback);
						infoTask = streamInfoTask;
						streamInfoTask.execute(new String[] {streamUrl});
					} else {
						showTrackInfo(aitem, ShoutcastInfo.empty());
					}
				} else {
					pendingAudioItem = aitem;
					StreamInfoTask.DownloadListener callback = new StreamInfoTask.DownloadListener() {

						@Override
						public void onTrackInfo(ShoutcastInfo info) {
							showTrackInfo(aitem, info);
						}
						@Override
						public void onError(String url, int code) {
							showTrackInfo(aitem, ShoutcastInfo.empty());
						}
					};
					// For an asset the file is opened from the playlist folder. For example,
					// folder "audio" with uri "ep1.mp3" gives "audio/ep1.mp3".
					if (aitem.isAsset()) {
						AssetInfoTask assetTask = new AssetInfoTask(callback);
						infoTask = assetTask;
						try {
							String path = aitem.uri;
							String assetPath = playlist != null ? playlist.folder : null;
							if (assetPath != null && !"".equals(assetPath))
								path = assetPath + "/" + path;
							assetTask.execute(new AssetFileDescriptor[] {getAssets().openFd(path)});
						} catch (IOException ex) {
							ex.printStackTrace();
							infoTask = null;
							pendingAudioItem = null;
							if (mainHandler != null)
								mainHandler.post(new Runnable() {
									@Override
									public void run() {
										Toast.makeText(Podcast18265.this, R.string.metadata_could_not_be_retrieved, Toast.LENGTH_LONG).show();
										removeDialog(DIALOG_GETTING_TRACK_INFO);
									}
								});
						}
					} else {
						RemoteInfoTask remoteTask = new RemoteInfoTask(callback);
						infoTask = remoteTask;
						remoteTask.execute(new String[] {aitem.uri});
					}
				}
			} else {
				// With no pending item, such as after a restore without a fetch, the progress
				// dialog is just removed.
				if (mainHandler != null)
					mainHandler.post(new Runnable() {
						@Override
						public void run() {
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					});
			}
		}
	}
	
	@Override
	protected Dialog onCreateDialog(final int id) {
		Dialog dialog;
		switch (id) {
			case DIALOG_TRACK_INFO: {
				// trackInfoView is kept so onPrepareDialog and onSaveInstanceState can reach the
				// dialog's views. OK and cancel both clear showingTrackInfo.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				final AlertDialog.Builder builder = new AlertDialog.Builder(this)
				    .setCancelable(true)
				    .setView(trackInfoView)
				    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				        @Override
				        public void onClick(DialogInterface dialog, int which) {
				        	showingTrackInfo = false;
				        }})
				    .setOnCancelListener(new DialogInterface.OnCancelListener() {
				    	@Override
				    	public void onCancel(DialogInterface dialog) {
				    		showingTrackInfo = false;
				    	}});
				dialog = builder.create();
				break;
			}
			case DIALOG_GETTING_TRACK_INFO: {
				final ProgressDialog alertDialog = new ProgressDialog(this);
				dialog = alertDialog;
				alertDialog.setMessage(getString(R.string.getting_track_info));
				alertDialog.setIndeterminate(true);
				// Cancelling the progress dialog stops the running fetch and clears its state, so
				// a late result does not open the info dialog.
				alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if (infoTask != null) {
							infoTask.cancel(true);
							infoTask = null;
							pendingAudioItem = null;
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}});
				break;
			}
			default: {
				dialog = super.onCreateDialog(id);
				break;
			}
		}
		return dialog;
	}
	
	@Override
	public void onSaveInstanceState(final Bundle outState) {
		super.onSaveInstanceState(outState);
		if (pendingAudioItem != null)
			outState.putParcelable(KEY_GETTING_TRACK_INFO, pendingAudioItem);
		outState.putString(KEY_LAST_BAD7_HTML, lastBadHtml);
		outState.putBoolean(KEY_SHOWING_TRACK_INFO, showingTrackInfo);
		// The scroll offset is read from the live view only while the info dialog is shown;
		// otherwise the stored value is saved.
		if (showingTrackInfo && trackInfoView != null) {
			final View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt(KEY_TRACK_INFO_SCROLLY, trackInfoScrollY);
			}
		}
		outState.putString(KEY_TRACK_INFO_TITLE, trackInfoTitle);
		outState.putString(KEY_TRACK_INFO_ALBUM, trackInfoAlbum);
		outState.putString(KEY_TRACK_INFO_ARTIST, trackInfoArtist);
		outState.putString(KEY_TRACK_INFO_YEAR, trackInfoYear);
		outState.putString(KEY_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
		outState.putString(KEY_TRACK_INFO_DESCRIPTION, trackInfoDescription);
		outState.putBoolean(KEY_START_PROGRESS_WHEN_ACTION_READY, progressWhenReady);
		outState.putBoolean(KEY_NEED_REFRESH_ACTION, refreshNeeded);
		outState.putBoolean(KEY_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
		outState.putString(KEY_STATUS_TEXT, statusText);
	}

	private boolean hasNewHtml(String pattern) {
		// True for any non-null uri other than the last one that failed.
		return pattern != null && !pattern.equals(lastBadHtml);
	}

	private void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
		// The fetch state is cleared at once. The dialog work is posted to the main thread because
		// the callback that calls this comes from a task.
		infoTask = null;
		pendingAudioItem = null;
		if (mainHandler != null)
			mainHandler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(DIALOG_GETTING_TRACK_INFO);
					String shoutcast = "";
					// info is compared with ShoutcastInfo.empty() by reference. With real info,
					// the song title follows the item title after a blank line, and a
					// stream-status text lists status, listeners, peak, maximum and bitrate.
					if (info != null && info != ShoutcastInfo.empty()) {
						final String lineSeparator = System.getProperty("line.separator");
						if (info.getSongTitle().length() > 0)
							trackInfoTitle = item.title + lineSeparator + lineSeparator + info.getSongTitle();
						else
							trackInfoTitle = item.title;
						shoutcast =
								getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator
								+ getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + lineSeparator
								+ getString(R.string.metadata_peak_listeners, info.peakListeners) + lineSeparator
								+ getString(R.string.metadata_max_listeners, info.maxListeners) + lineSeparator
								+ getString(R.string.metadata_bitrate, info.bitrate);
					} else
						trackInfoTitle = item.title;
					trackInfoShoutcast = shoutcast;
					// Artist, album and year are blanked, so onPrepareDialog hides those sections.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;

					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					hasNewHtml(item.uri);
				}
			});
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// For expandable lists the manager's status decides the reload on return: EXPANDED expands
		// again from resources, and SAVED loads the file if it is no older than 86,400,000 ms.
		if (playlistExpandable) {
			AdLoader.onActivityRestart();
			PlaylistStatus playlistStatus = Podcast18265_PlaylistManager.getStatus(this);
			if (playlistStatus == PlaylistStatus.EXPANDED) {
				refreshPlaylistFromResources();
			} else if (playlistStatus == PlaylistStatus.SAVED) {
				refreshPlaylist(24 * 60 * 60 * 1000);
			}
		}
	}
	
	@Override
	public void onStart() {
		super.onStart();
		playerMode = PodcastPreferences.getDefaultPlayMode(this);
		
		if (!audioServiceBound && !audioServiceBinding) {
			audioServiceBinding = true;
			// The audio service is bound with a START action and player type 2.
			final Intent intent = new Intent("com.mivorio.dev430593.app473830.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.mivorio.dev430593.app473830.extra.PLAYER_TYPE", 2);
			bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
		}
		
		if (!audioCacheBound && !audioCacheBinding) {
			audioCacheBinding = true;
			Intent intent = new Intent("com.mivorio.dev430593.app473830.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
			// Started as well as bound, so it keeps running after onStop unbinds it.
			// BIND_IMPORTANT raises its priority while bound.
			startService(intent);
			bindService(intent, audioCacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
		} else if (audioCacheBound && audioCacheService != null) {
			audioCacheService.selectFile("audio_cache.dat");
			audioCacheService.preload("Podcast18265_cache.dat");
		}
		
		// Each receiver is registered only when its field is null; onStop unregisters and nulls
		// them, so each start registers once.
		if (audioCacheReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev430593.app473830.AudioCache.broadcast.DOWNLOADED");
			intentFilter.addAction("com.mivorio.dev430593.app473830.AudioCache.broadcast.STATUS_CHANGE");
			intentFilter.addAction("com.mivorio.dev430593.app473830.AudioCache.broadcast.ALREADY_IN_CACHE");
			intentFilter.addAction("com.mivorio.dev430593.app473830.AudioCache.broadcast.DELETED");
			intentFilter.addAction("com.mivorio.dev430593.app473830.AudioCache.broadcast.LOADED");
			intentFilter.addAction("com.mivorio.dev430593.app473830.AudioCache.broadcast.CANCELLED");
			intentFilter.addAction("com.mivorio.dev430593.app473830.AudioCache.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioCacheReceiver = new AudioCacheServiceReceiver();
			if (audioCacheReceiver != null)
				localBroadcastManager.registerReceiver(audioCacheReceiver, intentFilter);
		}

		if (audioServiceReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev430593.app473830.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.mivorio.dev430593.app473830.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.mivorio.dev430593.app473830.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.mivorio.dev430593.app473830.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.mivorio.dev430593.app473830.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
				localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
		}
		if (ringtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev430593.app473830.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.mivorio.dev430593.app473830.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
				localBroadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
		}
		if (playlistManagerReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev430593.app473830.Podcast18265.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.mivorio.dev430593.app473830.Podcast18265.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.mivorio.dev430593.app473830.Podcast18265.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.mivorio.dev430593.app473830.Podcast18265.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.mivorio.dev430593.app473830.Podcast18265.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null)
				localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		// The list is saved only when the manager is not already saving or expanding.
		if (playlistExpandable) {
			if (!Podcast18265_PlaylistManager.isSavingOrExpanding(this))
				savePlaylist();
		}
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		if (audioServiceBound || audioServiceBinding) {
			unbindService(audioServiceConnection);
			audioServiceBound = false;
			audioServiceBinding = false;
		}
		
		// The adapter drops its cache reference before requestSave and before the cache service is
		// unbound.
		final RecyclerView.Adapter adapter = recyclerView.getAdapter();
		if (adapter != null)
			((PlaylistAdapter) adapter).setCache((CacheSnapshot) null);
		
		AudioCacheService.requestSave(this, audioCacheService);
		
		if (audioCacheBound || audioCacheBinding) {
			unbindService(audioCacheConnection);
			audioCacheBound = false;
			audioCacheBinding = false;
			audioCacheService = null;
		}
		
		if (audioCacheReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioCacheReceiver);
			audioCacheReceiver = null;
		}

		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		
		if (ringtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		
		if (playlistManagerReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		
		trackTitleView = null;
		seekBar = null;

		hideRefreshing();
	}

	@Override
	public final void onItemClick(int index) {
		if (index >= 0) {
			final Intent intent = new Intent(Podcast18265.this, Podcast18265_Episode.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.putExtra("TRACK_INDEX", index);
			Podcast18265_PlaylistManager.setCurrentPlaylist(playlist);
			AdLoader.launch(this, new LaunchRequest(this, intent));
		}
	}
	
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		final LinearLayout contentLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdLoader.loadBanner(this, contentLayout);
	}

	/**
	 * Menu items take the track index as id and the action as group. A remote, non-local, uncached
	 * item gets download, stream and transport actions from its cache state. Other items get play,
	 * pause and stop from playlist.state, plus delete when cached.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int index) {
		if (playlist != null) {
			if (playlist.isValidIndex(index)) {
				final AudioItem item = playlist.getItem(index);
				if (item != null) {
					menu.setHeaderTitle(item.title);
					menu.add(MENU_GROUP_TRACK_INFO, index, 0, R.string.audio_context_menu_track_info);
				} else {
					menu.setHeaderTitle(R.string.audio_context_menu_title);
				}
				if (audioCacheService != null) {
					final boolean isCurrentSong = (audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(index));
					if (item != null && item.isRemote() && !item.isLocalFile() && !audioCacheService.isCached(item.uri)) {
						if (offlineDownloadsEnabled) {
							boolean canDownload = false;
							String fileName = item.uri;
							if (audioCacheService != null) {
								CacheItem.CacheState cacheState = audioCacheService.getState(fileName);
								// Download is offered unless the item is queued, downloading,
								// downloaded or playing. Download-and-play is also hidden while
								// the item streams.
								canDownload = (cacheState != CacheItem.CacheState.QUEUED && cacheState != CacheItem.CacheState.DOWNLOADING && cacheState != CacheItem.CacheState.DOWNLOADED && cacheState != CacheItem.CacheState.PLAYING);
							}
							if (canDownload) {
								if (audioCacheService.getState(item.uri) != CacheItem.CacheState.STREAMING) {
									menu.add(MENU_GROUP_DOWNLOAD_AND_PLAY, index, 0, R.string.audio_context_menu_download_and_play);
								}
								menu.add(MENU_GROUP_DOWNLOAD, index, 0, R.string.audio_context_menu_download);
							}
						}
						
						boolean isDownloading = false;
						String fileName = item.uri;
						if (audioCacheService != null && audioCacheService.getState(fileName) == CacheItem.CacheState.DOWNLOADING)
							isDownloading = true;
						if (isDownloading) {
							menu.add(MENU_GROUP_CANCEL_DOWNLOAD, index, 0, R.string.audio_context_menu_cancel_download);
						}
						
						boolean canPlay = false;
						if (audioCacheService != null) {
							CacheItem.CacheState cacheState = audioCacheService.getState(item.uri);
							// Stream is offered unless the item is streaming, downloading,
							// downloaded or playing.
							canPlay = (cacheState != CacheItem.CacheState.STREAMING && cacheState != CacheItem.CacheState.DOWNLOADING && cacheState != CacheItem.CacheState.DOWNLOADED && cacheState != CacheItem.CacheState.PLAYING);
						}
						if (canPlay) {
							menu.add(MENU_GROUP_STREAM, index, 0, R.string.audio_context_menu_stream);
						}
						
						if (isCurrentSong && audioService.isPlaying())
							menu.add(MENU_GROUP_PAUSE, index, 0, R.string.audio_context_menu_pause);
						// Rewind appears for the current track when its position is past 0, and
						// for any other track when its saved progress is past 0.
						if (isCurrentSong && (audioService.isPlaying() || audioService.isPaused())) {
							menu.add(MENU_GROUP_STOP, index, 0, R.string.audio_context_menu_stop);
							if (audioService != null && audioService.getPosition() > 0)
								menu.add(MENU_GROUP_REWIND, index, 0, R.string.audio_context_menu_rewind);
						} else {
							int seekPos = audioCacheService.getProgress(item.uri);
							if (seekPos > 0)
								menu.add(MENU_GROUP_REWIND, index, 0, R.string.audio_context_menu_rewind);
						}
					} else {
						// playlist.state is the state copied from the service by
						// syncServicePlaylist.
						final AudioService.PlaybackState playbackState = playlist.state;
						if (!isCurrentSong || playbackState != AudioService.PlaybackState.Playing)
							menu.add(MENU_GROUP_PLAY, index, 0, R.string.audio_context_menu_play);
						if (isCurrentSong) {
							if (playbackState == AudioService.PlaybackState.Playing || playbackState == AudioService.PlaybackState.Preparing)
								menu.add(MENU_GROUP_PAUSE, index, 0, R.string.audio_context_menu_pause);
							if (playbackState != AudioService.PlaybackState.Stopped)
								menu.add(MENU_GROUP_STOP, index, 0, R.string.audio_context_menu_stop);
							if (audioService != null && audioService.getPosition() > 0)
								menu.add(MENU_GROUP_REWIND, index, 0, R.string.audio_context_menu_rewind);
						} else {
							int seekPos = audioCacheService.getProgress(item.uri);
							if (seekPos > 0)
								menu.add(MENU_GROUP_REWIND, index, 0, R.string.audio_context_menu_rewind);
						}
						if (item != null)
							if (audioCacheService.isCached(item.uri))
								menu.add(MENU_GROUP_DELETE, index, 0, R.string.audio_context_menu_delete);
					}
				}
				if (shareEnabled) {
						menu.add(MENU_GROUP_SHARE, index, 0, R.string.audio_context_menu_share);
				}
			}
		}
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem mi) {
		// The item id is the track index. -1 and unknown groups go to super.
		final int trackIndex = mi.getItemId();
		if (trackIndex != -1) {
			switch (mi.getGroupId()) {
				case MENU_GROUP_TRACK_INFO: {
					if (playlist != null) {
						AudioItem item = playlist.getItem(trackIndex);
						if (item != null) {
							pendingAudioItem = item;
							Podcast18265.this.showDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
					break;
				}
				case MENU_GROUP_SHARE: {
					if (shareEnabled) {
						Intent shareIntent = null;
						AudioItem item = null;
						if (playlist != null) {
							item = playlist.getItem(trackIndex);
							if (item != null) {
								String trackLabel = buildTrackLabel(item);
								// An empty label falls back to "listening to" with the app's name.
								if (trackLabel.length() == 0) {
									String appName = ActivityIdResolver.getName(this, ownerId);
									trackLabel = getString(R.string.listening_to, appName);
								}
								shareIntent = new Intent(Intent.ACTION_SEND);
								shareIntent.setType("text/plain");
								shareIntent.putExtra(Intent.EXTRA_TEXT, trackLabel);
							} else
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						} else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
						if (shareIntent != null) {
							startActivity(shareIntent);
						}
					}
					break;
				}
				case MENU_GROUP_RINGTONE: {
					if (canSetRingtone) {
						if (canWriteSettings()) {
							requestStoragePermission(1, trackIndex);
						} else {
							requestWriteSettings(1, trackIndex);
						}
					}
					break;
				}
				case MENU_GROUP_NOTIFICATION: {
					if (canSetNotification) {
						if (canWriteSettings()) {
							requestStoragePermission(2, trackIndex);
						} else {
							requestWriteSettings(2, trackIndex);
						}
					}
					break;
				}
				case MENU_GROUP_ALARM: {
					if (canSetAlarm) {
						if (canWriteSettings()) {
							requestStoragePermission(3, trackIndex);
						} else {
							requestWriteSettings(3, trackIndex);
						}
					}
					break;
				}
				case MENU_GROUP_DOWNLOAD_AND_PLAY: {
					if (playlist != null) {
						final AudioItem item = playlist.getItem(trackIndex);
						if (item != null && item.isRemote() && !item.type.isLiveStream()) {
							// A fresh request code keeps this PendingIntent, and its track index,
							// from matching one created earlier.
							final int requestCode = RequestCodes.next();
							final PendingIntent onDownloadedIntent = createPlayPendingIntent(this, playlist, trackIndex, item.title, requestCode);
							if (onDownloadedIntent != null) {
								if (audioCacheService != null) {
									// The cache service downloads the file and then fires
									// onDownloadedIntent to start playing it. Without a bound
									// service, the same request goes out as a DOWNLOAD intent with
									// AUTOPLAY set.
									audioCacheService.downloadFile(item.uri, false, true, onDownloadedIntent);
								} else {
									Intent intent = new Intent("com.mivorio.dev430593.app473830.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									intent.putExtra("com.mivorio.dev430593.app473830.extra.FROM_URI", item.uri);
									intent.putExtra("com.mivorio.dev430593.app473830.extra.AUTOPLAY", true);
									intent.putExtra("com.mivorio.dev430593.app473830.extra.AUTOPLAY_INTENT", onDownloadedIntent);
									startService(intent);
								}
								getEventPrefix();
								getActivityTitleForAnalytics();
								FirebaseTracker.logEvent("Podcast", "Play", "Podcast18265");
							} else {
								Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							}
						}
					}
					break;
				} 
				case MENU_GROUP_DOWNLOAD: {
					if (playlist != null) {
						final AudioItem item = playlist.getItem(trackIndex);
						if (item != null && item.isRemote() && !item.type.isLiveStream()) {
							if (audioCacheService != null) {
								// Downloads only, with no autoplay, either directly or through a
								// DOWNLOAD intent.
								audioCacheService.download(item.uri, false);
							} else {
								Intent intent = new Intent("com.mivorio.dev430593.app473830.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mivorio.dev430593.app473830.extra.FROM_URI", item.uri);
								intent.putExtra("com.mivorio.dev430593.app473830.extra.AUTOPLAY", false);
								startService(intent);
							}
						}
					}
					break;
				}
				case MENU_GROUP_CANCEL_DOWNLOAD: {
					if (playlist != null) {
						if (audioCacheService != null) {
							final AudioItem item = playlist.getItem(trackIndex);
							if (item != null) {
								audioCacheService.cancelDownload(item.uri);
							}
						}
					}
					break;
				}
				case MENU_GROUP_STREAM: {
				} //fall-through!
				// Both stream and play start the track through playTrack, which resumes from saved
				// progress.
				case MENU_GROUP_PLAY: {
					playTrack(trackIndex);
					getEventPrefix();
					String activityTitle = getActivityTitleForAnalytics();
					FirebaseTracker.logEvent("Podcast", "Play", "Podcast18265");
					break;
				}
				case MENU_GROUP_PAUSE: {
					// Pause and stop act only on the row that is the current track of this
					// playlist while the service plays it.
					if (audioService != null && playlist != null) {
						boolean playingSame = playlist.isSamePlaylist(audioService.getPlaylist());
						if (playingSame && playlist.isCurrent(trackIndex)) {
							audioService.playerType = 2;
							audioService.setActive(true);
							Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
							startService(intent);
						}
					}
					break;
				}
				case MENU_GROUP_STOP: {
					if (audioService != null && playlist != null) {
						boolean playingSame = playlist.isSamePlaylist(audioService.getPlaylist());
						if (playingSame && playlist.isCurrent(trackIndex)) {
							audioService.playerType = 2;
							audioService.setActive(true);
							Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
							startService(intent);
						}
					}
					break;
				}
				case MENU_GROUP_REWIND: {
					if (audioService != null && playlist != null) {
						boolean playingSame = playlist.isSamePlaylist(audioService.getPlaylist());
						boolean doUpdate = false;
						// For the current track, playback seeks to 0 and the saved progress is
						// zeroed. For any other track only the saved progress is zeroed. Either
						// way the rows are redrawn.
						if (playingSame && playlist.isCurrent(trackIndex)) {
							audioService.playerType = 2;
							audioService.setActive(true);
							audioService.seekTo(0);
							if (audioCacheService != null) {
								audioCacheService.setProgress(playlist.getUri(trackIndex), 0);
							}
							doUpdate = true;
						} else if (audioCacheService != null) {
							audioCacheService.setProgress(playlist.getUri(trackIndex), 0);
							doUpdate = true;
						}
						if (doUpdate) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;
				}
				case MENU_GROUP_DELETE: {
					if (playlist != null) {
						final AudioItem item = playlist.getItem(trackIndex);
						if (item != null) {
							// Deletes through the bound service or through a DELETE intent. The
							// DELETED broadcast then shows a toast.
							if (audioCacheService == null) {
								Intent intent = new Intent("com.mivorio.dev430593.app473830.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mivorio.dev430593.app473830.extra.FROM_URI", item.uri);
								startService(intent);
							} else {
								audioCacheService.deleteCachedFile(item.uri);
							}
						}
					}
					break;
				}
				default: {
					return super.onContextItemSelected(mi);
				}
			}
		} else {
			return super.onContextItemSelected(mi);
		}
		return true;
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		final MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.podcast_list_options_menu, menu);
		// The share item is shown as an action when shareMenuVisible is set and removed otherwise.
		if (shareMenuVisible) {
			final MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else
			menu.removeItem(R.id.share);
		// The refresh item is kept only while refreshNeeded is set, and a refresh requested before
		// the menu existed is shown now.
		if (refreshNeeded) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressWhenReady)
				showRefreshing();
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(menuInflater, menu, true);
	}

	@Override
	public void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
		// 50 is the code requestWriteSettings uses. When access was granted, the stored request
		// goes on to the storage permission step; otherwise the pending request is dropped.
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (pendingRequestCode != -1 && pendingRequestValue != -1)
					requestStoragePermission(pendingRequestCode, pendingRequestValue);
			} else {
    			pendingRequestCode = -1;
    			pendingRequestValue = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, intent);
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingConfiguration = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem mi) {
		boolean consumed = false;
		Intent intent;
		switch (mi.getItemId()) {
		case R.id.goto_current_track:
			// Uses the same condition as onPrepareOptionsMenu: the service must be playing this
			// list and it must have a current index.
			boolean playingSame = (playlist != null && audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()));
			int currentIndex = playlist != null ? playlist.getCurrentIndex() : -1;
			if (!playingSame || currentIndex == -1) {
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				consumed = true;
				break;
			} else {
				intent = new Intent(Podcast18265.this, Podcast18265_Episode.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.putExtra("TRACK_INDEX", currentIndex);
				Podcast18265_PlaylistManager.setCurrentPlaylist(playlist);
			}
			consumed = true;
			startActivity(intent);
			break;
		case R.id.refresh:
			// The scroll position and state are saved before the playlist is rebuilt from
			// resources.
			savePlaybackState();
			refreshPlaylistFromResources();
			getEventPrefix();
			getActivityTitleForAnalytics();
			FirebaseTracker.logEvent("Podcast", "Refresh", "Podcast18265");
			consumed = true;
			break;
		case R.id.stop:
			if (audioService != null) {
				intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
			consumed = true;
			break;
		case R.id.share:
			String msg = "";
			// The share text is built from the service's now-playing text plus the current uri.
			// Failing that it uses the label of the playlist's current item, and failing both it
			// uses the app name. The no_track string is never shared as a title.
			if (audioService != null && audioService.hasCurrentTrack()) {
				String nowPlaying = audioService.getNowPlayingText();
				if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track)))
					msg = getString(R.string.listening_to, nowPlaying);
				AudioItem item = audioService.getCurrentItem();
				if (item != null) {
					if (msg.length() > 0)
						msg = msg + " ";
					msg = msg + item.uri;
				}
			} else if (playlist != null && playlist.getCurrentIndex() != -1) {
				msg = buildTrackLabel(playlist.getCurrentItem());
			}
			if (msg.length() == 0) {
				String appName = ActivityIdResolver.getName(Podcast18265.this, ownerId);
				msg = getString(R.string.listening_to, appName);
			}
			intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, msg);
			consumed = true;
			startActivity(intent);
			break;
		case R.id.repeat_mode_off:
			if (playlist != null) {
				consumed = true;
				// Menu repeat choices are applied without a toast, since no message is passed.
				setRepeatMode(Playlist.RepeatMode.OFF, null);
			}
			break;
		case R.id.repeat_mode_single:
			if (playlist != null) {
				consumed = true;
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
			}
			break;
		case R.id.repeat_mode_all:
			if (playlist != null) {
				consumed = true;
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
			}
			break;
		case R.id.shuffle_mode_off:
			Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			break;
		case R.id.shuffle_mode_on:
			shuffleMode = Playlist.ShuffleMode.SHUFFLE;
			break;
		case R.id.preferences:
			intent = new Intent(Podcast18265.this, PodcastPreferences.class);
			consumed = true;
			startActivity(intent);
			break;
		default:
			break;
		}
		// Items not handled here, or left unconsumed, go to super.
		return consumed || super.onOptionsItemSelected(mi);
	}

	@Override
	public boolean onPrepareOptionsMenu(final Menu menu) {
    	final MenuItem gotoCurrentItem = menu.findItem(R.id.goto_current_track);
    	if (gotoCurrentItem != null) {
			boolean playingSame = playlist != null && audioService != null && playlist.isSamePlaylist(audioService.getPlaylist());
			int currentIndex = playlist != null ? playlist.getCurrentIndex() : -1;
			// goto_current_track is visible only while the service plays this list and it has a
			// current index.
			gotoCurrentItem.setVisible(playingSame && currentIndex != -1);
    	}
		return super.onPrepareOptionsMenu(menu);
	}

}
