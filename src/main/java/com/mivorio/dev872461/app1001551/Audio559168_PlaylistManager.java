/*
 * Runs playlist work on the service's worker thread: loading a saved playlist file, expanding the
 * current compact playlist with track arrays read from resources, and saving the current playlist
 * to a file. Requests arrive as intents handled one at a time in onHandleIntent, while a CANCEL
 * intent is also caught earlier in onStartCommand so it can flag the running loader or builder
 * before the queued work ends. Each step records its progress through setStatus, which keeps the
 * status in a field and in shared preferences so the static query helpers can read it from any
 * context. Results go out as local broadcasts carrying a filename, playlist id or status name, and
 * the loaded or expanded playlist is kept in a static field that later EXPAND and SAVE requests
 * work on.
 */
package com.mivorio.dev872461.app1001551;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio559168_PlaylistManager extends IntentService {

    /**
     * Preferences file and key under which setStatus stores the status name, so getStatus can read
     * it without a service instance.
     */
    private static final String PREFS_NAME = "com.mivorio.dev872461.app1001551.Audio559168.PlaylistManager";
    private static final String PREFS_KEY_PLAYLIST_STATUS = "STATUS";

    private static final String ACTION_PREFIX = "com.mivorio.dev872461.app1001551.Audio559168.PlaylistManager.";
    /**
     * Reply actions extend the request prefix with "broadcast.", which keeps them distinct from
     * the request actions.
     */
    private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";

    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    /**
     * Extra keys are shared by the request intents and the reply broadcasts; EXTRA_FILENAME, for
     * example, appears in both.
     */
    private static final String EXTRA_FILENAME = "com.mivorio.dev872461.app1001551.PlaylistManager.extra.FILENAME";
    /**
     * A value of zero or less turns off the age check in loadPlaylist.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev872461.app1001551.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev872461.app1001551.PlaylistManager.extra.PLAYLIST_ID";
    private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX  + "PLAYLIST_LOADED";

    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev872461.app1001551.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev872461.app1001551.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev872461.app1001551.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev872461.app1001551.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Honoured only when the filename extra is not empty.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev872461.app1001551.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX  + "PLAYLIST_EXPANDED";
    /**
     * Sent after a LOAD that produced no playlist and was not cancelled, with the status name so
     * receivers can tell a stale file from a missing or unreadable one.
     */
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX  + "PLAYLIST_NOT_LOADED";

    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX  + "PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = BROADCAST_PREFIX  + "ERROR";

    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    private static final String EXTRA_STATUS  = "com.mivorio.dev872461.app1001551.PlaylistManager.extra.STATUS";

    /**
     * Age limit of one day, used when a LOAD intent carries no max-age extra.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = DateUtils.DAY_IN_MILLIS;

    /**
     * Static, so it outlives each service instance for as long as the process lives; set by a
     * successful LOAD or EXPAND and read by EXPAND and SAVE.
     */
    private static Playlist currentPlaylist;
    /**
     * Volatile because onStartCommand and onDestroy read these on the main thread while
     * onHandleIntent writes them on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by a CANCEL intent; once set, later LOAD and EXPAND requests handled by this same
     * instance report cancellation.
     */
    private volatile boolean cancelled;
    /**
     * Holds the helper of the current load or save, and the field below the current builder, so
     * the main thread can cancel them; each load or save replaces this one.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder expander;

    private LocalBroadcastManager broadcaster;


    public Audio559168_PlaylistManager() {
        super("Audio559168_PlaylistManager");
    }

    /**
     * Lets other classes supply the playlist that EXPAND and SAVE operate on.
     */
    static void setCurrentPlaylist(Playlist playlist)  {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created before any intent is handled, since every broadcast sent below goes through it.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {

        // While saving, a running loader is left alone so the file write can finish; otherwise a
        // loader still loading or saving is stopped by setting its state to CANCELLED directly.
        if (status != PlaylistStatus.SAVING) {

            if(loader != null) {
                if (loader.isLoading() || loader.isSaving()) {
                    loader.state = Playlist.PlaylistLoader.State.CANCELLED;
                }
            }
        }

        // The builder is cancelled whatever the status, as long as it is pending or running.
        if (expander != null) {
            if (expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent != null) {
            final String action = intent.getAction();
            // Handled here, on the main thread, because onHandleIntent runs requests one after
            // another; a CANCEL queued behind a long load would only be seen once that load had
            // ended.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if(loader != null) {
                    loader.state = Playlist.PlaylistLoader.State.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        // The CANCEL intent is still passed on and queued, so it later reaches onHandleIntent,
        // where it does nothing.
        return super.onStartCommand(intent, flags, startId);
    }


    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent != null) {
            final String action = intent.getAction();

            // Load playlist
            if (ACTION_LOAD.equals(action)) {
                // Set first so isLoadingOrExpanding reports true for the whole load.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);

                // check for valid filename
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);

                } else {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // A playlist that loaded fully is still dropped if the service flag, the
                    // loader or a builder left from an earlier EXPAND reports cancellation.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }

                    else if (playlist == null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcaster.sendBroadcast(broadcastIntent);

                    } else if (playlist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
                        // The static field is updated before the broadcast so receivers calling
                        // getCurrentPlaylist see the new playlist.
                        currentPlaylist = playlist;
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcaster.sendBroadcast(broadcastIntent);
                    }
                }


            // Expand the current playlist with the track arrays from the resources
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // A local copy, so a setCurrentPlaylist call during expansion does not change the
                // playlist being expanded.
                final Playlist compactPlaylist = currentPlaylist;
                if (compactPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String playlistId = compactPlaylist.id;
                Playlist playlist = null;
                // Missing resource ids read as 0.
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descrResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null filename passes this test; if the flag is set, savePlaylist then rejects
                // it and reports ERROR_SAVING.
                final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, compactPlaylist.id);
                    return;
                } else {
                    Resources resources = getResources();
                    if (resources != null) {
                        // The builder is stored in the field before the slow work starts, so a
                        // CANCEL arriving during addTracks or build can reach it.
                        expander = new Playlist.PlaylistBuilder(compactPlaylist.id, compactPlaylist.name);
                        if (expander != null) {
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descrResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);
                            // Copies the last track, position and timing fields so playback can
                            // resume from the same place after expansion.
                            expander.lastTrackId = compactPlaylist.lastTrackId;
                            expander.lastPlayedTime = compactPlaylist.lastPlayedTime;
                            expander.lastTrackPosition = compactPlaylist.lastTrackPosition;
                            expander.checkedTime = compactPlaylist.checkedTime;
                            playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }
                // Checked before the null test so a cancelled run reports CANCELLED_EXPANDING even
                // if build returned a playlist.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
                else {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService is told about the new playlist before the broadcast goes out
                    // and before currentPlaylist is replaced.
                    AudioService.onPlaylistExpanded(playlist);
                    // broadcast the expanded playlist
                    if (playlist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
                        currentPlaylist = playlist;
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcaster.sendBroadcast(broadcastIntent);
                    }

                    // save for next time, only if requested
                    if (saveAfterExpanding) {
                        // Runs on the same worker thread straight after, so the status moves from
                        // EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                        savePlaylist(playlist, filename);
                    }
                }


            // Save playlist to local file
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // A null current playlist or a missing filename ends in ERROR_SAVING and an error
                // broadcast.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            }
            else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand()
            }
        }
    }

    /**
     * Returns the playlist only when the load succeeds and the saved copy is young enough;
     * otherwise returns null with the status giving the reason. With a one-day limit of 86,400,000
     * ms, a copy saved 2 hours earlier (age 7,200,000) is FRESH and one saved 25 hours earlier
     * (age 90,000,000) is STALE; a negative age, when savedTime is later than now, is also STALE
     * unless the limit is zero or less.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {

        Playlist playlist = null;

        // Replaces the field so a CANCEL reaches this load.
        loader = new Playlist.PlaylistLoader();
        if(loader != null) {

            try {
                // Taken before reading the file, so the read time does not count towards the age.
                long now = System.currentTimeMillis();
                loader.load(this, filename);

                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long age = now - loader.savedTime;
                    if (maxAgeMillisecs <= 0 || (age >= 0 && age <= maxAgeMillisecs)) {
                        playlist = loader.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else {
                    // Distinguishes a load stopped by cancellation from one that failed.
                    setStatus(loader.isCancelled() ? PlaylistStatus.CANCELLED_LOADING : PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Only a successful save returns early; a null playlist, a null or empty filename and an
     * IOException all fall through to ERROR_SAVING and an error broadcast carrying the filename.
     */
    private void savePlaylist(Playlist playlist, String filename) {

        if(playlist != null && filename != null && !"".equals(filename)) {
            // Set again here because the EXPAND path calls this while the status is EXPANDED, and
            // onDestroy relies on SAVING to leave the loader running.
            setStatus(PlaylistStatus.SAVING);

            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }

            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(filename);
                return;

            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }


     /**
      * The field feeds broadcastError, while the stored copy serves the static queries from other
      * components.
      */
     private void setStatus(PlaylistStatus newStatus) {

        status = newStatus;
        saveStatus(PREFS_KEY_PLAYLIST_STATUS, newStatus);

    }

    private void saveStatus(String key, PlaylistStatus newStatus) {

        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEd = prefs.edit();
            if (prefsEd != null) {
                prefsEd.putString(key, newStatus.name());
                // commit writes synchronously on the worker thread, so the stored status is
                // current before the next step runs.
                prefsEd.commit();
            }
        }
    }

     /**
      * Returns UNKNOWN when no status has been stored yet.
      */
     static PlaylistStatus getStatus(ContextWrapper cw) {

        PlaylistStatus newStatus = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = cw.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREFS_KEY_PLAYLIST_STATUS)) {
            newStatus = PlaylistStatus.valueOf(prefs.getString(PREFS_KEY_PLAYLIST_STATUS, PlaylistStatus.UNKNOWN.name()));
        }

        return newStatus;

    }


    /**
     * These helpers read the stored status, so callers need only a ContextWrapper rather than a
     * running service.
     */
    static boolean isExpanding(ContextWrapper cw) {
        return getStatus(cw) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper cw) {
        PlaylistStatus status = getStatus(cw);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper cw) {
        PlaylistStatus status = getStatus(cw);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }


    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio559168_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // An age limit of 0 turns the check off, so a saved playlist of any age loads as FRESH.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    private void broadcastSaved(String filename) {

        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(broadcastIntent);

    }

    /**
     * The status name comes from the field, so callers set the status first; the filename and
     * playlist id are added only when not null.
     */
    private void broadcastError(String filename, String playlistId) {

        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcaster.sendBroadcast(broadcastIntent);

    }

    public static String getActionPrefix() { return ACTION_PREFIX; }


}
