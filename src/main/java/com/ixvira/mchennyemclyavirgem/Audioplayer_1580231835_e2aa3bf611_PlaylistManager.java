/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread,
 * and reports each outcome as a local broadcast. A load reads a saved file and may reject it as
 * too old. An expand rebuilds the current playlist from string-array resources and can save it
 * afterwards. All three work on a static current playlist that stays set after this service is
 * destroyed. Every status change goes both into a volatile field and into shared preferences, so
 * the static isLoading, isExpanding and isSaving checks can read it from any context. A cancel
 * request is handled on the main thread in onStartCommand, and it sets flags that the running
 * worker checks.
 */
package com.ixvira.mchennyemclyavirgem;

import android.app.AlarmManager;
import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.ixvira.mchennyemclyavirgem.Playlist.PlaylistExpander;
import com.ixvira.mchennyemclyavirgem.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1580231835_e2aa3bf611_PlaylistManager extends IntentService {
	// intent actions
    private static final String ACTION_ACTION_PREFIX = "com.ixvira.mchennyemclyavirgem.Audioplayer_1580231835_e2aa3bf611.PlaylistManager.";
	/**
	 * onHandleIntent picks the request by comparing the intent action with these strings for
	 * equality.
	 */
	private static final String ACTION_LOAD = (ACTION_ACTION_PREFIX + "action.LOAD");
	private static final String ACTION_EXPAND = (ACTION_ACTION_PREFIX + "action.EXPAND");
	private static final String ACTION_SAVE = (ACTION_ACTION_PREFIX + "action.SAVE");
	private static final String ACTION_CANCEL = (ACTION_ACTION_PREFIX + "action.CANCEL");

	// broadcast actions
    private static final String ACTION_BROADCAST_PREFIX = "com.ixvira.mchennyemclyavirgem.Audioplayer_1580231835_e2aa3bf611.PlaylistManager.broadcast.";
	/**
	 * Results go out through LocalBroadcastManager with the default category, so only receivers in
	 * this process get them.
	 */
	private static final String ACTION_PLAYLIST_LOADED = (ACTION_BROADCAST_PREFIX + "PLAYLIST_LOADED");
	private static final String ACTION_PLAYLIST_EXPANDED = (ACTION_BROADCAST_PREFIX + "PLAYLIST_EXPANDED");
	private static final String ACTION_PLAYLIST_SAVED = (ACTION_BROADCAST_PREFIX + "PLAYLIST_SAVED");
	private static final String ACTION_PLAYLIST_NOT_LOADED = (ACTION_BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED");	
	private static final String ACTION_ERROR = (ACTION_BROADCAST_PREFIX + "ERROR");

	// extras
    private static final String EXTRA_FILENAME = "com.ixvira.mchennyemclyavirgem.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.ixvira.mchennyemclyavirgem.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = "com.ixvira.mchennyemclyavirgem.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.ixvira.mchennyemclyavirgem.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.ixvira.mchennyemclyavirgem.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.ixvira.mchennyemclyavirgem.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.ixvira.mchennyemclyavirgem.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_PLAYLIST_ID = "com.ixvira.mchennyemclyavirgem.PlaylistManager.extra.PLAYLIST_ID";

	/**
	 * Holds PlaylistStatus.name(), so a receiver can turn it back into a status with
	 * PlaylistStatus.valueOf.
	 */
	private static final String EXTRA_STATUS = "com.ixvira.mchennyemclyavirgem.PlaylistManager.extra.STATUS";

	/**
	 * This 24-hour limit applies only when a load intent has no max-age extra. createLoadIntent
	 * always puts 0, which turns the age check off.
	 */
	private static final long DEFAULT_MAX_AGE_MILLISECS = (AlarmManager.INTERVAL_HOUR * 24);

	// shared preferences holding the last status
	private static final String PREFS_NAME = "com.ixvira.mchennyemclyavirgem.Audioplayer_1580231835_e2aa3bf611.PlaylistManager";

	/**
	 * Holds the last status name, written by saveStatus and read back by readStatus.
	 */
	private static final String PREF_KEY_STATUS = "STATUS";
	
	/**
	 * A new loader replaces this on each load and each save. It is volatile because onStartCommand
	 * and onDestroy run on the main thread and read it while the worker uses it.
	 */
	private volatile PlaylistLoader playlistStore;
	/**
	 * Static, so it outlives each service instance. Expand and save both start from whatever load,
	 * expand or setCurrentPlaylist left here.
	 */
	private static Playlist currentPlaylist;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile PlaylistExpander playlistBuilder;
	/**
	 * Only onStartCommand sets this and nothing clears it, so it stays true for the rest of this
	 * service instance.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;
	
	public Audioplayer_1580231835_e2aa3bf611_PlaylistManager() {
		// This name becomes the name of the IntentService worker thread.
		super("Audioplayer_1580231835_e2aa3bf611_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// This must be set before any broadcast. onCreate runs before any intent reaches
		// onHandleIntent.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
    @Override
    public void onDestroy() {
    	// A save in progress is left running, but a load is cancelled by setting the loader state
    	// directly, which the loader is expected to check.
    	if ((status != PlaylistStatus.SAVING)
    		&& (playlistStore != null)
    		&& (playlistStore.isLoading() || playlistStore.isSaving())) {
    		// don't cancel file saving unless explicitly requested
    		// to prevent possible data loss
           	playlistStore.state = PlaylistLoader.LoaderState.CANCELLED;
    	}
    	
    	if ((playlistBuilder != null)
    		&& ( playlistBuilder.isPending() || playlistBuilder.isRunning())) {
            playlistBuilder.cancel();
    	}
    	
  	    super.onDestroy();
    }
    
	/**
	 * Each queued intent arrives here on the worker thread, one after another.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// When the extra is missing, the 24-hour default applies.
				final long maxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);		
				Playlist playlist = null;			    	
		
				// create result intent
		    	Intent resultIntent = null;
		    	
		    	// A null or empty filename skips loading and reports ERROR_LOADING.
		    	if ((filename != null) && !"".equals(filename)) {
		    		playlist = loadPlaylist(filename, maxAgeMilliseconds);
					// The cancel checks come first, so a cancel reports CANCELLED_LOADING even
					// when loadPlaylist returned a playlist.
					if (cancelled
			    	    || ((playlistStore != null) && playlistStore.isCancelled())
			    	    || ((playlistBuilder != null) && playlistBuilder.isCancelled())) {
		    	    		// loading was cancelled
		    	    		setStatus(PlaylistStatus.CANCELLED_LOADING);
		    				broadcastError(filename, null);
						
		    	    } else if (playlist != null) {
				    	// loading succeeded
				    	resultIntent = new Intent();
				    	resultIntent.setAction(ACTION_PLAYLIST_LOADED);
				    	resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
			    		// The playlist is stored before the broadcast, so receivers that call
			    		// getCurrentPlaylist see the new one.
			    		setCurrentPlaylist(playlist);
				    	resultIntent.putExtra(EXTRA_FILENAME, filename);
				    	resultIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
				    	
			    	    broadcastManager.sendBroadcast(resultIntent);
		    	    } else {
				    	// nothing loaded
				    	resultIntent = new Intent();
				    	resultIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
				    	resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
				    	// Carries the status loadPlaylist left behind (STALE, NOT_FOUND or
				    	// ERROR_LOADING), so receivers can tell why nothing loaded.
				    	resultIntent.putExtra(EXTRA_STATUS, status.name());
				    	resultIntent.putExtra(EXTRA_FILENAME, filename);

			    	    broadcastManager.sendBroadcast(resultIntent);
		    	    }

		    	} else {
		    		// don't attempt to load the playlist
		    		setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
		    	}

			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				
				// An expand needs a playlist already loaded or set. With none, it reports
				// ERROR_EXPANDING and gives neither a filename nor an id.
				Playlist cached = getCurrentPlaylist();
				
				Playlist playlist = null;
				
				if (cached != null) {
					final String playlistId = cached.id;
					// Each resource id defaults to 0 when its extra is missing.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename turns saving off. A null filename still reads the flag,
					// and if the flag is true, savePlaylist then reports ERROR_SAVING.
					final boolean saveAfterExpanding = (("".equals(filename)) ? false
										: intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

					if (cancelled) {
						// expansion was cancelled
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, cached.id);
						return;

					} else if (cached != null) {
						Resources resources = getResources();
						if (resources != null) {
							// The builder gets the cached playlist's id and name. Its timing and
							// gain values are copied from the cached playlist below.
							playlistBuilder = new PlaylistExpander(cached.id, cached.name);

							if (playlistBuilder != null) {
								// Each id must name a string-array resource.
								// Resources.getStringArray throws NotFoundException otherwise, and
								// nothing here catches it.
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);

								playlistBuilder.timeOfFirstTrack = cached.timeOfFirstTrack;
								playlistBuilder.delay = cached.delay;
								playlistBuilder.gainStart = cached.gainStart;
								playlistBuilder.gainEnd = cached.gainEnd;
								playlist = playlistBuilder
									.addTracks(files, titles, descriptions, trackTypes)
									.build();
							}
						}
					}

					// The builder's own cancel state is checked here, since onStartCommand may
					// cancel it while addTracks or build runs.
					if ((playlistBuilder != null) && playlistBuilder.isCancelled()) {
				    	// playlist building was cancelled
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);					
	    			
					} else if (null != playlist) {
						setStatus(PlaylistStatus.EXPANDED);
					    // AudioService is told about the expanded playlist before the broadcast
					    // goes out.
					    AudioService.onPlaylistExpanded(playlist);
					    
				    	// expansion succeeded - notify
						Intent resultIntent = null;
				    	resultIntent = new Intent();
				    	resultIntent.setAction(ACTION_PLAYLIST_EXPANDED);
				    	resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
				    	// The expanded playlist replaces the cached one, so a later ACTION_SAVE
				    	// writes the expanded version.
				    	setCurrentPlaylist(playlist);
				    	resultIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

					    broadcastManager.sendBroadcast(resultIntent);

					    // Saving comes after the EXPANDED broadcast, so receivers get that
					    // broadcast before SAVED or the save error.
					    if (saveAfterExpanding) {
					    	// persist the expanded playlist
							savePlaylist(playlist, filename);							
					    }
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
					
				} else {
					// sorry, don't have a playlist to expand
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
				
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);

				Playlist playlist = getCurrentPlaylist();	
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// savePlaylist reports ERROR_SAVING itself when either the playlist or the
				// filename is missing.
				savePlaylist(playlist, filename);		
				
			} else if (ACTION_CANCEL.equals(action)) {
				// handled in onStartCommand
			}
		}
	} // END onHandleIntent

	/**
	 * This runs on the main thread before the intent is queued, so a cancel reaches the loader and
	 * builder while an earlier request is still running. The cancel intent is still queued
	 * afterwards, and onHandleIntent ignores it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		
		if (intent != null) {
		    final String action = intent.getAction();
		    if (ACTION_CANCEL.equals(action)) {
		       cancelled = true;
		       if (null != playlistStore) {
		           playlistStore.state = PlaylistLoader.LoaderState.CANCELLED;
		       }
		       if (null != playlistBuilder) {
		           playlistBuilder.cancel();
		       }
		       stopSelf();
		    }
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	/**
	 * A max age of 0 makes loadPlaylist accept the file whatever its timestamp.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1580231835_e2aa3bf611_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
		
	public static String getActionPrefix() {
		return ACTION_ACTION_PREFIX;
	}


	/**
	 * Instantiates a new Playlist from the specified file and returns it.
	 * 
	 * If the specified file does not exist, cannot be read or is too old
	 * then null is returned.
	 * 
	 * @param filename The name of the file on disk that contains the
	 * serialized playlist to be loaded.
	 * @param maxAge The maximum age, in milliseconds, that a Playlist 
	 * can exist before it is considered to be out of date and will
	 * subsequently be ignored. A value of zero or less disables the check.
	 * @return A reference to a Playlist if one could be loaded successfully, null otherwise.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
    	Playlist result = null;
    	
    	playlistStore = new PlaylistLoader();
    	if (playlistStore != null) {
			try {
		    	// The current time is taken before the load starts, so the file's age is measured
		    	// from the start of the load.
		    	long now = System.currentTimeMillis();
				playlistStore.load(this, filename);
				// If the loader was cancelled or failed without throwing, the result is null; a
				// cancel leaves the status LOADING, a failure sets ERROR_LOADING.
				if (!playlistStore.isCancelled()) {
					if (!playlistStore.isFailed()) {
						long fileAge = now - playlistStore.timestamp;
						// For example, with maxAge 86,400,000 and a timestamp 90,000,000 ms before
						// now, fileAge is over the limit and the status becomes STALE. A timestamp
						// later than now gives a negative age, which is also STALE unless maxAge
						// is 0 or less.
						if ((maxAge <= 0) || ((fileAge >= 0) && (fileAge <= maxAge))) {
							result = playlistStore.getPlaylist(this);
							setStatus(PlaylistStatus.FRESH);
						    AudioService.onPlaylistLoaded(result);
						} else {
							setStatus(PlaylistStatus.STALE);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
				}
				
			} catch (FileNotFoundException e) {
				// This catch must stay before the IOException catch, because FileNotFoundException
				// is a subclass of IOException.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
    	}    	    	
    	return result;
	}
	
	private void savePlaylist(Playlist playlistToSave, String filenameToSave)
	{
		boolean successfullySaved = false;
		
		if (null != playlistToSave) {
			if ((null != filenameToSave) && !"".equals(filenameToSave)) {
				setStatus(PlaylistStatus.SAVING);

				// This replaces the load loader, so onDestroy sees a saving loader and leaves it
				// running.
				playlistStore = new PlaylistLoader(playlistToSave);
				if (playlistStore != null) {
					try {
						playlistStore.save(this, filenameToSave);
						setStatus(PlaylistStatus.SAVED);
						broadcastPlaylistSaved(filenameToSave);
						successfullySaved = true;
						
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			} 
		}
		
		// Every path that does not reach SAVED ends here: a null playlist, a null or empty
		// filename, or an IOException. In each case the status becomes ERROR_SAVING and an error
		// is broadcast.
		if (!successfullySaved) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filenameToSave, null);			
		}
	}

	private void setStatus(PlaylistStatus newStatus) {
		// The field serves this instance and its broadcasts, and the preference serves the static
		// readers.
		status = newStatus;
		saveStatus(PREF_KEY_STATUS, newStatus);
	}
	
	private void broadcastError(String filename, String playlistId) {
    	Intent intent = null;
    	intent = new Intent();
    	intent.setAction(ACTION_ERROR);
    	intent.addCategory(Intent.CATEGORY_DEFAULT);
    	// The status sent is whatever setStatus stored last, so callers set the status before
    	// calling this.
    	intent.putExtra(EXTRA_STATUS, status.name());

    	if (null != filename) {
    		intent.putExtra(EXTRA_FILENAME, filename);
    	}
    	
    	if (null != playlistId) {
    		intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    	}
    	
    	// broadcast message
    	broadcastManager.sendBroadcast(intent);		
	}
	
	private void broadcastPlaylistSaved(String filename) {
    	Intent intent = null;
    	intent = new Intent();
    	intent.setAction(ACTION_PLAYLIST_SAVED);
    	intent.addCategory(Intent.CATEGORY_DEFAULT);

    	intent.putExtra(EXTRA_FILENAME, filename);

    	// broadcast message
    	broadcastManager.sendBroadcast(intent);		
	}
	
	private void saveStatus(String key, PlaylistStatus newStatus) {
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	    if (null != prefs) {
	    	SharedPreferences.Editor editor = prefs.edit();
	        if (null != editor) {
	        	editor.putString(key, newStatus.name());
	        	// commit writes synchronously on the worker thread, so readStatus sees the new
	        	// value once this returns.
	        	editor.commit();
	        }
	     }
	}
	
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		// An EXPANDING status counts as loading here, and isSaving below also counts it as saving.
		return    ((status == PlaylistStatus.LOADING)
			    || (status == PlaylistStatus.EXPANDING));
	}

	static boolean isExpanding(ContextWrapper context) {
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}

	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return    ((status == PlaylistStatus.SAVING)
			    || (status == PlaylistStatus.EXPANDING));		
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Returns UNKNOWN when no status was ever saved. valueOf accepts only the names that
	 * saveStatus writes.
	 */
	private static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;

		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if ((null != prefs) && prefs.contains(PREF_KEY_STATUS)) {
			String value = prefs.getString(PREF_KEY_STATUS, PlaylistStatus.UNKNOWN.name());
			result = PlaylistStatus.valueOf(value);
		}
		return result;
	}
}
