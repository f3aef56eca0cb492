/*
 * Runs playlist load, expand and save requests one at a time on a background worker, driven by
 * action intents, and reports each outcome through local broadcasts. Each step records a
 * PlaylistStatus both in a volatile field and in private SharedPreferences, so the static
 * isLoading, isSaving and isExpanding checks can read it from any ContextWrapper without a service
 * instance. The last loaded or expanded playlist is kept in a static field, which a later expand
 * or save reads as its input. A cancel intent is handled in onStartCommand on the main thread,
 * before it is queued, and flags the running loader or expander.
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
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audioplayer_1580231730_0b5a53af82_PlaylistManager extends IntentService {
    // Actions
    private static final String ACTION_PREFIX = "com.ixvira.mchennyemclyavirgem.";
    private static final String ACTION_SUFFIX = "PlaylistManager.";

    /**
     * Shared prefix for every action and broadcast. Receivers must match these exact strings, e.g.
     * "com.ixvira.mchennyemclyavirgem.Audioplayer_1580231730_0b5a53af82.PlaylistManager.action.LOAD".
     */
    public static String getActionPrefix() {
        return ACTION_PREFIX + "Audioplayer_1580231730_0b5a53af82." + ACTION_SUFFIX;
    }

    /**
     * Each action is the shared prefix plus "action.NAME"; onHandleIntent and onStartCommand match
     * incoming actions against these with equals, so senders must use the exact same strings.
     */
    private static final String
            ACTION_LOAD	  = getActionPrefix() + "action.LOAD",
            ACTION_EXPAND = getActionPrefix() + "action.EXPAND",
            ACTION_SAVE	  = getActionPrefix() + "action.SAVE",
            ACTION_CANCEL = getActionPrefix() + "action.CANCEL";
    // Extras
    private static final String EXTRA_PREFIX = ACTION_PREFIX + ACTION_SUFFIX + "extra.";
    /**
     * Extra keys use only ACTION_PREFIX and ACTION_SUFFIX, without the Audioplayer segment, e.g.
     * "com.ixvira.mchennyemclyavirgem.PlaylistManager.extra.FILENAME".
     */
    private static final String
            EXTRA_FILENAME			= EXTRA_PREFIX + "FILENAME",
            EXTRA_FILES_RES_ID		= EXTRA_PREFIX + "FILES_RES_ID",
            EXTRA_TITLES_RES_ID		= EXTRA_PREFIX + "TITLES_RES_ID",
            EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID",
            EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID",
            EXTRA_SAVE_AFTER_EXPANDING	= EXTRA_PREFIX + "SAVE_AFTER_EXPANDING",
            EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID",
            EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS",
            EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    // Shared prefs
    private static final String
            PREFS_NAME 	   = ACTION_PREFIX + "Audioplayer_1580231730_0b5a53af82.PlaylistManager",
            PREFS_STATUS   = "STATUS";

    // Broadcasts
    private static final String BROADCAST_PREFIX = getActionPrefix() + "broadcast.";

    /**
     * These go out through LocalBroadcastManager, so only receivers registered in this process get
     * them, and each carries CATEGORY_DEFAULT.
     */
    private static final String
            BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED",
            BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED",
            BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED",
            BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED",
            BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

    /**
     * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
     * writes these fields on the worker thread; status is what sendError and the not-loaded
     * broadcast report.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by a cancel intent; it is checked after a load and before an expansion starts.
     */
    private volatile boolean cancelled;
    /**
     * Hold the expander and loader of the current request so cancel and onDestroy can reach them;
     * savePlaylist replaces loader with one that wraps the playlist being saved.
     */
    private volatile Playlist.PlaylistExpander expander;
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Set in onCreate, which runs before any intent reaches onHandleIntent.
     */
    private LocalBroadcastManager broadcaster;
    /**
     * Static, so it outlives a single service instance between intents; LOAD and EXPAND set it,
     * while EXPAND and SAVE read it.
     */
    private static Playlist currentPlaylist;

    public Audioplayer_1580231730_0b5a53af82_PlaylistManager() {
        // The name is given to the worker thread.
        super("Audioplayer_1580231730_0b5a53af82_PlaylistManager");
    }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, whereas a LOAD intent without
     * this extra allows one day.
     */
    static Intent loadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1580231730_0b5a53af82_PlaylistManager.class);

        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }

    /**
     * Returns null on cancel, loader failure, stale data, missing file or I/O error. All but the
     * cancel set a status here (a failure gives ERROR_LOADING); on cancel the status stays as the
     * caller left it.
     */
    private Playlist loadPlaylist(String filename, long maxage) {
        Playlist playlist = null;
        // Stored in the field before loading so a cancel arriving meanwhile can mark this loader
        // CANCELLED.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Taken before load, so time spent loading does not count toward the age.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (loader.isFailed())
                    setStatus(PlaylistStatus.ERROR_LOADING);
                // A cancelled load returns null with no status set here; onHandleIntent then sets
                // CANCELLED_LOADING.
                if (loader.isCancelled() || loader.isFailed())
                    return null;
                long age = now - loader.timestamp;
                // A max age of 0 or less skips this check. With one day (86,400,000 ms) and a
                // timestamp two days old, age is 172,800,000, above the limit, so STALE; a
                // timestamp later than now gives a negative age and is also STALE.
                if (maxage > 0 && (age < 0 || age > maxage)) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }
                playlist = loader.getPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                // AudioService gets the playlist here, before onHandleIntent checks for
                // cancellation or makes it current.
                AudioService.onPlaylistLoaded(playlist);
            }
            catch (FileNotFoundException e) {
                // Caught before IOException, of which it is a subclass, so a missing file gets its
                // own status.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    static void setCurrentPlaylist(Playlist currentplaylist) {
        Audioplayer_1580231730_0b5a53af82_PlaylistManager.currentPlaylist = currentplaylist;
    }

    /**
     * Memory is updated first, then prefs through commit, which writes synchronously, so the
     * stored value is in place before the caller's next step.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        persistStatus(PREFS_STATUS, status);
    }

    private void sendSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Stores the enum name as a string, which readStatus turns back into a constant with valueOf.
     */
    private void persistStatus(String key, PlaylistStatus status) {
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor settingsEditor;
        if (settings != null) {
            settingsEditor = settings.edit();
            if (settingsEditor != null) {
                settingsEditor.putString(key, status.name());
                settingsEditor.commit();
            }
        }
    }

    /**
     * Receivers tell failure from cancellation by EXTRA_STATUS; filename and playlist id are added
     * only when not null.
     */
    private void sendError(String filename, String playlistid) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            intent.putExtra(EXTRA_FILENAME, filename);
        if (playlistid != null)
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistid);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Reads the persisted status, so it answers from any context, even when no service instance
     * exists.
     */
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static Playlist getCurrentPlaylist()  {
        return currentPlaylist;
    }

    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING
                || status == PlaylistStatus.EXPANDING;  // Prevent loading a playlist while expanding one
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING
                || status == PlaylistStatus.EXPANDING;  // Prevent saving a playlist while expanding one
    }

    /**
     * Returns UNKNOWN when nothing was stored yet; a stored name that matches no PlaylistStatus
     * constant makes valueOf throw IllegalArgumentException.
     */
    private static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (settings != null && settings.contains(PREFS_STATUS))
            status = PlaylistStatus.valueOf(settings.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
        return status;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Get the LocalBroadcastManager instance
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    /**
     * A save in progress, with status SAVING, is left to finish; otherwise a loader still loading
     * or saving is marked CANCELLED, and a running or pending expander is cancelled.
     */
    @Override
    public void onDestroy() {
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isLoading() || loader.isSaving()))
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isRunning() || expander.isPending()))
            expander.cancel();
        super.onDestroy();
    }

    /**
     * Runs on the IntentService worker thread, one queued intent at a time in arrival order; every
     * branch but cancel sets a status and reports the outcome by broadcast.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Set first so isLoading reports true while the file is read.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without this extra, data older than one day counts as stale.
                final long maxage = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                Playlist playlist = null;
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    sendError(filename, null);
                }
                else {
                    playlist = loadPlaylist(filename, maxage);
                    // Cancellation takes precedence even when a playlist came back, so it is
                    // neither made current nor broadcast as loaded.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        sendError(filename, null);
                    }
                    else if (playlist != null) {
                        // Broadcast that the playlist was loaded
                        if (playlist != null) {
                            Intent resultIntent = new Intent();
                            resultIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Made current before the broadcast so receivers that call
                            // getCurrentPlaylist get this playlist.
                            setCurrentPlaylist(playlist);
                            resultIntent.putExtra(EXTRA_FILENAME, filename);
                            resultIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcaster.sendBroadcast(resultIntent);
                        }
                    }
                    else {
                        Intent resultIntent = new Intent();
                        resultIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status says why nothing loaded: NOT_FOUND, STALE or ERROR_LOADING.
                        resultIntent.putExtra(EXTRA_STATUS, status.name());
                        resultIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcaster.sendBroadcast(resultIntent);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // Set first so the static checks see the expansion under way.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist basePlaylist = getCurrentPlaylist();
                // Expansion builds on the current playlist, so a LOAD or setCurrentPlaylist must
                // come first.
                if (basePlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendError(null, null);
                    return;
                }
                String basePlaylistId = basePlaylist.id;
                // Each id defaults to 0 when absent, and getStringArray throws
                // Resources.NotFoundException for an id that does not exist.
                final int playlistfilesresid = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesresid 		 = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descsresid 		 = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int tracktypesresid 		 = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename 	 	 = intent.getStringExtra(EXTRA_FILENAME);
                // An empty filename turns the save-after-expanding flag off; a null one does not,
                // and savePlaylist then rejects it with ERROR_SAVING.
                final boolean flagsavehenceforth = !"".equals(filename)
                        ? intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)
                        : false;
                Playlist playlist = null;

                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    sendError(null, basePlaylist.id);
                    return;
                }
                else {
                    final Resources res = getResources();
                    if (basePlaylist != null && res != null) {
                        // The expanded playlist keeps the base id and title, and the next steps
                        // copy description, author, image and category from the base.
                        expander = new Playlist.PlaylistExpander(basePlaylist.id, basePlaylist.title);
                        if (expander != null) {
                            final String[]
                                    playlistfiles = res.getStringArray(playlistfilesresid),
                                    titles 		  = res.getStringArray(titlesresid),
                                    descs		  = res.getStringArray(descsresid),
                                    tracktypes = res.getStringArray(tracktypesresid);
                            expander.description    = basePlaylist.description;
                            expander.author    = basePlaylist.author;
                            expander.image = basePlaylist.image;
                            expander.category   = basePlaylist.category;
                            // The expander stays in the field while building, so a cancel that
                            // arrives meanwhile is seen by the check that follows.
                            playlist = expander.addTracks(playlistfiles, titles, descs, tracktypes).build();
                        }
                    }
                }
                // A cancelled expander takes precedence over any result; otherwise a null playlist
                // means the expansion failed.
                if (expander == null || !expander.isCancelled()) {
                    if (playlist == null) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        sendError(null, basePlaylistId);
                    }
                    else {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the expanded playlist, which becomes current just
                        // below.
                        AudioService.onPlaylistExpanded(playlist);
                        if (playlist != null) {
                            Intent resultIntent = new Intent();
                            resultIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            setCurrentPlaylist(playlist);
                            resultIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcaster.sendBroadcast(resultIntent);
                        }
                        // Saving moves the status on to SAVING and then SAVED or ERROR_SAVING, so
                        // EXPANDED does not remain as the stored status.
                        if (flagsavehenceforth)
                            savePlaylist(playlist, filename);
                    }
                }
                else {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    sendError(null, basePlaylistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // A missing current playlist or filename ends in ERROR_SAVING and an error
                // broadcast.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * Used by both SAVE and save-after-expanding; any early exit or IOException falls through to
     * ERROR_SAVING and an error broadcast with the filename, which may be null.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Replacing the loader field lets a cancel intent reach this save.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null)
                return;
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                sendSaved(filename);
                return;
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        sendError(filename, null);
    }

    /**
     * Runs on the main thread before the intent is queued, so a cancel reaches the current request
     * at once instead of waiting behind it; the cancel intent still goes to super and later
     * reaches onHandleIntent, where it does nothing.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null)
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if (expander != null)
                    expander.cancel();
                // Stopping the service leads to onDestroy, which again cancels whatever is still
                // running.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
