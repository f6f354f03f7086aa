/*
 * Runs playlist LOAD, EXPAND and SAVE requests one at a time on the IntentService worker thread.
 * Each outcome becomes an Intent, with the filename, playlist id or status as extras, that is
 * passed to a LocalBroadcastManager. A load reads a stored playlist and may reject it as stale, an
 * expand rebuilds the current playlist with tracks from string-array resources and can save the
 * result, and a save writes the current playlist. The current playlist is a static field shared
 * with callers, and every status change is also written to SharedPreferences for the static
 * readers. A CANCEL is acted on at once on the main thread by flagging the store and builder the
 * worker uses.
 */
package com.mivorio.dev872461.app1001551;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio559154_PlaylistManager extends IntentService {
    /**
     * Shared with callers in the same process through the static accessors; the worker replaces it
     * after a successful load or expand, and save and expand read it.
     */
    private static Playlist currentPlaylist;
    /**
     * These fields are volatile because onStartCommand and onDestroy touch them on the main thread
     * while onHandleIntent uses them on the worker thread.
     */
    private volatile Playlist.PlaylistLoader playlistStore;
    private volatile Playlist.PlaylistBuilder playlistBuilder;
    private volatile boolean cancelled;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private android.support.v4.content.LocalBroadcastManager broadcaster;

    /**
     * Request actions and reply broadcasts share this prefix; the extras use a separate prefix.
     */
    private static final String actionPrefix =       getActionPrefix();
    private static final String actionLoad =         actionPrefix + "action.LOAD";
    private static final String actionExpand =       actionPrefix + "action.EXPAND";
    private static final String actionSave =         actionPrefix + "action.SAVE";
    private static final String actionCancel =       actionPrefix + "action.CANCEL";

    private static final String broadcastPrefix =    actionPrefix + "broadcast.";
    private static final String actionPlaylistLoaded = broadcastPrefix + "PLAYLIST_LOADED";
    private static final String actionPlaylistNotLoaded = broadcastPrefix + "PLAYLIST_NOT_LOADED";
    private static final String actionPlaylistExpanded = broadcastPrefix + "PLAYLIST_EXPANDED";
    private static final String actionPlaylistSaved =    broadcastPrefix + "PLAYLIST_SAVED";
    private static final String actionPlaylistError =    broadcastPrefix + "ERROR";

    private static final String extraPrefix =        "com.mivorio.dev872461.app1001551.PlaylistManager.extra.";
    private static final String extraFilename =      extraPrefix + "FILENAME";
    private static final String extraFilesResId =    extraPrefix + "FILES_RES_ID";
    private static final String extraTitlesResId =   extraPrefix + "TITLES_RES_ID";
    private static final String extraDescrsResId =   extraPrefix + "DESCRIPTIONS_RES_ID";
    private static final String extraTrackTypeResId = extraPrefix + "TRACK_TYPES_RES_ID";
    private static final String extraPlaylistId =    extraPrefix + "PLAYLIST_ID";
    private static final String extraSaveAfterExpanding = extraPrefix + "SAVE_AFTER_EXPANDING";
    private static final String extraMaxPlaylistAge = extraPrefix + "MAX_AGE_MILLISECS";
    private static final String extraStatus =        extraPrefix + "STATUS";

    public Audio559154_PlaylistManager() {
        super("Audio559154_PlaylistManager");
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    /**
     * The service is no longer used and is being destroyed
     */
    @Override
    public void onDestroy() {
        // While the status is SAVING the store is left alone; otherwise a store that is loading or
        // saving is marked CANCELLED.
        if(status != PlaylistStatus.SAVING) {
            if((playlistStore != null) && (playlistStore.isLoading() || playlistStore.isSaving()))
                playlistStore.state = Playlist.PlaylistLoader.State.CANCELLED;
        }

        if((playlistBuilder != null) && (playlistBuilder.isPending() || playlistBuilder.isRunning()))
            playlistBuilder.cancel();

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Simple operations can be done in this thread.

        if(intent != null) {
            // onStartCommand runs on the main thread before the intent is queued, so a CANCEL
            // takes effect while the worker is still busy with an earlier LOAD or EXPAND instead
            // of waiting behind it.
            final String action = intent.getAction();
            if(actionCancel.equals(action) ) {
                cancelled = true;

                if(playlistStore != null)
                    playlistStore.state = Playlist.PlaylistLoader.State.CANCELLED;

                if(playlistBuilder != null)
                    playlistBuilder.cancel();

                stopSelf();
            }
        }

        // Every intent, CANCEL included, is still queued; the CANCEL copy later reaches
        // onHandleIntent and does nothing there.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * The IntentService calls this method from the default worker thread with
     * the intent that started the service. When this method returns, IntentService
     * stops the service, as appropriate.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if(intent == null)
            return;

        final String action = intent.getAction();
        if (actionLoad.equals(action) ) {
            // The status is set first so readStatus and isBusy report LOADING during the read.
            // Without the extra, the max age is 86400000 ms (24 hours).
            setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra(extraFilename);
            final long maxPlaylistAge = intent.getLongExtra(extraMaxPlaylistAge, DateUtils.DAY_IN_MILLIS);
            // A null or empty filename skips loading and reports ERROR_LOADING.
            if((filename != null) && (!"".equals(filename))) {

                Playlist playlist = loadPlaylist(filename, maxPlaylistAge);

                // Cancellation from any of the three sources is checked after the load and wins
                // over a result: a loaded playlist is dropped and an error is broadcast instead.
                if(cancelled || (playlistStore != null && playlistStore.isCancelled()) ||
                                    (playlistBuilder != null && playlistBuilder.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else {
                    if(playlist != null) {
                        if(playlist != null) {
                            final Intent bcast = new Intent();
                            bcast.setAction(actionPlaylistLoaded);
                            bcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist is replaced before sendBroadcast is called, so a
                            // receiver that calls getCurrentPlaylist gets the new one.
                            currentPlaylist = playlist;
                            bcast.putExtra(extraFilename, filename);
                            bcast.putExtra(extraPlaylistId, playlist.id);
                            broadcaster.sendBroadcast(bcast);
                        }
                    } else {
                        // A null playlist without cancellation is reported with the status
                        // loadPlaylist left, such as STALE, NOT_FOUND or ERROR_LOADING, so
                        // receivers can tell why.
                        final Intent bcast = new Intent();
                        bcast.setAction(actionPlaylistNotLoaded);
                        bcast.addCategory(Intent.CATEGORY_DEFAULT);
                        bcast.putExtra(extraStatus, status.name());
                        bcast.putExtra(extraFilename, filename);
                        broadcaster.sendBroadcast(bcast);
                    }
                }
            } else {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
            }
        } else if (actionExpand.equals(action) ) {
            // EXPAND needs currentPlaylist to be filled by an earlier LOAD or setCurrentPlaylist;
            // otherwise ERROR_EXPANDING is broadcast with no filename or id.
            setStatus(PlaylistStatus.EXPANDING);
            final Playlist playlist = currentPlaylist;
            if(playlist != null) {
                final String playlistId = playlist.id;
                Playlist expandedPlaylist = null;

                // All four resource ids default to 0 and each is read with getStringArray, so the
                // caller must supply every one.
                final int filesResId = intent.getIntExtra(extraFilesResId, 0);
                final int titlesResId = intent.getIntExtra(extraTitlesResId, 0);
                final int descrsResId = intent.getIntExtra(extraDescrsResId, 0);
                final int trackTypeResId = intent.getIntExtra(extraTrackTypeResId, 0);
                final String filename = intent.getStringExtra(extraFilename);
                // An empty filename forces the save off; a missing (null) filename does not, and
                // savePlaylist then reports ERROR_SAVING with no extras.
                final boolean saveAfterExpanding = (("".equals(filename)) ? false :
                        intent.getBooleanExtra(extraSaveAfterExpanding, false));

                if(cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;
                } else if(playlist != null) {
                    final Resources r = getResources();
                    if(r != null) {

                        // The builder is stored in the field before building, so a CANCEL or
                        // onDestroy on the main thread can cancel it mid-build; header fields are
                        // copied from the current playlist and the tracks come from the four
                        // arrays.
                        playlistBuilder = new Playlist.PlaylistBuilder(playlist.id, playlist.name);

                        if(playlistBuilder != null) {
                            final String[] files          = r.getStringArray(filesResId);
                            final String[] titles         = r.getStringArray(titlesResId);
                            final String[] descrs         = r.getStringArray(descrsResId);
                            final String[] trackTypes     = r.getStringArray(trackTypeResId);

                            playlistBuilder.title = playlist.title;
                            playlistBuilder.author = playlist.author;
                            playlistBuilder.description = playlist.description;
                            playlistBuilder.imageUrl = playlist.imageUrl;

                            final Playlist.PlaylistBuilder expandedPlaylistBuilder =
                                playlistBuilder.addTracks(files, titles, descrs, trackTypes);
                            expandedPlaylist = expandedPlaylistBuilder.build();
                        }
                    }
                }

                // A builder cancelled during the build is reported as CANCELLED_EXPANDING even if
                // build returned a playlist.
                if((playlistBuilder != null) && playlistBuilder.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else if(expandedPlaylist != null) {
                    // On success the expanded playlist becomes current and is announced before the
                    // optional save, which sends its own SAVED or error broadcast.
                    setStatus(PlaylistStatus.EXPANDED);

                    AudioService.onPlaylistExpanded(expandedPlaylist);

                    if(expandedPlaylist != null) {
                        final Intent bcast = new Intent();
                        bcast.setAction(actionPlaylistExpanded);
                        bcast.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = expandedPlaylist;
                        bcast.putExtra(extraPlaylistId, expandedPlaylist.id);
                        broadcaster.sendBroadcast(bcast);
                    }

                    if(saveAfterExpanding)
                        savePlaylist(expandedPlaylist, filename);
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
            }
        } else if (actionSave.equals(action) ) {
            setStatus(PlaylistStatus.SAVING);
            final Playlist playlist = currentPlaylist;
            final String filename = intent.getStringExtra(extraFilename);
            savePlaylist(playlist, filename);
        } else if (actionCancel.equals(action) ) {
            // Not much to do, cancellation has already happened in onStartCommand.
        }
    }

    /**
     * A new store goes into the field first so cancellation from the main thread reaches this
     * load. The time is taken before reading, so the age counts up to the moment of the request.
     */
    private Playlist loadPlaylist(String filename, long maxPlaylistAge) {
        playlistStore = new Playlist.PlaylistLoader();
        Playlist playlist = null;

        if(playlistStore != null) {
            try {
                final long currentTimeMillis = System.currentTimeMillis();

                playlistStore.load(this, filename);

                if(playlistStore.isCancelled() || playlistStore.hasFailed()) {
                    playlist = null;
                    setStatus(playlistStore.isCancelled() ? PlaylistStatus.CANCELLED_LOADING : PlaylistStatus.ERROR_LOADING);
                } else {
                    // The age check runs only for a positive max age, and createLoadIntent sends
                    // 0. Example: with a max of 86400000, a save 90000000 ms old gives STALE and
                    // null, and so does a negative age from a save time in the future.
                    if(maxPlaylistAge > 0) {
                        final long age = currentTimeMillis - playlistStore.savedTime;
                        if((age < 0) || (age > maxPlaylistAge)) {
                            setStatus(PlaylistStatus.STALE);
                            return null;
                        }
                    }

                    playlist = playlistStore.toPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);

                    AudioService.onPlaylistLoaded(playlist);
                }
            } catch (FileNotFoundException fnfe) {
                playlist = null;
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch(IOException ioe) {
                ioe.printStackTrace();
                playlist = null;
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Only a successful save returns early; a null playlist, a null or empty filename or an
     * IOException all fall through to ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if((playlist != null) && (filename != null) && (!"".equals(filename))) {
            setStatus(PlaylistStatus.SAVING);
            playlistStore = new Playlist.PlaylistLoader(playlist);

            if(playlistStore == null)
                return;

            try {
                playlistStore.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(filename);
                return;
            } catch(IOException ioe) {
                ioe.printStackTrace();
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * The status is kept both in the volatile field, which the broadcasts report, and in
     * SharedPreferences, which the static queries read.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;

        putStatus("STATUS", status);
    }

    private void putStatus(String key, PlaylistStatus status) {
        SharedPreferences sp = getSharedPreferences("com.mivorio.dev872461.app1001551.Audio559154.PlaylistManager",
                Context.MODE_PRIVATE);
        if(sp != null) {
            SharedPreferences.Editor spe = sp.edit();
            if(spe != null) {
                spe.putString(key, status.name());
                // commit writes synchronously, so the value is stored before the worker carries
                // on.
                spe.commit();
            }
        }
    }

    static PlaylistStatus readStatus(ContextWrapper cw) {
        PlaylistStatus ps = PlaylistStatus.UNKNOWN;

        SharedPreferences sp = cw.getSharedPreferences("com.mivorio.dev872461.app1001551.Audio559154.PlaylistManager",
                Context.MODE_PRIVATE);
        // With no saved STATUS key the result is UNKNOWN.
        if((sp != null) && (sp.contains("STATUS")))
            ps = PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));

        return ps;
    }

    static boolean isExpanding(ContextWrapper cw) {
        return(readStatus(cw) == PlaylistStatus.EXPANDING);
    }

    static boolean isBusy(ContextWrapper cw) {
        final PlaylistStatus status = readStatus(cw);
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    static boolean isSavingOrExpanding(ContextWrapper cw) {
        final PlaylistStatus status = readStatus(cw);
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    static Intent createLoadIntent(Context ctx, String filename) {
        final Intent intent = new Intent(actionLoad, null, ctx, Audio559154_PlaylistManager.class);
        intent.putExtra(extraFilename, filename);
        // A max age of 0 disables the staleness check.
        intent.putExtra(extraMaxPlaylistAge, 0L);
        return(intent);
    }

    private void broadcastSaved(String filename) {
        Intent bcast = new Intent();
        bcast.setAction(actionPlaylistSaved);
        bcast.addCategory(Intent.CATEGORY_DEFAULT);
        bcast.putExtra(extraFilename, filename);
        broadcaster.sendBroadcast(bcast);
    }

    /**
     * Every failure kind uses the same ERROR action; the STATUS extra names the cause, and the
     * filename and playlist id are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent bcast = new Intent();
        bcast.setAction(actionPlaylistError);
        bcast.addCategory(Intent.CATEGORY_DEFAULT);
        bcast.putExtra(extraStatus, status.name());
        if(filename != null)
            bcast.putExtra(extraFilename, filename);
        if(playlistId != null)
            bcast.putExtra(extraPlaylistId, playlistId);
        broadcaster.sendBroadcast(bcast);
    }

    public static String getActionPrefix() {
        return("com.mivorio.dev872461.app1001551.Audio559154.PlaylistManager.");
    }
}
