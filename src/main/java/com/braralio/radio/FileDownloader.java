/*
 * Downloads a URL into a file on the IntentService worker thread and reports each stage through
 * local broadcasts: downloading, progress, downloaded, error and cancelled. A CANCEL intent is
 * handled on the main thread in onStartCommand. It matches the running job through the URI and
 * timestamp that onHandleIntent records, then flips the shared cancel flags. Every outgoing
 * broadcast first copies the extras of the request intent, so receivers can correlate replies with
 * their own keys.
 */
package com.braralio.radio;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collection;

/**
 * This {@link IntentService} asynchronously downloads the contents of any URL
 * into a file. The service is then stopped.
 *
 * All operations are reported back via broadcasts.
 */
public class FileDownloader extends IntentService {
    /**
     * Replaced for each download by downloadFile. onStartCommand and onDestroy read it from the
     * main thread to stop progress reports.
     */
    ProgressReporter downloadTask;
    LocalBroadcastManager broadcastManager;
    /**
     * These three fields are written on the worker thread and read on the main thread, or the
     * other way round, hence volatile.
     */
    private volatile String currentUri;
    private volatile long requestTimestamp;
    private volatile boolean cancelled;

    /**
     * Creates an IntentService.
     *
     */
    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * Returns the target file, which is the existing file when overwrite is off, or null on bad
     * input or I/O failure. The error broadcast has already been sent when null comes from a
     * failure.
     */
    private File downloadFile(String spec, String toPathOrDir, String accept, Collection<String> unacceptableMimeTypes, boolean overwrite, Intent forwardedExtras) {
        if (spec == null || toPathOrDir == null) return null;

        File destinationFile = new File(toPathOrDir);
        if (destinationFile.isDirectory()) {
            String filename = URLUtil.guessFileName(spec, null, null);
            if (filename == null)
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));

            destinationFile = new File(destinationFile, filename);
        }
        // Skips the download entirely, with no broadcasts, when the file exists and overwriting is
        // off.
        if (!overwrite && destinationFile.exists()) {
            return destinationFile;
        }
        final WifiManager wm = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiManager.WifiLock wifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL, "Acme-FileDownloader");
        try {
            if (wifiLock != null) {
                // With reference counting off, the single release in the finally block frees the
                // lock however acquire behaved.
                wifiLock.setReferenceCounted(false);
                try {
                    wifiLock.acquire();
                } catch (UnsupportedOperationException e) {
                    e.printStackTrace();
                }
            }
            String filePath = destinationFile.getAbsolutePath();

            Intent intent = new Intent();
            intent.setAction("com.braralio.radio.FileDownloader.broadcast.DOWNLOADING");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // Request extras go in first, so FROM_URI and TO_PATH below override any same-named
            // keys.
            if (forwardedExtras != null) intent.putExtras(forwardedExtras.getExtras());
            intent.putExtra("com.braralio.radio.extra.FROM_URI", spec);
            intent.putExtra("com.braralio.radio.extra.TO_PATH", filePath);
            broadcastManager.sendBroadcast(intent);

            downloadTask = new ProgressReporter(spec, new Intent(forwardedExtras));
            ProgressReporter task = downloadTask;
            if (spec == null)
                throw new IllegalArgumentException("spec cannot be null");
            HttpURLConnection connection = HttpDownloader.openConnection(spec, accept, null, 30000, 60000);
            if (connection != null) {
                // FileNotFoundException is an IOException, so a rejected content type ends in the
                // catch below: error broadcast and null result.
                if (unacceptableMimeTypes != null && HttpDownloader.hasUnacceptableContentType(connection, unacceptableMimeTypes))
                    throw new FileNotFoundException("Unacceptable content-type.");
                HttpDownloader.downloadToFile(connection, destinationFile, task);
            }
            return destinationFile;
        } catch (IOException e) {
            e.printStackTrace();
            sendErrorBroadcast(spec, e.getMessage(), forwardedExtras);
            return null;
        } finally {
            // Runs on success, failure or exception, so the lock is never left held after this
            // method.
            if (wifiLock != null && wifiLock.isHeld()) wifiLock.release();
        }
    }

    private void sendCancelledBroadcast(String spec, Intent forwardedExtras) {
        Intent intent = new Intent();
        intent.setAction("com.braralio.radio.FileDownloader.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (forwardedExtras != null) intent.putExtras(forwardedExtras.getExtras());
        intent.putExtra("com.braralio.radio.extra.FROM_URI", spec);
        broadcastManager.sendBroadcast(intent);
    }

    private void sendErrorBroadcast(String spec, String message, Intent forwardedExtras) {
        Intent intent = new Intent();
        intent.setAction("com.braralio.radio.FileDownloader.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (forwardedExtras != null) intent.putExtras(forwardedExtras.getExtras());
        intent.putExtra("com.braralio.radio.extra.FROM_URI", spec);
        intent.putExtra("com.braralio.radio.extra.ERROR_MESSAGE", message);
        broadcastManager.sendBroadcast(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        // Destroying the service mid-download marks both flags, so the progress reporter stops
        // broadcasting.
        if (downloadTask !=  null) downloadTask.cancelled = true;

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Cancel requests are handled in onStartCommand and carry no download job
        if (intent != null && "com.braralio.radio.FileDownloader.action.CANCEL".equals(intent.getAction())) return;
        // Gets data from the incoming Intent
        currentUri = intent.getStringExtra("com.braralio.radio.extra.FROM_URI");
        // Zero means the request carried no timestamp; onStartCommand then treats any cancel for
        // this URI as current.
        requestTimestamp = intent.getLongExtra("com.braralio.radio.extra.TIMESTAMP", 0);
        String toPath = intent.getStringExtra("com.braralio.radio.extra.TO_PATH");
        String accept = intent.getStringExtra("com.braralio.radio.extra.ACCEPT_HEADER");
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("com.braralio.radio.extra.UNACCEPTABLE_MIME_TYPES");
        // Overwriting is the default when the extra is absent.
        boolean overwrite = intent.getBooleanExtra("com.braralio.radio.extra.OVERWRITE", true);

        // Download the file
        if (currentUri == null || toPath == null) {
            sendErrorBroadcast(currentUri, getString(R.string.error_invalid_parameters), intent);
            return;
        }

        // Blocks the worker thread until the download ends, fails or is skipped.
        final File result = downloadFile(currentUri, toPath, accept, unacceptableMimeTypes, overwrite, intent);

        // Report a cancellation that happened during the download
        if (cancelled) {
            sendCancelledBroadcast(currentUri, intent);
            return;
        }
        // A null result means the error was already broadcast inside downloadFile.
        if (result != null) {
            Intent broadcast = new Intent();
            broadcast.setAction("com.braralio.radio.FileDownloader.broadcast.DOWNLOADED");
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            if (intent != null) broadcast.putExtras(intent.getExtras());
            broadcast.putExtra("com.braralio.radio.extra.FROM_URI", currentUri);
            broadcast.putExtra("com.braralio.radio.extra.TO_PATH", result.getAbsolutePath());
            broadcastManager.sendBroadcast(broadcast);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (action != null && action.equals("com.braralio.radio.FileDownloader.action.CANCEL")) {
                final String spec = intent.getStringExtra("com.braralio.radio.extra.FROM_URI");
                final long timestamp = intent.getLongExtra("com.braralio.radio.extra.TIMESTAMP", 0);
                // A cancel is stale only when both timestamps are set and the cancel is older. For
                // example, with a request at 1000, a cancel at 900 is ignored and a cancel at 1200
                // applies.
                boolean isForCurrent = (timestamp == 0) || (requestTimestamp == 0) || (timestamp >= requestTimestamp);
                // A cancel without a URI stops whatever is running. An empty URI never matches.
                if (spec == null || (spec.length() > 0 && spec.equals(currentUri) && isForCurrent)) {
                    cancelled = true;

                    if (downloadTask !=  null) downloadTask.cancelled = true;

                    sendCancelledBroadcast(currentUri, intent);

                    stopSelf();
                }
            }
        }

        // Cancel intents are still queued by the superclass and reach onHandleIntent, which
        // discards them.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Receives callbacks from HttpDownloader for one download and turns them into PROGRESS
     * broadcasts carrying the request extras.
     */
    private final class ProgressReporter implements HttpDownloader.ProgressCallback {
        boolean cancelled;
        private long totalBytes;
        private String uri;
        private Intent intent;

        ProgressReporter(String uri, Intent intent) {
            this.uri = uri;
            this.intent = intent;
        }

        @Override
        public int getBufferSize() {
            // Five percent of the total, but at least 2 MiB. A 100 MB file gives 5 MB, while a 10
            // MB file or an unknown total of 0 gives 2 MiB.
            return Math.max((int) (totalBytes * 0.05), 2 * 1024 * 1024);
        }

        @Override
        public boolean onProgress(long bytes) {
            if (!cancelled) {
                Intent broadcast = new Intent();
                broadcast.setAction("com.braralio.radio.FileDownloader.broadcast.PROGRESS");
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                if (intent != null) broadcast.putExtras(intent.getExtras());
                broadcast.putExtra("com.braralio.radio.extra.FROM_URI", uri);
                broadcast.putExtra("com.braralio.radio.extra.PROGRESS_BYTES", bytes);
                broadcast.putExtra("com.braralio.radio.extra.TOTAL_BYTES", totalBytes);
                broadcastManager.sendBroadcast(broadcast);
            }
            // Returns the cancel flag so the caller learns of a cancellation. Progress broadcasts
            // stop once the flag is set.
            return cancelled;
        }

        @Override
        public void setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }
    }
}
