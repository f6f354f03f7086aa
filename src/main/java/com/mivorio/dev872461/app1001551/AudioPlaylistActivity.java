/*
 * What the Audio559154 and Audio559168 screens share. The screen's playlist manager loads its
 * playlist file, or, when there is none fresh, expands the playlist from the screen's four arrays
 * and saves it; PlaylistAdapter lists it. A tapped track's info is got first, behind dialog 3: a
 * live stream's figures through RemoteInfoTask, an asset's or remote file's metadata through
 * AssetInfoTask or StreamInfoTask. The screen's own listeners and runnables then fill the display
 * fields, start the track through AudioService and show the fields in dialog 2. Each screen gives
 * its title, arrays, playlist name, manager and those four pieces.
 */
package com.mivorio.dev872461.app1001551;

import android.app.Dialog;
import android.app.IntentService;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import java.io.IOException;
import java.util.function.Consumer;
import java.util.function.Supplier;

/**
 * Dialog 3 is the progress dialog, and preparing it is what starts the info request; dialog 2
 * shows the results and is filled only once displayInfoReady is set.
 */
abstract class AudioPlaylistActivity extends MivorioActivity implements PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {
    /**
     * Every extra sent to the manager service is this prefix plus a name such as FILENAME or
     * FILES_RES_ID.
     */
    private static final String EXTRA_PREFIX = "com.mivorio.dev872461.app1001551.PlaylistManager.extra.";
    private static final MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    private final int titleId;
    /** Files, titles, descriptions and types. */
    private final int[] trackArrays;
    /**
     * Asset folder path set on the built playlist before expansion, such as
     * "Audio559154/playlist_1".
     */
    private final String playlistName;
    private final Class<? extends IntentService> managerClass;
    /**
     * Actions and broadcasts are named by this prefix plus "action.LOAD", "action.EXPAND",
     * "broadcast.PLAYLIST_LOADED" and the like.
     */
    private final String managerPrefix;
    /**
     * The manager's current playlist: expandPlaylist replaces it before asking for expansion, and
     * the receiver reads it after each answer.
     */
    private final Supplier<Playlist> managerPlaylist;
    private final Consumer<Playlist> setManagerPlaylist;

    /**
     * Texts for dialog 2, set by onStreamInfoLoaded and cleared by resetDisplayInfo.
     */
    String displayName;
    String displayTitle;
    String displayArtist;
    String displayAlbum;
    String displayNote;
    String displayDescription;
    /**
     * onPrepareDialog fills dialog 2 only while this is true.
     */
    boolean displayInfoReady;
    /** The URL of a live stream whose server has no figures to give, so it is not asked again. */
    String lastBad7Html;

    RecyclerView recyclerView;
    Playlist playlist;
    /**
     * Non-null only while bound, from onServiceConnected until onStop; launchPlayback does nothing
     * while it is null.
     */
    AudioService audioService;
    /** The track whose info dialog 3 gets and which then plays. */
    private AudioItem infoItem;
    private AsyncTask<?, ?, ?> trackInfoTask;
    /**
     * Inflated in onCreateDialog for id 2 and filled by onPrepareDialog and showLine, which rely
     * on that creation having come first.
     */
    private View trackInfoView;
    /**
     * Built with the activity, so posted runnables run on the main thread after the current work,
     * such as showing dialog 3, is done.
     */
    private final Handler handler = new Handler();

    private final ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder is taken to be a LocalBinder whose reference yields the AudioService.
            audioService = (AudioService) ((LocalBinder<?>) binder).serviceReference.get();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Called only when the connection is lost; onStop clears the field for an ordinary
            // unbind.
            audioService = null;
        }
    };

    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // With no playlist file to load, the playlist is built from the arrays instead; the
            // filter also listens for that request's answer.
            if (intent.getAction().endsWith("PLAYLIST_NOT_LOADED")) {
                expandPlaylist();
                return;
            }
            // Loaded and expanded answers both make the manager's current playlist this screen's
            // playlist.
            playlist = managerPlaylist.get();
            // The first answer creates the adapter, with this activity as its click and
            // context-menu listener; later answers only swap the playlist in.
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(AudioPlaylistActivity.this, AudioPlaylistActivity.this,
                        AudioPlaylistActivity.this, playlist, R.layout.audio_list_row_audio559177));
            } else {
                ((PlaylistAdapter) recyclerView.getAdapter()).setPlaylist(playlist);
            }
        }
    };

    AudioPlaylistActivity(int titleId, int[] trackArrays, String playlistName, Class<? extends IntentService> managerClass,
                          String managerPrefix, Supplier<Playlist> managerPlaylist, Consumer<Playlist> setManagerPlaylist) {
        this.titleId = titleId;
        this.trackArrays = trackArrays;
        this.playlistName = playlistName;
        this.managerClass = managerClass;
        this.managerPrefix = managerPrefix;
        this.managerPlaylist = managerPlaylist;
        this.setManagerPlaylist = setManagerPlaylist;
    }

    /**
     * Hooks for the info flow; the shown subclasses return a new object bound to the item on each
     * call.
     */
    abstract RemoteInfoTask.Listener streamInfoListener(AudioItem item);

    abstract TrackInfoListener trackInfoListener(AudioItem item);

    abstract Runnable playbackRunnable(AudioItem item);

    abstract Runnable errorRunnable();

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(titleId);
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(titleId);
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        // The receiver is registered before LOAD is started, so the manager's answer cannot arrive
        // before it.
        IntentFilter filter = new IntentFilter(managerPrefix + "broadcast.PLAYLIST_LOADED");
        filter.addAction(managerPrefix + "broadcast.PLAYLIST_NOT_LOADED");
        filter.addAction(managerPrefix + "broadcast.PLAYLIST_EXPANDED");
        // Answers that carry CATEGORY_DEFAULT still match, since this category is in the filter.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);
        startService(new Intent(managerPrefix + "action.LOAD", null, this, managerClass).putExtra(EXTRA_PREFIX + "FILENAME", playlistFile()));
    }

    private String playlistFile() {
        // Named after the concrete class, such as "Audio559154_playlist.json", so each screen
        // keeps its own file.
        return getClass().getSimpleName() + "_playlist.json";
    }

    private void expandPlaylist() {
        // Seeds the manager with a playlist that has only its name set, then asks the service to
        // fill it from the four arrays and save it to this screen's file.
        Playlist.Builder builder = new Playlist.Builder(this);
        builder.name = playlistName;
        setManagerPlaylist.accept(builder.build());
        startService(new Intent(managerPrefix + "action.EXPAND", null, this, managerClass)
                .putExtra(EXTRA_PREFIX + "FILES_RES_ID", trackArrays[0]).putExtra(EXTRA_PREFIX + "TITLES_RES_ID", trackArrays[1])
                .putExtra(EXTRA_PREFIX + "DESCRIPTIONS_RES_ID", trackArrays[2]).putExtra(EXTRA_PREFIX + "TRACK_TYPES_RES_ID", trackArrays[3])
                .putExtra(EXTRA_PREFIX + "FILENAME", playlistFile()).putExtra(EXTRA_PREFIX + "SAVE_AFTER_EXPANDING", true));
    }

    @Override
    public void onStart() {
        super.onStart();
        // Bound from onStart to onStop; BIND_AUTO_CREATE creates the service if it is not running.
        bindService(new Intent(this, AudioService.class), audioConnection, BIND_AUTO_CREATE);
    }

    @Override
    public void onStop() {
        super.onStop();
        unbindService(audioConnection);
        // unbindService does not call onServiceDisconnected, so the field is cleared here.
        audioService = null;
    }

    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            // cancel(true) keeps onPostExecute from reaching the listener and may interrupt the
            // background work.
            trackInfoTask.cancel(true);
        }
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
        super.onDestroy();
    }

    @Override
    public void onItemClick(int position) {
        // Nothing happens for a null item; otherwise showing dialog 3 leads to onPrepareDialog,
        // which starts getting this item's info.
        infoItem = playlist.getItem(position);
        if (infoItem != null) {
            showDialog(3);
        }
    }

    /** The tracks of these screens have no context menu. */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int trackIndex) {
    }

    void resetDisplayInfo() {
        displayName = displayTitle = displayArtist = displayAlbum = displayNote = displayDescription = null;
        displayInfoReady = false;
    }

    void notifyDataSetChanged() {
        if (recyclerView.getAdapter() != null) {
            recyclerView.getAdapter().notifyDataSetChanged();
        }
    }

    /** Plays the track whose info was got, as the screen's playlist. */
    void launchPlayback() {
        if (audioService != null) {
            // The screen's playlist and a zero retryCount are set before each start.
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
            // The track goes by its index in the playlist, looked up from infoItem; the play
            // action string comes from the service.
            startService(new Intent(audioService.getPlayAction(), null, this, AudioService.class)
                    .putExtra(AudioService.EXTRA_TRACK_INDEX, playlist.indexOf(infoItem)));
        }
    }

    /**
     * A live stream's figures, or, when its server gave none, plays it without them if the server
     * has no page to give them (lastBad7Html names it), else fails.
     */
    void onStreamInfoLoaded(AudioItem item, StreamInfo streamInfo) {
        // The check is by identity, so only the shared empty instance means no figures. Then a URL
        // equal to lastBad7Html plays at once, and any other URL gets the error runnable.
        if (streamInfo == StreamInfo.empty()) {
            (item.fileName.equals(lastBad7Html) ? playbackRunnable(item) : errorRunnable()).run();
            return;
        }
        // Drops the progress dialog before the fields are filled and dialog 2 opens.
        removeDialog(3);
        resetDisplayInfo();
        displayName = item.title;
        displayTitle = streamInfo.getTitle();
        // Empty artist and album make showLine hide those lines.
        displayArtist = displayAlbum = "";
        String lineSep = System.getProperty("line.separator");
        // Five lines: online when status is non-zero, else offline; current and unique listeners;
        // peak; maximum; bitrate.
        displayNote = getString(streamInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSep
                + getString(R.string.metadata_current_listeners, streamInfo.currentListeners, streamInfo.uniqueListeners) + lineSep
                + getString(R.string.metadata_peak_listeners, streamInfo.peakListeners) + lineSep
                + getString(R.string.metadata_max_listeners, streamInfo.maxListeners) + lineSep
                + getString(R.string.metadata_bitrate, streamInfo.bitrate);
        displayDescription = item.description;
        // Plays infoItem, the tapped track, before dialog 2 shows.
        launchPlayback();
        displayInfoReady = true;
        notifyDataSetChanged();
        showDialog(2);
    }

    /**
     * The platform makes each dialog once per id and reuses it; removeDialog(3) in the callbacks
     * discards dialog 3, so each tap builds it anew.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        if (id == 2) {
            // Kept for onPrepareDialog; it is inflated with no parent, since the dialog holds it.
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            return new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, null).create();
        }
        if (id == 3) {
            ProgressDialog dialog = new ProgressDialog(this);
            dialog.setMessage(getString(R.string.getting_track_info));
            dialog.setIndeterminate(true);
            return dialog;
        }
        return super.onCreateDialog(id);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Until displayInfoReady is set, the view keeps whatever it showed before.
        if ((id == 2) && displayInfoReady) {
            boolean titled = (displayTitle != null) && !displayTitle.isEmpty();
            String lineSep = System.getProperty("line.separator");
            ((TextView) trackInfoView.findViewById(R.id.title_text)).setText(titled ? displayName + lineSep + lineSep + displayTitle : displayName);
            showLine(R.id.artist_heading, R.id.artist_line, R.id.artist_text, displayArtist);
            showLine(R.id.album_heading, R.id.album_line, R.id.album_text, displayAlbum);
            showLine(R.id.year_heading, R.id.year_line, R.id.year_text, null);
            showLine(R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text, displayNote);
            showLine(R.id.description_heading, R.id.description_line, R.id.description_text, displayDescription);
        } else if (id == 3) {
            // Preparation runs on every show of dialog 3, so each show starts a new request.
            getTrackInfo(infoItem);
        }
    }

    /** Shows a heading, its line and its text when there is a text, else hides them. */
    private void showLine(int headingId, int lineId, int textId, String text) {
        // Null or empty text hides all three views; setText runs anyway, so a hidden view does not
        // keep its old text.
        int visibility = ((text != null) && !text.isEmpty()) ? View.VISIBLE : View.GONE;
        trackInfoView.findViewById(headingId).setVisibility(visibility);
        trackInfoView.findViewById(lineId).setVisibility(visibility);
        TextView textView = (TextView) trackInfoView.findViewById(textId);
        textView.setText(text);
        textView.setVisibility(visibility);
    }

    /** Runs while dialog 3 is being shown; what it starts ends it (posted, once it shows). */
    private void getTrackInfo(AudioItem item) {
        if (item == null) {
            // Dialog 3 brought back with a new screen, whose task went with the old one
            handler.post(errorRunnable());
        } else if (item.type.isLiveStream() && !item.fileName.equals(lastBad7Html)) {
            // A live stream asks its server for figures unless its URL is the last one whose page
            // failed; the screen's listener gets the answer.
            trackInfoTask = new RemoteInfoTask(streamInfoListener(item)).execute(item.fileName);
        } else if (item.type.isLiveStream()) {
            // A stream whose page already failed is played without figures.
            handler.post(playbackRunnable(item));
        } else if (item.isAsset()) {
            try {
                // openFd fails on a compressed asset, and then the track plays without info; an
                // opened descriptor goes to AssetInfoTask, which closes it.
                trackInfoTask = new AssetInfoTask(trackInfoListener(item)).execute(getAssets().openFd(playlist.assetPath(item)));
            } catch (IOException e) {
                handler.post(playbackRunnable(item));
            }
        } else {
            // A remote file is handed by URL to StreamInfoTask, which reports to the screen's
            // track-info listener, as with an asset.
            trackInfoTask = new StreamInfoTask(trackInfoListener(item)).execute(item.fileName);
        }
    }
}
