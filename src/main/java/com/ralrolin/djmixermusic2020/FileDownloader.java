/*
 * Downloads one file per request on the IntentService worker thread and reports each stage through
 * local broadcasts. The stages are DOWNLOADING, PROGRESS, DOWNLOADED, ERROR and CANCELLED, and
 * each broadcast copies the request's extras. onHandleIntent reads the request extras and calls
 * downloadFile, which resolves the target file, holds a Wi-Fi lock and passes the work to
 * FileFetcher.download with a DownloadProgressListener. Cancel requests are handled in
 * onStartCommand on the main thread, which sets the volatile cancelled flags on the service and on
 * the current listener. The fromUri and timestamp fields record the active request so that a
 * cancel can be matched to it. onCreate must set broadcastManager before any broadcast is sent.
 */
package com.ralrolin.djmixermusic2020;

import android.app.IntentService;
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

    LocalBroadcastManager broadcastManager;
    DownloadProgressListener progressListener;
    private volatile boolean cancelled;
    private volatile String fromUri;
    private volatile long timestamp;

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * Returns the target file, or null if either argument is null or an IOException occurred. An
     * IOException has already been reported through an ERROR broadcast. Only IOException is
     * caught, so the IllegalArgumentException below and any runtime failure from FileFetcher
     * propagate to onHandleIntent.
     */
    private File downloadFile(final String fromUri, final String toPath, final String acceptHeader, final Collection<String> unacceptableMimeTypes, boolean overwrite, Intent callbackData) {
        if (fromUri == null || toPath == null) {
            return null;
        }

        File toFile = null;
        File pathFile = new File(toPath);
        // An existing directory gets the file name appended from the URI. For example, the
        // directory /sdcard/Music and a URI ending in /mix.mp3 give /sdcard/Music/mix.mp3. Any
        // other path is used as the file itself.
        if (pathFile.isDirectory()) {
            // the file name is taken from the download URI
            String filename = URLUtil.guessFileName(fromUri, null, null);
            if (filename == null) {
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            }
            toFile = new File(pathFile, filename);
        } else {
            toFile = pathFile;
        }

        // With overwrite off, an existing file is returned without any download or DOWNLOADING
        // broadcast, and the caller still reports it as DOWNLOADED.
        if (!overwrite && toFile.exists()) {
            return toFile;
        }

        File result = null;
        WifiManager.WifiLock wl = null;
        try {
            WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
            wl = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");
            if (wl != null) {
                // Without reference counting, the single release in finally frees the lock however
                // many times it was acquired.
                wl.setReferenceCounted(false);
                try {
                    // A failed acquire is only logged, and the download goes on without the lock.
                    // The isHeld check in finally then skips the release.
                    wl.acquire();
                } catch (final UnsupportedOperationException e) {
                    e.printStackTrace();
                }
            }

            final String toPathAbsolute = toFile.getAbsolutePath();

            // start download
            {
                Intent broadcast = new Intent();
                broadcast.setAction("com.ralrolin.djmixermusic2020.FileDownloader.broadcast.DOWNLOADING");
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                if (callbackData != null) {
                    // Caller extras are copied first, so the FROM_URI and TO_PATH put afterwards
                    // overwrite any caller values under the same keys.
                    broadcast.putExtras(callbackData.getExtras());
                }
                broadcast.putExtra("com.ralrolin.djmixermusic2020.extra.FROM_URI", fromUri);
                broadcast.putExtra("com.ralrolin.djmixermusic2020.extra.TO_PATH", toPathAbsolute);
                broadcastManager.sendBroadcast(broadcast);
            }

            // The listener is kept in a field so that onStartCommand and onDestroy can set its
            // cancelled flag while FileFetcher is still running. It gets its own copy of the
            // request intent for the extras it puts on PROGRESS broadcasts.
            progressListener = new DownloadProgressListener(fromUri, new Intent(callbackData));
            FileFetcher.download(fromUri, toFile, acceptHeader, unacceptableMimeTypes, progressListener);
            result = toFile;
        } catch (final IOException e) {
            e.printStackTrace();
            broadcastError(fromUri, e.getMessage(), callbackData);
        } finally {
            // The lock is released on every exit path, including exceptions that are not caught
            // here.
            if (wl != null && wl.isHeld()) {
                wl.release();
            }
        }
        return result;
    }

    private void broadcastCancelled(final String fromUri, final Intent callbackData) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.ralrolin.djmixermusic2020.FileDownloader.broadcast.CANCELLED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        if (callbackData != null) {
            broadcast.putExtras(callbackData.getExtras());
        }
        broadcast.putExtra("com.ralrolin.djmixermusic2020.extra.FROM_URI", fromUri);
        broadcastManager.sendBroadcast(broadcast);
    }

    private void broadcastError(final String fromUri, final String message, final Intent callbackData) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.ralrolin.djmixermusic2020.FileDownloader.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        if (callbackData != null) {
            broadcast.putExtras(callbackData.getExtras());
        }
        broadcast.putExtra("com.ralrolin.djmixermusic2020.extra.FROM_URI", fromUri);
        broadcast.putExtra("com.ralrolin.djmixermusic2020.extra.ERROR_MESSAGE", message);
        broadcastManager.sendBroadcast(broadcast);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Flags the running download as cancelled when the service is torn down, so the listener
        // stops broadcasting progress.
        cancelled = true;
        if (progressListener != null) {
            progressListener.cancelled = true;
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // CANCEL intents still reach this queue because onStartCommand passes every intent to
        // super, so they are dropped here.
        if ("com.ralrolin.djmixermusic2020.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            // cancellation is handled in onStartCommand
            return;
        }
        // These fields are written before the download starts so that onStartCommand can match
        // later cancel requests against this request. A missing timestamp becomes 0, which turns
        // off the timestamp check.
        fromUri = intent.getStringExtra("com.ralrolin.djmixermusic2020.extra.FROM_URI");
        timestamp = intent.getLongExtra("com.ralrolin.djmixermusic2020.extra.TIMESTAMP", 0);
        final String toPath = intent.getStringExtra("com.ralrolin.djmixermusic2020.extra.TO_PATH");
        final String acceptHeader = intent.getStringExtra("com.ralrolin.djmixermusic2020.extra.ACCEPT_HEADER");
        final ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("com.ralrolin.djmixermusic2020.extra.UNACCEPTABLE_MIME_TYPES");
        // overwrite defaults to true, so an existing file is replaced unless the request says
        // otherwise.
        final boolean overwrite = intent.getBooleanExtra("com.ralrolin.djmixermusic2020.extra.OVERWRITE", true);

        if (fromUri == null || toPath == null) {
            broadcastError(fromUri, getString(R.string.error_invalid_parameters), intent);
            return;
        }

        final File toFile = downloadFile(fromUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);
        // The cancelled flag is checked before success, so a cancelled request reports CANCELLED
        // even when downloadFile returned a file.
        if (cancelled) {
            broadcastCancelled(fromUri, intent);
            return;
        }
        // A null result here means downloadFile has already broadcast an ERROR, because both
        // arguments were checked non-null above.
        if (toFile != null) {
            String toPathAbsolute = toFile.getAbsolutePath();
            Intent broadcast = new Intent();
            broadcast.setAction("com.ralrolin.djmixermusic2020.FileDownloader.broadcast.DOWNLOADED");
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            if (intent != null) {
                broadcast.putExtras(intent.getExtras());
            }
            broadcast.putExtra("com.ralrolin.djmixermusic2020.extra.FROM_URI", fromUri);
            broadcast.putExtra("com.ralrolin.djmixermusic2020.extra.TO_PATH", toPathAbsolute);
            broadcastManager.sendBroadcast(broadcast);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (action != null) {
                if (action.equals("com.ralrolin.djmixermusic2020.FileDownloader.action.CANCEL")) {
                    String fromUri = intent.getStringExtra("com.ralrolin.djmixermusic2020.extra.FROM_URI");
                    long timestamp = intent.getLongExtra("com.ralrolin.djmixermusic2020.extra.TIMESTAMP", 0);
                    // The match passes when either stamp is 0 or when the cancel's stamp is not
                    // older than the active request's. For example, a cancel stamped 900 is
                    // ignored while the current request carries 1000.
                    boolean timestampCheck = timestamp == 0 || this.timestamp == 0 || timestamp >= this.timestamp;
                    // A null FROM_URI cancels whatever is running. An empty string never matches,
                    // and any other value must equal the active URI and pass the timestamp check.
                    if (fromUri == null || (fromUri.length() > 0 && fromUri.equals(this.fromUri) && timestampCheck)) {
                        cancelled = true;
                        if (progressListener != null) {
                            progressListener.cancelled = true;
                        }
                        // The broadcast carries the active request's URI, not the one from the
                        // cancel intent.
                        broadcastCancelled(this.fromUri, intent);
                        stopSelf();
                    }
                }
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    final class DownloadProgressListener implements FileFetcher.ProgressCallback {


        /**
         * Stays 0 until FileFetcher calls setTotalBytes, so early PROGRESS broadcasts can report a
         * total of 0.
         */
        private long totalBytes;
        private String fromUri;
        private Intent sourceIntent;
        volatile boolean cancelled;

        DownloadProgressListener(final String fromUri, final Intent sourceIntent) {
            this.fromUri = fromUri;
            this.sourceIntent = sourceIntent;
        }

        @Override
        public final boolean onProgress(final long progressBytes) {
            if (!cancelled) {
                Intent broadcast = new Intent();
                broadcast.setAction("com.ralrolin.djmixermusic2020.FileDownloader.broadcast.PROGRESS");
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                if (sourceIntent != null) {
                    broadcast.putExtras(sourceIntent.getExtras());
                }
                broadcast.putExtra("com.ralrolin.djmixermusic2020.extra.FROM_URI", fromUri);
                broadcast.putExtra("com.ralrolin.djmixermusic2020.extra.PROGRESS_BYTES", progressBytes);
                broadcast.putExtra("com.ralrolin.djmixermusic2020.extra.TOTAL_BYTES", totalBytes);
                broadcastManager.sendBroadcast(broadcast);
            }
            // The cancel flag is returned to FileFetcher as the result of each progress report.
            return cancelled;
        }

        // bytes between progress reports: 5% of the total, at least 2 MiB
        @Override
        public final int getProgressIntervalBytes() {
            // A total of 100 MiB (104857600) gives 5242880 bytes, which is 5 MiB. A total of 10
            // MiB gives 524288, so the 2097152-byte floor applies.
            return Math.max((int) (totalBytes * 0.05), 2097152);
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }
    }
}
