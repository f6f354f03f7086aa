/*
 * Downloads one file per start request on IntentService's worker thread and builds status intents
 * for LocalBroadcastManager that carry the request's extras. onHandleIntent reads the source URL,
 * destination, accept header, rejected MIME types and overwrite flag. startDownload then resolves
 * the target file, holds a Wi-Fi lock and hands the transfer to DownloadUtils with a
 * DownloadListener. Cancel intents are intercepted in onStartCommand on the main thread, which
 * sets the shared cancelled flags on the service and the listener while the worker runs. The
 * volatile fields fromUri and timestamp describe the current download so that cancels can be
 * matched against it.
 */
package com.mivorio.dev872461.app1001551;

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

public class FileDownloader extends IntentService {
    /**
     * the key used to extract the URL from which the file should be downloaded from the Intent's
     * extra values.
     */
    public static final String EXTRA_FROM_URI = "com.mivorio.dev872461.app1001551.extra.FROM_URI";
    /**
     * the key used to extract the path (a file or a directory) to which the file should be saved
     * from the Intent's extra values.
     */
    public static final String EXTRA_TO_PATH = "com.mivorio.dev872461.app1001551.extra.TO_PATH";
    /**
     * the key used to extract the timestamp the download was requested for. Cancel intents with an
     * older timestamp than the current download are ignored.
     */
    public static final String EXTRA_TIMESTAMP = "com.mivorio.dev872461.app1001551.extra.TIMESTAMP";
    /**
     * the key used to extract the accepted MIME types information from the Intent's extra values.
     */
    public static final String EXTRA_ACCEPT_HEADER = "com.mivorio.dev872461.app1001551.extra.ACCEPT_HEADER";
    /**
     * the key used to extract the unacceptable MIME types information from the Intent's extra values.
     */
    public static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.mivorio.dev872461.app1001551.extra.UNACCEPTABLE_MIME_TYPES";
    /**
     * the key used to extract the flag used to indicate whether the download should overwrite an
     * already existing file with the same name, or the existing file be kept in that case.
     */
    public static final String EXTRA_OVERWRITE = "com.mivorio.dev872461.app1001551.extra.OVERWRITE";
    /**
     * Public intent action to cancel downloading. Without the extra FROM_URI any current download
     * is cancelled; otherwise it must match the current download and its timestamp must not be
     * older than the current one, else the intent will be ignored.
     */
    public static final String ACTION_CANCEL = "com.mivorio.dev872461.app1001551.FileDownloader.action.CANCEL";
    /**
     * Broadcast sent when the download starts. Check the extras FROM_URI and TO_PATH.
     */
    private static final String BROADCAST_DOWNLOADING = "com.mivorio.dev872461.app1001551.FileDownloader.broadcast.DOWNLOADING";
    /**
     * Broadcast sent when the download has been cancelled. Check the extra FROM_URI for the URL
     * from which downloading originated. Also contains all extras of the request Intent.
     */
    public static final String BROADCAST_CANCELLED = "com.mivorio.dev872461.app1001551.FileDownloader.broadcast.CANCELLED";
    /**
     * Broadcast sent when the download has been successfully completed.
     * Check the extras FROM_URI and TO_PATH for details about the downloaded file.
     * Also contains all extras of the request Intent.
     */
    public static final String BROADCAST_DOWNLOADED = "com.mivorio.dev872461.app1001551.FileDownloader.broadcast.DOWNLOADED";
    /**
     * Broadcast in case there was an error with the download.
     * Check the extra FROM_URI for the URL from which downloading originated, and the extra
     * ERROR_MESSAGE for the error message. Also contains all extras of the request Intent.
     */
    public static final String BROADCAST_ERROR = "com.mivorio.dev872461.app1001551.FileDownloader.broadcast.ERROR";
    /**
     * Broadcast sent to let the listener know about the progress of the current download. Check the
     * extras {@link #EXTRA_FROM_URI}, {@link #EXTRA_PROGRESS_BYTES} and
     * {@link #EXTRA_TOTAL_BYTES}. Also contains all extras of the request Intent.
     */
    public static final String BROADCAST_PROGRESS = "com.mivorio.dev872461.app1001551.FileDownloader.broadcast.PROGRESS";
    /**
     * the key used to extract the human readable error message from the Intent's extra values.
     */
    public static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev872461.app1001551.extra.ERROR_MESSAGE";
    /**
     * the key used to extract the current download progress from the Intent's extra values.
     */
    public static final String EXTRA_PROGRESS_BYTES = "com.mivorio.dev872461.app1001551.extra.PROGRESS_BYTES";
    /**
     * the key used to extract the total size of the file being downloaded from the Intent's extra values.
     */
    public static final String EXTRA_TOTAL_BYTES = "com.mivorio.dev872461.app1001551.extra.TOTAL_BYTES";

    /**
     * Set by a matching cancel or by onDestroy, and checked after the download returns; nothing in
     * this class sets it back to false.
     */
    private volatile boolean cancelled;
    /** Set once onStartCommand has sent CANCELLED for a matching cancel. */
    private volatile boolean cancelledSent;
    /**
     * Timestamp of the download being handled, or 0 when the request had none. It is volatile
     * because the worker thread writes it and onStartCommand reads it on the main thread.
     */
    private volatile long timestamp;
    /**
     * URL of the current request, written at the start of onHandleIntent and compared against the
     * URL in cancel intents.
     */
    private volatile String fromUri;
    /**
     * Listener of the running download, replaced on each startDownload call; the cancel paths set
     * its flag so that its onProgress starts returning true.
     */
    volatile DownloadListener listener;
    /**
     * Obtained in onCreate, so none of the send methods may run before the service is created.
     */
    LocalBroadcastManager broadcastManager;

    /**
     * Empty public constructor required to make FileDownloader a service.
     */
    public FileDownloader() {
        // IntentService uses this name to label its worker thread.
        super(FileDownloader.class.getSimpleName());
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Marks the download cancelled both here and in the listener, so a transfer still running
        // sees the flag through onProgress and onHandleIntent reports it as cancelled.
        cancelled = true;
        if (listener != null) {
            listener.cancelled = true;
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (action != null && action.equals(ACTION_CANCEL)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                // A missing timestamp reads as 0, and a 0 on either side turns the age check off.
                long timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0L);
                boolean expected = true;
                // Example: if the current download is stamped 200, a cancel stamped 100 sets
                // expected to false, while a cancel stamped 300 or 0 leaves it true.
                if (timestamp != 0 && this.timestamp != 0 && timestamp < this.timestamp) {
                    expected = false;
                }

                // without a URI any current download is cancelled
                if (fromUri == null || (fromUri.length() > 0 && fromUri.equals(this.fromUri) && expected)) {
                    // Reached for a null URL, or for a non-empty URL that equals the current
                    // fromUri with an acceptable timestamp; an empty URL never matches.
                    cancelled = true;
                    if (listener != null) {
                        listener.cancelled = true;
                    }
                    // The intent names the current download's URL, not the cancel's, but it
                    // carries the cancel intent's extras. The worker then sends no second one.
                    sendCancelled(this.fromUri, intent);
                    cancelledSent = true;
                    // stopSelf leads to onDestroy, which sets the same flags again.
                    stopSelf();
                }
            }
        }
        // Every intent, cancels included, is still passed to IntentService, which queues it for
        // onHandleIntent; a cancel is dropped there.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }
        // Stored in the fields before any check, so a cancel that arrives during the download can
        // match them.
        fromUri = intent.getStringExtra(EXTRA_FROM_URI);
        timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0L);

        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
        String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
        // Overwrite defaults to true when the extra is absent.
        boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);

        // A missing URL or destination ends the request with an error intent and no download;
        // fromUri in that intent may be null.
        if (fromUri == null || toPath == null) {
            sendError(fromUri, getString(R.string.error_invalid_parameters), intent);
            return;
        }

        File file = startDownload(fromUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);
        // Cancellation takes priority, so a cancelled download reports CANCELLED even when a file
        // was returned. A null file means an error intent was already built, so nothing more is
        // sent.
        if (cancelled) {
            if (!cancelledSent) {
                sendCancelled(fromUri, intent);
            }
        } else if (file != null) {
            sendDownloaded(fromUri, file.getAbsolutePath(), intent);
        }
    }

    /**
     * Resolves the target file and skips the transfer when overwrite is off and the file exists.
     * Otherwise it downloads under a Wi-Fi lock and returns the file, or returns null after an
     * IOException has been reported.
     */
    private File startDownload(String fromUri, String toPath, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite, Intent intent) {
        if (fromUri == null || toPath == null) {
            return null;
        }

        File file = new File(toPath);
        // When the destination is a directory, the file name is derived from the URL alone, with
        // no content disposition or MIME type.
        if (file.isDirectory()) {
            String filename = URLUtil.guessFileName(fromUri, null, null);
            // When no name is found, an IllegalArgumentException is thrown; the IOException
            // handler below does not catch it.
            if (filename == null) {
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            }
            file = new File(file, filename);
        }
        // With overwrite off, an existing file is returned as is, so the caller reports DOWNLOADED
        // without a DOWNLOADING intent or any transfer.
        if (!overwrite && file.exists()) {
            return file;
        }

        Context context = getApplicationContext();
        // WIFI_MODE_FULL keeps the Wi-Fi radio fully active while the download runs.
        WifiManager.WifiLock wifiLock = ((WifiManager) context.getSystemService(Context.WIFI_SERVICE))
                .createWifiLock(WifiManager.WIFI_MODE_FULL, "Sample-FileDownloader");
        try {
            if (wifiLock != null) {
                // The lock is not reference counted, so the single release in finally frees it
                // however many times it was acquired.
                wifiLock.setReferenceCounted(false);
                try {
                    // If acquiring is unsupported, the stack trace is printed and the download
                    // continues without the lock.
                    wifiLock.acquire();
                } catch (UnsupportedOperationException e) {
                    e.printStackTrace();
                }
            }

            sendDownloading(fromUri, file.getAbsolutePath(), intent);

            // Assigned before the transfer so that onStartCommand and onDestroy can reach it; the
            // copied intent supplies the extras for progress intents.
            listener = new DownloadListener(fromUri, new Intent(intent));
            DownloadUtils.downloadFile(fromUri, file, acceptHeader, unacceptableMimeTypes, listener);
            // The file is returned even after a cancel; onHandleIntent checks the cancelled flag
            // before using it.
            return file;
        } catch (IOException e) {
            e.printStackTrace();
            // The exception message becomes EXTRA_ERROR_MESSAGE and may be null.
            sendError(fromUri, e.getMessage(), intent);
            return null;
        } finally {
            if (wifiLock != null) {
                // Release runs only on a lock that is actually held, which also covers the case
                // where acquire threw.
                if (wifiLock.isHeld()) {
                    wifiLock.release();
                }
            }
        }
    }

    private void sendCancelled(String fromUri, Intent requestIntent) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_CANCELLED);
        // Every status intent carries CATEGORY_DEFAULT, so an IntentFilter meant to match it must
        // list that category.
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        // transfer all extras to the broadcast
        if (requestIntent != null) {
            // The request extras are copied first, so the fields put afterwards, such as
            // EXTRA_FROM_URI, override same-named request extras.
            intent.putExtras(requestIntent);
        }

        // add the current download URL
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        broadcastManager.sendBroadcast(intent);
    }

    private void sendDownloaded(String fromUri, String toPath, Intent requestIntent) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DOWNLOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        // transfer all extras to the broadcast
        if (requestIntent != null) {
            intent.putExtras(requestIntent.getExtras());
        }

        // add the current download URL
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        // The absolute path of the resolved file, which differs from the requested path when that
        // path was a directory.
        intent.putExtra(EXTRA_TO_PATH, toPath);
        broadcastManager.sendBroadcast(intent);
    }

    private void sendDownloading(String fromUri, String toPath, Intent requestIntent) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DOWNLOADING);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        // transfer all extras to the broadcast
        if (requestIntent != null) {
            intent.putExtras(requestIntent.getExtras());
        }

        // add the current download URL
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, toPath);
        broadcastManager.sendBroadcast(intent);
    }

    private void sendError(String fromUri, String error, Intent requestIntent) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        // transfer all extras to the broadcast
        if (requestIntent != null) {
            intent.putExtras(requestIntent.getExtras());
        }

        // add the current download URL and error message
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        // The message is put after the copied extras, so it replaces any error message the request
        // carried.
        intent.putExtra(EXTRA_ERROR_MESSAGE, error);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Listener to be notified about the progress of the file download.
     */
    final class DownloadListener implements DownloadUtils.ProgressListener {
        /** Flag used to indicate that downloading should be cancelled */
        volatile boolean cancelled;
        /** Caching the total size of the download. Set once it is known.*/
        private long totalBytes;
        /** The URI from which is being downloaded to be included in all broadcasts. */
        private String fromUri;
        /** The request intent received with all extras to be included in all broadcasts. */
        private Intent requestIntent;

        /**
         * Initialise a new listener.
         *
         * @param fromUri the URI from which the file is being downloaded, included in all
         *                broadcasts sent.
         * @param requestIntent the request Intent received with all extras to be included in all
         *                      broadcasts sent.
         */
        DownloadListener(String fromUri, Intent requestIntent) {
            this.fromUri = fromUri;
            this.requestIntent = requestIntent;
        }
        @Override
        public final int getProgressStep() {
            // Returns 5% of the total size, but at least 2097152 bytes (2 MiB). Example: a 100 MiB
            // total gives 5,242,880; a 10 MiB total gives 524,288, which is raised to 2,097,152;
            // an unknown total of 0 also gives 2,097,152. The int cast clamps a product above
            // Integer.MAX_VALUE.
            return Math.max((int) ((double) totalBytes * 0.05D), 2097152);
        }
        @Override
        public final void setTotalBytes(long totalBytes) {
            // Stays 0 until this is called, so earlier progress intents report a total of 0.
            this.totalBytes = totalBytes;
        }

        @Override
        public final boolean onProgress(long progressBytes) {
            // Once the download is cancelled, no further progress intents are built.
            if (!cancelled) {
                sendProgressBroadcast(fromUri, progressBytes, totalBytes, requestIntent);
            }
            // Returning the flag is how a cancel reaches the caller of onProgress.
            return cancelled;
        }

        /**
         * Sends a broadcast with all extras from the original request included, plus the download
         * progress and the current file being downloaded as extras.
         *
         * @param fromUri   the URI of the file being downloaded included as extra.
         * @param progressBytes   the current download progress to be added as extra.
         * @param totalBytes the total size of the file being downloaded to be added as an extra.
         * @param requestIntent the Intent of the original file download request whose
         *                      extras are to be included in the broadcast.
         */
        private void sendProgressBroadcast(String fromUri, long progressBytes, long totalBytes, Intent requestIntent) {
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PROGRESS);
            intent.addCategory(Intent.CATEGORY_DEFAULT);

            // transfer all extras to the broadcast
            if (requestIntent != null) {
                intent.putExtras(requestIntent.getExtras());
            }

            // add the current download URL
            intent.putExtra(EXTRA_FROM_URI, fromUri);

            // add the file size and progress
            intent.putExtra(EXTRA_PROGRESS_BYTES, progressBytes);
            // The total is the cached value at the time of the call, not a fresh query.
            intent.putExtra(EXTRA_TOTAL_BYTES, totalBytes);
            broadcastManager.sendBroadcast(intent);
        }
    }
}
