package com.ixvira.mchennyemclyavirgem;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * What the eight audio player screens do alike: list the tracks of the screen's playlist, which
 * its PlaylistManager loads from the screen's playlist file or, the first time, builds from the
 * track arrays and saves; and, on a tap, get the track into AudioCacheService's cache and show
 * its info (dialog 2) after a progress dialog (3). Each screen says which PlaylistManager is its
 * own, and its callbacks fill in its info fields.
 */
abstract class AudioPlayerScreen extends Activity {
    private static final String EXTRA = "com.ixvira.mchennyemclyavirgem.PlaylistManager.extra.";

    /** Text of the info dialog (2), built by each screen from its info fields. */
    String infoText = "";
    private final TrackAdapter adapter = new TrackAdapter();
    private CacheApi cache;
    private TrackLoader trackLoader;

    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ((playlistPrefix() + "broadcast.PLAYLIST_NOT_LOADED").equals(intent.getAction())) {
                expandPlaylist();
            } else {
                adapter.tracks = currentPlaylist().tracks;
                adapter.notifyDataSetChanged();
            }
        }
    };

    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            cache = (CacheApi) ((ServiceBinder<?>) service).getService();
            cache.setCurrentFile(namedAfterScreen(".cache"));
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cache = null;
        }
    };

    abstract Intent loadIntent(String fileName);

    abstract String playlistPrefix();

    abstract Class<?> playlistManager();

    abstract Playlist currentPlaylist();

    abstract void setBasePlaylist(String id, String name);

    abstract TrackLoader.LoadCallback loadCallback(AudioItem item);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        RecyclerView tracks = (RecyclerView) findViewById(R.id.tracks);
        tracks.setLayoutManager(new ColumnGridLayoutManager(this, 1));
        tracks.setAdapter(adapter);
        IntentFilter filter = new IntentFilter(playlistPrefix() + "broadcast.PLAYLIST_LOADED");
        filter.addAction(playlistPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
        filter.addAction(playlistPrefix() + "broadcast.PLAYLIST_EXPANDED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);
        startService(loadIntent(namedAfterScreen(".playlist")));
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
        stopTrackLoader();
        unbindService(cacheConnection);
        super.onDestroy();
    }

    /** A file name: the screen's class name and the extension, so each screen has its own files. */
    private String namedAfterScreen(String extension) {
        return getClass().getSimpleName() + extension;
    }

    /** Builds the playlist from the track arrays and has it saved to the playlist file. */
    private void expandPlaylist() {
        setBasePlaylist(getClass().getSimpleName(), getTitle().toString());
        Intent intent = new Intent(playlistPrefix() + "action.EXPAND", null, this, playlistManager());
        intent.putExtra(EXTRA + "FILES_RES_ID", R.array.track_files);
        intent.putExtra(EXTRA + "TITLES_RES_ID", R.array.track_titles);
        intent.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.track_descriptions);
        intent.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.track_types);
        intent.putExtra(EXTRA + "FILENAME", namedAfterScreen(".playlist"));
        intent.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        startService(intent);
    }

    /** Shows the progress dialog and loads the track; taps before the cache is bound do nothing. */
    @SuppressWarnings("deprecation")
    void onTrackClicked(AudioItem item) {
        if (cache != null) {
            stopTrackLoader();
            showDialog(3);
            trackLoader = new TrackLoader(this, cache, item, loadCallback(item));
            trackLoader.start();
        }
    }

    /** Runs on the main thread with a track's result: the error, info or item-only path. */
    final void showLoadResult(LoadResult result, InfoCallback info, Runnable itemOnly, Runnable error) {
        if (result.isFailed()) {
            error.run();
        } else if (result.info != null) {
            info.onTrackInfo(result.info);
        } else {
            itemOnly.run();
        }
    }

    final void stopTrackLoader() {
        if (trackLoader != null) {
            trackLoader.cancel();
            trackLoader = null;
        }
    }

    /** The non-empty texts, one a line. */
    static String lines(String... texts) {
        StringBuilder builder = new StringBuilder();
        for (String text : texts) {
            if (text != null && text.length() > 0) {
                builder.append(builder.length() > 0 ? "\n" : "").append(text);
            }
        }
        return builder.toString();
    }

    @Override
    @SuppressWarnings("deprecation")
    protected Dialog onCreateDialog(int id) {
        if (id == 2) {
            return new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info)
                    .setMessage(infoText)
                    .setPositiveButton(android.R.string.ok, null)
                    .create();
        }
        if (id == 3) {
            ProgressDialog dialog = new ProgressDialog(this);
            dialog.setMessage(getString(R.string.loading_track_info));
            dialog.setIndeterminate(true);
            return dialog;
        }
        return super.onCreateDialog(id);
    }

    /** One row per track, showing its title; a tap loads the track. */
    private final class TrackAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        List<AudioItem> tracks = new ArrayList<>();

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View row = LayoutInflater.from(parent.getContext())
                    .inflate(android.R.layout.simple_list_item_1, parent, false);
            return new RecyclerView.ViewHolder(row) {
            };
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            final AudioItem item = tracks.get(position);
            ((TextView) holder.itemView).setText(item.title);
            holder.itemView.setOnClickListener(view -> onTrackClicked(item));
        }

        @Override
        public int getItemCount() {
            return tracks.size();
        }
    }
}
