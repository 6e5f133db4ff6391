package com.mivorio.dev430593.app473830;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * <p>Loads, expands and saves a playlist in the background, reporting the result through local broadcasts.</p>
 */
public class Podcast12322_PlaylistManager extends IntentService {

	/**
	 * <p>The currently loaded playlist (if any).</p>
	 */
	private static Playlist currentPlaylist = null;
	
	/**
	 * <p>The Playlist will either be loaded from a file, or expanded here.</p>
	 */
	private volatile Playlist.PlaylistLoader loader = null;
	/**
	 * Expander for the EXPAND action. It is volatile like loader because onStartCommand and
	 * onDestroy read it on the main thread while onHandleIntent assigns it on the worker thread.
	 */
	private volatile Playlist.PlaylistExpander builder = null;
	
	private LocalBroadcastManager broadcaster = null;

    /**
     * <p>Stores the latest status of the PlaylistManager.</p>
     *
     * <p>This is {@code volatile} because it is read on the main thread but written on the worker thread.</p>
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set on the main thread by a CANCEL intent and read on the worker thread. Nothing in this
     * instance clears it, so once set it stays set until the service is destroyed.
     */
    private volatile boolean cancelled;

    /**
     * IntentService uses this name for its worker thread.
     */
    public Podcast12322_PlaylistManager() {
        super("Podcast12322_PlaylistManager");
    }

    /**
     * <p>Creates an {@link Intent} to load a playlist file, with no age limit, for the specified {@link Context}.</p>
     *
     * @param context instance context
     * @param filename name of the playlist file.
     * @return an Intent ready to start the service for loading
     */
    static Intent createLoadIntent(Context context, final String filename) {
		// The action and extra strings must match the ones tested in onHandleIntent exactly. The
		// extra keys use a different prefix from the action names, so copy them as written.
		Intent intent = new Intent("com.mivorio.dev430593.app473830.Podcast12322.PlaylistManager.action.LOAD", null, context, Podcast12322_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev430593.app473830.PlaylistManager.extra.FILENAME", filename);
        // A max age of 0 turns off the age check in loadPlaylist. Without this extra,
        // onHandleIntent defaults to one day (86,400,000 ms).
        intent.putExtra("com.mivorio.dev430593.app473830.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * <p>Loads an existing playlist from a file in storage, or returns {@code null}.</p>
     *
     * @param filename name of the file
     * @param maxAgeMillis if maxAgeMillis &gt;0 then only return a loaded Playlist if it's younger than that many milliseconds, else {@code null});
     *                     if maxAgeMillis == 0 then return whatever was loaded
     * @return a {@link Playlist}, or {@code null} if none found, an exception occurred, or too old.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
        Playlist playlist = null;
		
		// Playlist Loader
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
	        try {
	        	// The time is taken before reading the file, so the time spent loading doesn't
	        	// count toward the playlist's age.
	        	long now = System.currentTimeMillis();
	        	loader.load(this, filename);
	        	// A cancelled load that throws nothing leaves the status set by the caller, a
	        	// failed one sets ERROR_LOADING; both return null.
	        	if (!loader.isCancelled() && !loader.hasFailed()) {
                    long when = loader.timestamp;
                    long age = now - when;
                    // Example: with maxAgeMillis 86,400,000, a playlist stamped 90,000,000 ms ago
                    // is STALE. A negative age, meaning a future timestamp, is also stale. Neither
                    // is checked when maxAgeMillis is 0.
                    if ((maxAgeMillis > 0) && ((age < 0) || (age > maxAgeMillis))) {
                        setStatus(PlaylistStatus.STALE);
                        return playlist;
                    }
                    playlist = loader.readPlaylist(this);

	        		// FRESH is stored and the audio service is told before the caller broadcasts
	        		// PLAYLIST_LOADED.
	        		setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(playlist);
	        	} else if (loader.hasFailed()) {
	        		setStatus(PlaylistStatus.ERROR_LOADING);
	        	}
	        } catch (FileNotFoundException e) {
                // This catch must stay above IOException, which FileNotFoundException extends.
                // NOT_FOUND lets callers tell a missing file from a read failure.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
	        	setStatus(PlaylistStatus.ERROR_LOADING);
	        }
		}
		
		return playlist;
	}

    /**
     * <p>Retrieves the current status, from the {@link Context}'s SharedPreferences. (Because each startService creates a new Service instance.)</p>
     *
     * @param context instance context or wrapping of one
     * @return A {@link PlaylistStatus} describing the Loader's state.
     */
    static PlaylistStatus readStatus(final ContextWrapper context) {
        // UNKNOWN is returned when no status has been stored yet.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        // This must use the same preferences name and "STATUS" key that setStatus writes through
        // storeStatus.
        SharedPreferences prefs = context.getSharedPreferences("com.mivorio.dev430593.app473830.Podcast12322.PlaylistManager", Context.MODE_PRIVATE);
        if ((prefs != null) && prefs.contains("STATUS")) {

            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    /**
     * <p>Sets the current Playlist.</p>
     *
     * @param playlist a Playlist instance, or {@code null} if none.
     */
	static void setCurrentPlaylist(Playlist playlist) {
		// The playlist is static so it outlives this service instance. EXPAND and SAVE read it in
		// later instances.
		currentPlaylist = playlist;
	}
	
	/**
	 * <p>Saves the playlist to disk.</p>
	 * 
	 * @param playlist a Playlist.
	 * @param filename full path of file to write, overwriting if it exists. When null or empty String, sends an ERROR broadcast.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
        // With no playlist or no filename, nothing is written and an ERROR broadcast carries
        // ERROR_SAVING.
        if ((playlist == null) || (filename == null) || ("".equals(filename))) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            // While the status is SAVING, onDestroy leaves the loader alone.
            setStatus(PlaylistStatus.SAVING);
            // The loader doubles as the writer for the given playlist. Keeping it in the field
            // lets onDestroy see its state.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastSaved(filename);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
	}
	
	/**
	 * <p>Stores the status in this service and in its preferences.</p>
	 * 
	 * @param s the value, a PlaylistStatus corresponding to the state of the work.
	 */
	private void setStatus(final PlaylistStatus s) {
        // The field feeds broadcasts from this instance. The stored copy is what readStatus
        // returns to other components.
        status = s;
        storeStatus("STATUS", s);
	}

    /** <p>Broadcasts an error together with the current status.</p>
     *
     * @param filename the file concerned, or {@code null} if none.
     * @param playlistId the current playlist id, or {@code null} if none.
     */
    private void broadcastError(final String filename, final String playlistId) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev430593.app473830.Podcast12322.PlaylistManager.broadcast.ERROR");
        // Who the broadcast is meant for
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // specify some extra data
        intent.putExtra("com.mivorio.dev430593.app473830.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            intent.putExtra("com.mivorio.dev430593.app473830.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            intent.putExtra("com.mivorio.dev430593.app473830.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }

        // Broadcast message
        broadcaster.sendBroadcast(intent);
    }

    /**
	 * <p>Broadcasts a save finished.</p>
	 * 
	 * @param filename full path of file written
	 */
	private void broadcastSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev430593.app473830.Podcast12322.PlaylistManager.broadcast.PLAYLIST_SAVED");
		// Who the broadcast is meant for
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// specify some extra data
	    intent.putExtra("com.mivorio.dev430593.app473830.PlaylistManager.extra.FILENAME", filename);
		// Broadcast message
	    broadcaster.sendBroadcast(intent);
	}

	/**
     * <p>Writes a status value to this service's preferences.</p>
     *
     * @param key the preference key
     * @param value the enum value
	 */
	private void storeStatus(final String key, final PlaylistStatus value) {
        final SharedPreferences prefs = getSharedPreferences("com.mivorio.dev430593.app473830.Podcast12322.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString(key, value.name());
                // commit() writes synchronously on the worker thread, so readStatus sees the new
                // value as soon as setStatus returns.
                prefsEditor.commit();
            }
        }
	}

    /**
     * Returns current value of the static currentPlaylist variable.
     *
     * @return the current playlist, or {@code null}
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
	
	/**
	 * <p>Determines whether the playlist is expanding.</p>
	 *
	 * @param context instance context or one wrapping it
	 * @return {@code true} if it is really expanding, {@code false} if not.
	 */
	static boolean isExpanding(final ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * <p>Determines whether a playlist is loading or expanding.</p>
	 * 
	 * @param context instance context or one wrapping it
	 * @return {@code true} if there's either a playlist loading or expanding, {@code false} if not.
	 */
	static boolean isLoadingOrExpanding(final ContextWrapper context) {
        final PlaylistStatus report = readStatus(context);
        return (report == PlaylistStatus.LOADING) || (report == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * <p>Determines whether the playlist is saving or expanding.</p>
	 *
	 * @param context instance context or one wrapping it
	 * @return {@code true} if it is really saving or expanding, else {@code false} if not.
	 */
	static boolean isSavingOrExpanding(final ContextWrapper context) {
        final PlaylistStatus report = readStatus(context);
        return (report == PlaylistStatus.SAVING) || (report == PlaylistStatus.EXPANDING);
	}

    /**
     * <p>Returns the name prefix of this class, ending with a dot.</p>
     *
     * @return the name prefix.
     */
	public static String getPrefsName() {
        // This is the preferences file name used by readStatus and storeStatus, followed by a dot.
        return "com.mivorio.dev430593.app473830.Podcast12322.PlaylistManager" + ".";
    }

    /**
	 * <p>This method cancels the loader and builder if they are loading or expanding.</p>
	 * 
	 * @see android.app.Service#onDestroy()
	 */
	@Override public void onDestroy() {
        /** Don't cancel the loader while saving. */
        if ((status != PlaylistStatus.SAVING) && (loader != null) && (loader.isPending() || loader.isRunning())) {
			// This is reached only when not saving, so a save in progress is never marked
			// cancelled.
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		
		// The expander is cancelled whatever the stored status.
		if ((builder != null) && (builder.isPending() || builder.isRunning())) {
			builder.cancel();
		}
				
		// The cancellation flags are set above before the superclass stops the worker.
		super.onDestroy();
	}

    /**
	 * <p>Gets the local broadcast manager.</p>
	 * 
	 * @see android.app.IntentService#onCreate()
	 */
	@Override public void onCreate() {
		super.onCreate();

        // onCreate runs before any onHandleIntent, so broadcaster is set wherever a broadcast is
        // sent.
        broadcaster = LocalBroadcastManager.getInstance(this);
	}
	
	/**
	 * <p>Runs on the worker thread and handles the LOAD, EXPAND, SAVE and CANCEL actions.</p>
	 * 
	 * @see android.app.IntentService#onHandleIntent(android.content.Intent)
	 */
	@Override protected void onHandleIntent(Intent intent) {		
		// The system may deliver a null intent when it restarts the service.
		if (intent != null) {
            final String action = intent.getAction();

            if ("com.mivorio.dev430593.app473830.Podcast12322.PlaylistManager.action.LOAD".equals(action)) {
				// LOADING is stored before the filename check, so isLoadingOrExpanding reports
				// true for the whole load.
				setStatus(PlaylistStatus.LOADING);
				
				// Check for passed arg
				String filename = intent.getStringExtra("com.mivorio.dev430593.app473830.PlaylistManager.extra.FILENAME");
                // Without this extra, a playlist older than one day (24 × 60 × 60 × 1000 =
                // 86,400,000 ms) is treated as stale.
                long maxAgeMillis = intent.getLongExtra("com.mivorio.dev430593.app473830.PlaylistManager.extra.MAX_AGE_MILLISECS", 24L * 60L * 60L * 1000L);
	            if ((filename != null) && !"".equals(filename)) {
	            	// Load it
	        		Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillis);
	                // Cancellation is checked after loading. A cancelled load therefore broadcasts
	                // an error instead of PLAYLIST_LOADED, even when the file was read.
	                if (!cancelled &&
                        ((loader == null) || !loader.isCancelled()) &&
                        ((builder == null) || !builder.isCancelled())) {

                        if (loadedPlaylist != null) {
                            // Notify listeners
                            if (loadedPlaylist != null) {
                                Intent broadIntent = new Intent();
                                broadIntent.setAction("com.mivorio.dev430593.app473830.Podcast12322.PlaylistManager.broadcast.PLAYLIST_LOADED");
                                // Who the broadcast is meant for
                                broadIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // specify some extra data
                                setCurrentPlaylist(loadedPlaylist);
                                broadIntent.putExtra("com.mivorio.dev430593.app473830.PlaylistManager.extra.FILENAME", filename);
                                broadIntent.putExtra("com.mivorio.dev430593.app473830.PlaylistManager.extra.PLAYLIST_ID", loadedPlaylist.id);
                                // Broadcast message
                                broadcaster.sendBroadcast(broadIntent);
                            }
                        } else {
                            Intent broadIntent = new Intent();
                            // The status extra tells receivers why no playlist came back: STALE,
                            // NOT_FOUND or ERROR_LOADING.
                            broadIntent.setAction("com.mivorio.dev430593.app473830.Podcast12322.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            // Who the broadcast is meant for
                            broadIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // specify some extra data
                            broadIntent.putExtra("com.mivorio.dev430593.app473830.PlaylistManager.extra.STATUS", status.name());
                            broadIntent.putExtra("com.mivorio.dev430593.app473830.PlaylistManager.extra.FILENAME", filename);
                            // Broadcast message
                            broadcaster.sendBroadcast(broadIntent);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }

			} else if ("com.mivorio.dev430593.app473830.Podcast12322.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

                // EXPAND works on the static current playlist, so a LOAD must have succeeded
                // first. Without one, this ends in ERROR_EXPANDING.
                final Playlist fromPlaylist = Podcast12322_PlaylistManager.currentPlaylist;
				if (fromPlaylist != null) {
                    Playlist expandedPlaylist = null;
                    String playlistId = fromPlaylist.id;

		    		// The four resource ids are passed to getStringArray exactly as received.
		    		final int filesResId = intent.getIntExtra("com.mivorio.dev430593.app473830.PlaylistManager.extra.FILES_RES_ID", 0);
		    		final int titlesResId = intent.getIntExtra("com.mivorio.dev430593.app473830.PlaylistManager.extra.TITLES_RES_ID", 0);
		    		final int descriptionsResId = intent.getIntExtra("com.mivorio.dev430593.app473830.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
		    		final int trackTypesResId = intent.getIntExtra("com.mivorio.dev430593.app473830.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String filename = intent.getStringExtra("com.mivorio.dev430593.app473830.PlaylistManager.extra.FILENAME");
                    boolean then = !"".equals(filename);
	        		// Saving after expanding needs the flag and a filename other than "". A null
	        		// filename still reaches savePlaylist, which reports ERROR_SAVING.
	        		boolean saveAfterExpanding = then && intent.getBooleanExtra("com.mivorio.dev430593.app473830.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
		        	
		    		// This flag is checked only before expanding. A cancel that arrives during
		    		// expansion shows up through builder.isCancelled below.
		    		if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, fromPlaylist.id);
                        return;
                    } else {
		    			// Expand the Playlist

		            	// Get the resources for the executing Intent Service
		    			Resources resources = getResources();
		    			if ((resources != null) && (fromPlaylist != null)) {
		    				// Construct a new PlaylistExpander for the given Playlist
		    				builder = new Playlist.PlaylistExpander(fromPlaylist.id, fromPlaylist.name);
		    				if (builder != null) {
		    					final String[] files = resources.getStringArray(filesResId);
		    					final String[] titles = resources.getStringArray(titlesResId);
		    					final String[] descriptions = resources.getStringArray(descriptionsResId);
		    					final String[] trackTypes = resources.getStringArray(trackTypesResId);
		                    	builder.author = fromPlaylist.author;
		    					builder.imageUrl = fromPlaylist.imageUrl;
                                builder.description = fromPlaylist.description;
                                builder.category = fromPlaylist.category;
                                // The arrays go in as files, titles, descriptions, track types,
                                // and must be in that order.
                                expandedPlaylist = builder.expand(files, titles, descriptions, trackTypes).build();
		    				}
		    			}
		    		}
		    			        	
		        	// Even if done, cancelled trumps
		        	if ((builder != null) && (builder.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
                        // The audio service receives the expanded playlist. The
                        // current playlist is replaced only afterwards.
                        AudioService.onPlaylistExpanded(expandedPlaylist);

                        // Notify listeners
                        if (expandedPlaylist != null) {
                            Intent broadIntent = new Intent();
                            broadIntent.setAction("com.mivorio.dev430593.app473830.Podcast12322.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            // Who the broadcast is meant for
                            broadIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The current playlist is replaced before the broadcast, so receivers
                            // calling getCurrentPlaylist get the expanded one.
                            setCurrentPlaylist(expandedPlaylist);
                            // specify some extra data
                            broadIntent.putExtra("com.mivorio.dev430593.app473830.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                            // Broadcast message
                            broadcaster.sendBroadcast(broadIntent);
                        }

                        if (saveAfterExpanding) {
                            // savePlaylist overwrites EXPANDED with SAVING, then SAVED or
                            // ERROR_SAVING, and sends its own broadcast.
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }

			} else if ("com.mivorio.dev430593.app473830.Podcast12322.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				
				// Check for passed arg
                String filename = intent.getStringExtra("com.mivorio.dev430593.app473830.PlaylistManager.extra.FILENAME");

				// This saves whatever static playlist is current. With none, the result is
				// ERROR_SAVING.
				savePlaylist(Podcast12322_PlaylistManager.currentPlaylist, filename);
				
			} else if ("com.mivorio.dev430593.app473830.Podcast12322.PlaylistManager.action.CANCEL".equals(action)) {
			}
		}
	}

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // CANCEL is handled here on the main thread, because intents reaching onHandleIntent wait
        // behind the one already running.
        if ((intent != null) && "com.mivorio.dev430593.app473830.Podcast12322.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (builder != null) {
                builder.cancel();
            }
            // Stopping the service drops intents still queued, and onDestroy cancels the loader
            // and builder again.
            stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);
    }
}
