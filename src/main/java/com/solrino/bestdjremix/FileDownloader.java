package com.solrino.bestdjremix;

import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Downloads EXTRA_FROM_URI to EXTRA_TO_PATH over HTTP, one download at a time on its worker. Each
 * broadcast carries the extras the download was started with. CANCEL stops the download of its
 * URI, queued or running, and removes the partial file.
 */
public class FileDownloader extends CacheRequestService {

    public static final String ACTION_CANCEL = "com.solrino.bestdjremix.FileDownloader.action.CANCEL";
    public static final String BROADCAST_DOWNLOADING = "com.solrino.bestdjremix.FileDownloader.broadcast.DOWNLOADING";
    public static final String BROADCAST_PROGRESS = "com.solrino.bestdjremix.FileDownloader.broadcast.PROGRESS";
    public static final String BROADCAST_DOWNLOADED = "com.solrino.bestdjremix.FileDownloader.broadcast.DOWNLOADED";
    public static final String BROADCAST_CANCELLED = "com.solrino.bestdjremix.FileDownloader.broadcast.CANCELLED";
    public static final String BROADCAST_ERROR = "com.solrino.bestdjremix.FileDownloader.broadcast.ERROR";

    /**
     * URIs to cancel. A CANCEL adds its URI at once and, when its own turn on the worker comes,
     * removes it again, so it reaches only downloads queued before it.
     */
    private final Set<String> cancelled = Collections.synchronizedSet(new HashSet<String>());
    private volatile String runningUri;
    private volatile HttpURLConnection connection;

    public FileDownloader() {
        super("FileDownloader", BROADCAST_CANCELLED);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (ACTION_CANCEL.equals(intent.getAction())) {
            String uri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
            if (uri != null) {
                cancel(uri);
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    private void cancel(String uri) {
        cancelled.add(uri);
        HttpURLConnection running = connection;
        if (uri.equals(runningUri) && running != null) {
            // Ends a read that is waiting for the server.
            running.disconnect();
        }
    }

    @Override
    boolean isRequest(Intent intent) {
        return !ACTION_CANCEL.equals(intent.getAction());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (ACTION_CANCEL.equals(intent.getAction())) {
            cancelled.remove(intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI));
        } else {
            super.onHandleIntent(intent);
        }
    }

    @Override
    void handleRequest(Intent intent) {
        String uri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
        if (cancelled.remove(uri)) {
            reply(BROADCAST_CANCELLED, intent);
        } else {
            download(intent, uri);
        }
    }

    private void download(Intent intent, String uri) {
        File file = new File(intent.getStringExtra(AudioCacheService.EXTRA_TO_PATH));
        HttpURLConnection conn = null;
        runningUri = uri;
        try {
            reply(BROADCAST_DOWNLOADING, intent);
            conn = (HttpURLConnection) new URL(uri).openConnection();
            connection = conn;
            String accept = intent.getStringExtra(AudioCacheService.EXTRA_ACCEPT_HEADER);
            if (accept != null) {
                conn.setRequestProperty("Accept", accept);
            }
            int code = conn.getResponseCode();
            if (code >= 400) {
                error(intent, "HTTP " + code + " " + conn.getResponseMessage());
                return;
            }
            String type = conn.getContentType();
            List<String> unacceptable = intent.getStringArrayListExtra(AudioCacheService.EXTRA_UNACCEPTABLE_MIME_TYPES);
            if (type != null && unacceptable != null
                    && unacceptable.contains(type.split(";")[0].trim().toLowerCase(Locale.US))) {
                error(intent, "Unacceptable content type " + type);
                return;
            }
            // 0 when the server does not tell the length.
            long total = Math.max(0, conn.getContentLength());
            file.getParentFile().mkdirs();
            InputStream in = conn.getInputStream();
            OutputStream out = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[8192];
                long bytes = 0;
                long reported = 0;
                int count;
                while (!cancelled.contains(uri) && (count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                    bytes += count;
                    // At most about a hundred progress reports.
                    if (bytes - reported >= Math.max(65536, total / 100)) {
                        reported = bytes;
                        Intent progress = new Intent(BROADCAST_PROGRESS);
                        progress.putExtra(AudioCacheService.EXTRA_PROGRESS_BYTES, bytes);
                        progress.putExtra(AudioCacheService.EXTRA_TOTAL_BYTES, total);
                        reply(progress, intent);
                    }
                }
            } finally {
                out.close();
                in.close();
            }
            if (cancelled.remove(uri)) {
                file.delete();
                reply(BROADCAST_CANCELLED, intent);
            } else {
                reply(BROADCAST_DOWNLOADED, intent);
            }
        } catch (IOException e) {
            file.delete();
            if (cancelled.remove(uri)) {
                reply(BROADCAST_CANCELLED, intent);
            } else {
                error(intent, e.toString());
            }
        } finally {
            connection = null;
            runningUri = null;
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    private void error(Intent request, String message) {
        Intent intent = new Intent(BROADCAST_ERROR);
        intent.putExtra(AudioCacheService.EXTRA_ERROR_MESSAGE, message);
        reply(intent, request);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Downloads still queued are answered CANCELLED; the running one stops.
        String uri = runningUri;
        if (uri != null) {
            cancel(uri);
        }
    }
}
