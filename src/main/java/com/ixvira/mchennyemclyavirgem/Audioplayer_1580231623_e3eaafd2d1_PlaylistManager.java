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

/**
 * An {@link IntentService} subclass for loading, expanding and saving the playlist.
 */
public class Audioplayer_1580231623_e3eaafd2d1_PlaylistManager extends IntentService {
    public static final String ACTION_LOAD =
            "com.ixvira.mchennyemclyavirgem.Audioplayer_1580231623_e3eaafd2d1.PlaylistManager.action.LOAD";
    public static final String ACTION_EXPAND =
            "com.ixvira.mchennyemclyavirgem.Audioplayer_1580231623_e3eaafd2d1.PlaylistManager.action.EXPAND";
    public static final String ACTION_SAVE =
            "com.ixvira.mchennyemclyavirgem.Audioplayer_1580231623_e3eaafd2d1.PlaylistManager.action.SAVE";
    public static final String ACTION_CANCEL =
            "com.ixvira.mchennyemclyavirgem.Audioplayer_1580231623_e3eaafd2d1.PlaylistManager.action.CANCEL";

    public static final String BROADCAST_PLAYLIST_LOADED =
            "com.ixvira.mchennyemclyavirgem.Audioplayer_1580231623_e3eaafd2d1.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED =
            "com.ixvira.mchennyemclyavirgem.Audioplayer_1580231623_e3eaafd2d1.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED =
            "com.ixvira.mchennyemclyavirgem.Audioplayer_1580231623_e3eaafd2d1.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED =
            "com.ixvira.mchennyemclyavirgem.Audioplayer_1580231623_e3eaafd2d1.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR =
            "com.ixvira.mchennyemclyavirgem.Audioplayer_1580231623_e3eaafd2d1.PlaylistManager.broadcast.ERROR";

    public static final String EXTRA_FILENAME =
            "com.ixvira.mchennyemclyavirgem.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS =
            "com.ixvira.mchennyemclyavirgem.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.ixvira.mchennyemclyavirgem.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_FILES_RES_ID =
            "com.ixvira.mchennyemclyavirgem.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID =
            "com.ixvira.mchennyemclyavirgem.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.ixvira.mchennyemclyavirgem.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.ixvira.mchennyemclyavirgem.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_STATUS =
            "com.ixvira.mchennyemclyavirgem.PlaylistManager.extra.STATUS";
    public static final String EXTRA_PLAYLIST_ID =
            "com.ixvira.mchennyemclyavirgem.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * Used only when the intent has no max-age extra at all: 24 h × 60 min × 60 s × 1000 ms =
     * 86,400,000 ms.
     */
    public static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L; // 24 hours

    private LocalBroadcastManager broadcastManager;
    /**
     * Volatile because onStartCommand runs on the main thread and touches these while
     * onHandleIntent runs on the worker thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile boolean cancelled;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Static, so the playlist outlives this service instance, which stops once its intent queue is
     * empty.
     */
    private static Playlist currentPlaylist;

    static Intent createLoadIntent(Context context, String fileName) {
        Intent intent = new Intent(ACTION_LOAD, null, context,
                Audioplayer_1580231623_e3eaafd2d1_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, fileName);
        // A max age of 0 turns off the staleness check in loadPlaylist, so a cached playlist of
        // any age is accepted.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    public Audioplayer_1580231623_e3eaafd2d1_PlaylistManager() {
        super("Audioplayer_1580231623_e3eaafd2d1_PlaylistManager");
    }

    /**
     * Loads the playlist from the given file.
     * @param fileName Path to the playlist file
     * @param maxAgeMillisecs Maximum age of acceptable results from cache
     * @return Playlist
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillisecs) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before reading, so the age is measured from when the request
                // started.
                long now = System.currentTimeMillis();
                loader.load(this, fileName);
                // On cancel or failure without an exception the playlist stays null; a failure
                // sets ERROR_LOADING, a cancel leaves the status as it was.
                if (!loader.isCancelled() && !loader.isFailed()) {
                    // Example: a timestamp 90,000,000 ms before now, with a max age of 86,400,000,
                    // gives STALE.
                    long ageMillisecs = now - loader.timestamp;
                    // If the playlist is older than the allowed maximum age,
                    // set the status to STALE.
                    if (maxAgeMillisecs > 0 && (ageMillisecs < 0
                            || ageMillisecs > maxAgeMillisecs)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        // Create a playlist from the PlaylistLoader.
                        playlist = loader.getPlaylist(Audioplayer_1580231623_e3eaafd2d1_PlaylistManager.this);
                        // Save the status in shared preferences to allow classes
                        // which can't handle broadcasts to find out.
                        setStatus(PlaylistStatus.FRESH);
                        // Hand the loaded playlist to the audio service.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (loader.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so this catch must stay
                // before the general one.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Gets a common action prefix.
     * @return Common action prefix
     */
    public static String getActionPrefix() {
        return "com.ixvira.mchennyemclyavirgem.Audioplayer_1580231623_e3eaafd2d1.PlaylistManager.";
    }

    /**
     * Sets the current playlist to the supplied playlist.
     * @param playlist Current playlist
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Save the playlist.
     * @param playlist Playlist to save
     * @param fileName Path to the target file
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        // A null playlist, or a null or empty file name, ends in ERROR_SAVING plus an error
        // broadcast.
        boolean success = false;
        // If we have a playlist and a file, it might work.
        if (playlist != null && fileName != null && !"".equals(fileName)) {
            setStatus(PlaylistStatus.SAVING);
            // Create a loader, using the supplied playlist.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, fileName);
                    success = true;
                    // SAVED is stored before the broadcast, so receivers that read preferences
                    // already see it.
                    setStatus(PlaylistStatus.SAVED);
                    // Broadcast the success, in case someone is listening.
                    broadcastPlaylistSaved(fileName);
                } catch (IOException e) {
                    e.printStackTrace();
                }

            } else {
                return;
            }
        }
        if (!success) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
        }
    }

    /**
     * Saves the current status in a member variable and in shared preferences.
     * @param status Current status
     */
    private void setStatus(PlaylistStatus status) {
        // Callers must set the status before broadcastError, which reads this field into
        // EXTRA_STATUS.
        this.status = status;
        // Save the status in shared preferences to allow classes which can't
        // handle broadcasts to find out.
        saveStatus("STATUS", status);
    }

    /**
     * Broadcasts that the playlist was saved,
     * and passes the name of the saved file.
     * @param fileName filename of the playlist that was saved
     */
    private void broadcastPlaylistSaved(String fileName) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Saves the status to shared preferences, for classes that can't handle broadcasts.
     * @param key preferences key
     * @param status the status
     */
    private void saveStatus(String key, PlaylistStatus status) {
        // The preferences name and the "STATUS" key must match readStatus.
        SharedPreferences prefs = getSharedPreferences(
                "com.ixvira.mchennyemclyavirgem.Audioplayer_1580231623_e3eaafd2d1.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // Stored by enum name; renaming a PlaylistStatus constant makes valueOf in readStatus
                // throw on an old stored value.
                editor.putString(key, status.name());
                // commit() writes synchronously, so the value is there for other components as
                // soon as setStatus returns.
                editor.commit();
            }
        }
    }

    /**
     * Broadcasts the details of an error.
     * @param fileName Filename of the playlist in error
     * @param playlistId ID of the playlist in error
     */
    private void broadcastError(String fileName, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        // Null arguments are left out of the intent rather than sent as null extras.
        if (fileName != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Tells you whether the playlist is currently being expanded.
     * @param context Context
     * @return true if expanding
     */
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * Gets the current playlist.
     * @return Current playlist
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Tells you whether the playlist is currently being loaded or expanded.
     * @param context Context
     * @return true if loading or expanding
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Tells you whether the playlist is currently being saved, or is being
     * expanded (which means it may be saved directly after expansion).
     * @param context Context
     * @return true if saving or expanding
     */
    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        // EXPANDING counts because an expand intent may save straight after expanding.
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Gets the current status of the service from shared preferences.
     * @param context Context
     * @return status stored in shared preferences
     */
    private static PlaylistStatus readStatus(ContextWrapper context) {
        // UNKNOWN when no status has ever been stored.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(
                "com.ixvira.mchennyemclyavirgem.Audioplayer_1580231623_e3eaafd2d1.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            status = PlaylistStatus.valueOf(prefs.getString("STATUS",
                    PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must be set before any intent is handled, since every broadcast goes through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Cancel the loader, if not SAVING.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null) {
                if (loader.isLoading() || loader.isSaving()) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }
        // Cancel the expander.
        if (expander != null) {
            if (expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Runs on the worker thread, one intent at a time in arrival order.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Set the status to LOADING.
                setStatus(PlaylistStatus.LOADING);
                // Intent has LOAD action - read and validate the path to the file.
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        DEFAULT_MAX_AGE_MILLISECS);
                if (fileName != null && !"".equals(fileName)) {
                    // File path seems valid - go ahead and load the file.
                    Playlist result = loadPlaylist(fileName, maxAgeMillisecs);
                    // cancelled is set by onStartCommand and is never reset, so every later intent
                    // in this instance sees it too.
                    if (cancelled || (loader != null && loader.isCancelled())
                            || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                    } else if (result != null) {
                        // Broadcast the playlist.
                        if (result != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Store the latest playlist.
                            currentPlaylist = result;
                            broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, result.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        // There has been an error loading the playlist.
                        // Broadcast it.
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Here status is STALE, NOT_FOUND or ERROR_LOADING.
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                } else {
                    // We don't have a valid filename - broadcast an error.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Intent has EXPAND action - check we have a current playlist.
                Playlist current = currentPlaylist;
                if (current != null) {
                    String currentPlaylistId = current.id;
                    Playlist expanded = null;
                    // Current playlist found - read the extras.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String fileName = intent.getStringExtra(EXTRA_FILENAME);
                    boolean saveAfterExpanding = false;
                    // A null file name passes this test; savePlaylist then rejects it with
                    // ERROR_SAVING.
                    if (!"".equals(fileName)) {
                        saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
                                false);
                    }
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, current.id);
                        return;
                    } else {
                        if (current != null) {
                            // The current playlist is not null.
                            // Carry on and do the expansion.
                            Resources resources = getResources();
                            if (resources != null) {
                                // The builder takes the current id and title, so the expanded
                                // playlist keeps the same id.
                                expander = new Playlist.PlaylistExpander(current.id, current.title);
                                if (expander != null) {
                                    // Read the resource arrays and copy the playlist
                                    // settings to the builder.
                                    String[] files = resources.getStringArray(filesResId);
                                    String[] titles = resources.getStringArray(titlesResId);
                                    String[] descriptions = resources.getStringArray(descriptionsResId);
                                    String[] trackTypes = resources.getStringArray(trackTypesResId);
                                    expander.description = current.description;
                                    expander.folder = current.folder;
                                    expander.baseUrl = current.baseUrl;
                                    expander.artworkUrl = current.artworkUrl;

                                    expanded = expander.addTracks(files, titles, descriptions,
                                            trackTypes).build();
                                }
                            }
                        }
                    }
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylistId);
                    } else if (expanded != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // Playlist expanded; broadcast it.
                        AudioService.onPlaylistExpanded(expanded);
                        if (expanded != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Set the current playlist to the expanded playlist.
                            currentPlaylist = expanded;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                        // Saving runs after the broadcast, so the status moves from EXPANDED to
                        // SAVING, then to SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(expanded, fileName);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, currentPlaylistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }

            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever playlist is current at this moment; a null playlist gives
                // ERROR_SAVING.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Action deliberately blank. The work is done in onStartCommand,
                // which is called before onHandleIntent.
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread as soon as the intent arrives, ahead of the queue, so
        // CANCEL can reach a load or expansion already running.
        if (intent != null) {
            final String action = intent.getAction();
            // Cancel loading/expanding when a CANCEL action arrives.
            if (ACTION_CANCEL.equals(action)) {
                // Allow onHandleIntent to check for this after loading, and
                // prevent it from broadcasting the loaded playlist if cancelled.
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        // The super call queues the intent for onHandleIntent; without it no action would be
        // handled.
        return super.onStartCommand(intent, flags, startId);
    }
}
