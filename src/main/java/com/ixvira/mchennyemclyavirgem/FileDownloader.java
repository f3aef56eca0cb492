package com.ixvira.mchennyemclyavirgem;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI over HTTP into TO_PATH, one request at a time, sending ACCEPT_HEADER as the
 * Accept header. It tells how it goes with local broadcasts that carry the request's extras back
 * (FROM_URI, TO_PATH, AUDIO_CACHE_FILENAME, AUTOPLAY, AUTOPLAY_INTENT...): DOWNLOADING, PROGRESS
 * (PROGRESS_BYTES and TOTAL_BYTES, at most twice a second), then DOWNLOADED, CANCELLED, or ERROR
 * with ERROR_MESSAGE for an answer other than 200 OK, one of UNACCEPTABLE_MIME_TYPES, or a failed
 * transfer. A cancelled or failed transfer leaves no file.
 */
public class FileDownloader extends IntentService {
    /**
     * url -> TIMESTAMP of its latest CANCEL request; a download asked for at or before it stops.
     */
    private final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();

    public FileDownloader() { super("FileDownloader"); }

    /**
     * A CANCEL comes while a download runs on the worker thread, so it is taken here. It is queued
     * too, like every start, so that the service stops only after its last start.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if ("com.ixvira.mchennyemclyavirgem.FileDownloader.action.CANCEL".equals(intent.getAction()))
            cancelTimes.put(intent.getStringExtra("com.ixvira.mchennyemclyavirgem.extra.FROM_URI"),
                    intent.getLongExtra("com.ixvira.mchennyemclyavirgem.extra.TIMESTAMP", 0));
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Download requests come without an action; a CANCEL was taken in onStartCommand.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent.getAction() != null)
            return;
        send("DOWNLOADING", intent);
        try {
            send(download(intent) ? "DOWNLOADED" : "CANCELLED", intent);
        } catch (IOException e) {
            send("ERROR", new Intent(intent).putExtra("com.ixvira.mchennyemclyavirgem.extra.ERROR_MESSAGE", e.getMessage()));
        }
    }

    private void send(String broadcast, Intent extras) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(
                new Intent("com.ixvira.mchennyemclyavirgem.FileDownloader.broadcast." + broadcast).putExtras(extras));
    }

    /**
     * false if the download was cancelled.
     */
    private boolean download(Intent intent) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(
                intent.getStringExtra("com.ixvira.mchennyemclyavirgem.extra.FROM_URI")).openConnection();
        try {
            connection.setRequestProperty("Accept", intent.getStringExtra("com.ixvira.mchennyemclyavirgem.extra.ACCEPT_HEADER"));
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
                throw new IOException("HTTP " + connection.getResponseCode() + " " + connection.getResponseMessage());
            String type = connection.getContentType();
            List<String> unacceptableTypes =
                    intent.getStringArrayListExtra("com.ixvira.mchennyemclyavirgem.extra.UNACCEPTABLE_MIME_TYPES");
            if (type != null && unacceptableTypes.contains(type.split(";")[0].trim()))
                throw new IOException("Unacceptable type " + type);
            return copy(intent, connection.getInputStream(), connection.getContentLengthLong());
        } finally {
            connection.disconnect();
        }
    }

    private boolean copy(Intent intent, InputStream input, long totalBytes) throws IOException {
        String url = intent.getStringExtra("com.ixvira.mchennyemclyavirgem.extra.FROM_URI");
        long requestTime = intent.getLongExtra("com.ixvira.mchennyemclyavirgem.extra.TIMESTAMP", 0);
        File file = new File(intent.getStringExtra("com.ixvira.mchennyemclyavirgem.extra.TO_PATH"));
        boolean complete = false;
        try (InputStream in = input; OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            long bytes = 0;
            long lastProgressTime = 0;
            for (int count; (count = in.read(buffer)) >= 0; ) {
                Long cancelTime = cancelTimes.get(url);
                if (cancelTime != null && cancelTime >= requestTime)
                    return false;
                out.write(buffer, 0, count);
                bytes += count;
                long now = System.currentTimeMillis();
                if (now - lastProgressTime >= 500) {
                    lastProgressTime = now;
                    send("PROGRESS", new Intent(intent)
                            .putExtra("com.ixvira.mchennyemclyavirgem.extra.PROGRESS_BYTES", bytes)
                            .putExtra("com.ixvira.mchennyemclyavirgem.extra.TOTAL_BYTES", totalBytes));
                }
            }
            complete = true;
            return true;
        } finally {
            if (!complete)
                file.delete();
        }
    }
}
