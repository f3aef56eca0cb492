/*
 * An IntentService that loads, expands and saves one playlist on its worker thread, taking queued
 * intents one at a time. It records each step as a PlaylistStatus, both in a volatile field and in
 * private SharedPreferences. The static isLoading, isSaving and isExpanding queries read only the
 * stored copy, so other components can follow progress without a service instance. The static
 * currentPlaylist is shared: a successful load or expand replaces it, and expand and save both
 * read it, so expand and save do nothing useful until a load has set it. Results go out as local
 * broadcasts carrying status, filename and playlist id extras, while a cancel intent is caught
 * early in onStartCommand on the main thread.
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

public class Audioplayer_1580231351_30e37876f1_PlaylistManager extends IntentService
{

    /**
     * Every action and broadcast name below is built from this prefix when the class initializes,
     * so changing it renames all of them for senders and receivers alike.
     */
    public static String getActionPrefix()
    { return "com.ixvira.mchennyemclyavirgem.Audioplayer_1580231351_30e37876f1.PlaylistManager."; }

    /**
     * onHandleIntent dispatches on these actions, but ACTION_CANCEL takes effect in
     * onStartCommand.
     */
    static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
    static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
    static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
    static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

    /**
     * These are sent through LocalBroadcastManager, so only receivers registered in this process
     * get them.
     */
    static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() +
             "broadcast.PLAYLIST_LOADED";
    static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() +
             "broadcast.PLAYLIST_NOT_LOADED";
    static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() +
             "broadcast.PLAYLIST_EXPANDED";
    static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() +
             "broadcast.PLAYLIST_SAVED";
    static final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";

    /**
     * Extra keys use a shorter prefix than the actions, so senders and receivers must use these
     * constants rather than rebuild the strings.
     */
    public static final String EXTRA_PLAYLIST_ID =
             "com.ixvira.mchennyemclyavirgem.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_STATUS =
             "com.ixvira.mchennyemclyavirgem.PlaylistManager.extra.STATUS";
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

    /**
     * 1000 * 60 * 60 * 24 = 86,400,000 ms, one day, used only when a load intent carries no
     * max-age extra.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = 1000L * 60 * 60 * 24;
    /**
     * STATE_STATUS is the only key this file writes to this preference file.
     */
    private static final String STATE_PREFS =
             "com.ixvira.mchennyemclyavirgem.Audioplayer_1580231351_30e37876f1.PlaylistManager";
    private static final String STATE_STATUS = "STATUS";
    /**
     * Static so the playlist outlives a service instance, since IntentService stops itself once
     * its queue is empty and a later request creates a new instance.
     */
    private static Playlist currentPlaylist = null;

    /**
     * Written on the worker thread and read in onDestroy on the main thread, hence volatile, as
     * are the loader and expander that onStartCommand reaches from the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader loader = null; // loads or saves the playlist
    private volatile Playlist.PlaylistExpander expander = null; // builds the expanded playlist
    /**
     * Set only by a cancel intent and never reset, so later intents handled by the same instance
     * also see it as true.
     */
    private volatile boolean cancelled = false;
    private LocalBroadcastManager broadcaster = null;

    /**
     * EXPANDING counts as loading here, and isSaving counts it too, since an expand may end with a
     * save.
     */
    static boolean isLoading(final ContextWrapper contextWrapper)
    {
        PlaylistStatus current = getStatus(contextWrapper);
        return (current == PlaylistStatus.LOADING) || (current == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(final ContextWrapper contextWrapper)
    {
        PlaylistStatus current = getStatus(contextWrapper);
        return (current == PlaylistStatus.SAVING) || (current == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(final ContextWrapper contextWrapper)
    { return getStatus(contextWrapper) == PlaylistStatus.EXPANDING; }

    /**
     * Reads the persisted status, not the instance field, and gives UNKNOWN when nothing is
     * stored. A stored name that is not a PlaylistStatus constant makes valueOf throw.
     */
    private static PlaylistStatus getStatus(final ContextWrapper contextWrapper)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(STATE_PREFS,
                 Context.MODE_PRIVATE);
        // The contains check means valueOf only sees a stored name, so the fallback argument to
        // getString is not used in practice.
        if (prefs != null && prefs.contains(STATE_STATUS))
            status = PlaylistStatus.valueOf(prefs.getString(STATE_STATUS, status.name()));
        return status;
    }

    static Playlist getCurrentPlaylist()
    { return currentPlaylist; }

    static void setCurrentPlaylist(Playlist playlist)
    { currentPlaylist = playlist; }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, so a file of any age is
     * accepted.
     */
    static Intent createLoadIntent(final Context context, final String fileName)
    {
        Intent intent = new Intent(ACTION_LOAD, null, context,
                 Audioplayer_1580231351_30e37876f1_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, fileName);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * IntentService uses this name for its worker thread.
     */
    public Audioplayer_1580231351_30e37876f1_PlaylistManager()
    { super(Audioplayer_1580231351_30e37876f1_PlaylistManager.class.getSimpleName()); }

    @Override public void onCreate()
    {
        super.onCreate();
        // Set before any intent is handled, so the broadcast helpers use broadcaster without a
        // null check.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override public void onDestroy()
    {
        // A load in progress is cancelled, but while the status is SAVING the loader is left
        // running so a save is not cut off.
        if ((status != PlaylistStatus.SAVING) && (loader != null) &&
                 (loader.isLoading() || loader.isSaving()))
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        if ((expander != null) && (expander.isRunning() || expander.isPending()))
            expander.cancel();
        super.onDestroy();
    }

    @Override protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action))
            {
                // Persisted before the file is read, so isLoading is true for the whole read.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                         DEFAULT_MAX_AGE_MILLISECS);
                // A missing or empty name gives ERROR_LOADING, and the error broadcast then
                // carries no filename extra when the name was null.
                if (filename == null || "".equals(filename))
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                // loadPlaylist sets FRESH, STALE, NOT_FOUND or ERROR_LOADING, and sets nothing
                // when the loader ends cancelled.
                Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                // The expander checked here can only be one left from an earlier EXPAND handled by
                // this instance, since only that branch assigns it.
                if (cancelled ||
                         (loader != null && loader.isCancelled()) ||
                         (this.expander != null && this.expander.isCancelled()))
                {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                // A playlist comes back only in the FRESH case, so STALE, NOT_FOUND and a failed
                // loader all reach the not-loaded broadcast, whose EXTRA_STATUS tells them apart.
                if (playlist != null)
                {
                    broadcastPlaylistLoaded(filename, playlist);
                }
                else
                {
                    broadcastPlaylistNotLoaded(filename);
                }
            }
            else if (ACTION_EXPAND.equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);
                // Read into a local once, so a concurrent setCurrentPlaylist cannot change the
                // source halfway through the expand.
                Playlist staticPlaylist = currentPlaylist;
                if (staticPlaylist == null)
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                Playlist expandedPlaylist = null;
                String playlistId = staticPlaylist.id;
                // All four resource ids must be given: with the default 0, getStringArray throws
                // Resources.NotFoundException, which nothing here catches.
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The save needs the flag and a name that is not empty, but a null name still
                // passes this test and then makes savePlaylist report ERROR_SAVING.
                boolean saveExpanded = !"".equals(filename) &&
                         intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                // A cancel that arrived before this point stops the expand before any resources
                // are read.
                if (cancelled)
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, staticPlaylist.id);
                    return;
                }
                else
                {
                    Resources res = getResources();
                    if (res != null)
                    {
                        // Stored in the field before the build starts, so onStartCommand and
                        // onDestroy can cancel it while addTracks and build run.
                        expander = new Playlist.PlaylistExpander(staticPlaylist.id,
                                 staticPlaylist.name);
                        if (expander != null)
                        {
                            String[] files = res.getStringArray(filesResId);
                            String[] titles = res.getStringArray(titlesResId);
                            String[] descriptions = res.getStringArray(descriptionsResId);
                            String[] types = res.getStringArray(typesResId);
                            Playlist.PlaylistExpander builder = expander;
                            builder.artist = staticPlaylist.artist;
                            builder.album = staticPlaylist.album;
                            builder.genre = staticPlaylist.genre;
                            builder.year = staticPlaylist.year;
                            expandedPlaylist = builder
                                     .addTracks(files, titles, descriptions, types)
                                     .build();
                        }
                    }
                }
                // The cancel check comes before the result check, so a build that was cancelled
                // reports CANCELLED_EXPANDING even if it returned a playlist.
                if (expander != null && expander.isCancelled())
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
                else if (expandedPlaylist != null)
                {
                    // The broadcast replaces currentPlaylist with the expanded one before the
                    // optional save, which then moves the status on to SAVING and then SAVED or
                    // ERROR_SAVING.
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(expandedPlaylist);
                    broadcastPlaylistExpanded(expandedPlaylist);
                    if (saveExpanded)
                        savePlaylist(expandedPlaylist, filename);
                }
                else
                {
                    // Reached when getResources returned null or the build produced no playlist.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            }
            else if (ACTION_SAVE.equals(action))
            {
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever currentPlaylist holds, so a save before any successful load or
                // expand fails with ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);
            }
            else if (ACTION_CANCEL.equals(action))
            {
                // cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * This runs on the main thread before the intent is queued, so a cancel reaches the running
     * loader or expander at once instead of waiting for the current intent to finish.
     */
    @Override public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction()))
        {
            this.cancelled = true;
            if (this.loader != null)
                this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            if (this.expander != null)
                this.expander.cancel();
            // stopSelf leads to onDestroy, which cancels the loader and expander again if they are
            // still active.
            this.stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Returns null when the file is stale, missing or unreadable, or when load leaves the loader
     * cancelled or failed. The status is set for each case but the cancelled one.
     */
    private Playlist loadPlaylist(final String filename, long maxAgeMillis)
    {
        Playlist playlist = null;
        // Kept in the field rather than a local so a cancel from the main thread can reach this
        // loader while load runs.
        loader = new Playlist.PlaylistLoader();
        if (loader != null)
        {
            try
            {
                // Taken before load, so the age is measured from the start of the request.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                // A cancelled loader sets no status here, so the status stays LOADING until
                // onHandleIntent records CANCELLED_LOADING.
                if (!loader.isCancelled() && !loader.isFailed())
                {
                    // A maxAgeMillis of zero or less, as createLoadIntent sends, skips the age
                    // test and accepts the file.
                    final long ageMillis = now - loader.timestamp;
                    // Example: a file last modified 2 days ago with the one-day default is STALE.
                    // A negative age, with the timestamp in the future, is also STALE.
                    if (maxAgeMillis > 0 && (ageMillis < 0L || ageMillis > maxAgeMillis))
                        setStatus(PlaylistStatus.STALE);
                    else
                    {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
                else if (loader.isFailed())
                    setStatus(PlaylistStatus.ERROR_LOADING);
            }
            catch (FileNotFoundException e)
            {
                // This catch must stay above the IOException one, because FileNotFoundException is
                // a subclass of IOException.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e)
            {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    private void savePlaylist(Playlist playlist, String filename)
    {
        // A null playlist or a null or empty name is rejected before any file work.
        if (playlist == null || filename == null || filename.equals(""))
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
        else
        {
            setStatus(PlaylistStatus.SAVING);
            // A new loader wraps the playlist and replaces the field, while the SAVING status set
            // just above keeps onDestroy from cancelling it.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null)
            {
                try
                {
                    loader.save(this, filename);
                    // SAVED is recorded only if save returns without throwing.
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                }
                catch (IOException error)
                {
                    error.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    private void setStatus(PlaylistStatus newStatus)
    {
        // The field is set before the preference write, so the broadcast helpers, which read the
        // field, report the same status that is stored.
        status = newStatus;
        saveStatus(STATE_STATUS, status);
    }

    private void saveStatus(String key, PlaylistStatus value)
    {
        SharedPreferences prefs = getSharedPreferences(STATE_PREFS,
                 Context.MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString(key, value.name());
                // commit writes synchronously, so getStatus in other components sees the new value
                // as soon as setStatus returns.
                editor.commit();
            }
        }
    }

    private Intent createIntent(final String action)
    {
        Intent intent = new Intent();
        intent.setAction(action);
        // An intent with a category matches only filters that declare that category, so receivers
        // must include CATEGORY_DEFAULT.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }

    private void broadcastPlaylistLoaded(String filename, Playlist playlist)
    {
        if (playlist != null)
        {
            Intent intent = createIntent(BROADCAST_PLAYLIST_LOADED);
            // currentPlaylist is set before sending, so a receiver calling getCurrentPlaylist sees
            // the loaded playlist.
            currentPlaylist = playlist;
            intent.putExtra(EXTRA_FILENAME, filename);
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcaster.sendBroadcast(intent);
        }
    }

    private void broadcastPlaylistNotLoaded(String filename)
    {
        Intent intent = createIntent(BROADCAST_PLAYLIST_NOT_LOADED);
        // The status name tells receivers why the load gave no playlist, such as STALE or
        // NOT_FOUND.
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(intent);
    }

    private void broadcastPlaylistExpanded(Playlist playlist)
    {
        if (playlist != null)
        {
            Intent intent = createIntent(BROADCAST_PLAYLIST_EXPANDED);
            // As in the load case, the expanded playlist becomes current before receivers hear of
            // it.
            currentPlaylist = playlist;
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcaster.sendBroadcast(intent);
        }
    }

    private void broadcastPlaylistSaved(String filename)
    {
        Intent intent = createIntent(BROADCAST_PLAYLIST_SAVED);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(intent);
    }

    private void broadcastError(String filename, String playlistId)
    {
        Intent intent = createIntent(BROADCAST_ERROR);
        intent.putExtra(EXTRA_STATUS, status.name());
        // Filename and playlist id are each left out when null, so receivers must allow for either
        // extra being absent.
        if (filename != null)
            intent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcaster.sendBroadcast(intent);
    }

}
