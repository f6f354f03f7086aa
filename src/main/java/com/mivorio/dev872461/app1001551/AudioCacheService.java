/*
 * Tracks which remote audio URIs have a local cached copy, starts and follows their downloads, and
 * saves and loads that URI-to-file map to named files, reporting each step as local broadcasts.
 * Callers bind through LocalBinder or send start intents, and the service then delegates work to
 * the FileDownloader, AudioCacheSaver, AudioCacheLoader and AudioCacheUpdater services. Four inner
 * receivers take those services' result broadcasts and update the shared state: the current
 * AudioCacheMap in `cache`, `currentFilename`, the pending URI set, the pending save and load
 * names, and the change and save timestamps. `activeCount` pairs each download that shows the
 * foreground notification with one later `removeActive` call. The last release stops foreground
 * and saves the map if it changed. A static registry keyed by filename holds maps outside any one
 * service instance.
 */
package com.mivorio.dev872461.app1001551;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Implements CacheControl by forwarding to whichever AudioCacheMap is current in `cache`. Most
 * forwarding methods fall back to "", false or an empty item once onDestroy has set `cache` to
 * null.
 */
public class AudioCacheService extends Service implements CacheControl {
    /**
     * Capacity given to every AudioCacheMap this service creates, and also returned by
     * getDefaultCapacity.
     */
    private static final int DEFAULT_CAPACITY = 1024;

    /**
     * Handles FileDownloader result broadcasts. A URI is acted on for the current map only when
     * the broadcast names the selected cache file or the current map already tracks that URI.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String audioCacheFilename = intent.getStringExtra("com.mivorio.dev872461.app1001551.extra.AUDIO_CACHE_FILENAME");
            // This compares against `currentFilename` at the time the broadcast arrives, not at
            // the time the download started. For example, a download started under "a" that
            // finishes after selectFile("b") gets false. With no file selected both names are "",
            // so downloads started in that state count as current.
            boolean isCurrentCache = (audioCacheFilename != null && audioCacheFilename.equals(currentFilename));
            if ("com.mivorio.dev872461.app1001551.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev872461.app1001551.extra.FROM_URI");
                // Re-marking the URI as pending is harmless because pendingUrls is a set, so an
                // already pending URI stays a single entry. `activeCount` is not touched here;
                // only startDownload increments it.
                if (fromUri != null && fromUri.length() > 0 && (isCurrentCache || cache.isTracked(fromUri))) {
                    String toPath = intent.getStringExtra("com.mivorio.dev872461.app1001551.extra.TO_PATH");
                    cache.setStatus(fromUri, CacheItem.Status.DOWNLOADING);
                    markPending(fromUri);
                    broadcastDownloading(fromUri, toPath);
                }
            }
            
            // DOWNLOADED does two independent things. First it updates the current map if that map
            // owns the URI. Then, if the download was started under a different cache file, it
            // forwards the result to AudioCacheUpdater so that file's map can record it. A tracked
            // URI from another file takes both paths.
            if ("com.mivorio.dev872461.app1001551.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev872461.app1001551.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrentCache || cache.isTracked(fromUri)) {
                        String toPath = intent.getStringExtra("com.mivorio.dev872461.app1001551.extra.TO_PATH");
                        // Marks the item as kept in the cache and then sets its status to
                        // DOWNLOADED. Status changes on a map carrying `cacheListener` reach
                        // onStatusChanged, which advances lastChangeTime and so marks the cache as
                        // dirty.
                        cache.setCached(fromUri, true);
                        cache.setStatus(fromUri, CacheItem.Status.DOWNLOADED);
                        // The PendingIntent given to startDownload travels in the downloader's
                        // extras and is fired here once the file exists. A PendingIntent that has
                        // been cancelled is silently skipped.
                        if (intent.getBooleanExtra("com.mivorio.dev872461.app1001551.extra.AUTOPLAY", false)) {
                            PendingIntent pendingIntent = intent.getParcelableExtra("com.mivorio.dev872461.app1001551.extra.AUTOPLAY_INTENT");
                            if (pendingIntent != null) {
                                try {
                                    pendingIntent.send();
                                } catch (PendingIntent.CanceledException ex) {
                                }
                            }
                        }
                        // This is computed before the URI is removed from pendingUrls, because
                        // isPending would return false afterwards. It decides whether this
                        // completion releases one foreground slot.
                        boolean wasPending = (isCurrentCache || isPending(fromUri));
                        // The set is put back to null when it empties, so it exists only while at
                        // least one counted download is outstanding. isPending and the removal
                        // sites all allow for null.
                        if (pendingUrls != null) {
                            pendingUrls.remove(fromUri);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                        broadcastDownloaded(fromUri, toPath);
                        // Only downloads that this service counted call removeActive. That keeps
                        // `activeCount` matched with the showForegroundNotification calls in
                        // startDownload.
                        if (wasPending) {
                            removeActive();
                        }
                    }//if ((isCurrentCache || cache.isTracked(fromUri)))
                    
                    if (!isCurrentCache) {
                        String toPath = intent.getStringExtra("com.mivorio.dev872461.app1001551.extra.TO_PATH");
                        // All three values are needed by the updater. An empty cache filename
                        // means the download was started while no cache file was selected, and
                        // nothing is forwarded in that case.
                        if (audioCacheFilename != null && !audioCacheFilename.isEmpty()
                                && fromUri != null && !fromUri.isEmpty()
                                && toPath != null && !toPath.isEmpty()) {
                            // Copies every original extra, including AUTOPLAY and AUTOPLAY_INTENT,
                            // before overriding the filename, key and path. The autoplay request
                            // therefore travels with the update request.
                            Intent updaterIntent = new Intent("com.mivorio.dev872461.app1001551.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                updaterIntent.putExtras(intent.getExtras());
                            }
                            updaterIntent.putExtra("com.mivorio.dev872461.app1001551.extra.AUDIO_CACHE_FILENAME", audioCacheFilename);
                            updaterIntent.putExtra("com.mivorio.dev872461.app1001551.extra.KEY", fromUri);
                            updaterIntent.putExtra("com.mivorio.dev872461.app1001551.extra.PATH", toPath);
                            // ContextCompat uses startForegroundService on API 26 and higher and
                            // startService below that.
                            ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                        }
                    }//if (!isCurrentCache)
                }//if (fromUri != null && fromUri.length() > 0)
            }//if DOWNLOADED

            // PROGRESS only refreshes the shared download notification. It changes no cache state.
            if ("com.mivorio.dev872461.app1001551.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev872461.app1001551.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (isCurrentCache || cache.isTracked(fromUri))) {
                    long progressBytes = intent.getLongExtra("com.mivorio.dev872461.app1001551.extra.PROGRESS_BYTES", 0);
                    long totalBytes = intent.getLongExtra("com.mivorio.dev872461.app1001551.extra.TOTAL_BYTES", 0);
                    String toPath = intent.getStringExtra("com.mivorio.dev872461.app1001551.extra.TO_PATH");
                    // Shows just the file name. For "/x/audio/abc.mp3" the last '/' is at index
                    // 10, so the name is "abc.mp3". A path with no '/' falls back to '\\', a path
                    // with no separator is shown whole, and a null path shows "".
                    String name = "";
                    if (toPath != null) {
                        int slash = toPath.lastIndexOf('/');
                        if (slash < 0) {
                            slash = toPath.lastIndexOf('\\');
                        }
                        if (slash >= 0) {
                            name = toPath.substring(slash + 1);
                        } else {
                            name = toPath;
                        }
                    }
                    // Reuses the single cached builder, so the text and progress set here stay on
                    // it for later builds. Posting under the same id that startForeground uses
                    // replaces the foreground notification in place. Missing byte extras default
                    // to 0.
                    Notification notification = getNotificationBuilder()
                            .setContentText(name)
                            .setProgress((int) totalBytes, (int) progressBytes, false)
                            .build();
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            }//if PROGRESS

            // CANCELLED records the status on the current map when that map owns the URI. It
            // releases a foreground slot only for a download this service counted, or one carrying
            // the current file name.
            if ("com.mivorio.dev872461.app1001551.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev872461.app1001551.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (isCurrentCache || cache.isTracked(fromUri))) {
                    cache.setStatus(fromUri, CacheItem.Status.CANCELLED);
                    if (isCurrentCache || isPending(fromUri)) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(fromUri);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                        removeActive();
                    }
                }
            }//if CANCELLED

            // ERROR reports the downloader's message through the one-argument
            // broadcastErrorMessage, which puts the text in the FILE extra. Without a message it
            // sends the plain error broadcast. The pending bookkeeping then mirrors CANCELLED.
            if ("com.mivorio.dev872461.app1001551.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev872461.app1001551.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (isCurrentCache || cache.isTracked(fromUri))) {
                    cache.setStatus(fromUri, CacheItem.Status.ERROR);
                    String message = intent.getStringExtra("com.mivorio.dev872461.app1001551.extra.ERROR_MESSAGE");
                    if (message != null && message.length() > 0) {
                        broadcastErrorMessage(message);
                    } else {
                        broadcastError();
                    }
                    if (isCurrentCache || isPending(fromUri)) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(fromUri);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                        removeActive();
                    }
                }
            }//if ERROR
        }//onReceive(...)
    }//class FileDownloaderReceiver

    /**
     * Handles AudioCacheSaver results. Only a broadcast whose name matches pendingSaveName is
     * accepted. Saved, cancelled and error outcomes all clear pendingSaveName so the same name can
     * be saved again, and then start any load waiting in queuedFilename.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev872461.app1001551.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String audioCacheFilename = intent.getStringExtra("com.mivorio.dev872461.app1001551.extra.FILENAME");
                if (audioCacheFilename != null && audioCacheFilename.equals(pendingSaveName)) {
                    // The save time is recorded only on success. isDirty compares it with
                    // lastChangeTime, so a cancelled or failed save leaves the cache dirty, and
                    // any change after this moment makes it dirty again.
                    lastSaveTime = System.currentTimeMillis();
                    broadcastSaved(audioCacheFilename);
                    pendingSaveName = "";
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        // The queued load starts after pendingSaveName is cleared. startLoad
                        // clears queuedFilename itself when the names match; the line after it
                        // clears it in every case.
                        startLoad(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }//if SAVED

            if ("com.mivorio.dev872461.app1001551.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String audioCacheFilename = intent.getStringExtra("com.mivorio.dev872461.app1001551.extra.FILENAME");
                if (audioCacheFilename != null && audioCacheFilename.equals(pendingSaveName)) {
                    broadcastCancelled(audioCacheFilename);
                    pendingSaveName = "";
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        startLoad(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }//if CANCELLED

            if ("com.mivorio.dev872461.app1001551.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String audioCacheFilename = intent.getStringExtra("com.mivorio.dev872461.app1001551.extra.FILENAME");
                if (audioCacheFilename != null && audioCacheFilename.equals(pendingSaveName)) {
                    broadcastError();
                    pendingSaveName = "";
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        startLoad(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }//if ERROR
        }//onReceive(...)
    }//class AudioCacheSaverReceiver

    /**
     * Handles AudioCacheLoader results for two kinds of load. Ordinary loads are for the selected
     * file. MERGE_AND_DELETE loads come from loadAndMerge: they fold another file's map into the
     * current one and then delete that file.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev872461.app1001551.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String audioCacheFilename = intent.getStringExtra("com.mivorio.dev872461.app1001551.extra.FILENAME");
                if (audioCacheFilename != null && audioCacheFilename.length() > 0) {
                    if (intent.getBooleanExtra("com.mivorio.dev872461.app1001551.extra.MERGE_AND_DELETE", false)) {
                        // A merge load of the selected file itself is ignored, so the current map
                        // is never merged into itself.
                        if (audioCacheFilename != null && audioCacheFilename.length() > 0 && !audioCacheFilename.equals(currentFilename)) {
                            // The loaded map is looked up in the static registry by its filename.
                            // If no map is registered under that name, nothing further happens and
                            // no LOADED broadcast is sent.
                            AudioCacheMap map = findMap(audioCacheFilename);
                            if (map != null) {
                                if (map != null) {
                                    map.deleteListener = deleteListener;
                                    map.statusListener = cacheListener;
                                    // The current entries are copied into the loaded map, which
                                    // then becomes `cache` and is registered under
                                    // currentFilename. The selected name therefore points at the
                                    // combined data from now on.
                                    if (map != cache && cache != null) {
                                        map.mergeFrom(cache);
                                    }
                                    cache = map;
                                    registerMap(currentFilename, cache);
                                }
                                // getFileStreamPath resolves the name inside the app's private
                                // files directory. The file is deleted in the background, and only
                                // a failure is reported, with its path.
                                File f = getFileStreamPath(audioCacheFilename);
                                String path = f.getAbsolutePath();
                                if (f.exists()) {
                                    new FileDeleteTask(new FileDeleteTask.Callback() {
                                        @Override
                                        public void onComplete(boolean success) {
                                            if (!success) {
                                                broadcastErrorMessage(getString(R.string.unable_to_delete_file, path));
                                            }
                                        }
                                    }).execute(path);
                                }
                                // The name is flagged as not found so loadAndMerge will not
                                // request it again. It is also dropped from the registry, since
                                // its data now lives under currentFilename.
                                markNotFound(AudioCacheService.this, audioCacheFilename);
                                if (audioCacheFilename != null && audioCacheFilename.length() > 0) {
                                    if (cacheMaps != null) {
                                        cacheMaps.remove(audioCacheFilename);
                                    }
                                }
                                // Advancing lastChangeTime makes the merged map dirty, so the next
                                // saveIfChanged writes it out under currentFilename.
                                lastChangeTime = System.currentTimeMillis();
                                broadcastLoaded(audioCacheFilename);
                            }
                        }
                    } else {
                        // An ordinary load is applied only if its file is still selected. If
                        // another file was selected in the meantime, pendingLoadName is just
                        // cleared so the name can be requested again.
                        if (audioCacheFilename.equals(currentFilename)) {
                            // With merge set, switchCache folds entries gathered while the load
                            // ran into the loaded map. pendingLoadName is cleared only afterwards,
                            // so if no map is registered, the startLoad call inside switchCache
                            // sees the same pending name and does not start a second load.
                            switchCache(audioCacheFilename, true);
                            if (audioCacheFilename.equals(queuedFilename)) {
                                queuedFilename = "";
                            }
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(audioCacheFilename);
                            pendingLoadName = "";
                        } else if (audioCacheFilename.equals(pendingLoadName)) {
                            pendingLoadName = "";
                        }
                    }
                }
            }//if LOADED

            // Cancellation is reported only for the load this service is waiting on.
            if ("com.mivorio.dev872461.app1001551.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String audioCacheFilename = intent.getStringExtra("com.mivorio.dev872461.app1001551.extra.FILENAME");
                if (audioCacheFilename != null && audioCacheFilename.equals(pendingLoadName)) {
                    broadcastCancelled(audioCacheFilename);
                    pendingLoadName = "";
                }
            }//if CANCELLED

            // A missing file during a merge load only records the name so loadAndMerge skips it
            // later. For an ordinary load it is reported as an error when it matches the pending
            // load.
            if ("com.mivorio.dev872461.app1001551.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String audioCacheFilename = intent.getStringExtra("com.mivorio.dev872461.app1001551.extra.FILENAME");
                if (intent.getBooleanExtra("com.mivorio.dev872461.app1001551.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, audioCacheFilename);
                } else {
                    if (audioCacheFilename != null && audioCacheFilename.equals(pendingLoadName)) {
                        broadcastError();
                        pendingLoadName = "";
                    }
                }
            }//if FILE_NOT_FOUND

            if ("com.mivorio.dev872461.app1001551.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String audioCacheFilename = intent.getStringExtra("com.mivorio.dev872461.app1001551.extra.FILENAME");
                // Errors during merge loads are not reported; only a failure of the pending
                // ordinary load is broadcast.
                if (!intent.getBooleanExtra("com.mivorio.dev872461.app1001551.extra.MERGE_AND_DELETE", false) && audioCacheFilename != null && audioCacheFilename.equals(pendingLoadName)) {
                    broadcastError();
                    pendingLoadName = "";
                }
            }//if ERROR
        }//onReceive(...)
    }//class AudioCacheLoaderReceiver

    /**
     * Handles AudioCacheUpdater results. Those requests come from DOWNLOADED broadcasts for
     * downloads started under a different cache file; KEY holds the URI and PATH holds the local
     * file.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev872461.app1001551.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev872461.app1001551.extra.KEY");
                if (uri != null && uri.length() > 0) {
                    String path = intent.getStringExtra("com.mivorio.dev872461.app1001551.extra.PATH");
                    // Autoplay is honoured on this path as well, because the updater request
                    // carried the original download extras.
                    if (intent.getBooleanExtra("com.mivorio.dev872461.app1001551.extra.AUTOPLAY", false)) {
                        PendingIntent pendingIntent = intent.getParcelableExtra("com.mivorio.dev872461.app1001551.extra.AUTOPLAY_INTENT");
                        if (pendingIntent != null) {
                            try {
                                pendingIntent.send();
                            } catch (PendingIntent.CanceledException ex) {
                            }
                        }
                    }
                    // If the current map did not track the URI, the DOWNLOADED handler left it in
                    // pendingUrls, so its foreground slot is released here. DOWNLOADED is
                    // broadcast whether or not the URI was pending.
                    if (isPending(uri)) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(uri);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                        broadcastDownloaded(uri, path);
                        removeActive();
                    } else {
                        broadcastDownloaded(uri, path);
                    }
                }
            }//if SAVED

            if ("com.mivorio.dev872461.app1001551.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev872461.app1001551.extra.KEY");
                // Cancelled and failed updates only release the foreground slot held by a pending
                // URI, and send no broadcast.
                if (uri != null && uri.length() > 0 && isPending(uri)) {
                    if (pendingUrls != null) {
                        pendingUrls.remove(uri);
                        if (pendingUrls.isEmpty()) {
                            pendingUrls = null;
                        }
                    }
                    removeActive();
                }
            }//if CANCELLED

            if ("com.mivorio.dev872461.app1001551.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev872461.app1001551.extra.KEY");
                if (uri != null && uri.length() > 0 && isPending(uri)) {
                    if (pendingUrls != null) {
                        pendingUrls.remove(uri);
                        if (pendingUrls.isEmpty()) {
                            pendingUrls = null;
                        }
                    }
                    removeActive();
                }
            }//if ERROR
        }
    }

    /**
     * Registry of maps keyed by cache filename. Being static, it survives the service instance. It
     * is created lazily as a ConcurrentHashMap, so lookups from other threads see consistent
     * entries.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * A null map removes the entry for that name. A null or empty filename is ignored, so no entry
     * ever exists under "".
     */
    public static void registerMap(String filename, AudioCacheMap pendingMap) {
        if (filename != null && filename.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if (cacheMaps != null) {
                if (pendingMap != null) {
                    cacheMaps.put(filename, pendingMap);
                } else {
                    cacheMaps.remove(filename);
                }
            }
        }
    }

    /**
     * Returns null for an empty or null name, for an unregistered name, or before anything has
     * been registered.
     */
    public static AudioCacheMap findMap(String filename) {
        AudioCacheMap map = null;
        if (filename != null && filename.length() > 0 && cacheMaps != null) {
            map = cacheMaps.get(filename);
        }
        return map;
    }

    /**
     * Attached to every map this service makes current. It turns each file deletion result into a
     * DELETED broadcast, or into an ERROR broadcast carrying the filename and a message with the
     * path.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public void onDeleteResult(String filename, String path, boolean deleted) {
            if (deleted) {
                broadcastDeleted(filename, path);
            } else {
                broadcastErrorMessage(filename, getString(R.string.unable_to_delete_file, path));
            }
        }
    };
    /**
     * Each status change advances lastChangeTime, which makes the cache dirty. It also broadcasts
     * STATUS_CHANGE with the status name and forwards the change to `listener` when one is set.
     */
    private CacheControl.StatusListener cacheListener = new CacheControl.StatusListener() {
        @Override
        public void onStatusChanged(String key, CacheItem.Status status) {
            lastChangeTime = System.currentTimeMillis();
            broadcastStatus(key, status);
            if (listener != null) {
                listener.onStatusChanged(key, status);
            }
        }
    };

    /**
     * Obtained in onCreate. Every broadcast helper and every receiver registration uses it, so
     * none of them may run before onCreate.
     */
    LocalBroadcastManager localBroadcastManager;
    private NotificationManager notificationManager;
    /**
     * Number of downloads currently holding the foreground notification. Incremented by
     * showForegroundNotification and decremented by removeActive, which keeps it from going below
     * zero.
     */
    private int activeCount;
    private NotificationCompat.Builder notificationBuilder;

    /**
     * The initial map gets only the delete listener; onCreate attaches the status listener.
     */
    private AudioCacheMap cache = new AudioCacheMap(DEFAULT_CAPACITY, deleteListener);
    /**
     * "" means no cache file is selected. Saves and loads ignore an empty name, and downloads
     * started then carry "" as their cache filename.
     */
    private String currentFilename = "";
    /**
     * Name of the ordinary load in progress, or "" when none. It stays null until onCreate
     * registers the loader receiver.
     */
    private String pendingLoadName;
    private String queuedFilename = "";
    /**
     * Wall-clock milliseconds of the last successful save of the selected file. isDirty compares
     * it with lastChangeTime.
     */
    private long lastSaveTime;
    private long lastChangeTime;

    private CacheControl.StatusListener listener;
    /**
     * URIs whose downloads this service started and still counts in activeCount. It is null
     * whenever no such download is outstanding.
     */
    private Set<String> pendingUrls;

    /**
     * Name currently being saved, or "" when none. startSaving uses it to ignore a repeated
     * request for the same name while a save is running.
     */
    private String pendingSaveName;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Sets up the broadcast manager and notification channel before registering the four
     * receivers, each only once. The pending save and load names start as "" only when their
     * receivers are registered.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only from API 26. The channel is created before any
        // notification with id "audio_cache" is built, and it is low importance, silent and hidden
        // on the lock screen.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // Replaces a missing map or the shared EMPTY map with a fresh one, so status changes have
        // a real map to land on.
        if (cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap(DEFAULT_CAPACITY, deleteListener);
        }
        cache.statusListener = cacheListener;

        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev872461.app1001551.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev872461.app1001551.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.mivorio.dev872461.app1001551.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.mivorio.dev872461.app1001551.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev872461.app1001551.FileDownloader.broadcast.ERROR");
            // A filter with CATEGORY_DEFAULT accepts broadcasts that carry that category or no
            // category at all. All broadcasts sent from this service add it.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }//if (downloaderReceiver == null)

        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev872461.app1001551.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.mivorio.dev872461.app1001551.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev872461.app1001551.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, filter);
                pendingSaveName = "";
            }
        }//if (saverReceiver == null)

        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev872461.app1001551.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.mivorio.dev872461.app1001551.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.mivorio.dev872461.app1001551.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev872461.app1001551.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, filter);
                pendingLoadName = "";
            }
        }//if (loaderReceiver == null)

        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev872461.app1001551.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.mivorio.dev872461.app1001551.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev872461.app1001551.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }//if (updaterReceiver == null)
    }

    /**
     * Each bind gets a new LocalBinder wrapping this service, for callers in the same process.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder<>(this);
    }

    /**
     * Dispatches start intents. START and SET_ITEM do nothing beyond keeping the service started.
     * START_NOT_STICKY means the system does not restart the service to redeliver intents after
     * killing it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (action.equals("com.mivorio.dev872461.app1001551.AudioCache.action.START")) {
        } else if (action.equals("com.mivorio.dev872461.app1001551.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.mivorio.dev872461.app1001551.extra.FILENAME");
            // An empty FILENAME extra falls back to the selected file. If both are empty, the save
            // is skipped because requestSave ignores empty names.
            if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
                filename = currentFilename;
            }
            // With ONLY_IF_CHANGED set, the save happens only when lastChangeTime is later than
            // lastSaveTime.
            if (!intent.getBooleanExtra("com.mivorio.dev872461.app1001551.extra.ONLY_IF_CHANGED", false) || isDirty()) {
                requestSave(filename);
            }
        } else if (action.equals("com.mivorio.dev872461.app1001551.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.mivorio.dev872461.app1001551.extra.FILENAME");
            if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
                filename = currentFilename;
            }
            // Falls back to the selected file the same way; an empty or already pending name is
            // ignored by startLoad.
            startLoad(filename);
        } else if (action.equals("com.mivorio.dev872461.app1001551.AudioCache.action.SET_ITEM")) {
        } else if (action.equals("com.mivorio.dev872461.app1001551.AudioCache.action.DOWNLOAD")) {
            // The DOWNLOAD extras map one-to-one onto startDownload's parameters.
            startDownload(intent.getStringExtra("com.mivorio.dev872461.app1001551.extra.FROM_URI"),
                    intent.getBooleanExtra("com.mivorio.dev872461.app1001551.extra.OVERWRITE", false),
                    intent.getBooleanExtra("com.mivorio.dev872461.app1001551.extra.AUTOPLAY", false),
                    intent.getParcelableExtra("com.mivorio.dev872461.app1001551.extra.AUTOPLAY_INTENT"));
        } else if (action.equals("com.mivorio.dev872461.app1001551.AudioCache.action.DELETE")) {
            deleteCache(intent.getStringExtra("com.mivorio.dev872461.app1001551.extra.FROM_URI"));
        }
        return Service.START_NOT_STICKY;
    }

    /**
     * Receivers are unregistered first so no result arrives during teardown. saveIfChanged must
     * run while `cache` is still set. Listeners are detached because the map can stay referenced
     * from the static registry after this instance is gone.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            pendingSaveName = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            pendingLoadName = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        saveIfChanged();
        if (cache != null) {
            cache.statusListener = null;
            cache.deleteListener = null;
        }
        cache = null;
        super.onDestroy();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Returning true asks the system to call onRebind when a client binds again.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * A single builder is created lazily and shared by startDownload and the PROGRESS handler. It
     * uses the channel created in onCreate and is marked ongoing so it alerts only once.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * For example, two downloads give a count of 2. The first to finish leaves 1, so the service
     * stays in the foreground. The second brings it to 0, which saves the map if it is dirty and
     * removes the notification.
     */
    private void removeActive() {
        --activeCount;
        if (activeCount <= 0) {
            activeCount = 0;
            saveIfChanged();
            stopForeground(true);
        }
    }

    /**
     * Every call adds one to activeCount, even though startForeground with the same id only
     * replaces the single notification.
     */
    private void showForegroundNotification(Notification notification) {
        ++activeCount;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Saves under the selected name only when dirty. With no file selected, startSaving ignores
     * the empty name.
     */
    private void saveIfChanged() {
        if (isDirty()) {
            startSaving(currentFilename, cache);
        }
    }

    private void requestSave(String filename) {
        startSaving(filename, cache);
    }

    /**
     * The map is registered under the filename before the saver service starts. A second request
     * for the name already being saved is dropped, while a different name replaces
     * pendingSaveName, so results for the earlier name are then ignored.
     */
    private void startSaving(String filename, AudioCacheMap map) {
        if (filename != null && filename.length() > 0 && map != null && !filename.equals(pendingSaveName)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            registerMap(filename, map);
            intent.putExtra("com.mivorio.dev872461.app1001551.extra.FILENAME", filename);
            pendingSaveName = filename;
            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * Starts AudioCacheLoader for the name and records it as the pending load. A request for the
     * name already pending is ignored, and a matching queued name is cleared.
     */
    final void startLoad(String filename) {
        if (filename != null && filename.length() > 0 && !filename.equals(pendingLoadName)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.mivorio.dev872461.app1001551.extra.FILENAME", filename);
            pendingLoadName = filename;
            startService(intent);
            if (filename.equals(queuedFilename)) {
                queuedFilename = "";
            }
        }
    }

    /**
     * Requests a background merge of another file into the selected one. It skips empty names,
     * names flagged as not found and the selected file. It leaves pendingLoadName alone, so it can
     * run alongside an ordinary load.
     */
    public final void loadAndMerge(String filename) {
        if (filename.length() > 0 && !isMarkedNotFound(this, filename) && !filename.equals(currentFilename)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.mivorio.dev872461.app1001551.extra.FILENAME", filename);
            intent.putExtra("com.mivorio.dev872461.app1001551.extra.MERGE_AND_DELETE", true);
            startService(intent);
        }
    }

    /**
     * Registers the current map under its name and then starts saving it.
     */
    private void saveCurrentMap() {
        registerMap(currentFilename, cache);
        requestSave(currentFilename);
    }

    /**
     * When a map is already registered for the name, it becomes current, and with merge set it
     * first absorbs the old map's entries. Otherwise a fresh empty map is registered and a load is
     * started to fill it. The selected name changes in both cases.
     */
    private void switchCache(String filename, boolean merge) {
        AudioCacheMap newMap = findMap(filename);
        if (newMap == null) {
            cache = new AudioCacheMap(DEFAULT_CAPACITY, deleteListener);
            cache.statusListener = cacheListener;
            registerMap(filename, cache);
            startLoad(filename);
        } else {
            newMap.deleteListener = deleteListener;
            newMap.statusListener = cacheListener;
            if (merge && cache != null && newMap != cache) {
                newMap.mergeFrom(cache);
            }
            cache = newMap;
        }
        currentFilename = filename;
    }

    /**
     * When another file is already selected, that file's map is saved first and the switch happens
     * without merging. When nothing was selected yet, the switch merges, so items tracked before
     * any selection carry over into the chosen file.
     */
    public final void selectFile(String filename) {
        if (filename.length() > 0) {
            if (cache != null) {
                if (filename.equals(currentFilename)) {
                    //requested file is already selected
                } else {
                    //given file needs to be selected, so if currently selected file is not a placeholder, it needs to be saved first
                    if (currentFilename != null && currentFilename.length() > 0) {
                        saveCurrentMap();
                        switchCache(filename, false);
                    } else {
                        switchCache(filename, true);
                    }
                }
            } else {
                switchCache(filename, false);
            }
        }//if (filename.length() > 0)
    }

    /**
     * Plain download: no overwrite, no autoplay.
     */
    public final boolean download(String uri) {
        return startDownload(uri, false, false, null);
    }

    /**
     * Returns true if the URI is already pending, is already cached with its file on disk, or a
     * download was started. Returns false with no map, an empty URI or no network.
     */
    public final boolean startDownload(String uri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        if (isPending(uri)) {
            return true;
        }
        if (cache != null && uri != null && uri.length() > 0) {
            String path;
            // A cached entry is reused only if its file still exists. Otherwise the code falls
            // through and downloads again under a newly generated name.
            if (!overwrite && cache.isCached(uri)) {
                path = cache.getFilePath(uri);
                if (new File(path).exists()) {
                    cache.setStatus(uri, CacheItem.Status.READY);
                    broadcastAlreadyCached(uri, path);
                    return true;
                }
            }
            if (NetworkUtil.isAvailable()) {
                cache.setStatus(uri, CacheItem.Status.QUEUED);
                // Makes sure the cache directory exists before the downloader writes into it.
                new File(cache.getDirectory()).mkdirs();
                // A fresh file name is stored on the item before TO_PATH reads back the full path
                // from the map.
                path = cache.generateFileName(uri);
                cache.setFileName(uri, path);
                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.mivorio.dev872461.app1001551.extra.FROM_URI", uri);
                intent.putExtra("com.mivorio.dev872461.app1001551.extra.TO_PATH", cache.getFilePath(uri));
                intent.putExtra("com.mivorio.dev872461.app1001551.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.mivorio.dev872461.app1001551.extra.AUTOPLAY", autoplay);
                // Records which cache file was selected when the download started. The downloader
                // receiver compares this with currentFilename to decide where the result belongs.
                intent.putExtra("com.mivorio.dev872461.app1001551.extra.AUDIO_CACHE_FILENAME", currentFilename);
                intent.putExtra("com.mivorio.dev872461.app1001551.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null) {
                    intent.putExtra("com.mivorio.dev872461.app1001551.extra.AUTOPLAY_INTENT", autoplayIntent);
                }
                intent.putExtra("com.mivorio.dev872461.app1001551.extra.OVERWRITE", false);
                // Responses of type text/html are listed as unacceptable, so a page served instead
                // of audio is refused.
                ArrayList<String> unacceptableMime = new ArrayList<>();
                unacceptableMime.add("text/html");
                intent.putStringArrayListExtra("com.mivorio.dev872461.app1001551.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMime);
                // Foreground is raised and the URI marked pending for every download started here.
                // Each resulting DOWNLOADED, CANCELLED or ERROR for a pending URI calls
                // removeActive once.
                showForegroundNotification(getNotificationBuilder().setContentText("").build());
                startService(intent);
                markPending(uri);
                return true;
            }
        }
        return false;
    }

    /**
     * Only a QUEUED or DOWNLOADING item is sent a cancel. The outcome arrives later as a CANCELLED
     * broadcast handled by the downloader receiver.
     */
    public final void cancelDownload(String uri) {
        if (cache != null && uri != null && uri.length() > 0) {
            CacheItem.Status status = cache.getStatus(uri);
            if (status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING) {
                Intent intent = new Intent("com.mivorio.dev872461.app1001551.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                intent.putExtra("com.mivorio.dev872461.app1001551.extra.FROM_URI", uri);
                intent.putExtra("com.mivorio.dev872461.app1001551.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("com.mivorio.dev872461.app1001551.extra.AUDIO_CACHE_FILENAME", currentFilename);
                startService(intent);
            }
        }
    }

    /**
     * Returns true as soon as a cached entry with a path is found, before the background deletion
     * finishes. A file already missing from disk clears the flags at once and sends no broadcast.
     */
    public final boolean deleteCache(final String uri) {
        if (cache != null && uri != null && uri.length() > 0 && cache.isCached(uri)) {
            final String path;
            path = cache.getFilePath(uri);
            if (path != null && path.length() > 0) {
                File f = new File(path);
                if (f.exists()) {
                    new FileDeleteTask(new FileDeleteTask.Callback() {
                        @Override
                        public void onComplete(boolean success) {
                            if (success) {
                                cache.setCached(uri, false);
                                cache.setStatus(uri, CacheItem.Status.READY);
                                broadcastDeleted(uri, path);
                            } else {
                                broadcastErrorMessage(uri, getString(R.string.unable_to_delete_file, path));
                            }
                        }
                    }).execute(path);
                } else {
                    cache.setCached(uri, false);
                    cache.setStatus(uri, CacheItem.Status.READY);
                }
            }
            return true;
        }//if (cache != null && uri != null && uri.length() > 0 && cache.isCached(uri))
        return false;
    }

    /**
     * The accessors from here on forward to the current map and return a neutral value after
     * onDestroy has cleared `cache`.
     */
    public final String getCachePath() {
        if (cache != null) {
            return cache.getDirectory();
        }
        return "";
    }

    public final CacheItem getItem(String uri) {
        if (cache != null) {
            return cache.getItem(uri);
        }
        return CacheItem.empty();
    }

    public final boolean isTracked(String uri) {
        if (cache != null) {
            return cache.isTracked(uri);
        }
        return false;
    }

    public final boolean isCached(String uri) {
        if (cache != null) {
            return cache.isCached(uri);
        }
        return false;
    }

    /**
     * Persistence is stored as the item's cached flag.
     */
    public final void setPersistent(String uri, boolean persistent) {
        if (cache != null) {
            cache.setCached(uri, persistent);
        }
    }

    public final void setSize(String uri, int size) {
        if (cache != null) {
            cache.setSize(uri, size);
        }
    }

    public final void setStatus(String uri, CacheItem.Status status) {
        if (cache != null) {
            cache.setStatus(uri, status);
        }
    }

    public final void setSizeAndStatus(String uri, int size, CacheItem.Status status) {
        if (cache != null) {
            cache.setSizeAndStatus(uri, size, status);
        }
    }

    public final String getFilePath(String uri) {
        if (cache != null) {
            return cache.getFilePath(uri);
        }
        return "";
    }

    public final String getFileName(String uri) {
        if (cache != null) {
            return cache.getFileName(uri);
        }
        return "";
    }

    /**
     * For example, a change at 1300 after a save at 1200 is dirty, while a change at 1000 is not;
     * equal times count as saved.
     */
    private boolean isDirty() {
        return (lastChangeTime > lastSaveTime);
    }

    /**
     * Creates the set lazily on first use. Callers that only read go through isPending, which
     * accepts a null set.
     */
    private Set<String> pendingUrls() {
        if (pendingUrls == null) {
            pendingUrls = new ArraySet<>();
        }
        return pendingUrls;
    }

    private void markPending(String uri) {
        pendingUrls().add(uri);
    }

    final boolean isPending(String uri) {
        return (pendingUrls != null && uri != null && pendingUrls.contains(uri));
    }

    /**
     * The broadcast helpers send in-process broadcasts with CATEGORY_DEFAULT. Listeners read
     * FROM_URI/TO_PATH for item events and FILENAME for cache-file events.
     */
    void broadcastDownloading(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev872461.app1001551.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev872461.app1001551.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev872461.app1001551.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev872461.app1001551.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev872461.app1001551.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev872461.app1001551.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastAlreadyCached(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev872461.app1001551.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev872461.app1001551.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev872461.app1001551.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev872461.app1001551.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev872461.app1001551.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev872461.app1001551.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev872461.app1001551.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev872461.app1001551.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev872461.app1001551.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String filename, String path) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev872461.app1001551.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev872461.app1001551.extra.FROM_URI", filename);
        intent.putExtra("com.mivorio.dev872461.app1001551.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * The plain error sends an empty FILE extra. The one-argument variant below puts its message
     * in FILE, and the two-argument variant puts the message in ERROR_MESSAGE and the name in
     * FILE.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev872461.app1001551.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev872461.app1001551.extra.FILE", "");
        localBroadcastManager.sendBroadcast(intent);
    }

    void broadcastErrorMessage(String message) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev872461.app1001551.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev872461.app1001551.extra.FILE", message);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastErrorMessage(String filename, String message) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev872461.app1001551.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev872461.app1001551.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.mivorio.dev872461.app1001551.extra.FILE", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * The status is sent as its enum name, so receivers can turn it back with valueOf.
     */
    void broadcastStatus(String filename, CacheItem.Status status) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev872461.app1001551.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev872461.app1001551.extra.STATUS", status.name());
        intent.putExtra("com.mivorio.dev872461.app1001551.extra.FILE", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Stores a per-name flag in the private "AudioCacheService" preferences under "notfound_" plus
     * the name. apply writes it in the background. This class only ever sets the flag.
     */
    private static void markNotFound(Context context, String file) {
        if (file != null && file.length() > 0) {
            SharedPreferences sp = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (sp != null) {
                SharedPreferences.Editor editor = sp.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + file, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Reads the same key and defaults to false for unknown or empty names.
     */
    private static boolean isMarkedNotFound(Context context, String file) {
        boolean notFound = false;
        if (file != null && file.length() > 0) {
            SharedPreferences sp = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (sp != null) {
                notFound = sp.getBoolean("notfound_" + file, false);
            }
        }
        return notFound;
    }

    /**
     * Lets other classes build maps with the same capacity as this service.
     */
    static int getDefaultCapacity() {
        return DEFAULT_CAPACITY;
    }
}
