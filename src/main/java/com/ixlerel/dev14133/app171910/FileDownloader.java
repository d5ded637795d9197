/*
 * Downloads a URI to a file path on the IntentService worker thread and reports each stage through
 * local broadcasts: downloading, progress, downloaded, cancelled and error. Each broadcast carries
 * the request's extras plus the source URI. onHandleIntent stores the request's URI and timestamp
 * in volatile fields, then downloadFile resolves the target file, holds a wifi lock and hands a
 * ProgressListener to Downloader.download. Cancel requests arrive through onStartCommand on the
 * main thread, which matches them against those fields and sets the cancelled flags. The listener
 * and onHandleIntent read those flags on the worker thread.
 */
package com.ixlerel.dev14133.app171910;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class FileDownloader extends IntentService {
    /**
     * Actions and broadcasts are prefixed with the class name so their strings cannot collide with
     * other components' actions.
     */
    public static final String ACTION_PREFIX = FileDownloader.class.getName() + ".";
    public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    public static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
    public static final String BROADCAST_DOWNLOADING = BROADCAST_PREFIX + "DOWNLOADING";
    public static final String BROADCAST_PROGRESS = BROADCAST_PREFIX + "PROGRESS";
    public static final String BROADCAST_DOWNLOADED = BROADCAST_PREFIX + "DOWNLOADED";
    public static final String BROADCAST_CANCELLED = BROADCAST_PREFIX + "CANCELLED";
    public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

    private static final String EXTRA_PREFIX = "com.ixlerel.dev14133.app171910.extra.";
    public static final String EXTRA_FROM_URI = EXTRA_PREFIX + "FROM_URI";
    public static final String EXTRA_TIMESTAMP = EXTRA_PREFIX + "TIMESTAMP";
    public static final String EXTRA_TO_PATH = EXTRA_PREFIX + "TO_PATH";
    public static final String EXTRA_ACCEPT_HEADER = EXTRA_PREFIX + "ACCEPT_HEADER";
    public static final String EXTRA_UNACCEPTABLE_MIME_TYPES = EXTRA_PREFIX + "UNACCEPTABLE_MIME_TYPES";
    public static final String EXTRA_OVERWRITE = EXTRA_PREFIX + "OVERWRITE";

    public static final String EXTRA_ERROR_MESSAGE = EXTRA_PREFIX + "ERROR_MESSAGE";

    public static final String EXTRA_PROGRESS_BYTES = EXTRA_PREFIX + "PROGRESS_BYTES";
    public static final String EXTRA_TOTAL_BYTES = EXTRA_PREFIX + "TOTAL_BYTES";

    /**
     * Passed to Downloader.download. It receives the total size through setTotalBytes and sends a
     * PROGRESS broadcast on each onProgress call. It returns its cancelled flag to the downloader;
     * onStartCommand or onDestroy sets that flag from another thread.
     */
    final class ProgressListener implements Downloader.ProgressCallback {
        private Intent originalIntent;
        private String fromUri;
        private long totalBytes;
        boolean cancelled;

        ProgressListener(String fromUri, Intent originalIntent) {
            this.fromUri = fromUri;
            this.originalIntent = originalIntent;
        }

        /**
         * For a 100 MB total, 5% is 5,242,880 bytes, which wins. For 10 MB, 5% is 524,288, so the
         * 2,097,152-byte floor applies. Before setTotalBytes is called, totalBytes is 0, giving 2
         * MB.
         */
        @Override
        public final int getThreshold() {
            // 5% of the total size, but at least 2MB.
            return Math.max((int)(totalBytes * 0.05), 2 * 1024 * 1024);
        }

        @Override
        public final void setTotalBytes(long bytes) {
            totalBytes = bytes;
        }

        /**
         * The original extras are copied first so the URI, progress and total put afterwards
         * override any same-named keys. No broadcast is sent once cancelled.
         */
        @Override
        public final boolean onProgress(long progress) {
            if (!cancelled) {
                final Intent localIntent = new Intent();
                localIntent.setAction(BROADCAST_PROGRESS);
                localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                if (originalIntent != null)
                    localIntent.putExtras(originalIntent.getExtras());
                localIntent.putExtra(EXTRA_FROM_URI, fromUri);
                localIntent.putExtra(EXTRA_PROGRESS_BYTES, progress);
                localIntent.putExtra(EXTRA_TOTAL_BYTES, totalBytes);
                FileDownloader.this.broadcastManager.sendBroadcast(localIntent);
            }
            return cancelled;
        }
    }

    /**
     * Kept in a field so onStartCommand and onDestroy can flag the running download.
     */
    ProgressListener progressListener;

    LocalBroadcastManager broadcastManager;

    /**
     * Written on the worker thread in onHandleIntent and read on the main thread in
     * onStartCommand, hence volatile.
     */
    private volatile String fromUri;
    private volatile long timestamp;
    private volatile boolean cancelled;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Marks both the service and the listener, so a download still running on the worker
        // thread sees the cancellation.
        cancelled = true;
        if (progressListener != null)
            progressListener.cancelled = true;
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // The IntentService implementation of onStartCommand(Intent, int, int)
        // sends the Intent to onHandleIntent() which always runs on a worker
        // thread. Cancellation is handled here, since onHandleIntent() is busy
        // with the current download.
        if (intent != null) {
            final String action = intent.getAction();
            if (action != null && action.equals(ACTION_CANCEL)) {
                final String cancelUri = intent.getStringExtra(EXTRA_FROM_URI);
                final long cancelTimestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);

                // if timestamp is 0, always bypass version comparison
                final boolean versionOk = cancelTimestamp == 0 || timestamp == 0 || cancelTimestamp >= timestamp;

                // A null URI cancels whatever is current, and an empty URI never matches.
                // Otherwise the URI must equal the current one and the timestamps must pass. For
                // example, with a current timestamp of 200, a cancel stamped 150 is ignored, while
                // one stamped 200, 250 or 0 cancels.
                if (cancelUri == null || (cancelUri.length() > 0 && cancelUri.equals(fromUri) && versionOk)) {
                    cancelled = true;
                    if (progressListener != null)
                        progressListener.cancelled = true;
                    sendCancelled(fromUri, intent);
                    stopSelf();
                }
            }
        }

        // Cancel intents are still queued here; onHandleIntent discards them when they reach it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A CANCEL was handled in onStartCommand and is no download request.
        if (ACTION_CANCEL.equals(intent.getAction())) return;
        // Stored in fields rather than locals so onStartCommand can compare incoming cancel
        // requests with the active download.
        fromUri = intent.getStringExtra(EXTRA_FROM_URI);
        timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
        final String toPath = intent.getStringExtra(EXTRA_TO_PATH);
        final String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
        final ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
        // Overwriting is the default when the extra is absent.
        final boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);

        if (fromUri == null || toPath == null) {
            sendError(fromUri, getString(R.string.error_invalid_parameters), intent);
        } else {
            // downloadFile returns null after an IOException, when the error has already been
            // broadcast, so only a non-null file leads to DOWNLOADED.
            final File file = downloadFile(fromUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);
            // Checked before the file, so a cancelled download reports CANCELLED even when a file
            // object came back.
            if (cancelled) {
                sendCancelled(fromUri, intent);
            } else if (file != null) {
                final String from = fromUri;
                final String to = file.getAbsolutePath();
                final Intent localIntent = new Intent();
                localIntent.setAction(BROADCAST_DOWNLOADED);
                localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                if (intent != null)
                    localIntent.putExtras(intent.getExtras());
                localIntent.putExtra(EXTRA_FROM_URI, from);
                localIntent.putExtra(EXTRA_TO_PATH, to);
                broadcastManager.sendBroadcast(localIntent);
            }
        }
    }

    private File downloadFile(final String from, final String to, final String acceptHeader,
                              final Collection<String> unacceptableMimeTypes, final boolean overwrite, final Intent intent) {
        File theFile = null;

        if (from != null && to != null) {
            final WifiManager.WifiLock wifiLock;

            // When the target is a directory, the file name is guessed from the URL and placed
            // inside it.
            File file = new File(to);
            if (file.isDirectory()) {
                String filename = URLUtil.guessFileName(from, null, null);
                if (filename == null)
                    throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
                file = new File(file, filename);
            }
            // With overwrite off, an existing file is returned untouched, and the caller then
            // broadcasts DOWNLOADED for it.
            if (!overwrite && file.exists()) {
                return file;
            }

            WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");
            try {
                if (wifiLock != null) {
                    // Not reference counted, so the single release in the finally block frees it
                    // however many times it was acquired.
                    wifiLock.setReferenceCounted(false);
                    try {
                        wifiLock.acquire();
                    }
                    catch (UnsupportedOperationException e) {
                        e.printStackTrace();
                    }
                }

                final String toPath = file.getAbsolutePath();
                final Intent localIntent = new Intent();
                localIntent.setAction(BROADCAST_DOWNLOADING);
                localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                if (intent != null)
                    localIntent.putExtras(intent.getExtras());
                localIntent.putExtra(EXTRA_FROM_URI, from);
                localIntent.putExtra(EXTRA_TO_PATH, toPath);
                // DOWNLOADING reports the resolved absolute path, which can differ from the
                // requested path when that path was a directory.
                broadcastManager.sendBroadcast(localIntent);

                // The listener gets its own copy of the request intent for building progress
                // broadcasts.
                progressListener = new ProgressListener(from, new Intent(intent));
                Downloader.download(from, file, acceptHeader, unacceptableMimeTypes, progressListener);

                theFile = file;
            } catch (IOException e) {
                e.printStackTrace();
                sendError(from, e.getMessage(), intent);
            } finally {
                // Runs on success, on IOException and on any other exception, so the lock is never
                // left held when this method exits.
                if (wifiLock != null && wifiLock.isHeld())
                    wifiLock.release();
            }
        }
        return theFile;
    }

    private void sendCancelled(final String from, final Intent originalIntent) {
        final Intent localIntent = new Intent();
        localIntent.setAction(BROADCAST_CANCELLED);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null)
            localIntent.putExtras(originalIntent);
        localIntent.putExtra(EXTRA_FROM_URI, from);
        broadcastManager.sendBroadcast(localIntent);
    }

    /**
     * The message comes from an IOException or a string resource and may be null.
     */
    private void sendError(final String from, final String errorMessage, final Intent originalIntent) {
        final Intent localIntent = new Intent();
        localIntent.setAction(BROADCAST_ERROR);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null)
            localIntent.putExtras(originalIntent.getExtras());
        localIntent.putExtra(EXTRA_FROM_URI, from);
        localIntent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
        broadcastManager.sendBroadcast(localIntent);
    }
}
