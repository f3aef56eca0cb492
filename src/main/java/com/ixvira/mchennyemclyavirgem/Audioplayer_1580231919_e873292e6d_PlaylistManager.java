package com.ixvira.mchennyemclyavirgem;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService that can do load, save and expand operations on a playlist.
 */
public class Audioplayer_1580231919_e873292e6d_PlaylistManager extends IntentService {
	private static final String EXTRA_FILENAME = "com.ixvira.mchennyemclyavirgem" +
		".PlaylistManager.extra.FILENAME";
	private static final String EXTRA_FILES_RES_ID = "com.ixvira.mchennyemclyavirgem" +
		".PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.ixvira.mchennyemclyavirgem" +
		".PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.ixvira.mchennyemclyavirgem" +
		".PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.ixvira.mchennyemclyavirgem" +
		".PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.ixvira.mchennyemclyavirgem" +
		".PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.ixvira.mchennyemclyavirgem" +
		".PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_STATUS = "com.ixvira.mchennyemclyavirgem" +
		".PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.ixvira.mchennyemclyavirgem" +
		".PlaylistManager.extra.PLAYLIST_ID";
	private static final String ACTION_LOAD =
		"com.ixvira.mchennyemclyavirgem.Audioplayer_1580231919_e873292e6d.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND =
		"com.ixvira.mchennyemclyavirgem.Audioplayer_1580231919_e873292e6d.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE =
		"com.ixvira.mchennyemclyavirgem.Audioplayer_1580231919_e873292e6d.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL =
		"com.ixvira.mchennyemclyavirgem.Audioplayer_1580231919_e873292e6d.PlaylistManager.action.CANCEL";
	private static final String BROADCAST_LOADED =
		"com.ixvira.mchennyemclyavirgem.Audioplayer_1580231919_e873292e6d.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_NOT_LOADED =
		"com.ixvira.mchennyemclyavirgem.Audioplayer_1580231919_e873292e6d.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_EXPANDED =
		"com.ixvira.mchennyemclyavirgem.Audioplayer_1580231919_e873292e6d.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_SAVED =
		"com.ixvira.mchennyemclyavirgem.Audioplayer_1580231919_e873292e6d.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR =
		"com.ixvira.mchennyemclyavirgem.Audioplayer_1580231919_e873292e6d.PlaylistManager.broadcast.ERROR";
	private static final String PLAYLIST_STATUS_PREFS =
		"com.ixvira.mchennyemclyavirgem.Audioplayer_1580231919_e873292e6d.PlaylistManager";
	private static final String LAST_KNOWN_STATUS_KEY = "STATUS";
	// The current playlist is kept in a static field, so it outlives a single service run.
	// Loading and expanding replace it; saving doesn't change it.
	private static Playlist currentPlaylist;

	private LocalBroadcastManager broadcastManager;
	/**
	 * Written on the worker thread by onHandleIntent() and read on the main thread by onDestroy(),
	 * hence volatile.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set by onStartCommand() on the main thread while onHandleIntent() may be running on the
	 * worker thread.
	 */
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;

	/**
	 * Returns an action intent for starting the service to load a playlist file. Receivers of the
	 * action broadcasts should listen for the actions starting with this class's
	 * getActionPrefix() + "broadcast.".
	 * @param context the context from which calling.
	 * @param filename the name of the playlist file to load.
	 * @return a new intent for ACTION_LOAD service requests.
	 */
	static Intent newLoadIntent(Context context, String filename) {
		// The caller's filename is sent with a maximum age of 0, so a load started through this
		// intent is never rejected as stale.
		Intent result = new Intent(ACTION_LOAD, null, context,
            Audioplayer_1580231919_e873292e6d_PlaylistManager.class);
		// a maximum age of 0 disables the staleness check
		result.putExtra(EXTRA_FILENAME, filename)
			.putExtra(EXTRA_MAX_AGE_MILLISECS, (long)0);
		return result;
	}

	// Load a playlist file
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist result = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// record the current time for the staleness check
				long begin = System.currentTimeMillis();
				loader.load(this, filename);
				// On a cancelled open, status stays as it was and null is returned; a failed one
				// sets ERROR_LOADING.
				if (!loader.isCancelled() && !loader.isFailed()) {
					// check file's age
					long age = begin - loader.timestamp;
					// A timestamp later than the start time gives a negative age, which counts as
					// stale unless the check is disabled. Example: maxAgeMillis 86400000 and a
					// file written 2 hours earlier gives age 7200000, so it is fresh.
					if (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis)) {
						// still fresh
						result = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// The audio service is notified here, before onHandleIntent() replaces
						// currentPlaylist.
						AudioService.onPlaylistLoaded(result);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				} else if (loader.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		// Null when the file is missing, stale, unreadable or the load was cancelled.
		return result;
	}

	/**
	 * Returns the action prefix that can be used by our clients when listening for broadcasts
	 * triggered by this intent service's onHandleIntent(). Broadcast actions consist of this
	 * prefix followed by "broadcast." and the event name.
	 * @return the default action prefix for action broadcasts.
	 */
	public static String getActionPrefix() {
		return "com.ixvira.mchennyemclyavirgem.Audioplayer_1580231919_e873292e6d.PlaylistManager.";
	}

	// Sets the singleton playlist object.
	static void setCurrentPlaylist(Playlist currentPlaylist) {
		Audioplayer_1580231919_e873292e6d_PlaylistManager.currentPlaylist = currentPlaylist;
	}

	// Save the playlist into the given file.
	private void savePlaylist(Playlist currentPlaylist, String filename) {
		// A null playlist or a null or empty filename skips writing and ends in ERROR_SAVING plus
		// an error broadcast.
		if (currentPlaylist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(currentPlaylist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastSaved(filename);
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		// Status must be set before broadcastError(), which sends the current status name.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	// Updates the loading/expanding/saving status and writes it to shared preferences
	private void setStatus(PlaylistStatus status) {
		// The field is set before persisting, because the broadcasts read the field rather than
		// the preferences.
		this.status = status;
		saveStatus(LAST_KNOWN_STATUS_KEY, status);
	}

	// Broadcast a playlist-saved event, so that clients can pick it up.
	private void broadcastSaved(String filename) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_SAVED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcast);
	}

	// Write the status to the specified key in the preferences file.
	private void saveStatus(String key, PlaylistStatus status) {
		SharedPreferences statusPrefs = getSharedPreferences(PLAYLIST_STATUS_PREFS,
			MODE_PRIVATE);
		if (statusPrefs != null) {
			SharedPreferences.Editor edit = statusPrefs.edit();
			if (edit != null) {
				edit.putString(key, status.name());
				// commit() writes synchronously, so readStatus() sees the new value as soon as
				// this returns.
				edit.commit();
			}
		}
	}

	private void broadcastError(String filename, String playlistId) {
		// inform all receivers about the failed operation
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcast.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcast);
	}

	// Read the status of the most recent (possibly cancelled or completed) load/save/expand
	// operation from shared preferences.
	private static PlaylistStatus readStatus(ContextWrapper context) {
		// Static and backed by preferences, so callers outside the service see the last status
		// even after the service has stopped.
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences statusPrefs = context.getSharedPreferences(PLAYLIST_STATUS_PREFS,
			MODE_PRIVATE);
		if (statusPrefs != null) {
			if (statusPrefs.contains(LAST_KNOWN_STATUS_KEY)) {
				// valueOf() throws if the stored name is no longer a PlaylistStatus constant, so
				// renaming a constant breaks reading older stored values.
				result = PlaylistStatus.valueOf(
					statusPrefs.getString(LAST_KNOWN_STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return result;
	}

	/**
	 * Tells whether a playlist object is currently being loaded or expanded.
	 * @param context the context to use for getting shared preferences.
	 * @return true iff we're currently loading or expanding a playlist.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Tells whether a playlist object is currently being saved or being stored while expanding.
	 * @param context the context to use for getting shared preferences.
	 * @return true iff we're currently storing a playlist.
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		// EXPANDING counts as storing because an expansion can save the result afterwards.
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Tells whether a playlist object is currently being expanded.
	 * @param context the context to use for getting shared preferences.
	 * @return true iff we're currently expanding a playlist.
	 */
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Returns the current playlist loaded by this in-memory singleton.
	 * @return the current playlist.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	public Audioplayer_1580231919_e873292e6d_PlaylistManager() {
		// The name passed to super names the IntentService worker thread.
		super(Audioplayer_1580231919_e873292e6d_PlaylistManager.class.getSimpleName());
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Broadcasts go through LocalBroadcastManager, so they reach only receivers in this app's
		// process.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// cancel a load that is pending or in progress, unless saving
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isLoading() || loader.isSaving())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// LOADING is persisted first so isLoadingOrExpanding() reports true during the
				// whole load.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// default maximum age: 1 day (= 1 * 24 * 60 * 60 * 1000)
				long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				if (filename == null || "".equals(filename)) {
					// no playlist file to load
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillis);
					// if load was cancelled, report it
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null &&
						expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (loadedPlaylist != null) {
						if (loadedPlaylist != null) {
							// inform all receivers listening for playlist loads
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// currentPlaylist is replaced only after a successful, uncancelled
							// load.
							currentPlaylist = loadedPlaylist;
							broadcast.putExtra(EXTRA_FILENAME, filename);
							broadcast.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
							broadcastManager.sendBroadcast(broadcast);
						}
					} else {
						Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_NOT_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// The status carries the reason, for example STALE or NOT_FOUND.
						broadcast.putExtra(EXTRA_STATUS, status.name());
						broadcast.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(broadcast);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// A local copy of the static field, so the replacement later in this run does not
				// change which playlist is expanded.
				Playlist playlist = currentPlaylist;
				if (playlist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				} else {
					String originalPlaylistId = playlist.id;
					// resource ids of the string arrays the playlist is expanded with
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					// file to save the expanded playlist to, if requested
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A missing filename still passes this check; savePlaylist() then rejects it
					// with ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(filename) && intent.
						getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					Playlist expandedPlaylist = null;
					// if expansion was cancelled, report it
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else if (playlist != null) {
						Resources resources = getResources();
						if (resources != null) {
							// The expanded playlist keeps the source playlist's id and tag.
							expander = new Playlist.PlaylistExpander(playlist.id, playlist.tag);
							if (expander != null) {
								final String[] filesArray = resources.getStringArray(filesResId);
								final String[] titlesArray = resources.getStringArray(titlesResId);
								final String[] descriptionsArray = resources.
									getStringArray(descriptionsResId);
								final String[] trackTypesArray = resources.
									getStringArray(trackTypesResId);
								expander.artist = playlist.artist;
								expander.title = playlist.title;
								expander.album = playlist.album;
								expander.description = playlist.description;
								expandedPlaylist = expander.addTracks(filesArray, titlesArray,
									descriptionsArray, trackTypesArray).build();
							}
						}
					}
					// if expansion was cancelled during its course, report it (instead of a
					// half-expanded playlist)
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, originalPlaylistId);
					} else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(expandedPlaylist);
						if (expandedPlaylist != null) {
							// inform expansion completion receivers
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_EXPANDED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded playlist becomes current before the optional save,
							// which writes the expanded one.
							currentPlaylist = expandedPlaylist;
							broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							broadcastManager.sendBroadcast(broadcast);
						}
						if (saveAfterExpanding) {
							// Status moves from EXPANDED to SAVING and then to SAVED or
							// ERROR_SAVING.
							savePlaylist(expandedPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, originalPlaylistId);
					}
				}
			} else if (ACTION_SAVE.equals(action)) {
				// save the currently loaded playlist
				setStatus(PlaylistStatus.SAVING);
				// With no current playlist this ends in ERROR_SAVING.
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand()
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			// onStartCommand() runs on the main thread before the intent is queued, so a cancel
			// takes effect while an earlier request is still being handled.
			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			// Stopping the service leads to onDestroy(), which also cancels a pending or running
			// expander.
			stopSelf();
		}
		// super queues every intent, including cancel, for onHandleIntent().
		return super.onStartCommand(intent, flags, startId);
	}
}
