/*
 * Background service that takes load, expand, save and cancel requests for a playlist, handles
 * them one intent at a time on a worker thread, and reports each outcome as a local broadcast.
 * LOAD reads a saved playlist through PlaylistLoader and rejects it if it is too old. EXPAND
 * builds a new playlist from the current one plus tracks from four string-array resources. SAVE
 * writes the current playlist to a file. The static currentPlaylist is set after a successful load
 * or expansion, or through setCurrentPlaylist, and EXPAND and SAVE work on it, so one of those
 * must come first. Every status change is kept both in a field and in SharedPreferences, where the
 * static isLoading, isSaving and isExpanding queries read it.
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

import com.ixvira.mchennyemclyavirgem.Playlist.PlaylistExpander;
import com.ixvira.mchennyemclyavirgem.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1580231019_966a20bc32_PlaylistManager extends IntentService {
  private static Playlist currentPlaylist;
  /**
   * Actions the service accepts; LOAD is the only one with a factory here, while the others are
   * matched in onHandleIntent or onStartCommand.
   */
  private static final String ACTION_PREFIX = "com.ixvira.mchennyemclyavirgem.Audioplayer_1580231019_966a20bc32.PlaylistManager.";
  private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
  private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
  private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
  private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
  /**
   * Broadcast actions for local receivers; NOT_LOADED and ERROR carry the status name under
   * KEY_STATUS.
   */
  private static final String ACTION_PLAYLIST_LOADED =
      ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
  private static final String ACTION_PLAYLIST_NOT_LOADED =
      ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
  private static final String ACTION_PLAYLIST_EXPANDED =
      ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
  private static final String ACTION_PLAYLIST_SAVED =
      ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
  private static final String ACTION_ERROR = ACTION_PREFIX + "broadcast.ERROR";

  /**
   * Extra keys share a prefix that differs from ACTION_PREFIX, so senders and receivers must use
   * these exact strings.
   */
  private static final String KEY = "com.ixvira.mchennyemclyavirgem.PlaylistManager.";
  private static final String KEY_FILENAME = KEY + "extra.FILENAME";
  private static final String KEY_MAX_AGE_MILLISECS = KEY + "extra.MAX_AGE_MILLISECS";
  private static final String KEY_FILES_RES_ID = KEY + "extra.FILES_RES_ID";
  private static final String KEY_TITLES_RES_ID = KEY + "extra.TITLES_RES_ID";
  private static final String KEY_DESCRIPTIONS_RES_ID =
      KEY + "extra.DESCRIPTIONS_RES_ID";
  private static final String KEY_TRACK_TYPES_RES_ID = KEY + "extra.TRACK_TYPES_RES_ID";
  private static final String KEY_SAVE_AFTER_EXPANDING =
      KEY + "extra.SAVE_AFTER_EXPANDING";
  private static final String KEY_STATUS = KEY + "extra.STATUS";
  private static final String KEY_PLAYLIST_ID = KEY + "extra.PLAYLIST_ID";

  /**
   * Status is kept in this private preferences file under PREF_STATUS, so the static queries can
   * read it from any ContextWrapper without a service instance.
   */
  private static final String PREFS_NAME =
      "com.ixvira.mchennyemclyavirgem.Audioplayer_1580231019_966a20bc32.PlaylistManager";
  private static final String PREF_STATUS = "STATUS";

  /**
   * Assigned on the worker thread and read by onStartCommand and onDestroy on the main thread;
   * volatile makes the latest assignment visible there, so a cancel reaches the loader or expander
   * now in use.
   */
  private volatile PlaylistLoader loader;
  private volatile PlaylistExpander expander;
  private LocalBroadcastManager broadcastManager;
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  /**
   * Set only by a CANCEL start and never reset, so once it is set, every later LOAD or EXPAND
   * handled by this instance ends as cancelled.
   */
  private volatile boolean cancelled;

  public Audioplayer_1580231019_966a20bc32_PlaylistManager() {
    super("Audioplayer_1580231019_966a20bc32_PlaylistManager");
  }

  /**
   * A maximum age of 0 means loadPlaylist accepts the saved playlist at any age.
   */
  static Intent createLoadIntent(Context c, String filename) {
    Intent i = new Intent(ACTION_LOAD, null, c,
        Audioplayer_1580231019_966a20bc32_PlaylistManager.class);
    i.putExtra(KEY_FILENAME, filename);
    i.putExtra(KEY_MAX_AGE_MILLISECS, 0L);
    return i;
  }

  /**
   * Returns null when the file is missing, too old, cancelled or unreadable, and the status then
   * says which. A loader that fails without throwing gives ERROR_LOADING.
   */
  private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
    Playlist p = null;
    loader = new PlaylistLoader();
    if (loader != null) {
      try {
        // now is taken before load, so the time spent reading the file does not count toward the
        // age.
        long now = System.currentTimeMillis();
        loader.load(this, filename);

        if (!loader.isCancelled() && !loader.isFailed()) {
          // Example: a limit of one day (86,400,000 ms) and a file stamped two days earlier give
          // an age of 172,800,000, so the status becomes STALE and null is returned. A timestamp
          // in the future gives a negative age, which is also STALE unless the limit is
          // non-positive.
          long age = now - loader.timestamp;
          // A non-positive maximum age accepts the saved playlist regardless of its age
          if (maxAgeMillisecs <= 0 || (age >= 0 && age <= maxAgeMillisecs)) {
            p = loader.getPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            // AudioService gets the playlist here, before onHandleIntent checks for cancellation,
            // so it can receive a playlist that is then reported as cancelled.
            AudioService.onPlaylistLoaded(p);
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
    return p;
  }

  public static String getActionPrefix() {
    return ACTION_PREFIX;
  }

  static void setCurrentPlaylist(Playlist p) {
    currentPlaylist = p;
  }

  /**
   * Keeps the field, used for broadcast extras and onDestroy, in step with the preference, used by
   * the static queries.
   */
  private void setStatus(PlaylistStatus s) {
    status = s;
    saveStatus(PREF_STATUS, s);
  }

  private void broadcastPlaylistLoaded(Playlist p, String filename) {
    Intent i = new Intent();
    i.setAction(ACTION_PLAYLIST_LOADED);
    i.addCategory(Intent.CATEGORY_DEFAULT);

    // Publishing the loaded playlist here makes it the base for later EXPAND and SAVE requests.
    currentPlaylist = p;

    i.putExtra(KEY_FILENAME, filename);
    i.putExtra(KEY_PLAYLIST_ID, p.id);
    broadcastManager.sendBroadcast(i);
  }

  private void broadcastPlaylistNotLoaded(Playlist p, String filename) {
    Intent i = new Intent();
    i.setAction(ACTION_PLAYLIST_NOT_LOADED);
    i.addCategory(Intent.CATEGORY_DEFAULT);
    // The status tells why nothing loaded, such as NOT_FOUND, STALE or ERROR_LOADING.
    i.putExtra(KEY_STATUS, status.name());

    if (filename != null) {
      i.putExtra(KEY_FILENAME, filename);
    }
    broadcastManager.sendBroadcast(i);
  }

  private void broadcastPlaylistExpanded(Playlist p) {
    Intent i = new Intent();
    i.setAction(ACTION_PLAYLIST_EXPANDED);
    i.addCategory(Intent.CATEGORY_DEFAULT);

    currentPlaylist = p;
    i.putExtra(KEY_PLAYLIST_ID, p.id);
    broadcastManager.sendBroadcast(i);
  }

  private void savePlaylist(Playlist p, String filename) {
    // A missing playlist or a null or empty filename fails at once with ERROR_SAVING and an error
    // broadcast that carries no playlist id.
    if (p == null || filename == null || "".equals(filename)) {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
    } else {
      setStatus(PlaylistStatus.SAVING);
      // The new loader replaces any earlier one, so a cancel or onDestroy now sees this save
      // loader.
      loader = new PlaylistLoader(p);
      if (loader != null) {
        try {
          loader.save(this, filename);
          setStatus(PlaylistStatus.SAVED);
          broadcastPlaylistSaved(filename);
        } catch (IOException e) {
          e.printStackTrace();
          setStatus(PlaylistStatus.ERROR_SAVING);
          broadcastError(filename, null);
        }
      }
    }
  }

  private void broadcastPlaylistSaved(String filename) {
    Intent i = new Intent();
    i.setAction(ACTION_PLAYLIST_SAVED);
    i.addCategory(Intent.CATEGORY_DEFAULT);
    i.putExtra(KEY_FILENAME, filename);

    broadcastManager.sendBroadcast(i);
  }

  private void broadcastError(String filename, String playlistId) {
    Intent i = new Intent();
    i.setAction(ACTION_ERROR);
    i.addCategory(Intent.CATEGORY_DEFAULT);
    i.putExtra(KEY_STATUS, status.name());

    if (filename != null) {
      i.putExtra(KEY_FILENAME, filename);
    }
    if (playlistId != null) {
      i.putExtra(KEY_PLAYLIST_ID, playlistId);
    }
    broadcastManager.sendBroadcast(i);
  }

  private void saveStatus(String key, PlaylistStatus value) {
    SharedPreferences prefs =
        getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString(key, value.name());
        // commit writes synchronously on the worker thread, so a status query made after setStatus
        // returns sees the new value.
        editor.commit();
      }
    }
  }

  static boolean isExpanding(ContextWrapper context) {
    if (readStatus(context) == PlaylistStatus.EXPANDING) {
      return true;
    } else {
      return false;
    }
  }

  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }

  static boolean isLoading(ContextWrapper context) {
    PlaylistStatus status = readStatus(context);
    // EXPANDING counts here and in isSaving, so a caller checking either one sees an expansion in
    // progress.
    if (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING) {
      return true;
    } else {
      return false;
    }
  }

  static boolean isSaving(ContextWrapper context) {
    PlaylistStatus status = readStatus(context);
    if (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING) {
      return true;
    } else {
      return false;
    }
  }

  private static PlaylistStatus readStatus(ContextWrapper context) {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    SharedPreferences prefs =
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

    if (prefs != null) {
      // With no stored status the result is UNKNOWN; stored values come only from saveStatus as
      // enum names, so valueOf finds a match.
      if (prefs.contains(PREF_STATUS)) {
        status = PlaylistStatus.valueOf(
            prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
      }
    }
    return status;
  }

  @Override
  public void onCreate() {
    super.onCreate();
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy() {
    // A loader still loading or saving is flagged cancelled, except while the status is SAVING, so
    // a save under way is not marked cancelled.
    if (status != PlaylistStatus.SAVING) {
      if (loader != null && (loader.isLoading() || loader.isSaving())) {
        loader.state = PlaylistLoader.LoaderState.CANCELLED;
      }
    }
    if (expander != null && (expander.isPending() || expander.isRunning())) {
      expander.cancel();
    }
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    final String action;

    if (intent == null) {
      return;
    }

    action = intent.getAction();

    if (ACTION_LOAD.equals(action)) {
      setStatus(PlaylistStatus.LOADING);
      String filename = intent.getStringExtra(KEY_FILENAME);
      // If this extra is missing, the limit defaults to one day.
      long maxAgeMillisecs =
          intent.getLongExtra(KEY_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

      // An empty or missing filename ends with ERROR_LOADING before loadPlaylist runs.
      if (filename == null || "".equals(filename)) {
        setStatus(PlaylistStatus.ERROR_LOADING);
        broadcastError(filename, null);
        return;
      }

      Playlist p = loadPlaylist(filename, maxAgeMillisecs);

      // Cancellation wins over a result, so even a loaded playlist is reported as
      // CANCELLED_LOADING. The expander check also catches an expander left cancelled by an
      // earlier EXPAND on this instance.
      if (cancelled || (loader != null && loader.isCancelled())
          || (expander != null && expander.isCancelled())) {
        setStatus(PlaylistStatus.CANCELLED_LOADING);
        broadcastError(filename, null);
      } else if (p != null) {
        broadcastPlaylistLoaded(p, filename);
      } else {
        broadcastPlaylistNotLoaded(p, filename);
      }
    } else if (ACTION_EXPAND.equals(action)) {
      setStatus(PlaylistStatus.EXPANDING);
      // A single read of the shared playlist; without one, expansion fails with ERROR_EXPANDING
      // and an error broadcast with no ids.
      Playlist base = currentPlaylist;
      Playlist expanded = null;
      String playlistId = null;
      int filesResId = 0;
      int titlesResId = 0;
      int descriptionsResId = 0;
      int typesResId = 0;
      String filename = null;
      boolean shouldSave = false;
      if (base != null) {
        playlistId = base.id;
        // Missing resource extras default to 0; each id must name a string-array resource, because
        // they are read with getStringArray below.
        filesResId = intent.getIntExtra(KEY_FILES_RES_ID, 0);
        titlesResId = intent.getIntExtra(KEY_TITLES_RES_ID, 0);
        descriptionsResId = intent.getIntExtra(KEY_DESCRIPTIONS_RES_ID, 0);
        typesResId = intent.getIntExtra(KEY_TRACK_TYPES_RES_ID, 0);
        filename = intent.getStringExtra(KEY_FILENAME);
        // Only an empty filename turns saving off; a null one still reads the flag, and
        // savePlaylist then reports ERROR_SAVING.
        if (!"".equals(filename)) {
          shouldSave =
              intent.getBooleanExtra(KEY_SAVE_AFTER_EXPANDING, false);
        }
      }
      if (base == null) {
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, null);
        return;
      }
      if (cancelled) {
        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        broadcastError(null, base.id);
        return;
      } else if (base != null) {
        Resources r = getResources();

        if (r != null) {
          // The expander starts from the base's id and title and is given its description,
          // artwork, author and genre.
          expander = new PlaylistExpander(base.id, base.title);
          if (expander != null) {
            String[] files = r.getStringArray(filesResId);
            String[] titles = r.getStringArray(titlesResId);
            String[] descriptions = r.getStringArray(descriptionsResId);
            String[] types = r.getStringArray(typesResId);
            expander.description = base.description;
            expander.artwork = base.artwork;
            expander.author = base.author;
            expander.genre = base.genre;

            expanded = expander.addTracks(files, titles, descriptions, types).build();
          }
        }
      }
      // A cancel that reached the expander overrides a built result, so nothing is published or
      // saved.
      if (expander != null && expander.isCancelled()) {
        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        broadcastError(null, playlistId);
      } else if (expanded != null) {
        setStatus(PlaylistStatus.EXPANDED);
        // AudioService, the broadcast and currentPlaylist all get the expanded playlist.
        AudioService.onPlaylistExpanded(expanded);
        broadcastPlaylistExpanded(expanded);

        // Saving happens only after the expanded playlist is published, and its outcome goes out
        // as a separate SAVED or ERROR broadcast.
        if (shouldSave) {
          savePlaylist(expanded, filename);
        }
      } else {
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, playlistId);
      }
    } else if (ACTION_SAVE.equals(action)) {
      setStatus(PlaylistStatus.SAVING);
      Playlist p = currentPlaylist;
      String filename = intent.getStringExtra(KEY_FILENAME);
      savePlaylist(p, filename);
    } else if (ACTION_CANCEL.equals(action)) {
      // Cancellation takes effect in onStartCommand, before the intent is queued
    }
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    if (intent != null) {
      String action = intent.getAction();
      if (Audioplayer_1580231019_966a20bc32_PlaylistManager.ACTION_CANCEL
          .equals(action)) {
        // onStartCommand runs on the main thread as each start arrives, while onHandleIntent works
        // through queued intents on the worker, so this flag and the cancel calls reach work
        // already in progress.
        cancelled = true;
        if (loader != null) {
          loader.state = PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null) {
          expander.cancel();
        }
        stopSelf();
      }
    }
    // The CANCEL intent is still passed on to super here.
    return super.onStartCommand(intent, flags, startId);
  }
}
