/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome as a local broadcast. onHandleIntent dispatches on the action. LOAD reads a
 * file through loadPlaylist with an optional age check, EXPAND builds a fuller playlist from the
 * current one plus four string-array resources, and SAVE writes the current playlist through
 * savePlaylist. Status changes go through setStatus, which keeps the status both in a field and in
 * private SharedPreferences, so the static isLoading, isSaving and isExpanding can answer from any
 * context without the service instance. A CANCEL intent is caught in onStartCommand on the main
 * thread, which flags the volatile state the worker checks and stops the service.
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

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audioplayer_1580231211_38f104e3f2_PlaylistManager extends IntentService {

    /**
     * Shared by every instance of this service and by outside callers through getCurrentPlaylist
     * and setCurrentPlaylist. It is replaced here after a successful load or expansion, and it is
     * the playlist that SAVE and EXPAND requests work on.
     */
    private static Playlist currentPlaylist;

    /**
     * Volatile because the worker thread assigns these while onStartCommand and onDestroy, on the
     * main thread, read them to cancel work in progress. fileLoader is used for both loading and
     * saving, so it holds whichever was started last.
     */
    private volatile Playlist.PlaylistLoader fileLoader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * In-memory copy of the status that setStatus also persists. broadcastError and the not-loaded
     * broadcast read it, so it must be set before they are called.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set by a CANCEL intent and never cleared here, so once true it makes later LOAD requests,
     * and EXPAND requests that have a current playlist, on this instance end as cancelled.
     */
    private volatile boolean cancelled;
    /**
     * Sends in-process broadcasts only. It is assigned in onCreate, which runs before any intent
     * reaches onHandleIntent, so every broadcast in this class depends on that having happened.
     */
    private LocalBroadcastManager broadcaster;

    public Audioplayer_1580231211_38f104e3f2_PlaylistManager() {
        // The name is given to the IntentService worker thread.
        super("Audioplayer_1580231211_38f104e3f2_PlaylistManager");
    }

    static Intent createLoadIntent(Context context, String filename)
    {
        // Explicit intent aimed at this service, using the same LOAD action string that
        // onHandleIntent compares against. The extra keys use a shorter prefix than the action.
        Intent intent = new Intent("com.ixvira.mchennyemclyavirgem.Audioplayer_1580231211_38f104e3f2.PlaylistManager.action.LOAD",
                null, context,
                Audioplayer_1580231211_38f104e3f2_PlaylistManager.class);
        intent.putExtra("com.ixvira.mchennyemclyavirgem.PlaylistManager.extra.FILENAME", filename);
        // Note that setting max age to zero means it never expires
        intent.putExtra("com.ixvira.mchennyemclyavirgem.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * @param filename filename of the playlist to load
     * @param maxAge_millisecs Max age of the playlist file (in ms) before it is
     * considered stale and will not be loaded. Set to zero to disable this check.
     */
    private Playlist loadPlaylist(String filename, long maxAge_millisecs) {
        // Also null for a stale file and for a not-found or IO error; only the fresh path below
        // assigns it, so callers read the reason from status.
        Playlist playlist = null;
        this.fileLoader = new Playlist.PlaylistLoader();
        if (fileLoader != null) {
            try {
                // Taken before load runs, so the time spent loading does not add to the file's
                // measured age.
                long startTime_millisecs = System.currentTimeMillis();
                fileLoader.load(this, filename);
                // Returns null; a failed load sets ERROR_LOADING. The caller turns the cancelled
                // state into CANCELLED_LOADING.
                if (fileLoader.isCancelled() || fileLoader.isFailed()) {
                    // Aborted or cancelled whilst loading file
                    // Just drop out. The broadcast is
                    // handled by the calling routine
                    if (fileLoader.isFailed())
                        setStatus(PlaylistStatus.ERROR_LOADING);
                } else {
                    // The file's age is measured from when the load began. Example: start
                    // 90,000,000, timestamp 3,000,000 gives an age of 87,000,000 ms, which is
                    // stale against the 86,400,000 ms default.
                    long fileAge_millisecs = startTime_millisecs -
                            fileLoader.timestamp;
                    // A negative age, meaning a timestamp later than the start, also counts as
                    // stale: start 1,000 and timestamp 5,000 give -4,000. With maxAge 0 neither
                    // test runs and any file is accepted.
                    if ((maxAge_millisecs > 0) && ((fileAge_millisecs < 0) ||
                            (fileAge_millisecs > maxAge_millisecs))) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = fileLoader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told here, before the caller sets currentPlaylist and
                        // broadcasts PLAYLIST_LOADED.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException extends IOException, so it has to be caught first to yield
                // NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    public static String getActionPrefix() {
        // Equals the leading part of the action and broadcast strings used in this class, for
        // example prefix plus "action.LOAD". The extra keys do not share it.
        return "com.ixvira." +
                "mchennyemclyavirgem" + "." + "Audioplayer_1580231211_38f104e3f2" + "." + "PlaylistManager" + ".";
    }

    static void setCurrentPlaylist(Playlist playlist) {
        // Replaces the shared playlist directly, with no status change or broadcast; a later SAVE
        // or EXPAND uses it.
        currentPlaylist = playlist;
    }

    /**
     * @param p The playlist
     * @param f Filename to save to
     */
    private void savePlaylist(Playlist p, String f) {
        // Set only after save returns without throwing, so a null playlist, a null or empty
        // filename and an IOException all end in the single error path below.
        boolean success = false;
        if (p != null) {
            if ((f != null) && (!"".equals(f))) {
                setStatus(PlaylistStatus.SAVING);
                // Replacing fileLoader lets CANCEL reach the save. onDestroy leaves it alone while
                // status is SAVING.
                fileLoader = new Playlist.PlaylistLoader(p);
                if (fileLoader != null) {
                    try {
                        fileLoader.save(this, f);
                        setStatus(PlaylistStatus.SAVED);
                        success = true;
                        // SAVED is already persisted when this goes out, so a receiver that calls
                        // isSaving gets false.
                        broadcastPlaylistSaved(f);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        if (!success) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            // broadcastError drops a null filename, so in that case the error intent carries only
            // the status.
            broadcastError(f, null);
        }
    }

    /**
     * All status changes go through here, so the field and the stored copy stay in step.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        saveStatus("STATUS", newStatus);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.ixvira.mchennyemclyavirgem.Audioplayer_1580231211_38f104e3f2.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ixvira.mchennyemclyavirgem.PlaylistManager.extra.FILENAME", filename);
        broadcaster.sendBroadcast(intent);
    }

    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences sp = getSharedPreferences("com.ixvira.mchennyemclyavirgem.Audioplayer_1580231211_38f104e3f2.PlaylistManager",
                MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();
            if (editor != null) {
                // Stored by enum name. readStatus turns it back with valueOf, so a stored name
                // with no matching constant makes valueOf throw IllegalArgumentException.
                editor.putString(key, status.name());
                // commit writes synchronously, which keeps the stored status in order with the
                // broadcasts that follow it.
                editor.commit();
            }
        }
    }

    /**
     * The STATUS extra takes the current status field, so each caller sets the status first;
     * filename and playlistId are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction("com.ixvira.mchennyemclyavirgem.Audioplayer_1580231211_38f104e3f2.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ixvira.mchennyemclyavirgem.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            intent.putExtra("com.ixvira.mchennyemclyavirgem.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            intent.putExtra("com.ixvira.mchennyemclyavirgem.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcaster.sendBroadcast(intent);
    }

    static boolean isExpanding(ContextWrapper context) {
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        // EXPANDING counts as loading here, so this is true while a load or an expansion is under
        // way, going by the last stored status.
        return ((status == PlaylistStatus.LOADING) ||
                (status == PlaylistStatus.EXPANDING));
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        // EXPANDING also counts as saving, so isLoading and isSaving are both true during an
        // expansion.
        return ((status == PlaylistStatus.SAVING) ||
                (status == PlaylistStatus.EXPANDING));
    }

    /**
     * Reads the persisted status, so callers need only a context and not the service. When nothing
     * has been stored yet it returns UNKNOWN.
     */
    private static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sp = context.getSharedPreferences("com.ixvira.mchennyemclyavirgem.Audioplayer_1580231211_38f104e3f2.PlaylistManager",
                MODE_PRIVATE);
        if (sp != null) {
            if (sp.contains("STATUS")) {
                status = PlaylistStatus.valueOf(sp.getString("STATUS",
                        PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is left to finish. Otherwise a loader that is still loading or saving
        // is marked CANCELLED so the worker can see it.
        if (status != PlaylistStatus.SAVING) {
            if (fileLoader != null) {
                if (fileLoader.isLoading() || fileLoader.isSaving()) {
                    fileLoader.state = Playlist.PlaylistLoader
                            .LoaderState.CANCELLED;
                }
            }
        }
        // Only a pending or running expander is cancelled.
        if (expander != null) {
            if (expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    /**
     * This method is invoked on the worker thread with a request to process.
     * Only one Intent is processed at a time, but the processing happens on a
     * worker thread that runs independently from other application logic.
     * So, if this code takes a long time, it will hold up other requests to
     * the same IntentService, but it will not hold up anything else.
     * When all requests have been handled, the IntentService stops itself,
     * so you should not call {@link #stopSelf}.
     *
     * @param intent The value passed to {@link
     *               android.content.Context#startService(Intent)}.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent is ignored. Each LOAD, EXPAND and SAVE request ends in at least one
        // broadcast; an EXPAND that also saves sends a second one.
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.ixvira.mchennyemclyavirgem.Audioplayer_1580231211_38f104e3f2.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra("com.ixvira.mchennyemclyavirgem.PlaylistManager.extra.FILENAME");
                // An intent from createLoadIntent carries 0, so it skips the age check; only LOAD
                // intents lacking the extra fall back to the default below.
                final long maxAge_ms = intent.getLongExtra("com.ixvira.mchennyemclyavirgem.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        // Default of 24 hours
                        1000 * 60 * 60 * 24);
                // LOADING is stored before this check, so a bad request moves straight from
                // LOADING to ERROR_LOADING.
                if ((filename == null) || ("".equals(filename))) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, maxAge_ms);
                    // May be stale, cancelled or not found, in which case
                    // playlist will be null
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if ((fileLoader != null) && (fileLoader.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if ((expander != null) && (expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist == null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.ixvira.mchennyemclyavirgem.Audioplayer_1580231211_38f104e3f2.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // STATUS here is whatever loadPlaylist left, such as STALE, NOT_FOUND or
                        // ERROR_LOADING, which lets receivers tell the reasons apart.
                        broadcastIntent.putExtra("com.ixvira.mchennyemclyavirgem.PlaylistManager.extra.STATUS", status.name());
                        broadcastIntent.putExtra("com.ixvira.mchennyemclyavirgem.PlaylistManager.extra.FILENAME", filename);
                        broadcaster.sendBroadcast(broadcastIntent);
                    } else {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.ixvira.mchennyemclyavirgem.Audioplayer_1580231211_38f104e3f2.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Set before the broadcast so that a receiver calling getCurrentPlaylist
                        // gets the new playlist; only its id goes in the intent.
                        currentPlaylist = playlist;
                        broadcastIntent.putExtra("com.ixvira.mchennyemclyavirgem.PlaylistManager.extra.FILENAME", filename);
                        broadcastIntent.putExtra(
                                "com.ixvira.mchennyemclyavirgem.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                        broadcaster.sendBroadcast(broadcastIntent);
                    }
                }
            } else if ("com.ixvira.mchennyemclyavirgem.Audioplayer_1580231211_38f104e3f2.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Read once into a local, so a setCurrentPlaylist call during the expansion does
                // not change which playlist is expanded.
                Playlist current = currentPlaylist;
                final String id = (current != null) ? current.id : null;
                if (current == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    // All four resource-id extras are needed. The default 0 names no resource, and
                    // Resources.getStringArray throws NotFoundException for it.
                    final int itemsNResId = intent
                            .getIntExtra("com.ixvira.mchennyemclyavirgem.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int itemsTResId = intent
                            .getIntExtra("com.ixvira.mchennyemclyavirgem.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int itemsDResId = intent
                            .getIntExtra("com.ixvira.mchennyemclyavirgem.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int itemsTTResId = intent
                            .getIntExtra("com.ixvira.mchennyemclyavirgem.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String filename = intent
                            .getStringExtra("com.ixvira.mchennyemclyavirgem.PlaylistManager.extra.FILENAME");
                    // A null filename passes this test, and savePlaylist then reports
                    // ERROR_SAVING. Saving happens only when SAVE_AFTER_EXPANDING is true.
                    final boolean doSave = !"".equals(filename)
                            && intent
                            .getBooleanExtra(
                                    "com.ixvira.mchennyemclyavirgem.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    Playlist playlist = null;
                    // Returns at once, before any resource is read or an expander is created.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, current.id);
                        return;
                    } else {
                        if (current != null) {
                            Resources res = getResources();
                            if (res != null) {
                                // Kept in the field before building, so a CANCEL arriving
                                // meanwhile can call cancel on it. It copies id, name,
                                // description, artist, category and album from the current
                                // playlist, and the four resource arrays supply the tracks.
                                expander = new Playlist.PlaylistExpander(current
                                        .id, current.name);
                                if (expander != null) {
                                    String[] itemsN = res
                                            .getStringArray(itemsNResId);
                                    String[] itemsT = res
                                            .getStringArray(itemsTResId);
                                    String[] itemsD = res
                                            .getStringArray(itemsDResId);
                                    String[] itemsTT = res
                                            .getStringArray(itemsTTResId);
                                    expander.description = current.description;
                                    expander.artist = current.artist;
                                    expander.category = current.category;
                                    expander.album = current.album;
                                    playlist = expander.addTracks
                                            (
                                                    itemsN, itemsT,
                                                    itemsD, itemsTT)
                                            .build();
                                }
                            }
                        }
                    }
                    // Cancellation wins even if build returned a playlist, so a cancelled
                    // expansion is never published or saved.
                    if ((expander != null) && (expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, id);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the playlist itself before currentPlaylist is
                        // replaced and PLAYLIST_EXPANDED goes out.
                        AudioService.onPlaylistExpanded(playlist);
                        // Only the id of the current playlist is sent
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.ixvira.mchennyemclyavirgem.Audioplayer_1580231211_38f104e3f2.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcastIntent
                                    .addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra(
                                    "com.ixvira.mchennyemclyavirgem.PlaylistManager.extra.PLAYLIST_ID",
                                    playlist.id);
                            broadcaster.sendBroadcast(broadcastIntent);
                        }
                        // Saving runs after the expanded broadcast, so receivers see
                        // PLAYLIST_EXPANDED first and then PLAYLIST_SAVED or ERROR. Status moves
                        // from EXPANDED to SAVING, then to SAVED or ERROR_SAVING.
                        if (doSave) {
                            // Save the expanded playlist to file
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        // Expansion failed
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, id);
                    }
                }
            } else if ("com.ixvira.mchennyemclyavirgem.Audioplayer_1580231211_38f104e3f2.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra("com.ixvira.mchennyemclyavirgem.PlaylistManager.extra.FILENAME");
                // Saves whatever currentPlaylist holds at this moment. If that is null, the
                // request ends in ERROR_SAVING; savePlaylist also sets SAVING again itself.
                savePlaylist(currentPlaylist, filename);
            } else if ("com.ixvira.mchennyemclyavirgem.Audioplayer_1580231211_38f104e3f2.PlaylistManager.action.CANCEL".equals(action)) {
                // Dealt with in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued for the worker, so a CANCEL reaches
        // work already running through the volatile fields instead of waiting behind it.
        if (intent != null) {
            String action = intent.getAction();
            if ("com.ixvira.mchennyemclyavirgem.Audioplayer_1580231211_38f104e3f2.PlaylistManager.action.CANCEL".equals(action)) {
                this.cancelled = true;
                if (fileLoader != null) {
                    fileLoader.state = Playlist.PlaylistLoader
                            .LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // The super call below still hands the CANCEL intent on, and onHandleIntent does
                // nothing with it.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
