/*
 * Runs playlist work on an IntentService worker thread: LOAD reads a playlist file and turns down
 * one older than a maximum age, EXPAND builds a playlist from string-array resources using the id,
 * name and key fields of the last loaded one, and SAVE writes that playlist to a file. Each result
 * is kept in the static loadedPlaylist, passed to AudioService and announced through
 * LocalBroadcastManager broadcasts that carry filename, playlist id or status extras. Every step
 * records a PlaylistStatus in shared preferences, so the static isLoading, isExpanding and
 * isSaving checks can read progress from another component. CANCEL is acted on in onStartCommand
 * by flagging the shared loader and expander.
 */
package com.ixvira.mchennyemclyavirgem;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1580230902_8c4125c080_PlaylistManager extends IntentService
{
	/**
	 * Action, broadcast and preference names are all built from PACKAGE_NAME and this suffix, so
	 * changing either renames every one of them, and a status stored under the old preference file
	 * name is no longer read; extra names use only PACKAGE_NAME.
	 */
	private static final String UUID_SUFFIX = "8c4125c080";
	private static final String PACKAGE_NAME = "com.ixvira.mchennyemclyavirgem";
	private static final String LOAD_ACTION = PACKAGE_NAME + ".Audioplayer_1580230902_" + UUID_SUFFIX + ".PlaylistManager.action.LOAD";
	private static final String EXPAND_ACTION = PACKAGE_NAME + ".Audioplayer_1580230902_" + UUID_SUFFIX + ".PlaylistManager.action.EXPAND";
	private static final String SAVE_ACTION = PACKAGE_NAME + ".Audioplayer_1580230902_" + UUID_SUFFIX + ".PlaylistManager.action.SAVE";
	private static final String CANCEL_ACTION = PACKAGE_NAME + ".Audioplayer_1580230902_" + UUID_SUFFIX + ".PlaylistManager.action.CANCEL";

	private static final String BROADCAST_PACKAGE_NAME = PACKAGE_NAME + ".Audioplayer_1580230902_" + UUID_SUFFIX;
	public static final String BROADCAST_ACTION_PLAYLIST_LOADED = BROADCAST_PACKAGE_NAME + ".PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_ACTION_PLAYLIST_NOT_LOADED = BROADCAST_PACKAGE_NAME + ".PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_ACTION_PLAYLIST_EXPANDED = BROADCAST_PACKAGE_NAME + ".PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_ACTION_PLAYLIST_SAVED = BROADCAST_PACKAGE_NAME + ".PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ACTION_ERROR = BROADCAST_PACKAGE_NAME + ".PlaylistManager.broadcast.ERROR";

	private static final String EXTRA_PACKAGE_NAME = PACKAGE_NAME + ".PlaylistManager";
	public static final String EXTRA_STATUS = EXTRA_PACKAGE_NAME + ".extra.STATUS";
	public static final String EXTRA_FILENAME = EXTRA_PACKAGE_NAME + ".extra.FILENAME";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PACKAGE_NAME + ".extra.PLAYLIST_ID";
	/**
	 * Read only by LOAD; newLoadIntent sets it to 0, which turns off the age check, while an
	 * intent without it gets the one-day default in onHandleIntent.
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PACKAGE_NAME + ".extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PACKAGE_NAME + ".extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PACKAGE_NAME + ".extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PACKAGE_NAME + ".extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PACKAGE_NAME + ".extra.TRACK_TYPES_RES_ID";
	/**
	 * Honoured only when the filename extra is not the empty string; see the EXPAND branch.
	 */
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PACKAGE_NAME + ".extra.SAVE_AFTER_EXPANDING";

	/**
	 * Shared preferences file that holds the name of the last PlaylistStatus under PREF_STATUS;
	 * setStatus writes it and readStatus reads it.
	 */
	private static final String PREF_FILE = PACKAGE_NAME + ".Audioplayer_1580230902_" + UUID_SUFFIX + ".PlaylistManager";
	private static final String PREF_STATUS = "STATUS";

	// The playlist most recently loaded or expanded
	private static Playlist loadedPlaylist;

	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread and set this loader's
	 * state to CANCELLED while the worker thread is using it; a new loader replaces it on each
	 * load or save.
	 */
	private volatile Playlist.PlaylistLoader loader;

	/**
	 * Replaced on each EXPAND request and cancelled from the main thread in the same way as
	 * loader.
	 */
	private volatile Playlist.PlaylistExpander expander;

	/**
	 * Set by a CANCEL intent and never cleared in this class, so any LOAD or EXPAND that this
	 * instance handles afterwards reports cancellation.
	 */
	private volatile boolean cancelled;

	/**
	 * In-memory copy of the last status; sendError and the not-loaded broadcast put its name in
	 * their extras, and onDestroy reads it on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	private LocalBroadcastManager broadcastManager;

	/**
	 * Used for constructing an Intent for asynchronously loading a playlist.
	 * 
	 * @param context
	 *            used to construct the returned Intent
	 * @param filename
	 *            the path to the file to load the playlist from
	 */
	static Intent newLoadIntent(Context context, String filename)
	{
		Intent intent = new Intent(LOAD_ACTION, null, context, Audioplayer_1580230902_8c4125c080_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// Zero turns off the age check in loadPlaylist, because maxAgeMillis <= 0 accepts a
		// playlist of any age.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Loads the playlist from the given file. Returns null if it could not be loaded, was cancelled or is older
	 * than maxAgeMillis (when that is positive).
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis)
	{
		Playlist result = null;

		loader = new Playlist.PlaylistLoader();
		if (loader != null)
		{
			try
			{
				// Taken before load, so the age measures the loader's stored timestamp against the
				// moment loading began.
				long start = System.currentTimeMillis();
				loader.load(this, filename);
				// Returns null; a failure sets ERROR_LOADING, and the caller checks for
				// cancellation itself.
				if (loader.isFailed())
					setStatus(PlaylistStatus.ERROR_LOADING);
				if (loader.isCancelled() || loader.isFailed())
					return result;

				// Example: with maxAgeMillis 86,400,000 and a timestamp 3,600,000 ms before start,
				// loadAge is 3,600,000 and the playlist is accepted; a timestamp 90,000,000 ms
				// old, or one later than start (negative loadAge), gives STALE.
				long loadAge = start - loader.timestamp;
				if (maxAgeMillis <= 0 || (loadAge >= 0 && loadAge <= maxAgeMillis))
				{
					// Only an accepted playlist is read out of the loader and handed to
					// AudioService; a stale one leaves result null, so the caller broadcasts
					// PLAYLIST_NOT_LOADED with status STALE.
					result = loader.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(result);
				}
				else
					setStatus(PlaylistStatus.STALE);
			}
			catch (FileNotFoundException e)
			{
				// Caught before IOException, its superclass, so receivers can tell a missing file
				// (NOT_FOUND) from a read error.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}

	public static String getNamePrefix()
	{
		// The trailing dot lets callers append a name under the same namespace as the preference
		// file.
		return PREF_FILE + ".";
	}

	public Audioplayer_1580230902_8c4125c080_PlaylistManager()
	{
		// IntentService uses this name for its worker thread.
		super("Audioplayer_1580230902_8c4125c080_PlaylistManager");
	}

	static void setLoadedPlaylist(Playlist playlist)
	{
		// Lets other components set the playlist that EXPAND and SAVE work on; the field is
		// static, so it outlives this service instance.
		loadedPlaylist = playlist;
	}

	private void savePlaylist(Playlist playlist, String filename)
	{
		// A null playlist or a null or empty filename ends at once with ERROR_SAVING; the status
		// is set before sendError because the error broadcast carries the current status.
		if (playlist == null || filename == null || "".equals(filename))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			sendError(filename, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);
		// A loader that wraps the given playlist does the writing; putting it in the shared field
		// lets onDestroy and a CANCEL reach it.
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null)
			return;
		try
		{
			loader.save(this, filename);
			// SAVED is stored before the broadcast, so a receiver that calls isSaving already sees
			// the save as finished.
			setStatus(PlaylistStatus.SAVED);
			sendSaved(filename);
		}
		catch (IOException e)
		{
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			sendError(filename, null);
		}
	}

	/**
	 * Records the status and stores it in shared preferences so that other components can read it.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		storeStatus(PREF_STATUS, status);
	}

	private void sendSaved(String filename)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ACTION_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	private void storeStatus(String key, PlaylistStatus value)
	{
		SharedPreferences prefs = getSharedPreferences(PREF_FILE, MODE_PRIVATE);
		if (prefs == null)
			return;
		SharedPreferences.Editor editor = prefs.edit();
		if (editor == null)
			return;
		editor.putString(key, value.name());
		// commit writes synchronously on the calling thread, so the stored status is in place
		// before any broadcast sent afterwards.
		editor.commit();
	}

	private void sendError(String filename, String id)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ACTION_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Callers set the failure status before calling; filename and id are optional and left out
		// when null.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			intent.putExtra(EXTRA_FILENAME, filename);
		if (id != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, id);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Determines whether we're currently expanding a playlist.
	 */
	static boolean isExpanding(ContextWrapper context)
	{
		PlaylistStatus priorStatus = readStatus(context);
		return (priorStatus == PlaylistStatus.EXPANDING);
	}

	static Playlist getLoadedPlaylist()
	{
		return loadedPlaylist;
	}

	/**
	 * Determines whether we're currently loading a playlist.
	 */
	static boolean isLoading(ContextWrapper context)
	{
		PlaylistStatus priorStatus = readStatus(context);
		// EXPANDING also counts here and in isSaving, so during an expansion both checks return
		// true.
		return (priorStatus == PlaylistStatus.LOADING || priorStatus == PlaylistStatus.EXPANDING);
	}

	/**
	 * Determines whether we're currently saving a playlist.
	 */
	static boolean isSaving(ContextWrapper context)
	{
		PlaylistStatus priorStatus = readStatus(context);
		return (priorStatus == PlaylistStatus.SAVING || priorStatus == PlaylistStatus.EXPANDING);
	}

	private static PlaylistStatus readStatus(ContextWrapper context)
	{
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREF_FILE, MODE_PRIVATE);
		// With no stored value, or when prefs is null, UNKNOWN is returned; a stored name that is
		// not a PlaylistStatus constant makes valueOf throw IllegalArgumentException.
		if (prefs != null && prefs.contains(PREF_STATUS))
			result = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		return result;
	}

	// ************************* Service overrides *************************

	@Override
	public void onCreate()
	{
		super.onCreate();
		// Created before any intent is handled; every broadcast in this class goes through it, so
		// they are delivered only inside the app process.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// If we get destroyed/re-created for some reason, we can't get
		// back any data we may have been transferring, so cancel both
		// loading and expanding
		if (status != PlaylistStatus.SAVING)
		{
			// A save in progress is left running: the loader is flagged only when the status is
			// not SAVING.
			if (loader != null && (loader.isLoading() || loader.isSaving()))
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isRunning() || expander.isPending()))
			expander.cancel();
		super.onDestroy();
	}

	/**
	 * This method is invoked on the worker thread with a request to process.
	 * Only one Intent is processed at a time, but the processing happens on a
	 * worker thread that runs independently from other application logic.
	 * So, if this code takes a long time, it will hold up other requests to
	 * the same IntentService, but it will not hold up anything else.
	 * 
	 * @param intent
	 *            The value passed to {@link android.content.Context#startService(android.content.Intent)}.
	 */
	@Override
	protected void onHandleIntent(Intent intent)
	{
		// A null intent is ignored without touching the status.
		if (intent == null)
			return;

		final String action = intent.getAction();

		if (LOAD_ACTION.equals(action))
		{
			setStatus(PlaylistStatus.LOADING);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// Intents without the extra fall back to one day, 24 * 60 * 60 * 1000 = 86,400,000 ms;
			// newLoadIntent always passes 0 instead.
			final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
			if (filename != null && !"".equals(filename))
			{
				Playlist playlist = loadPlaylist(filename, maxAgeMillis);
				// Checked after the load, so a playlist read before the CANCEL arrived is dropped
				// and CANCELLED_LOADING replaces whatever status loadPlaylist set.
				if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
				{
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					sendError(filename, null);
				}
				else
				{
					// If we didn't load it, broadcast that fact
					if (playlist == null)
					{
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Carries the status loadPlaylist left, such as NOT_FOUND, STALE or
						// ERROR_LOADING.
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(broadcastIntent);
						return;
					}

					// Keep the loaded playlist available and broadcast that it was loaded
					if (playlist != null)
					{
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Stored before the broadcast is sent, so a receiver that calls
						// getLoadedPlaylist gets this playlist.
						loadedPlaylist = playlist;
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				}
			}
			else
			{
				// A null or empty filename fails without creating a loader.
				setStatus(PlaylistStatus.ERROR_LOADING);
				sendError(filename, null);
			}
		}
		else if (EXPAND_ACTION.equals(action))
		{
			setStatus(PlaylistStatus.EXPANDING);
			// EXPAND works on whatever LOAD, an earlier EXPAND or setLoadedPlaylist left in the
			// static field; without one it fails with ERROR_EXPANDING and no id.
			Playlist toBeExpanded = loadedPlaylist;
			if (toBeExpanded != null)
			{
				String id = toBeExpanded.id;
				// A missing resource id extra defaults to 0, which getStringArray rejects with
				// Resources.NotFoundException.
				int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A null filename passes this test, since "".equals(null) is false, and
				// savePlaylist then turns it down with ERROR_SAVING after the expansion succeeds.
				boolean saveAfterExpanding = !"".equals(filename)
						&& intent.getBooleanExtra(Audioplayer_1580230902_8c4125c080_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false);

				Playlist playlist = null;

				if (cancelled)
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					sendError(null, toBeExpanded.id);
					return;
				}
				else
				{
					// Expand it
					if (toBeExpanded != null)
					{
						Resources resources = getResources();
						if (resources != null)
						{
							String[] files = null;
							String[] titles = null;
							String[] descriptions = null;
							String[] trackTypes = null;

							// The new expander goes into the shared field before any work starts,
							// so a CANCEL that arrives during addTracks or build can reach it.
							expander = new Playlist.PlaylistExpander(toBeExpanded.id, toBeExpanded.name);
							if (expander != null)
							{
								// The four arrays go to addTracks together, and the cipher,
								// version, salt and iv of the source playlist are copied onto the
								// expander before build.
								files = resources.getStringArray(filesResId);
								titles = resources.getStringArray(titlesResId);
								descriptions = resources.getStringArray(descriptionsResId);
								trackTypes = resources.getStringArray(trackTypesResId);

								// Set parameters of expander
								expander.cipher = toBeExpanded.cipher;
								expander.version = toBeExpanded.version;
								expander.salt = toBeExpanded.salt;
								expander.iv = toBeExpanded.iv;
								playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}
				}

				// A cancel during the build takes precedence: a playlist that was built is
				// dropped.
				if (expander != null && expander.isCancelled())
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					sendError(null, id);
					return;
				}

				if (playlist != null)
				{
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService hears of the playlist before the broadcast and before the
					// optional save, so SAVING and SAVED follow EXPANDED in the stored status.
					AudioService.onPlaylistExpanded(playlist);

					// Keep the expanded playlist available and broadcast that it was expanded
					if (playlist != null)
					{
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_EXPANDED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						loadedPlaylist = playlist;
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
					if (saveAfterExpanding)
						savePlaylist(playlist, filename);
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					sendError(null, id);
				}
			}
			else
			{
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				sendError(null, null);
			}
		}
		else if (SAVE_ACTION.equals(action))
		{
			setStatus(PlaylistStatus.SAVING);
			// savePlaylist sets SAVING again, or ERROR_SAVING when no playlist is loaded or the
			// filename is null or empty.
			savePlaylist(loadedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
		}
		else if (CANCEL_ACTION.equals(action))
		{
			// Cancellation is handled in onStartCommand
		}
	}

	/**
	 * Handles a cancel intent as soon as it is received, cancelling any ongoing load or expansion.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			final String action = intent.getAction();

			if (CANCEL_ACTION.equals(action))
			{
				// Runs on the main thread as soon as the intent arrives, whereas onHandleIntent
				// would only see it after the current request; the volatile fields carry the flags
				// to the worker.
				cancelled = true;
				if (loader != null)
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (expander != null)
					expander.cancel();
				// Stopping the service also runs onDestroy, which cancels the loader and expander
				// again where they are still active.
				stopSelf();
			}
		}
		// The cancel intent still goes to super, which queues it for onHandleIntent, where the
		// CANCEL branch does nothing.
		return super.onStartCommand(intent, flags, startId);
	}
}
