/*
 * Runs download requests one at a time on the IntentService worker thread, fetching a URI through
 * HttpDownloader into a file or directory and reporting each stage as a local broadcast that
 * carries the request's extras. A request moves through downloadFile, which resolves the target
 * file, holds a Wi-Fi lock and streams the data, and then onHandleIntent sends a downloaded,
 * cancelled or error broadcast. Cancel intents are acted on in onStartCommand on the main thread,
 * which sets the volatile flags here and in the current ProgressReporter. The worker reads those
 * flags while the transfer runs and after it ends.
 */
package com.mivorio.dev38828.app424010;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collection;

/**
 * downloads a file to a specified location.
 */
public class FileDownloader extends IntentService {

    /**
     * fromUri and timestamp belong to the request being handled on the worker thread, and
     * onStartCommand reads them on the main thread to decide whether a cancel applies.
     */
    private volatile String fromUri;
    private volatile long timestamp;
    /**
     * Set by a matching cancel or by onDestroy, and checked after downloadFile returns to pick the
     * cancelled broadcast over the downloaded one.
     */
    private volatile boolean cancelled;
    android.support.v4.content.LocalBroadcastManager broadcastManager;

    /**
     * Replaced for each download, so a cancel flag left over from an earlier download never stops
     * a new one.
     */
    volatile ProgressReporter reporter;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every send method uses this manager, so no broadcast can be sent before onCreate.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        if (reporter != null) reporter.cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A cancel was carried out in onStartCommand; it is queued only so that the service stops
        // once the requests before it are handled.
        if ("com.mivorio.dev38828.app424010.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            return;
        }
        // A cancel ends only the download it was meant for.
        cancelled = false;
        fromUri = intent.getStringExtra("com.mivorio.dev38828.app424010.extra.FROM_URI");
        // A missing timestamp reads as 0, and onStartCommand lets a 0 on either side match any
        // cancel for the same URI.
        timestamp = intent.getLongExtra("com.mivorio.dev38828.app424010.extra.TIMESTAMP", 0);
        final String toPath = intent.getStringExtra("com.mivorio.dev38828.app424010.extra.TO_PATH");
        final String acceptHeader = intent.getStringExtra("com.mivorio.dev38828.app424010.extra.ACCEPT_HEADER");
        final ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("com.mivorio.dev38828.app424010.extra.UNACCEPTABLE_MIME_TYPES");
        // Without this extra an existing target file is downloaded again.
        final boolean overwrite = intent.getBooleanExtra("com.mivorio.dev38828.app424010.extra.OVERWRITE", true);

        if (fromUri == null || toPath == null) {
            sendError(fromUri, getString(R.string.error_invalid_parameters), intent);
            return;
        }

        // A null result means the error broadcast has already been sent. A file that was kept
        // because overwrite is false still comes back non-null and is reported as downloaded.
        File file = downloadFile(fromUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);
        // Checked before the result, so a transfer that ends after a cancel is still reported as
        // cancelled.
        if (cancelled) {
            sendCancelled(fromUri, intent);
            return;
        } else if (file != null) {
            sendDownloaded(fromUri, file.getAbsolutePath(), intent);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();

            if (action != null && action.equals("com.mivorio.dev38828.app424010.FileDownloader.action.CANCEL")) {
                final String fromUri = intent.getStringExtra("com.mivorio.dev38828.app424010.extra.FROM_URI");
                final long timestamp = intent.getLongExtra("com.mivorio.dev38828.app424010.extra.TIMESTAMP", 0);
                // a cancel request older than the current download does not apply to it
                final boolean timestampValid = timestamp == 0 || this.timestamp == 0 || timestamp >= this.timestamp;

                // A cancel with no FROM_URI stops the current download whatever its URI or
                // timestamp; an empty FROM_URI never matches.
                if (fromUri == null || (fromUri.length() > 0 && fromUri.equals(this.fromUri) && timestampValid)) {
                    cancelled = true;
                    if (reporter != null) reporter.cancelled = true;
                    sendCancelled(this.fromUri, intent);
                }
            }
        }
        // The cancel intent is also queued here, and onHandleIntent returns at once for it.
        return super.onStartCommand(intent, flags, startId);
    }

    private File downloadFile(String url, String toPath, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite, Intent requestIntent) {
        if (url == null || toPath == null) {
            return null;
        }

        File file = new File(toPath);
        // A directory target gets a name guessed from the URL by URLUtil.guessFileName; the
        // download is written to that name inside the directory.
        if (file.isDirectory()) {
            final String filename = URLUtil.guessFileName(url, null, null);
            if (filename == null) {
                // This exception is not an IOException, so the catch below does not handle it and
                // it leaves onHandleIntent without an error broadcast.
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            }
            file = new File(file, filename);
        }

        // The existing file is returned without opening a connection.
        if (!overwrite && file.exists()) {
            return file;
        }

        // A full Wi-Fi lock keeps the Wi-Fi radio active while the transfer runs.
        final WifiManager.WifiLock lock = ((WifiManager)getApplicationContext().getSystemService(Context.WIFI_SERVICE))
                .createWifiLock(WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader");

        try {
            if (lock != null) {
                // Without reference counting, the single release in the finally block frees the
                // lock.
                lock.setReferenceCounted(false);
                try {
                    lock.acquire();
                } catch (UnsupportedOperationException e) {
                    e.printStackTrace();
                }
            }

            final String path = file.getAbsolutePath();
            sendDownloading(url, path, requestIntent);

            // The reporter gets a copy of the request intent, so progress broadcasts carry the
            // request's extras.
            reporter = new ProgressReporter(url, new Intent(requestIntent));
            if (url == null) {
                throw new IllegalArgumentException("spec cannot be null");
            }
            final HttpURLConnection connection = HttpDownloader.openConnection(url, acceptHeader, null, 30000, 60000);
            // With a null connection nothing is written, yet the file is still returned and
            // reported as downloaded.
            if (connection != null) {
                // A content type from the unacceptable list becomes a FileNotFoundException, so it
                // takes the same error broadcast path as network and file failures.
                if (unacceptableMimeTypes == null || !HttpDownloader.hasUnacceptableContentType(connection, unacceptableMimeTypes)) {
                    HttpDownloader.saveToFile(connection, file, reporter);
                } else {
                    connection.disconnect();
                    throw new FileNotFoundException("Unacceptable content-type.");
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
            sendError(url, e.getMessage(), requestIntent);
            return null;
        } finally {
            // Runs on every exit, thrown exceptions included; isHeld skips release when acquire
            // failed.
            if (lock != null && lock.isHeld()) lock.release();
        }

        return file;
    }

    private void sendCancelled(String uri, Intent requestIntent) {
        final Intent intent = new Intent();
        intent.setAction("com.mivorio.dev38828.app424010.FileDownloader.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Request extras are copied first, so the FROM_URI put next replaces the value the request
        // carried.
        if (requestIntent != null) intent.putExtras(requestIntent);
        intent.putExtra("com.mivorio.dev38828.app424010.extra.FROM_URI", uri);
        broadcastManager.sendBroadcast(intent);
    }

    private void sendDownloaded(String uri, String path, Intent requestIntent) {
        final Intent intent = new Intent();
        intent.setAction("com.mivorio.dev38828.app424010.FileDownloader.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (requestIntent != null) intent.putExtras(requestIntent.getExtras());
        intent.putExtra("com.mivorio.dev38828.app424010.extra.FROM_URI", uri);
        intent.putExtra("com.mivorio.dev38828.app424010.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    private void sendError(String uri, String errorMessage, Intent requestIntent) {
        final Intent intent = new Intent();
        intent.setAction("com.mivorio.dev38828.app424010.FileDownloader.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (requestIntent != null) intent.putExtras(requestIntent.getExtras());
        intent.putExtra("com.mivorio.dev38828.app424010.extra.FROM_URI", uri);
        intent.putExtra("com.mivorio.dev38828.app424010.extra.ERROR_MESSAGE", errorMessage);
        broadcastManager.sendBroadcast(intent);
    }

    private void sendDownloading(String uri, String path, Intent requestIntent) {
        final Intent intent = new Intent();
        intent.setAction("com.mivorio.dev38828.app424010.FileDownloader.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (requestIntent != null) intent.putExtras(requestIntent.getExtras());
        intent.putExtra("com.mivorio.dev38828.app424010.extra.FROM_URI", uri);
        intent.putExtra("com.mivorio.dev38828.app424010.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    private void sendProgress(String uri, long progress, long total, Intent requestIntent) {
        final Intent intent = new Intent();
        intent.setAction("com.mivorio.dev38828.app424010.FileDownloader.broadcast.PROGRESS");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (requestIntent != null) intent.putExtras(requestIntent.getExtras());
        intent.putExtra("com.mivorio.dev38828.app424010.extra.FROM_URI", uri);
        // Total is 0 until HttpDownloader calls setTotalBytes.
        intent.putExtra("com.mivorio.dev38828.app424010.extra.PROGRESS_BYTES", progress);
        intent.putExtra("com.mivorio.dev38828.app424010.extra.TOTAL_BYTES", total);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * HttpDownloader calls this listener during saveToFile: setTotalBytes gives the size,
     * getProgressStep sets the report interval, and reportProgress sends a progress broadcast.
     */
    private final class ProgressReporter implements HttpDownloader.ProgressListener {

        private String fromUri;
        private Intent requestIntent;
        private long totalBytes;

        volatile boolean cancelled;

        ProgressReporter(String fromUri, Intent requestIntent) {
            this.fromUri = fromUri;
            this.requestIntent = requestIntent;
        }

        @Override
        public final int getProgressStep() {
            // Example: a 100 MB total gives 5 MB against 2 MB, so 5 MB; a 10 MB or unknown (0)
            // total gives the 2 MB floor.
            return Math.max((int)(totalBytes * 0.05), 2*1024*1024); //report every 2mb or 5% of the total, whichever is larger
        }

        @Override
        public final boolean reportProgress(long progressBytes) {
            if (!cancelled) FileDownloader.this.sendProgress(fromUri, progressBytes, totalBytes, requestIntent);
            // Progress broadcasts stop once cancelled, and the flag itself is returned to
            // HttpDownloader.
            return cancelled;
        }

        @Override
        public final void setTotalBytes(long bytes) {
            totalBytes = bytes;
        }
    }
}
