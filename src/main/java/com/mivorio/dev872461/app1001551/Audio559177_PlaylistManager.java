/*
 * Runs playlist load, expand and save requests one at a time on a background worker, and reports
 * each outcome through local broadcasts. Loading or expanding stores the result in a process-wide
 * static playlist, which the expand and save requests then read, so an expand or save expects an
 * earlier load or a setCurrentPlaylist call. Every step writes its status to private shared
 * preferences, so other components can query progress with readStatus and the is* helpers without
 * binding to the service. A cancel request is handled as it arrives and sets flags that the
 * in-progress work checks afterwards.
 */
package com.mivorio.dev872461.app1001551;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio559177_PlaylistManager extends IntentService {

	public Audio559177_PlaylistManager() {
		super("Audio559177_PlaylistManager");
	}

    /**
     * Replaces the shared playlist that later EXPAND and SAVE requests will use.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return loadedPlaylist;
    }

    private LocalBroadcastManager broadcastManager;

    @Override
    public void onCreate() {
        super.onCreate();
        // The broadcast manager is created here, so every broadcast helper below depends on
        // onCreate having run first.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is left to finish; only loading or saving started under another
        // status is marked cancelled, and an expander that is pending or running is cancelled.
        if (status != PlaylistStatus.SAVING && store != null && (store.isLoading() || store.isSaving()))
            store.state = Playlist.PlaylistLoader.State.CANCELLED;
        if (expander != null && (expander.isPending() || expander.isRunning()))
            expander.cancel();
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread, before the intent is queued for onHandleIntent, so a
        // CANCEL takes effect while an earlier request is still running on the worker.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // The flag stays set for the life of this service instance, and onHandleIntent
                // checks it after loading and before expanding.
                cancelled = true;
                if (store != null)
                    store.state = Playlist.PlaylistLoader.State.CANCELLED;
                if (expander != null)
                    expander.cancel();
                stopSelf();
            }
        }
        // The CANCEL intent is still queued here, and its branch in onHandleIntent does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String playlistFilename = intent.getStringExtra(EXTRA_PLAYLIST_FILENAME);
				// When no max age is supplied, a saved playlist older than one day counts as
				// stale; a value of 0 turns the age check off.
				long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MILLISECS_IN_A_DAY);
				if (playlistFilename == null || "".equals(playlistFilename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(playlistFilename, null);
				}
				else {
					final Playlist playlist = loadPlaylist(playlistFilename, maxAgeMillisecs);
                    // Cancellation is checked before the result, so a cancel yields a
                    // CANCELLED_LOADING error broadcast even if a playlist was read.
                    if (cancelled || (store != null && store.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(playlistFilename, null);
                    }
                    else if (playlist != null) {
                        if (playlist != null) {
                            final Intent loadedIntent = new Intent();
                            loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The shared playlist is set before the broadcast, so receivers can
                            // fetch it with getCurrentPlaylist.
                            loadedPlaylist = playlist;
                            loadedIntent.putExtra(EXTRA_PLAYLIST_FILENAME, playlistFilename);
                            loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(loadedIntent);
                        }
                    }
					else {
						final Intent notLoadedIntent = new Intent();
						notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The status reported here is whatever loadPlaylist left, for example
						// STALE, NOT_FOUND or ERROR_LOADING.
						notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
						notLoadedIntent.putExtra(EXTRA_PLAYLIST_FILENAME, playlistFilename);
						broadcastManager.sendBroadcast(notLoadedIntent);
					}
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion works on whichever playlist was last loaded or set; if there is none,
				// an ERROR_EXPANDING broadcast is sent with no filename or id.
				final Playlist compactPlaylist = loadedPlaylist;
                if (compactPlaylist != null) {
                    String playlistId = compactPlaylist.id;
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_PLAYLIST_FILENAME);
                    // An empty filename turns saving off; a null filename gets through this test,
                    // but savePlaylist then rejects it with an ERROR_SAVING broadcast.
                    boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    Playlist expandedPlaylist = null;
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, compactPlaylist.id);
                        return;
                    }
                    else if (compactPlaylist != null) {
                        final Resources resources = getResources();
                        if (resources != null) {
                            expander = new Playlist.PlaylistBuilder(compactPlaylist.id, compactPlaylist.name);
                            if (expander != null) {
                                // The four parallel string arrays are read from the resource ids
                                // passed in the intent's extras.
                                final String[] files = resources.getStringArray(filesResId);
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] descriptions = resources.getStringArray(descriptionsResId);
                                final String[] trackTypes = resources.getStringArray(trackTypesResId);
                                // The builder copies metadata from the compact playlist, and only
                                // the track list comes from the resources.
                                expander.title = compactPlaylist.title;
                                expander.description = compactPlaylist.description;
                                expander.author = compactPlaylist.author;
                                expander.imageUrl = compactPlaylist.imageUrl;
                                expandedPlaylist =
                                        expander.addTracks(files, titles, descriptions, trackTypes)
                                                .build();
                            }
                        }
                    }
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        if (expandedPlaylist != null) {
                            final Intent expandedIntent = new Intent();
                            expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist replaces the compact one in the shared field
                            // before receivers are notified.
                            loadedPlaylist = expandedPlaylist;
                            expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcastManager.sendBroadcast(expandedIntent);
                        }
                        // Saving runs only after the expanded broadcast, so listeners hear about
                        // expansion first and about the save result in a separate broadcast.
                        if (saveAfterExpanding)
                            savePlaylist(expandedPlaylist, filename);
                    }
                    else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
			}
			else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_PLAYLIST_FILENAME);
				// SAVE writes whatever playlist is currently shared, which is null until a load,
				// expand or setCurrentPlaylist has happened.
				final Playlist playlist = loadedPlaylist;
				savePlaylist(playlist, filename);
			}
			else if (ACTION_CANCEL.equals(action)) {
            }
		}
	}

    /**
     * Returns the playlist only when it was read and is fresh enough; in every other case it
     * returns null, and the reason is left in status.
     */
    private Playlist loadPlaylist(String playlistFileName, long maxAgeMillisecs) {
        // The loader is kept in a field so that onDestroy and a CANCEL request can mark it
        // cancelled from the main thread.
        store = new Playlist.PlaylistLoader();
        Playlist playlist = null;
        if (store != null) {
            try {
                // The time is taken before the load starts, so the age is measured against when
                // the request began.
                final long now = System.currentTimeMillis();
                store.load(this, playlistFileName);
                if (!store.isCancelled() && !store.hasFailed()) {
                    // playlist was loaded
                    final long modifiedMillisecs = now-store.savedTime;
                    // With the default one-day limit, a playlist saved two days ago is 172,800,000
                    // ms old, which is more than 86,400,000, so it is STALE; a saved time in the
                    // future also counts as STALE.
                    if (maxAgeMillisecs > 0 && (modifiedMillisecs < 0 || modifiedMillisecs > maxAgeMillisecs)) {
                        setStatus(PlaylistStatus.STALE);
                    }
                    else {
                        playlist = store.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // The audio service gets the fresh playlist before the caller checks for
                        // cancellation.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
                else {
                    setStatus(store.isCancelled() ? PlaylistStatus.CANCELLED_LOADING : PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                // A missing file gets its own status, so a NOT_LOADED receiver can tell it apart
                // from a read error.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    private void savePlaylist(Playlist playlist, String playListFileName) {
        // A null playlist, a null filename or an empty filename skips writing and reports
        // ERROR_SAVING along with the filename.
        if (playlist != null && playListFileName != null && !"".equals(playListFileName)) {
            setStatus(PlaylistStatus.SAVING);
            // A fresh loader wraps the playlist for writing, and it replaces any loader kept from
            // an earlier load.
            store = new Playlist.PlaylistLoader(playlist);
            if (store != null) {
                try {
                    store.save(this, playListFileName);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastSaved(playListFileName);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(playListFileName, null);
                }
            }
        }
        else {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(playListFileName, null);
        }
    }

	/**
	 * These fields are volatile because the worker thread writes them while onStartCommand and
	 * onDestroy read them on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader store;
    private volatile Playlist.PlaylistBuilder expander;
    private volatile boolean cancelled;
	private void setStatus(PlaylistStatus status) {
		this.status = status;
        // Each status change is also written to preferences, which lets other components observe
        // it through readStatus.
        putStatusPreference(PREF_STATUS, status);
	}

    private void putStatusPreference(String key, PlaylistStatus status) {
        final SharedPreferences pref = getSharedPreferences(PREF_MANAGER, Context.MODE_PRIVATE);
        if (pref != null) {
            final SharedPreferences.Editor editor = pref.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so the stored status is in place before the worker
                // goes on to the next step.
                editor.commit();
            }
        }
    }

    static Intent createLoadIntent(Context context, String fileName) {
        // The intent names this service explicitly, and its max age of 0 makes loadPlaylist skip
        // the staleness check.
        final Intent intent = new Intent(ACTION_LOAD, null, context, Audio559177_PlaylistManager.class);
        intent.putExtra(EXTRA_PLAYLIST_FILENAME, fileName);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L); // not so much max age as ignore max age
        return intent;
    }

    private void broadcastSaved(String playListFileName) {
        final Intent savedIntent = new Intent();
        savedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        savedIntent.putExtra(EXTRA_PLAYLIST_FILENAME, playListFileName);
        broadcastManager.sendBroadcast(savedIntent);
    }

    private void broadcastError(String playListFileName, String playListId) {
        final Intent errorIntent = new Intent();
        errorIntent.setAction(BROADCAST_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Every error broadcast carries the current status name, and the filename or id only when
        // given, so receivers must allow for either being absent.
        errorIntent.putExtra(EXTRA_STATUS, status.name());
        if (playListFileName != null)
            errorIntent.putExtra(EXTRA_PLAYLIST_FILENAME, playListFileName);
        if (playListId != null)
            errorIntent.putExtra(EXTRA_PLAYLIST_ID, playListId);
        broadcastManager.sendBroadcast(errorIntent);
    }

    /**
     * Returns UNKNOWN when no status has been stored yet; any other stored value must be an enum
     * name written by putStatusPreference, or valueOf will throw.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences pref = context.getSharedPreferences(PREF_MANAGER, Context.MODE_PRIVATE);
        if (pref != null) {
            if (pref.contains(PREF_STATUS))
                status = PlaylistStatus.valueOf(pref.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static boolean isExpanding(ContextWrapper context) {
        // The status is read from stored preferences, not from a running instance, so the check
        // works from any component that has a context.
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Static, so the playlist outlives a single service instance and is shared with the static
     * getter and setter.
     */
    private static Playlist loadedPlaylist;

    public static String getActionPrefix() {
		// Every action and broadcast name is built from this prefix, while the extras use their
		// own fixed strings.
		return "com.mivorio.dev872461.app1001551.Audio559177.PlaylistManager.";
	}

	/**
	 * One day is 24 × 60 × 60 × 1000 = 86,400,000 ms.
	 */
	private static final long MILLISECS_IN_A_DAY = 24L*60L*60L*1000L;

    /**
     * This preferences file holds only the status under PREF_STATUS.
     */
    private static final String PREF_MANAGER = "com.mivorio.dev872461.app1001551.Audio559177.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";

	private static final String ACTION_LOAD = getActionPrefix()+"action.LOAD";
    private static final String ACTION_CANCEL = getActionPrefix()+"action.CANCEL";

	private static final String EXTRA_STATUS = "com.mivorio.dev872461.app1001551.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_FILENAME = "com.mivorio.dev872461.app1001551.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev872461.app1001551.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev872461.app1001551.PlaylistManager.extra.MAX_AGE_MILLISECS";

    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev872461.app1001551.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev872461.app1001551.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev872461.app1001551.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev872461.app1001551.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev872461.app1001551.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	private static final String ACTION_EXPAND = getActionPrefix()+"action.EXPAND";

	private static final String ACTION_SAVE = getActionPrefix()+"action.SAVE";

    /**
     * The broadcasts go out through LocalBroadcastManager, so only receivers registered in this
     * app's process get them.
     */
    private static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix()+"broadcast.PLAYLIST_LOADED";

    private static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix()+"broadcast.PLAYLIST_NOT_LOADED";

    private static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix()+"broadcast.PLAYLIST_EXPANDED";

    private static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix()+"broadcast.PLAYLIST_SAVED";

    //  general error broadcast
    private static final String BROADCAST_ERROR = getActionPrefix()+"broadcast.ERROR";

}
