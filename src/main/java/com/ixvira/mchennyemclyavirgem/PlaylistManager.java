/*
 * Runs playlist work on the IntentService worker thread, one intent at a time. LOAD reads a
 * playlist file and checks its age, EXPAND rebuilds the cached current playlist with tracks from
 * string-array resources, and SAVE writes the current playlist to a file. Each outcome goes both
 * into the volatile status field and into shared preferences, so other components can query it
 * through isLoading, isSaving and isExpanding, and results are reported as local broadcasts. A
 * CANCEL intent acts at once in onStartCommand on the main thread, marking the live loader and
 * expander cancelled so the worker reports a cancelled status. Successful loads and expansions
 * replace the static currentPlaylist.
 */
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
 * An {@link IntentService} that loads, expands and saves playlists in the background
 * and reports the results through local broadcasts.
 */
public class PlaylistManager extends IntentService {

    /**
     * Written on the worker thread and cancelled from onStartCommand and onDestroy on the main
     * thread, hence volatile; loadPlaylist and savePlaylist each replace it with a new loader.
     */
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Created anew for each EXPAND intent and kept afterwards, so the cancel checks in
     * onHandleIntent also see an expander left from an earlier EXPAND.
     */
    private volatile Playlist.PlaylistExpander builder;
    /**
     * Set only by a CANCEL intent and never cleared, so it stays true for the rest of this service
     * instance's life.
     */
    private volatile boolean cancelled;
    /**
     * Last status passed to updateStatus; the STATUS extra of each broadcast is taken from its
     * name, and onDestroy reads it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Assigned in onCreate, which runs before any intent reaches onHandleIntent.
     */
    private LocalBroadcastManager broadcastManager;


    public PlaylistManager() {

        // IntentService uses this name for its worker thread.
        super("Audioplayer_1580231441_6e9bdb248f_PlaylistManager");
    }

    /** @return prefix used for intent actions and broadcasts */
    public static String getActionPrefix() {
        // The action and broadcast strings in this class start with exactly this prefix, trailing
        // dot included; the extra keys use a different prefix.
        return "com.ixvira.mchennyemclyavirgem" + ".Audioplayer_1580231441_6e9bdb248f.PlaylistManager" + '.';
    }

    /** Create intent to load a playlist from a file, with no age limit */
    static Intent createLoadIntent(android.content.Context source, String filename) {
        Intent intent = new Intent("com.ixvira.mchennyemclyavirgem.Audioplayer_1580231441_6e9bdb248f.PlaylistManager.action.LOAD",
                null, source, PlaylistManager.class);
        intent.putExtra("com.ixvira.mchennyemclyavirgem.PlaylistManager.extra.FILENAME", filename);
        // A maximum age of 0 turns off the staleness check in loadPlaylist; an intent without this
        // extra gets a one-day limit in onHandleIntent.
        intent.putExtra("com.ixvira.mchennyemclyavirgem.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /** Cached current playlist */
    private static Playlist currentPlaylist;

    /** Set the current playlist */
    static void setCurrentPlaylist(Playlist playlist) {
        // The worker thread also replaces this field in broadcastPlaylistLoaded and
        // broadcastPlaylistExpanded, so a value set here can be overwritten by the next successful
        // load or expansion.
        currentPlaylist = playlist;
    }

    /** @return current playlist */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * @param context context from which to get SharePreferences
     * @return status from storage
     */
    private static PlaylistStatus readStatus(ContextWrapper context) {
        // UNKNOWN is returned when prefs are null or no status was ever stored; the file name
        // matches the one saveStatus writes.
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(
                "com.ixvira.mchennyemclyavirgem.Audioplayer_1580231441_6e9bdb248f.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            // The stored string is always written by saveStatus as an enum constant's name, so
            // valueOf maps it back to that constant.
            playlistStatus = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return playlistStatus;
    }

    /**
     * @param context context from which to get SharePreferences
     * @return true if loading or expanding based on storage status
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        // Reads preferences on every call, so any component can ask, not only this service
        // instance; EXPANDING counts for both isLoading and isSaving.
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * @param context context from which to get SharePreferences
     * @return true if saving or expanding based on storage status
     */
    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * @param context context from which to get SharePreferences
     * @return true if expanding based on storage status
     */
    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    /**
     * Update status and store for later retrieval
     * @param status new status
     */
    private void updateStatus(PlaylistStatus status) {
        // Memory is updated first, then storage; saveStatus commits synchronously, so the static
        // queries see the new value once this returns.
        this.status = status;
        saveStatus("STATUS", status);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Runs on the IntentService worker thread; a null intent is ignored.
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.ixvira.mchennyemclyavirgem.Audioplayer_1580231441_6e9bdb248f.PlaylistManager.action.LOAD".equals(action)) {
                // LOADING is stored before the filename is checked, so isLoading reports true even
                // for an empty name until the error status replaces it.
                updateStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra("com.ixvira.mchennyemclyavirgem.PlaylistManager.extra.FILENAME");
                final long maxAge = intent.getLongExtra("com.ixvira.mchennyemclyavirgem.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        DateUtils.DAY_IN_MILLIS);
                if (filename == null || "".equals(filename)) {
                    updateStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, maxAge);
                    // Any of three signals turns the result into a cancellation: the CANCEL flag,
                    // a loader marked cancelled, or a cancelled expander. A loader cancelled
                    // without failing leaves status at LOADING and null returned from
                    // loadPlaylist, and this branch stores CANCELLED_LOADING instead.
                    if (cancelled || (loader != null && loader.isCancelled()) || (builder != null && builder.isCancelled())) {
                        updateStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        // Status stays FRESH as loadPlaylist set it; the broadcast method also
                        // makes this playlist current.
                        broadcastPlaylistLoaded(playlist, filename);
                    } else {
                        // The reason is whatever loadPlaylist stored (STALE, NOT_FOUND or
                        // ERROR_LOADING) and is sent in the STATUS extra.
                        broadcastPlaylistNotLoaded(filename);
                    }
                }
            } else if ("com.ixvira.mchennyemclyavirgem.Audioplayer_1580231441_6e9bdb248f.PlaylistManager.action.EXPAND".equals(action)) {
                updateStatus(PlaylistStatus.EXPANDING);
                // The cached playlist is read once, and this local copy is used for the rest of
                // the expansion.
                final Playlist playlist = currentPlaylist;
                if (playlist != null) {
                    // Kept so error broadcasts name the playlist that was being expanded.
                    final String originalPlaylistId = playlist.id;
                    Playlist expandedPlaylist = null;
                    final int pathsResId = intent.getIntExtra("com.ixvira.mchennyemclyavirgem.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesResId = intent.getIntExtra("com.ixvira.mchennyemclyavirgem.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descResId = intent.getIntExtra("com.ixvira.mchennyemclyavirgem.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesResId = intent.getIntExtra("com.ixvira.mchennyemclyavirgem.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String filename = intent.getStringExtra("com.ixvira.mchennyemclyavirgem.PlaylistManager.extra.FILENAME");
                    // Trace: filename "" gives false; a missing filename (null) gives true when
                    // the flag is set, and savePlaylist then reports ERROR_SAVING after the
                    // expanded broadcast.
                    final boolean saveAfterExpand = !"".equals(filename)
                            && intent.getBooleanExtra("com.ixvira.mchennyemclyavirgem.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    // A CANCEL received before this point ends the intent with
                    // CANCELLED_EXPANDING, before any resources are read.
                    if (cancelled) {
                        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else {
                        if (playlist != null) {
                            Resources resources = getResources();
                            if (resources != null) {
                                // Held in the field so onStartCommand and onDestroy can cancel it
                                // while it runs.
                                builder = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                                if (builder != null) {
                                    String[] files = resources.getStringArray(pathsResId);
                                    String[] titles = resources.getStringArray(titlesResId);
                                    String[] descriptions = resources.getStringArray(descResId);
                                    String[] trackTypes = resources.getStringArray(trackTypesResId);
                                    // Metadata comes from the cached playlist; only the track list
                                    // comes from the four resource arrays.
                                    builder.author = playlist.author;
                                    builder.artwork = playlist.artwork;
                                    builder.description = playlist.description;
                                    builder.genre = playlist.genre;
                                    expandedPlaylist = builder.addTracks(files, titles, descriptions, trackTypes).build();
                                }
                            }
                        }
                    }
                    // Cancellation is tested first, so a cancelled expander reports
                    // CANCELLED_EXPANDING even if build returned a playlist.
                    if (builder != null && builder.isCancelled()) {
                        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, originalPlaylistId);
                    } else if (expandedPlaylist != null) {
                        updateStatus(PlaylistStatus.EXPANDED);
                        // AudioService, currentPlaylist and the broadcast get the expanded one.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        broadcastPlaylistExpanded(expandedPlaylist);
                        // The save starts only after the expanded broadcast; savePlaylist then
                        // moves status from EXPANDED to SAVING and on to SAVED or ERROR_SAVING.
                        if (saveAfterExpand) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        // Reached when getResources returned null or build produced no playlist.
                        updateStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, originalPlaylistId);
                    }
                } else {
                    // With no cached playlist there is nothing to name, so the error carries
                    // neither filename nor playlist id.
                    updateStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("com.ixvira.mchennyemclyavirgem.Audioplayer_1580231441_6e9bdb248f.PlaylistManager.action.SAVE".equals(action)) {
                // SAVING is stored before any check; savePlaylist overwrites it with ERROR_SAVING
                // when the playlist or filename is missing.
                updateStatus(PlaylistStatus.SAVING);
                final Playlist playlist = currentPlaylist;
                final String filename = intent.getStringExtra("com.ixvira.mchennyemclyavirgem.PlaylistManager.extra.FILENAME");
                savePlaylist(playlist, filename);
            } else if ("com.ixvira.mchennyemclyavirgem.Audioplayer_1580231441_6e9bdb248f.PlaylistManager.action.CANCEL".equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
    }

    @Override
    public void onDestroy() {
        // While status is SAVING the loader is left alone; otherwise a loader that is loading or
        // saving is set to CANCELLED through its state field.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null) {
                if (loader.isLoading() || loader.isSaving()) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }
        // The expander is cancelled whatever the status, as long as it is pending or running.
        if (builder != null) {
            if (builder.isPending() || builder.isRunning()) {
                builder.cancel();
            }
        }
        // super.onDestroy runs last, after the loader and expander have been marked.
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread as each intent arrives, before it is queued, so
        // CANCEL reaches the loader and expander while the worker is still busy with an earlier
        // intent.
        if (intent != null && "com.ixvira.mchennyemclyavirgem.Audioplayer_1580231441_6e9bdb248f.PlaylistManager.action.CANCEL"
                .equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                // Unlike onDestroy, this marks the loader cancelled whatever it is doing, a save
                // included.
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (builder != null) {
                builder.cancel();
            }
            // The CANCEL intent is still passed to super below and queued, and onHandleIntent does
            // nothing with it.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Returns the playlist only when the loader finished without cancellation or failure and the
     * file is young enough. Every other outcome returns null, with the reason stored in status,
     * except a load that was cancelled without failing, which leaves status unchanged.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The clock is read before loading, so the age is measured from the start of the
                // load.
                long dateLoaded = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.isFailed()) {
                    long age = dateLoaded - loader.timestamp;
                    // Example: maxAge 86,400,000 with a timestamp 3,600,000 ms before dateLoaded
                    // gives age 3,600,000 and FRESH; a timestamp 90,000,000 ms back, or one later
                    // than dateLoaded (negative age), gives STALE. A maxAge of 0 or less accepts
                    // any age.
                    if (maxAgeMilliSecs <= 0 || (age >= 0 && age <= maxAgeMilliSecs)) {
                        playlist = loader.getPlaylist(this);
                        updateStatus(PlaylistStatus.FRESH);
                        // AudioService receives the playlist here, before onHandleIntent
                        // broadcasts it and makes it current.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        updateStatus(PlaylistStatus.STALE);
                    }
                } else if (loader.isFailed()) {
                    updateStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                updateStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                updateStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // Missing input is reported as ERROR_SAVING without creating a loader.
        if (playlist == null || filename == null || "".equals(filename)) {
            updateStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            updateStatus(PlaylistStatus.SAVING);
            // Replaces any load loader in the field, so a CANCEL now marks this saver; onDestroy
            // leaves it alone because status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {

                try {
                    loader.save(this, filename);

                    // SAVED and its broadcast follow only when save returns without throwing.
                    updateStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                } catch (IOException e) {
                    e.printStackTrace();
                    updateStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    /**
     * Broadcast that playlist has been loaded
     * @param playlist loaded playlist
     * @param filename filename of loaded playlist
     */
    private void broadcastPlaylistLoaded(Playlist playlist, String filename) {
        Intent intent = new Intent();
        intent.setAction("com.ixvira.mchennyemclyavirgem.Audioplayer_1580231441_6e9bdb248f.PlaylistManager.broadcast.PLAYLIST_LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The playlist becomes current before sending, so receivers calling getCurrentPlaylist see
        // it.
        currentPlaylist = playlist;
        intent.putExtra("com.ixvira.mchennyemclyavirgem.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.ixvira.mchennyemclyavirgem.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Broadcast that playlist has been expanded
     * @param playlist expanded playlist
     */
    private void broadcastPlaylistExpanded(Playlist playlist) {
        Intent intent = new Intent();
        intent.setAction("com.ixvira.mchennyemclyavirgem.Audioplayer_1580231441_6e9bdb248f.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Made current before sending, as in broadcastPlaylistLoaded.
        currentPlaylist = playlist;
        intent.putExtra("com.ixvira.mchennyemclyavirgem.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Broadcast that playlist has been saved
     * @param filename filename of saved playlist
     */
    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.ixvira.mchennyemclyavirgem.Audioplayer_1580231441_6e9bdb248f.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ixvira.mchennyemclyavirgem.PlaylistManager.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Broadcast playlist not loaded with filename
     * @param filename filename not loaded
     **/
    private void broadcastPlaylistNotLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.ixvira.mchennyemclyavirgem.Audioplayer_1580231441_6e9bdb248f.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Read from the field at send time, so it reflects the most recent updateStatus call.
        intent.putExtra("com.ixvira.mchennyemclyavirgem.PlaylistManager.extra.STATUS", status.name());
        intent.putExtra("com.ixvira.mchennyemclyavirgem.PlaylistManager.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Broadcast error with filename and playlistId
     * @param filename filename or null
     * @param playlistId playlistId or null
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction("com.ixvira.mchennyemclyavirgem.Audioplayer_1580231441_6e9bdb248f.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Since status is read here, callers run updateStatus first; filename and playlist id are
        // added only when non-null.
        intent.putExtra("com.ixvira.mchennyemclyavirgem.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            intent.putExtra("com.ixvira.mchennyemclyavirgem.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            intent.putExtra("com.ixvira.mchennyemclyavirgem.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Save status in preferences for later retrieval
     * @param statusKey name for storage
     * @param status status to save
     **/
    private void saveStatus(String statusKey, PlaylistStatus status) {
        // This is the same preferences file that readStatus reads, and commit writes on the
        // calling thread, which is the worker thread when updateStatus is called from
        // onHandleIntent.
        SharedPreferences prefs = getSharedPreferences(
                "com.ixvira.mchennyemclyavirgem.Audioplayer_1580231441_6e9bdb248f.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(statusKey, status.name());
                editor.commit();
            }
        }
    }
}
