/*
 * Runs an audio playlist screen: a RecyclerView of tracks plus transport controls, backed by a
 * bound AudioService for playback and a bound AudioCacheService for downloads and cache state. The
 * playlist is either built directly from resource arrays or, when expandable, loaded or expanded
 * by Audio559177_PlaylistManager; the result comes back through a local broadcast, and
 * PlaylistManagerReceiver then adopts the manager's current playlist. Playback state flows back
 * through AudioServiceReceiver broadcasts and through a once-a-second progress poller. The
 * playlist field, the audioService reference and the shuffle and repeat modes stored in
 * SharedPreferences are shared by nearly every method. onStart binds both services and registers
 * three receivers, and onStop saves, cancels, unbinds and unregisters, so the two methods must
 * stay paired.
 */
package com.mivorio.dev872461.app1001551;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.mivorio.dev872461.app1001551.AudioService.PlaybackState;
import com.mivorio.dev872461.app1001551.Playlist.AdvanceReason;
import com.mivorio.dev872461.app1001551.Playlist.LoadMode;
import com.mivorio.dev872461.app1001551.Playlist.PlaylistMode;
import com.mivorio.dev872461.app1001551.Playlist.RepeatMode;

import java.io.File;
import java.io.IOException;

/**
 * Acts as the click listener for the transport buttons and as both item-click and context-menu
 * listener for the PlaylistAdapter rows; all three routes end in playTrack, the service intents or
 * the cache calls below.
 */
public class Audio559177 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean defaultFlag = true;
    /**
     * Static, so one checker is shared by every instance of this activity; isParentReachable asks
     * it about the "material" parent.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    /**
     * Index passed to AppNames; -1 means not yet resolved, and onCreate replaces it with the
     * default index. The share actions use it as fallback text when no track can be described.
     */
    int appNameIndex = -1;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private Playlist playlist;
    /**
     * True when the resource arrays need expansion by the playlist manager rather than a direct
     * build. It survives recreation through the saved state and gates the save in onStop and the
     * reload in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * When true, track 0 starts once both a playlist and a connected service exist, in either
     * onServiceConnected or refreshPlaylistAdapter; it is cleared after use.
     */
    private boolean playFirstPending;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, or -1 for none. Whichever of
     * onServiceConnected or refreshPlaylistAdapter first sees both a playlist and a service
     * consumes it and resets it to -1.
     */
    private int autoPlayTrack = -1;
    private int toolbarColor;
    /**
     * Default ARGB text and icon colours, used until applyTheme resolves them from the toolbar
     * theme or a palette swatch.
     */
    private int textColor = 0xDFFFFFFF;
    private int iconColor = 0xDFFFFFFF;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Last text given to setTrackTitle. It is saved across recreation, and several paths compare
     * it with the R.string.no_track text to decide whether the title may be overwritten.
     */
    private String statusText;
    private TextView trackTitleView;
    private SeekBar seekBar;
    private TextView timeCurrent;
    private TextView timeTotal;
    /**
     * Non-null receiver fields mean the receiver is currently registered; onStart creates and
     * registers them and onStop unregisters and nulls them.
     */
    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioService audioService;
    /**
     * serviceBound becomes true only in onServiceConnected. bindPending covers the gap between
     * bindService and that callback, so onStart does not bind twice and onStop still unbinds a
     * binding that never connected.
     */
    private boolean serviceBound = false;
    private boolean bindPending = false;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private ServiceConnection audioConnection = new ServiceConnection() {
        /**
         * Called when a connection is made to the service, passing an IBinder that
         * has a reference to the Service.
         */
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // The service is reached through the LocalBinder's reference. Every use below checks
            // audioService for null before touching it.
            LocalBinder binder = (LocalBinder)iBinder;
            audioService = (AudioService)binder.serviceReference.get();
            serviceBound = true;
            // Refreshes the controls first, so the seek bar, title and buttons reflect the service
            // before the playlist reconciliation below.
            updateNowPlayingUi();
            // Start blinking the timer if the service is paused on this playlist
            if ((audioService != null) && (isPlayingThisPlaylist())) {
                PlaybackState state = audioService.getState();
                if (state == PlaybackState.Paused) {
                    if (blinkTimer != null) {
                        blinkTimer.start();
                    }
                }
            }
            // Reconciles the two playlists. If the service holds a non-empty playlist that
            // isSameAs ours, the activity adopts the service's instance, so both share one object
            // and its current index. If the service holds none or an empty one, ours is pushed to
            // it. A different non-empty service playlist is left alone.
            if ((playlist != null) && (audioService != null)) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if ((servicePlaylist != null) && (servicePlaylist.size() != 0)) {
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.retryCount = 0;
                        audioService.setCacheMode(false);
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setCacheMode(false);
                }
                // Auto-play runs only after reconciliation, so playTrack sets the index on the
                // playlist the service actually holds. An explicit autoPlayTrack wins over
                // playFirstPending, and both are cleared so a later reconnect does not restart
                // playback.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    playFirstPending = false;
                } else if (playFirstPending) {
                    playTrack(0);
                    playFirstPending = false;
                }
            }
            // Icons are refreshed after connecting because the fallback chain in
            // shuffleModeOrDefault and repeatModeOrDefault can now consult the service.
            updateShuffleIcon(shuffleModeOrDefault());
            updateRepeatIcon(repeatModeOrDefault());
        }

        /**
         * Called when a connection to the Service has been lost.
         */
        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            // Only the flag is cleared; the audioService reference stays until onDestroy nulls it,
            // so later calls still reach the old object.
            serviceBound = false;
        }
    };
    private AudioCacheService cacheService;
    private boolean cacheBound;
    private CacheControl cacheControl;
    /**
     * On connect the cache service first selects its shared cache file, then merges this
     * activity's own cache file, in that order, and a fresh CacheSyncTask then reconciles cache
     * entries with the current playlist in the background.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        /**
         * Called when a connection is made to the service, passing an IBinder that
         * has a reference to the Service.
         */
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            LocalBinder binder = (LocalBinder)iBinder;
            cacheService = (AudioCacheService)binder.serviceReference.get();
            cacheBound = true;
            cacheService.selectFile("audio_cache.dat");
            cacheService.loadAndMerge("Audio559177_cache.dat");
            cacheSyncTask = new CacheSyncTask();
            // The task reads playlist and service fields through this reference, so it must be set
            // before execute starts doInBackground.
            cacheSyncTask.activity = Audio559177.this;
            cacheSyncTask.execute();
        }

        /**
         * Called when a connection to the Service has been lost.
         */
        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            // Losing the connection drops the bound flag and cacheControl, while cacheService
            // itself keeps its last value.
            cacheBound = false;
            cacheControl = null;
        }
    };
    /**
     * The toolbar refresh item while the menu has one, otherwise null. beginRefresh and endRefresh
     * swap its action view between a spinner and nothing.
     */
    private MenuItem refreshItem;
    /**
     * Records a refresh that began before the options menu existed. onCreateOptionsMenu starts the
     * spinner when it finds this true, and it is saved across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Keeps the refresh item in the options menu; set for expandable playlists only.
     */
    private boolean needRefreshAction;
    /**
     * Feature switches for context-menu and options-menu entries. All start true and nothing in
     * this class assigns them again.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareContextEnabled = true;
    private boolean shareOptionEnabled = true;
    /**
     * Each tick flips the current-time label between visible and invisible. blinkOn starts false,
     * so the first tick hides the label; stopBlink forces the label visible again without
     * resetting blinkOn.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (timeCurrent != null) {
                if (blinkOn) {
                    timeCurrent.setVisibility(View.VISIBLE);
                } else {
                    timeCurrent.setVisibility(View.INVISIBLE);
                }
                blinkOn = !blinkOn;
            }
        }
    });
    private boolean blinkOn = false;
    /**
     * Created with the activity on the main thread; info-task callbacks post through it so dialog
     * and view work happens there.
     */
    private final Handler handler = new Handler();
    /**
     * Polls the service and reschedules itself on the seek bar every 1000 ms only while isPlaying
     * is true, so polling stops by itself on pause or stop. A position of -1 resets the label to
     * 0:00; the SeekBar clamps the -1 progress to its minimum.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        // Playing -- update the progress and time views
                        seekBar.setProgress(position);
                        setTimeCurrent(TimeFormat.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setTimeCurrent("0:00");
                    }
                    boolean playing = audioService.isPlaying();
                    if (playing) {
                        seekBar.postDelayed(this, 1000L);
                    }
                }
            }
        }
    };
    private int rotation = -1;
    /**
     * Text for the track info dialog (id 2). fillTrackInfo sets these fields, onPrepareDialog
     * reads them, and they are saved and restored across recreation together with the scroll
     * offset.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;
    private View trackInfoView;
    boolean showingTrackInfo;
    /**
     * The item whose info is being fetched. It is non-null while the progress dialog (id 3) drives
     * a lookup, and it is saved as a Parcelable so a recreated activity knows a lookup was in
     * progress.
     */
    AudioItem gettingTrackInfo;
    TrackInfoTask trackInfoTask;
    /**
     * Compared by isNewHtml with an item's file name; when they are equal, a live stream's remote
     * lookup is skipped and empty info is shown instead. Volatile, so reads see writes made from
     * other threads.
     */
    volatile String lastBad7Html;
    private CacheSyncTask cacheSyncTask;

    /**
     * Carry a ringtone, notification or alarm request (types 1, 2 and 3) through the rationale
     * dialog, the permission callback and the write-settings screen; -1 means nothing is pending.
     */
    private int pendingPermissionType = -1;
    private int pendingPermissionTrack = -1;

    /**
     * Set true when a configuration-change instance is retained and reset to false in onPause.
     */
    private boolean retainingConfig;
    /**
     * True only when both objects exist and the service's playlist isSameAs ours. Most controls
     * use this test to choose between commanding the service and acting on the local playlist
     * alone.
     */
    private boolean isPlayingThisPlaylist() {
        if ((audioService != null) && (playlist != null) && (playlist.isSameAs(audioService.getPlaylist()))) {
            return true;
        }
        return false;
    }

    /**
     * A missing TelephonyManager counts as having a radio; only an explicit PHONE_TYPE_NONE
     * returns false, which hides the ringtone entry and blocks setting a ringtone.
     */
    private boolean hasPhoneRadio() {
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return ((telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
    }

    @Override
    protected boolean isParentReachable() {
        return Audio559177.parentChecker.isReachable(this, "material");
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
    protected void onUserLeaveHint() {
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio559177_activity_title);
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Sets up the controls and list, restores saved dialog and refresh state, reads auto-play from
     * the intent, and then starts or awaits the playlist before theming the controls.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio559177_activity_title);
        // Inflates the music controls into the stub. NO_ID as inflated id keeps whatever id the
        // inflated layout root declares.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View root = stub.inflate();
            if (root == null) {
                stub.setVisibility(View.GONE);
            }
        }
        // Play and pause are cached in fields because setPlayPauseVisible toggles them often; the
        // other buttons are only wired to this listener.
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton button = (ImageButton)findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton)findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton)findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // use a linear layout manager
        recyclerView.setHasFixedSize(true);
        // A vertical LinearLayoutManager kept in a field so saveListState and restoreListIndex can
        // read and set the scroll position.
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (appNameIndex == -1) {
            appNameIndex = AppNames.getDefaultIndex(this);
        }
        // True when the recreated activity was showing track info or had a lookup running. It
        // forces a playlist load with a maximum age of 0 instead of one day.
        boolean trackInfoPending;
        if (savedInstanceState != null) {
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            lastBad7Html = savedInstanceState.getString("LastBad7Html");
            gettingTrackInfo = savedInstanceState.getParcelable("GettingTrackInfo");
            if (gettingTrackInfo != null) {
                trackInfoPending = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Restores the title text right away, before any service connects, so a rotation does
            // not flash the empty title.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }
        Intent intent = getIntent();
        if (intent != null) {
            // Index of the track to start automatically; -1 when the extra is absent.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        playFirstPending = false;
        // If the playlist manager is idle, an expandable playlist is requested from the cached
        // JSON and a fixed one is built synchronously from resources. If the manager is already
        // loading or expanding, the result comes later through PlaylistManagerReceiver, and only
        // the spinner is started here.
        if (!Audio559177_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio559177_track_types, R.array.Audio559177_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                long maxAgeMillis = DateUtils.DAY_IN_MILLIS;
                if (showingTrackInfo || trackInfoPending) {
                    maxAgeMillis = 0;
                }
                loadPlaylist(maxAgeMillis);
            } else {
                Playlist.Builder builder = new Playlist.Builder(this);
                // Same name as expandPlaylist gives its builder, with modes taken from saved
                // preferences and AUTOMATIC load mode.
                builder.name = "Audio559177/playlist_2";
                Playlist.Builder resourceBuilder = builder.fromResources(this, R.array.Audio559177_track_files, R.array.Audio559177_track_titles, R.array.Audio559177_track_descriptions, R.array.Audio559177_track_types);
                resourceBuilder.loadMode = LoadMode.AUTOMATIC;
                resourceBuilder.shuffleMode = shuffleModeOrDefault();
                resourceBuilder.repeatMode = repeatModeOrDefault();
                resourceBuilder.className = getClass().getName();
                playlist = resourceBuilder.build();
                refreshPlaylistAdapter();
            }
        } else {
            // On a fresh start during a manager run, expandability is recomputed; after recreation
            // the restored values are kept.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio559177_track_types, R.array.Audio559177_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio559177_PlaylistManager.isExpanding(this)) {
                beginRefresh();
            }
        }
        // Hardware volume keys then adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }
        // -1 tells applyTheme to derive colours from the toolbar theme attribute.
        applyTheme(-1);
    }

    /**
     * -1 means resolve the text colour from the R.attr.toolbar_theme style; any other value is
     * used directly. Since -1 is also opaque white (0xFFFFFFFF), that colour is treated as the
     * sentinel. Play, pause, previous, next and both time labels take textColor; shuffle and
     * repeat take iconColor, which ThemeUtils derives from textColor when the theme attribute
     * resolves.
     */
    private void applyTheme(int themeColor) {
        if (themeColor == -1) {
            int styleId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (styleId != 0) {
                textColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, styleId));
            }
        } else {
            textColor = themeColor;
        }
        iconColor = textColor;
        int styleId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (styleId != 0) {
            iconColor = ThemeUtils.getIconColor(ThemeUtils.getThemedContext(this, styleId), textColor);
        }
        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = (ImageView)findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackText = (TextView)findViewById(R.id.track_title);
        if (trackText != null) {
            trackText.setTextColor(textColor);
        }
        TextView timeText = (TextView)findViewById(R.id.time_current);
        if (timeText != null) {
            timeText.setTextColor(textColor);
        }
        ImageView prevButton = (ImageView) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextButton = (ImageView) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleIcon = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null) {
            shuffleIcon.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatIcon = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            repeatIcon.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView timeTotal = (TextView)findViewById(R.id.time_total);
        if (timeTotal != null) {
            timeTotal.setTextColor(textColor);
        }
    }

    /**
     * A swatch of -1 means none was found: the controls' background is kept and only the text and
     * icon colours are reapplied.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int themeColor) {
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyTheme(themeColor);
    }

    /**
     * Builds the lowercase prefix, "audio_event", from the activity type string.
     */
    private static String eventPrefix()
    {
        return ("Audio".toLowerCase()) + "_event";
    }

    /**
     * Binds AudioService with its START action and player type 0 unless a bind is bound or
     * pending, binds the cache service, registers the three local receivers and draws the
     * controls. Before the service connects, updateNowPlayingUi shows the disabled no-track state.
     */
    @Override
    public void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if ((!serviceBound) && (!bindPending)) {
            bindPending = true;
            Intent intent = new Intent("com.mivorio.dev872461.app1001551.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev872461.app1001551.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            // The flag takes bindService's return value, so it is true as soon as the bind is
            // accepted, before onServiceConnected, and onStop unbinds in that case too.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        }
        // Set up broadcast receiver for service's messages
        if (audioReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(Audio559177.AudioServiceReceiver.BROADCAST_STATE_CHANGED);
            intentFilter.addAction(Audio559177.AudioServiceReceiver.BROADCAST_NOW_PLAYING_TEXT_CHANGED);
            intentFilter.addAction(Audio559177.AudioServiceReceiver.BROADCAST_POSITION_CHANGED);
            intentFilter.addAction(Audio559177.AudioServiceReceiver.BROADCAST_TRACK_CHANGED);
            intentFilter.addAction(Audio559177.AudioServiceReceiver.BROADCAST_ERROR);
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                localBroadcastManager.registerReceiver(audioReceiver, intentFilter);
            }
        }
        // Set up broadcast receiver for Ringtone set status
        if (ringtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter(Audio559177.SetRingtoneReceiver.BROADCAST_RINGTONE_SET);
            ringtoneFilter.addAction(Audio559177.SetRingtoneReceiver.BROADCAST_ERROR);
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
            }
        }
        // Set up broadcast receiver for playlist status
        if (playlistReceiver == null) {
            // Playlist manager results: loaded, not loaded, saved, expanded and error, each
            // handled in PlaylistManagerReceiver.
            IntentFilter playlistFilter = new IntentFilter("com.mivorio.dev872461.app1001551.Audio559177.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.mivorio.dev872461.app1001551.Audio559177.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.mivorio.dev872461.app1001551.Audio559177.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.mivorio.dev872461.app1001551.Audio559177.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.mivorio.dev872461.app1001551.Audio559177.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, playlistFilter);
            }
        }
        updateNowPlayingUi();
    }

    /**
     * When an expandable playlist returns from the background, the manager's recorded status picks
     * the next step: EXPANDED re-runs the expansion, SAVED reloads the JSON if it is at most a day
     * old, and any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.onRestart();
            PlaylistStatus playlistStatus = Audio559177_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Saves the list scroll position and current track on every pause, then clears the
     * retained-configuration flag.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListState();
        retainingConfig = false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * Undoes onStart. The expandable playlist is saved only while the manager is idle, so an
     * in-flight load or expansion is not overwritten. The cache sync task is cancelled before the
     * cache service is unbound. Views are nulled so the next update finds them again, and
     * endRefresh drops the spinner and startProgressWhenReady.
     */
    @Override
    public void onStop() {
        super.onStop();
        if ((playlistExpandable) && (!Audio559177_PlaylistManager.isLoadingOrExpanding(this))) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceBound || bindPending) {
            unbindService(audioConnection);
            serviceBound = false;
            bindPending = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        if (audioReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        trackTitleView = null;
        seekBar = null;
        endRefresh();
    }

    /**
     * Cancels any running info lookup and drops the service reference before the base class tears
     * the activity down.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackInfo = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Keys here must match the ones onCreate reads. The dialog's scroll offset is captured only
     * while the info dialog is showing; otherwise the last stored value is written.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        if (gettingTrackInfo != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", gettingTrackInfo);
        }
        savedInstanceState.putString("LastBad7Html", lastBad7Html);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if ((showingTrackInfo) && (trackInfoView != null)) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Hands the manager an empty named playlist carrying the current modes, then starts its EXPAND
     * action with the four resource array ids and the JSON file name. SAVE_AFTER_EXPANDING asks
     * for the result to be saved, and the refresh spinner runs until PLAYLIST_EXPANDED or an
     * expansion error arrives.
     */
    private void expandPlaylist() {
        Intent startExpandingIntent = new Intent("com.mivorio.dev872461.app1001551.Audio559177.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio559177_PlaylistManager.class);
        Playlist.Builder builder = new Playlist.Builder(this);
        builder.name = "Audio559177/playlist_2";
        builder.loadMode = LoadMode.AUTOMATIC;
        builder.shuffleMode = shuffleModeOrDefault();
        builder.repeatMode = repeatModeOrDefault();
        builder.className = getClass().getName();
        Audio559177_PlaylistManager.setCurrentPlaylist(builder.build());
        startExpandingIntent.putExtra("com.mivorio.dev872461.app1001551.PlaylistManager.extra.FILES_RES_ID", R.array.Audio559177_track_files);
        startExpandingIntent.putExtra("com.mivorio.dev872461.app1001551.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio559177_track_titles);
        startExpandingIntent.putExtra("com.mivorio.dev872461.app1001551.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio559177_track_descriptions);
        startExpandingIntent.putExtra("com.mivorio.dev872461.app1001551.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio559177_track_types);
        startExpandingIntent.putExtra("com.mivorio.dev872461.app1001551.PlaylistManager.extra.FILENAME", "Audio559177_playlist.json");
        startExpandingIntent.putExtra("com.mivorio.dev872461.app1001551.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(startExpandingIntent);
        beginRefresh();
    }

    /**
     * Creates the adapter on first use, otherwise swaps in the current playlist, then restores the
     * scroll position. Pending auto-play starts only when the service is stopped, or paused on a
     * different playlist, so a track already playing or paused here is not interrupted.
     * autoPlayTrack is cleared even when nothing plays; with no playlist or service, both flags
     * wait for onServiceConnected.
     */
    private void refreshPlaylistAdapter() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio559177));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter!= null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListIndex();
        if ((playlist != null) && (audioService != null)) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || ((audioService.isPaused()) && (!samePlaylist))) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (playFirstPending) {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || ((audioService.isPaused()) && (!samePlaylist))) {
                    playTrack(0);
                }
            } else {
                return;
            }
            playFirstPending = false;
        }
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        playTrack(position);
        eventPrefix();
        getActivityTitleForAnalytics();
    }

    /**
     * Sets the current index on the local playlist, then plays only if the adapter returns an item
     * at that position and a service exists. The whole playlist is handed to the service with
     * retries and cache mode reset, and the index travels in the intent. trackTitleView is nulled
     * so updateNowPlayingUi replaces the title with the service's now-playing text.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = adapter.getItem(position);
        }
        if ((item != null) && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
            audioService.setCacheMode(false);
            Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            startIntent.putExtra("com.mivorio.dev872461.app1001551.extra.TRACK_INDEX", position);
            startService(startIntent);
            trackTitleView = null;
            // Without a live connection, the same start intent is also used to bind, and the UI
            // refresh waits for onServiceConnected.
            if (!serviceBound) {
                bindPending = true;
                bindService(startIntent, audioConnection, BIND_AUTO_CREATE);
            } else {
                updateNowPlayingUi();
            }
        }
    }

    /**
     * Shared preference file for shuffle and repeat modes, separate from the activity-private
     * preferences from getPreferences that hold the list position.
     */
    private SharedPreferences preferences() {
        return getSharedPreferences("com.mivorio.dev872461.app1001551.AudioActivity", MODE_PRIVATE);
    }

    // If the message parameter is non-null and has a length then display a toast with the message
    private void setRepeatMode(RepeatMode mode, String message) {
        // Applies the mode to the service, the local playlist and the icon, then persists it with
        // a synchronous commit so shuffleModeOrDefault and repeatModeOrDefault read the new value
        // at once.
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIcon(mode);
        SharedPreferences prefs = preferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    // If the message parameter is non-null and has a length then display a toast with the message
    private void setPlaylistMode(PlaylistMode mode, String message) {
        // Reshuffles the local playlist when shuffle turns on. The service's playlist is shuffled
        // only if its order does not already match the local one, which avoids reshuffling a list
        // that matches the one just shuffled. Turning shuffle off only changes the mode flag; the
        // order is left as it is.
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == PlaylistMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        if (audioService != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                servicePlaylist.shuffleMode = mode;
                if (mode == PlaylistMode.SHUFFLE) {
                    boolean curOrder = ((playlist != null) && (servicePlaylist.hasSameOrder(playlist)));
                    if (!curOrder) {
                        servicePlaylist.shuffle();
                    }
                }
            }
        }
        updateShuffleIcon(mode);
        SharedPreferences prefs = preferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    // Use the stored shuffle mode, else the playlist's, else the audio service's,
    // else sequential, in that order.
    private PlaylistMode shuffleModeOrDefault() {
        // Whenever preferences are available, savedShuffleMode yields the stored mode or
        // SEQUENTIAL, so the playlist and service fallbacks below apply only when the preferences
        // object is null.
        PlaylistMode playlistMode = savedShuffleMode();

        if (playlistMode == null) {
            if (playlist != null) {
                playlistMode = playlist.shuffleMode;
            } else if (audioService != null) {
                playlistMode = audioService.getShuffleMode();
            } else {
                playlistMode = PlaylistMode.SEQUENTIAL;
            }
        }
        return playlistMode;
    }

    // Use the stored repeat mode, else the playlist's, else the audio service's,
    // else off, in that order.
    private RepeatMode repeatModeOrDefault() {
        // As with shuffle, a non-null preferences object always yields the stored mode or OFF, so
        // the later fallbacks are reached only when preferences are null.
        RepeatMode repeatMode = savedRepeatMode();

        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * The stored string must be an exact RepeatMode constant name, since valueOf throws
     * IllegalArgumentException for anything else.
     */
    private RepeatMode savedRepeatMode() {
        RepeatMode repeatMode = null;
        SharedPreferences prefs = preferences();

        if (prefs != null) {
            String repeatModeString = prefs.getString("REPEAT_MODE", RepeatMode.OFF.name());
            repeatMode = RepeatMode.valueOf(repeatModeString);
        }
        return repeatMode;
    }

    private PlaylistMode savedShuffleMode() {
        PlaylistMode playlistMode = null;
        SharedPreferences prefs = preferences();

        if (prefs != null) {
            String playlistModeString = prefs.getString("PLAYLIST_MODE", PlaylistMode.SEQUENTIAL.name());
            playlistMode = PlaylistMode.valueOf(playlistModeString);
        }
        return playlistMode;
    }

    /**
     * Scrolls to the position saved by saveListState; 0 when nothing has been saved.
     */
    private void restoreListIndex() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Stores the first fully visible row, using 0 when none is fully visible (NO_POSITION), along
     * with the playlist's state name and current index.
     */
    private void saveListState() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.state.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Share is pinned to the toolbar with its icon, or removed when disabled. The refresh item is
     * kept and remembered only when needRefreshAction holds. A refresh that began before the menu
     * existed starts its spinner here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareOptionEnabled) {
            MenuItem shareButton = menu.findItem(R.id.share);
            if (shareButton != null) {
                shareButton.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareButton != null) {
                    shareButton.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareButton.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                beginRefresh();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // 'menu' may not be same object passed in to onCreateOptionsMenu
        // so don't save any menu items

        MenuItem shuffleRootItem = menu.findItem(R.id.shuffle_mode);
        // The menu passed here may differ from the one in onCreateOptionsMenu, so the shuffle and
        // repeat check marks are found again and set from the current modes on every preparation.
        if (shuffleRootItem != null) {
            SubMenu shuffleSubMenu = shuffleRootItem.getSubMenu();
            if (shuffleSubMenu != null) {
                PlaylistMode mode = shuffleModeOrDefault();
                int shuffleModeItem = (mode == PlaylistMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem item = shuffleSubMenu.findItem(shuffleModeItem);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        MenuItem repeatRootItem = menu.findItem(R.id.repeat_mode);
        if (repeatRootItem != null) {
            SubMenu repeatSubMenu = repeatRootItem.getSubMenu();
            if (repeatSubMenu != null) {
                RepeatMode mode = repeatModeOrDefault();
                int repeatModeItem = R.id.repeat_mode_off;
                // OFF and any unlisted mode fall through to the default, keeping repeat_mode_off
                // checked.
                switch (mode) {
                    case ONE_TRACK:
                        repeatModeItem = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatModeItem = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem item = repeatSubMenu.findItem(repeatModeItem);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * handled stays false for the shuffle items, so they also reach the superclass. The repeat
     * items act only when a playlist exists. Refresh saves the scroll position before starting a
     * full expansion.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.shuffle_mode_on:
                setPlaylistMode(PlaylistMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setPlaylistMode(PlaylistMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            case R.id.refresh:
                saveListState();
                expandPlaylist();
                eventPrefix();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.share:
                // Share text prefers the service's now-playing text, formatted with
                // R.string.listening_to, plus the current item's file name when it has a URL. For
                // example, "Song A" with a URL item gives the formatted text, a space, then the
                // file name. Without a track in the service it describes the playlist's current
                // item, and it falls back to the app name.
                String listeningTo = "";
                if ((audioService != null) && (audioService.hasTrack())) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if ((nowPlaying != null) && (nowPlaying.length() > 0) && (!nowPlaying.equals(getString(R.string.no_track)))) {
                        listeningTo = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        if (currentItem.hasUrl()) {
                            if (listeningTo.length() > 0) {
                                listeningTo = listeningTo + " ";
                            }
                            listeningTo = listeningTo + currentItem.fileName;
                        }
                    }
                } else {
                    if (playlist != null) {
                        int currentTrack = playlist.getCurrentIndex();
                        if (currentTrack != -1) {
                            listeningTo = describeItem(playlist.getCurrentItem());
                        }
                    }
                }
                if (listeningTo.length() == 0) {
                    listeningTo = getString(R.string.listening_to, AppNames.getName(this, appNameIndex));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, listeningTo);
                startActivity(intent);
                handled = true;
                break;
        }
        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    /**
     * Every entry's item id is the track index and its group id picks the action: 6 info, 1
     * ringtone (only with a phone radio), 2 notification, 3 alarm, 4 share. The info entry and the
     * item's title header appear only when the playlist returns an item.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int trackIndex) {
        if ((playlist != null) && (playlist.isValidIndex(trackIndex))) {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, trackIndex, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled) {
                if (hasPhoneRadio()) {
                    menu.add(1, trackIndex, Menu.NONE, R.string.audio_context_menu_ringtone);
                }
            }
            if (notificationEnabled) {
                menu.add(2, trackIndex, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, trackIndex, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (shareContextEnabled) {
                menu.add(4, trackIndex, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * The item id carries the track index and -1 means no track. Groups 1 to 3 first ensure
     * write-settings access, then storage permission, before setSystemSound runs. Groups 11 to 19
     * drive downloads, cache entries and playback for that track. Group 6 opens the info lookup.
     * Unknown groups go to the superclass; every other case returns true.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int trackIndex = item.getItemId();
        if (trackIndex != -1) {
            int groupId = item.getGroupId();
            if (groupId != 6) {
                Intent intent = null;
                switch (groupId) {
                    case 1:
                        if (ringtoneEnabled) {
                            if (canWriteSettings()) {
                                requestStoragePermission(1, trackIndex);
                            } else {
                                requestWriteSettingsPermission(1, trackIndex);
                            }
                        }
                        break;
                    case 2:
                        if (notificationEnabled) {
                            if (canWriteSettings()) {
                                requestStoragePermission(2, trackIndex);
                            } else {
                                requestWriteSettingsPermission(2, trackIndex);
                            }
                        }
                        break;
                    case 3:
                        if (alarmEnabled) {
                            if (canWriteSettings()) {
                                requestStoragePermission(3, trackIndex);
                            } else {
                                requestWriteSettingsPermission(3, trackIndex);
                            }
                        }
                        break;
                    case 4:
                        if (shareContextEnabled) {
                            if (playlist != null) {
                                AudioItem shareItem = playlist.getItem(trackIndex);
                                if (shareItem != null) {
                                    String listeningTo = describeItem(shareItem);
                                    if (listeningTo.length() == 0) {
                                        listeningTo = getString(R.string.listening_to, AppNames.getName(this, appNameIndex));
                                    }
                                    intent = new Intent(Intent.ACTION_SEND);
                                    intent.setType("text/plain");
                                    intent.putExtra(Intent.EXTRA_TEXT, listeningTo);
                                } else {
                                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                }
                            } else {
                                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            }
                            if (intent != null) {
                                startActivity(intent);
                            }
                        }
                        break;
                    // For a remote, non-live item: builds a play intent with the index, player
                    // type 0, playlist id, manager prefix and title, plus a PendingIntent that
                    // reloads the playlist JSON, and hands both to the download. Each
                    // PendingIntent gets its own request code from RequestCodeGenerator, so the
                    // system does not treat the two as the same PendingIntent.
                    case 11: {
                        // Download the track, then play it
                        if (playlist != null) {
                            AudioItem downloadItem = playlist.getItem(trackIndex);
                            if ((downloadItem != null) && (downloadItem.isRemote()) && (!downloadItem.type.isLiveStream())) {
                                int requestCode = RequestCodeGenerator.next();
                                Playlist currentPlaylist = playlist;
                                String title = downloadItem.title;
                                Intent playIntent = new Intent("com.mivorio.dev872461.app1001551.audio.action.PLAY", null, this, AudioService.class);
                                playIntent.putExtra("com.mivorio.dev872461.app1001551.extra.TRACK_INDEX", trackIndex);
                                playIntent.putExtra("com.mivorio.dev872461.app1001551.extra.PLAYER_TYPE", 0);
                                if (currentPlaylist != null) {
                                    playIntent.putExtra("com.mivorio.dev872461.app1001551.extra.PLAYLIST_ID", currentPlaylist.id);
                                }
                                playIntent.putExtra("com.mivorio.dev872461.app1001551.extra.PLAYLIST_MANAGER_PREFIX", Audio559177_PlaylistManager.getActionPrefix());
                                if ((title != null) && (!title.isEmpty())) {
                                    playIntent.putExtra("com.mivorio.dev872461.app1001551.extra.TITLE", title);
                                }
                                Intent loadIntent = Audio559177_PlaylistManager.createLoadIntent(this, "Audio559177_playlist.json");
                                playIntent.putExtra("com.mivorio.dev872461.app1001551.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodeGenerator.next(), loadIntent, PendingIntent.FLAG_IMMUTABLE));
                                PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, PendingIntent.FLAG_IMMUTABLE);
                                if (autoplayIntent != null) {
                                    // A bound cache service downloads directly; otherwise the
                                    // DOWNLOAD action is started with the source, the auto-play
                                    // flag and the PendingIntent as extras.
                                    if (cacheService != null) {
                                        cacheService.startDownload(downloadItem.fileName, false, true, autoplayIntent);
                                    } else {
                                        Intent downloadIntent = new Intent("com.mivorio.dev872461.app1001551.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                        downloadIntent.putExtra("com.mivorio.dev872461.app1001551.extra.FROM_URI", downloadItem.fileName);
                                        downloadIntent.putExtra("com.mivorio.dev872461.app1001551.extra.AUTOPLAY", true);
                                        downloadIntent.putExtra("com.mivorio.dev872461.app1001551.extra.AUTOPLAY_INTENT", autoplayIntent);
                                        startService(downloadIntent);
                                    }
                                    eventPrefix();
                                    getActivityTitleForAnalytics();
                                } else {
                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                        break;
                    }
                    // Same remote, non-live check as group 11, but the download carries no
                    // auto-play.
                    case 12: {
                        // Download the track without playing it
                        if (playlist != null) {
                            AudioItem downloadItem = playlist.getItem(trackIndex);
                            if ((downloadItem != null) && (downloadItem.isRemote()) && (!downloadItem.type.isLiveStream())) {
                                if (cacheService != null) {
                                    cacheService.download(downloadItem.fileName);
                                } else {
                                    Intent downloadIntent = new Intent("com.mivorio.dev872461.app1001551.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.mivorio.dev872461.app1001551.extra.FROM_URI", downloadItem.fileName);
                                    downloadIntent.putExtra("com.mivorio.dev872461.app1001551.extra.AUTOPLAY", false);
                                    startService(downloadIntent);
                                }
                            }
                        }
                        break;
                    }
                    case 13: {
                        if ((playlist != null) && (cacheService != null)) {
                            AudioItem removeItem = playlist.getItem(trackIndex);
                            if (removeItem != null) {
                                cacheService.deleteCache(removeItem.fileName);
                            }
                        }
                        break;
                    }
                    case 14:
                        playTrack(trackIndex);
                        eventPrefix();
                        getActivityTitleForAnalytics();
                        break;
                    case 15:
                        playTrack(trackIndex);
                        eventPrefix();
                        getActivityTitleForAnalytics();
                        break;
                    // Pause and stop (16 and 17) act only when the service plays this playlist and
                    // the chosen track is its current one.
                    case 16:
                        if ((audioService != null) && (playlist != null)) {
                            if ((playlist.isSameAs(audioService.getPlaylist())) && (playlist.isCurrentIndex(trackIndex))) {
                                audioService.retryCount = 0;
                                audioService.setCacheMode(false);
                                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                            }
                        }
                        break;
                    case 17:
                        if ((audioService != null) && (playlist != null)) {
                            if ((playlist.isSameAs(audioService.getPlaylist())) && (playlist.isCurrentIndex(trackIndex))) {
                                audioService.retryCount = 0;
                                audioService.setCacheMode(false);
                                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                            }
                        }
                        break;
                    // Seeks the service back to 0 when the chosen track is the one playing here,
                    // and sets the track's cached size to 0 when a cache service is bound. The
                    // list is redrawn only if one of these resets happened.
                    case 18: {
                        if ((audioService != null) && (playlist != null)) {
                            boolean cacheReset = false;
                            if ((playlist.isSameAs(audioService.getPlaylist())) && (playlist.isCurrentIndex(trackIndex))) {
                                audioService.retryCount = 0;
                                audioService.setCacheMode(false);
                                audioService.seekTo(0);
                                if (cacheService != null) {
                                    cacheService.setSize(playlist.getUri(trackIndex), 0);
                                }
                                cacheReset = true;
                            }
                            else
                            {
                                if (cacheService != null) {
                                    cacheService.setSize(playlist.getUri(trackIndex), 0);
                                    cacheReset = true;
                                }
                            }
                            if (cacheReset) {
                                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        }
                        break;
                    }
                    // Deletes the cached copy through the bound service, or through a DELETE
                    // intent when the service is not bound.
                    case 19: {
                        if ((playlist != null)) {
                            AudioItem deleteItem = playlist.getItem(trackIndex);
                            if (deleteItem != null) {
                                if (cacheService != null) {
                                    cacheService.deleteCache(deleteItem.fileName);
                                } else {
                                    Intent deleteIntent = new Intent("com.mivorio.dev872461.app1001551.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                    deleteIntent.putExtra("com.mivorio.dev872461.app1001551.extra.FROM_URI", deleteItem.fileName);
                                    startService(deleteIntent);
                                }
                            }
                        }
                        break;
                    }
                    default:
                        return super.onContextItemSelected(item);
                }
            } else if (playlist != null) {
                AudioItem infoItem = playlist.getItem(trackIndex);
                if (infoItem != null) {
                    gettingTrackInfo = infoItem;
                    showDialog(3);
                }
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Records the pending type and track first, because the result arrives asynchronously. The
     * permission request code equals the type (1 to 3), so onRequestPermissionsResult can pick the
     * sound kind back. With storage permission already granted, the sound is set at once and the
     * pending values are cleared.
     */
    private void requestStoragePermission(int type, int trackIndex) {
        pendingPermissionType = type;
        pendingPermissionTrack = trackIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionRationale(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio559177.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingPermissionType);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Any button other than OK, or dismissing the dialog, abandons the
                                // pending request.
                                pendingPermissionType = -1;
                                pendingPermissionTrack = -1;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingPermissionTrack = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        } else {
            switch (type) {
                case 1:
                    setSystemSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setSystemSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setSystemSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingPermissionType = -1;
            pendingPermissionTrack = -1;
        }
    }

    /**
     * One listener serves both buttons and tells them apart by the which argument; cancelling
     * through back or touch-outside goes to the separate cancel listener.
     */
    private void showPermissionRationale(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener onCancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(onCancelListener).create().show();
    }

    /**
     * Request codes 1, 2 and 3 match the sound types from requestStoragePermission, and the track
     * comes from pendingPermissionTrack. The pending values are cleared for every code, granted or
     * not, including codes passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setSystemSound(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setSystemSound(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setSystemSound(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }

        pendingPermissionType = -1;
        pendingPermissionTrack = -1;
    }

    /**
     * After the rationale, OK opens the system screen for modifying system settings for this
     * package, with request code 50. onActivityResult resumes with the storage step once access
     * has been granted.
     */
    private void requestWriteSettingsPermission(int type, int trackIndex) {
        pendingPermissionType = type;
        pendingPermissionTrack = trackIndex;
        showPermissionRationale(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev872461.app1001551"));
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingPermissionType = -1;
                        pendingPermissionTrack = -1;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingPermissionType = -1;
                pendingPermissionTrack = -1;
            }
        });
    }

    /**
     * Before API 23 (M) there is no runtime check for writing settings, so the result stays true.
     */
    private boolean canWriteSettings() {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    /**
     * Clears the task fields at once, then posts the dialog switch to the main thread: remove the
     * progress dialog (3), fill the fields, reset the scroll offset and show the info dialog (2).
     */
    void onStreamInfoLoaded(final AudioItem item, final StreamInfo streamInfo) {
        trackInfoTask = null;
        gettingTrackInfo = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    fillTrackInfo(item, streamInfo);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(item.fileName);
                }
            });
        }
    }

    /**
     * StreamInfo.empty() is compared by reference, so only that shared instance counts as no data.
     * With data, a non-empty stream title follows the item title after two line separators, so
     * "Station" and "Song" give "Station", a blank line, then "Song". The stats text reads online
     * for any nonzero status. Artist, album and year are cleared, so their sections hide.
     */
    private void fillTrackInfo(AudioItem item, StreamInfo streamInfo) {
        if ((streamInfo != null) && (streamInfo != StreamInfo.empty())) {
            String lineSep = System.getProperty("line.separator");
            if (streamInfo.getTitle().length() > 0) {
                trackInfoTitle = item.title + lineSep + lineSep + streamInfo.getTitle();
            } else {
                trackInfoTitle = item.title;
            }
            trackInfoShoutcast = getString(streamInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSep +
                    getString(R.string.metadata_current_listeners, streamInfo.currentListeners, streamInfo.uniqueListeners) + lineSep +
                    getString(R.string.metadata_peak_listeners, streamInfo.peakListeners) + lineSep +
                    getString(R.string.metadata_max_listeners, streamInfo.maxListeners) + lineSep +
                    getString(R.string.metadata_bitrate, streamInfo.bitrate);
        } else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * False for null; otherwise true unless the value equals lastBad7Html.
     */
    private boolean isNewHtml(String html) {
        return ((html != null) && (!html.equals(lastBad7Html)));
    }

    /**
     * Dialog 2 shows track info; its inflated view is kept in trackInfoView for onPrepareDialog
     * and onSaveInstanceState, and OK or cancel clears showingTrackInfo so it is not restored.
     * Dialog 3 is an indeterminate progress dialog; cancelling it stops the lookup and removes the
     * dialog, so the next showDialog(3) builds it fresh.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                // Track Info Dialog
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder dialogBuilder = new android.support.v7.app.AlertDialog.Builder(this);
                dialogBuilder.setCancelable(true);
                dialogBuilder.setView(trackInfoView);
                dialogBuilder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                });
                dialogBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                });
                dialog = dialogBuilder.create();
                break;
            case 3:
                // getting song information
                dialog = new ProgressDialog(this);
                ((ProgressDialog)dialog).setMessage(getString(R.string.getting_track_info));
                ((ProgressDialog)dialog).setIndeterminate(true);
                // Only acts while a task exists. Once the task has finished and cleared
                // trackInfoTask, a cancel just closes the dialog.
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackInfo = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * For dialog 2, each section (artist, album, year, stream stats, description) is shown with
     * its heading and divider only when its text is non-empty, and hidden all together otherwise.
     * For dialog 3, preparing the dialog is what starts the lookup for gettingTrackInfo.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2:
                if ((showingTrackInfo) && (trackInfoView != null)) {
                    TextView titleView = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (titleView != null) {
                        if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
                            titleView.setText(trackInfoTitle);
                        } else {
                            titleView.setText(getString(R.string.track_has_no_title));
                        }
                    }
                    View header = trackInfoView.findViewById(R.id.artist_heading);
                    View divider = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                        if (header != null) {
                            header.setVisibility(View.VISIBLE);
                        }
                        if (divider != null) {
                            divider.setVisibility(View.VISIBLE);
                        }
                        if (artistView != null) {
                            artistView.setText(trackInfoArtist);
                            artistView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (header != null) {
                            header.setVisibility(View.GONE);
                        }
                        if (divider != null) {
                            divider.setVisibility(View.GONE);
                        }
                        if (artistView != null) {
                            artistView.setVisibility(View.GONE);
                        }
                    }
                    header = trackInfoView.findViewById(R.id.album_heading);
                    divider = trackInfoView.findViewById(R.id.album_line);
                    TextView albumView = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                        if (header != null) {
                            header.setVisibility(View.VISIBLE);
                        }
                        if (divider != null) {
                            divider.setVisibility(View.VISIBLE);
                        }
                        if (albumView != null) {
                            albumView.setText(trackInfoAlbum);
                            albumView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (header != null) {
                            header.setVisibility(View.GONE);
                        }
                        if (divider != null) {
                            divider.setVisibility(View.GONE);
                        }
                        if (albumView != null) {
                            albumView.setVisibility(View.GONE);
                        }
                    }
                    header = trackInfoView.findViewById(R.id.year_heading);
                    divider = trackInfoView.findViewById(R.id.year_line);
                    TextView yearView = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                        if (header != null) {
                            header.setVisibility(View.VISIBLE);
                        }
                        if (divider != null) {
                            divider.setVisibility(View.VISIBLE);
                        }
                        if (yearView != null) {
                            yearView.setText(trackInfoYear);
                            yearView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (header != null) {
                            header.setVisibility(View.GONE);
                        }
                        if (divider != null) {
                            divider.setVisibility(View.GONE);
                        }
                        if (yearView != null) {
                            yearView.setVisibility(View.GONE);
                        }
                    }
                    header = trackInfoView.findViewById(R.id.shoutcast_heading);
                    divider = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                        if (header != null) {
                            header.setVisibility(View.VISIBLE);
                        }
                        if (divider != null) {
                            divider.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastView != null) {
                            shoutcastView.setText(trackInfoShoutcast);
                            shoutcastView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (header != null) {
                            header.setVisibility(View.GONE);
                        }
                        if (divider != null) {
                            divider.setVisibility(View.GONE);
                        }
                        if (shoutcastView != null) {
                            shoutcastView.setVisibility(View.GONE);
                        }
                    }
                    header = trackInfoView.findViewById(R.id.description_heading);
                    divider = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionView = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                        if (header != null) {
                            header.setVisibility(View.VISIBLE);
                        }
                        if (divider != null) {
                            divider.setVisibility(View.VISIBLE);
                        }
                        if (descriptionView != null) {
                            descriptionView.setText(trackInfoDescription);
                            descriptionView.setVisibility(View.VISIBLE);
                            // The scroll is posted so it runs after the dialog lays out its
                            // content; scrolling before layout would leave the view at the top.
                            // Only the description branch restores it.
                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (header != null) {
                            header.setVisibility(View.GONE);
                        }
                        if (divider != null) {
                            divider.setVisibility(View.GONE);
                        }
                        if (descriptionView != null) {
                            descriptionView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case 3:
                if (gettingTrackInfo != null) {
                    final AudioItem item = gettingTrackInfo;
                    // A live stream gets a remote lookup unless its file name equals lastBad7Html,
                    // in which case empty info is shown at once. Other items read asset metadata
                    // or use a stream lookup by file name.
                    if (item.type.isLiveStream()) {
                        if (isNewHtml(item.fileName)) {
                            gettingTrackInfo = item;
                            RemoteInfoTask remoteTask = new RemoteInfoTask(new Audio559177StreamInfoListener(this, item));
                            trackInfoTask = remoteTask;
                            remoteTask.execute(item.fileName);
                        } else {
                            onStreamInfoLoaded(item, StreamInfo.empty());
                        }
                    } else {
                        gettingTrackInfo = item;
                        Audio559177TrackInfoListener assetListener = new Audio559177TrackInfoListener(this, item);
                        if (item.isAsset()) {
                            AssetInfoTask assetTask = new AssetInfoTask(assetListener);
                            trackInfoTask = assetTask;
                            try {
                                String filename = item.fileName;
                                // Assets inside a playlist folder are opened by relative path:
                                // folder "audio" and file "a.mp3" give "audio/a.mp3". An empty or
                                // null folder leaves the name unchanged.
                                String dir = playlist.folder;
                                if ((dir != null) && (!"".equals(dir))) {
                                    filename = dir + "/" + filename;
                                }
                                AssetFileDescriptor fd = getAssets().openFd(filename);
                                assetTask.execute(fd);
                            } catch (IOException ioex) {
                                // When the asset cannot be opened, the lookup is abandoned and a
                                // blank info dialog is posted instead.
                                ioex.printStackTrace();
                                trackInfoTask = null;
                                gettingTrackInfo = null;
                                if (handler != null) {
                                    handler.post(new Audio559177BlankTrackInfoRunnable(this, item));
                                }
                            }
                        } else {
                            StreamInfoTask streamTask = new StreamInfoTask(assetListener);
                            trackInfoTask = streamTask;
                            streamTask.execute(item.fileName);
                        }
                    }
                } else {
                    if (handler != null) {
                        handler.post(new Audio559177ErrorRunnable(this));
                    }
                }
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Code 50 is the write-settings screen. If access is now granted and a request is pending,
        // the flow continues to the storage permission step; otherwise the request is dropped. The
        // superclass always sees the result too.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if ((pendingPermissionType != -1) && (pendingPermissionTrack != -1)) {
                    requestStoragePermission(pendingPermissionType, pendingPermissionTrack);
                }
            } else {
                pendingPermissionType = -1;
                pendingPermissionTrack = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Checks in order: external storage mounted, a playlist exists, the index is valid, the item
     * is not a live stream, and a ringtone additionally needs a phone radio. It then starts
     * SetRingtoneService with the item, the playlist folder and the RingtoneManager type; each
     * failed check shows a toast naming the problem.
     */
    private void setSystemSound(int index, int soundType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, ringtoneTypeName(soundType)), Toast.LENGTH_LONG).show();
                    } else {
                        if ((hasPhoneRadio()) || (soundType != RingtoneManager.TYPE_RINGTONE)) {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra(SetRingtoneReceiver.EXTRA_AUDIO_ITEM, item);
                            intent.putExtra(SetRingtoneReceiver.EXTRA_AUDIO_FOLDER, playlist.folder);
                            intent.putExtra(SetRingtoneReceiver.EXTRA_RINGTONE_TYPE, soundType);
                            startService(intent);
                        } else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(soundType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only the three RingtoneManager types used by setSystemSound are accepted; any other value
     * throws.
     */
    private String ringtoneTypeName(int soundType) {
        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
    }

    /* Check if external storage is available */
    private static boolean isExternalStorageMounted() {
        // Only MEDIA_MOUNTED counts; a read-only or absent card is treated as unavailable.
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * Builds "title (artist, album, year)", leaving out empty parts along with their commas: title
     * "Song", no artist, album "LP", year "1999" gives "Song (LP, 1999)". A URL item gets its file
     * name appended after a space; with no title only the file name is used. The result always
     * passes through R.string.listening_to, even when the text is empty.
     */
    private String describeItem(AudioItem item) {
        String listeningTo = "";
        if (item != null) {
            String title = item.title;
            if ((title != null) && (title.length() > 0)) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasYear = (year != null) && (year.length() > 0);
                if (hasArtist || (hasAlbum) || (hasYear)) {
                    title = title + " (";
                    if (hasArtist) {
                        title = title + artist;
                        if (hasAlbum) {
                            title = title + ", " + album;
                        }
                        if (hasYear) {
                            title = title + ", " + year;
                        }
                    } else if (hasAlbum) {
                        title = title + album;
                        if (hasYear) {
                            title = title + ", " + year;
                        }
                    } else if (hasYear) {
                        title = title + year;
                    }
                    title = title + ")";
                }
                listeningTo = title;
                if (item.hasUrl()) {
                    if (listeningTo.length() > 0) {
                        listeningTo = listeningTo + " ";
                    }
                    listeningTo = listeningTo + item.fileName;
                }
            } else {
                String fileName = item.fileName;
                if ((fileName != null) && (fileName.length() > 0)) {
                    listeningTo = item.fileName;
                }
            }
        }
        return getString(R.string.listening_to, listeningTo);
    }

    // implements View.OnClickListener
    @Override
    public void onClick(View view) {
        // Play sends the playlist's current index, or 0 without a playlist. Previous and next
        // command the service only when it plays this playlist; otherwise they only move the local
        // current index and redraw the list, without starting playback. Shuffle toggles, and
        // repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then OFF, each with a toast.
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.mivorio.dev872461.app1001551.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev872461.app1001551.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    eventPrefix();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else {
                    if (playlist != null) {
                        playlist.next(AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                PlaylistMode shuffle = shuffleModeOrDefault();
                if (shuffle == PlaylistMode.SEQUENTIAL) {
                    setPlaylistMode(PlaylistMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(PlaylistMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                RepeatMode repeat = repeatModeOrDefault();
                switch (repeat) {
                    case OFF:
                        setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    /**
     * Before the menu exists, the spinner request is stored in startProgressWhenReady for
     * onCreateOptionsMenu to act on.
     */
    private void beginRefresh() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Clears the deferred flag even when there is no menu item, so a finished refresh cannot start
     * a spinner later.
     */
    private void endRefresh() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, null);
        }
        startProgressWhenReady = false;
    }

    /**
     * Finds the seek bar again on each call, since onStop nulls it. When the service plays this
     * playlist, it sets max and progress from the service, replaces the title only when no title
     * view is cached, no status exists or the status is the no-track text, starts the poller while
     * playing and re-attaches the seek listener. Otherwise it resets everything to the idle,
     * no-track state. Without a seek bar in the layout nothing is updated.
     */
    private void updateNowPlayingUi() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            if ((audioService != null) && (isPlayingThisPlaylist())) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    // Playing -- update the progress and time views
                    int duration = audioService.getDuration();
                    seekBar.setMax(duration);

                    if ((trackTitleView == null) || (statusText == null) || (statusText.equals(getString(R.string.no_track)))) {
                        String title = audioService.getNowPlayingText();
                        setTrackTitle(title);
                    }
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeCurrent(TimeFormat.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setTimeCurrent("0:00");
                    }

                    duration = audioService.getDuration();
                    if (duration != -1) {
                        setTimeTotal(TimeFormat.format(duration));
                    } else {
                        setTimeTotal("0:00");
                    }
                    boolean playing = audioService.isPlaying();
                    if (playing) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek, and only when the service plays this playlist; the
                        // time label follows the drag whenever a service exists.
                        if (fromUser) {
                            // Ignore this if the audio service isn't running
                            if (audioService != null) {
                                if (isPlayingThisPlaylist()) {
                                    audioService.seekTo(progress);
                                }
                                setTimeCurrent(TimeFormat.format(progress));
                            }
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                boolean playing = audioService.isPlaying();
                setPlayPauseVisible(playing);
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                setPlayPauseVisible(false);
                setTimeCurrent("0:00");
                setTimeTotal("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Asks the manager to load the saved JSON; maxAgeMillis is passed through, with onCreate using
     * one day, or 0 while track info is pending. The outcome arrives as PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED, and the latter triggers an expansion.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent playlistLoadIntent = new Intent("com.mivorio.dev872461.app1001551.Audio559177.PlaylistManager.action.LOAD", null, this, Audio559177_PlaylistManager.class);
        playlistLoadIntent.putExtra("com.mivorio.dev872461.app1001551.PlaylistManager.extra.FILENAME", "Audio559177_playlist.json");
        playlistLoadIntent.putExtra("com.mivorio.dev872461.app1001551.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(playlistLoadIntent);
    }

    /**
     * The playlist travels through the manager's static current-playlist slot, which must be set
     * before the SAVE intent is sent.
     */
    private void savePlaylist() {
        Intent playlistSaveIntent = new Intent("com.mivorio.dev872461.app1001551.Audio559177.PlaylistManager.action.SAVE", null, this, Audio559177_PlaylistManager.class);
        playlistSaveIntent.putExtra("com.mivorio.dev872461.app1001551.PlaylistManager.extra.FILENAME", "Audio559177_playlist.json");
        Audio559177_PlaylistManager.setCurrentPlaylist(playlist);
        startService(playlistSaveIntent);
    }

    /**
     * Pause shows, and play hides, only when the caller passes true and the service plays this
     * playlist; in every other case play shows and pause hides.
     */
    private void setPlayPauseVisible(boolean visible) {
        boolean playing = ((visible) && (isPlayingThisPlaylist()));
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Anything other than SHUFFLE falls into the SEQUENTIAL branch, which resets the drawable and
     * uses the dimmer iconColor. SHUFFLE keeps the drawable and only switches the tint to
     * textColor.
     */
    private void updateShuffleIcon(PlaylistMode shuffleMode) {
        ImageButton shuffleIcon = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null) {
            switch (shuffleMode) {
                default:
                case SEQUENTIAL:
                    shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIcon.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleIcon.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * ONE_TRACK swaps in the repeat-one drawable. In the ALL_TRACKS case the second setColorFilter
     * replaces the first, so the final tint is textColor.
     */
    private void updateRepeatIcon(RepeatMode repeatMode) {
        ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            switch (repeatMode) {
                default:
                case OFF:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIcon.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatIcon.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    // Keep a single Toast and reset its text
    private Toast toast = null;
    /**
     * Reuses one Toast, so rapid taps replace the showing text instead of queueing several toasts.
     */
    private void showToast(String message) {
        if ((message != null) && (message.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Views are looked up lazily and cached; a missing view silently skips the update.
     */
    private void setTimeTotal(String time) {
        if (timeTotal == null) {
            timeTotal = (TextView)findViewById(R.id.time_total);
        }
        if (timeTotal != null) {
            timeTotal.setText(time);
        }
    }

    private void setTimeCurrent(String time) {
        if (timeCurrent == null) {
            timeCurrent = (TextView)findViewById(R.id.time_current);
        }
        if (timeCurrent != null) {
            timeCurrent.setText(time);
        }
    }

    /**
     * statusText is recorded even when no title view exists, so saved state and later comparisons
     * still see the latest text.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Does nothing until the time label has been cached; otherwise it stops the timer and leaves
     * the label visible.
     */
    private void stopBlink() {
        if ((blinkTimer != null) && (timeCurrent != null)) {
            blinkTimer.stop();
            timeCurrent.setVisibility(View.VISIBLE);
        }
    }

    /**
     * True only for a bound cache service, a non-empty name and an existing file at the cache
     * path; CacheSyncTask calls it from its background thread.
     */
    private boolean isCachedFileAvailable(String fileName) {
        return (cacheService != null) && (fileName != null) && (fileName.length() > 0)
                && new File(cacheService.getFilePath(fileName)).exists();
    }

    /**
     * Callers assign the manager's playlist to the field first, so the parameter and this.playlist
     * are the same object here. If the service's playlist neither matches nor isSameAs it, the
     * method returns and the service keeps its own list. Otherwise the current track is carried
     * over: the service's index when it still points at the playing item, else a search by item,
     * then by file name. The service state is copied and the new list is handed to the service.
     */
    private void setServicePlaylistFromMemory(Playlist playlist) {
        if ((audioService != null) && (playlist != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.matches(this.playlist)) {
                    if (!servicePlaylist.isSameAs(playlist)) {
                        return;
                    }
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    if ((currentIndex == -1) || (!AudioItem.areEqual(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem()))) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentIndex = playlist.indexOf(currentItem);
                            if (currentIndex == -1) {
                                // Not found by reference, look by filename
                                currentIndex = playlist.indexOf(currentItem.fileName);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    if (playlist.isValidIndex(currentIndex)) {
                        playlist.setCurrentIndex(currentIndex);
                    }
                }
                playlist.state = audioService.getState();
            }
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        /**
         * Action and extra names shared with SetRingtoneService; setSystemSound puts the item,
         * folder and type extras on its start intent.
         */
        public static final String BROADCAST_RINGTONE_SET = "com.mivorio.dev872461.app1001551.SetRingtoneService.RINGTONE_SET";
        public static final String BROADCAST_ERROR = "com.mivorio.dev872461.app1001551.SetRingtoneService.ERROR";

        public static final String EXTRA_AUDIO_FOLDER = "com.mivorio.dev872461.app1001551.SetRingtoneService.AUDIO_FOLDER";
        public static final String EXTRA_AUDIO_ITEM = "com.mivorio.dev872461.app1001551.SetRingtoneService.AUDIO_ITEM";
        public static final String EXTRA_RINGTONE_TYPE = "com.mivorio.dev872461.app1001551.SetRingtoneService.RINGTONE_TYPE";

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!BROADCAST_RINGTONE_SET.equals(action)) {
                BROADCAST_ERROR.equals(action);
            }
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Action and extra names for AudioService's local broadcasts; onStart registers the five
         * actions.
         */
        public static final String BROADCAST_STATE_CHANGED = "com.mivorio.dev872461.app1001551.broadcast.STATE_CHANGED";
        public static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.mivorio.dev872461.app1001551.broadcast.NOW_PLAYING_TEXT_CHANGED";
        public static final String BROADCAST_POSITION_CHANGED = "com.mivorio.dev872461.app1001551.broadcast.POSITION_CHANGED";
        public static final String BROADCAST_TRACK_CHANGED = "com.mivorio.dev872461.app1001551.broadcast.TRACK_CHANGED";
        public static final String BROADCAST_ERROR = "com.mivorio.dev872461.app1001551.broadcast.ERROR";

        public static final String EXTRA_STATE = "com.mivorio.dev872461.app1001551.extra.STATE";
        public static final String EXTRA_PLAYER_TYPE = "com.mivorio.dev872461.app1001551.extra.PLAYER_TYPE";
        public static final String EXTRA_NOW_PLAYING_TEXT = "com.mivorio.dev872461.app1001551.extra.NOW_PLAYING_TEXT";
        public static final String EXTRA_SEEK_POSITION = "com.mivorio.dev872461.app1001551.extra.SEEK_POSITION";
        public static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev872461.app1001551.extra.ERROR_MESSAGE";

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Every broadcast is ignored unless the service plays this playlist, so events for
            // another screen's playlist leave these controls alone.
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if (BROADCAST_STATE_CHANGED.equals(action)) {
                String stateName = intent.getStringExtra(EXTRA_STATE);
                intent.getIntExtra(EXTRA_PLAYER_TYPE, 0);
                // The state name must be a PlaybackState constant. Preparing shows pause, resets
                // progress and takes the title from the service. Playing refreshes the whole UI.
                // Paused shows play and starts blinking. Stopped resets progress and clears the
                // title unless it already shows the no-track text. The list is redrawn after every
                // state change.
                switch (PlaybackState.valueOf(stateName)) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        setPlayPauseVisible(true);
                        stopBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeCurrent("0:00");
                        break;
                    case Playing:
                        updateNowPlayingUi();
                        setPlayPauseVisible(true);
                        stopBlink();
                        break;
                    case Paused:
                        setPlayPauseVisible(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeCurrent("0:00");
                        setPlayPauseVisible(false);
                        stopBlink();
                        if ((statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
                            setTrackTitle("");
                        }
                        break;
                    default:
                        break;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if (BROADCAST_POSITION_CHANGED.equals(action)) {
                if (seekBar != null) {
                    int pos = intent.getIntExtra(EXTRA_SEEK_POSITION, 0);
                    seekBar.setProgress(pos);
                    setTimeCurrent(TimeFormat.format(pos));
                }
            } else if (BROADCAST_NOW_PLAYING_TEXT_CHANGED.equals(action)) {
                // An empty text shows the no-track string. A non-empty one is blanked when the
                // service is stopped and the current status is not the no-track string.
                String title = intent.getStringExtra(EXTRA_NOW_PLAYING_TEXT);
                if ((title == null) || (title.length() == 0)) {
                    title = getString(R.string.no_track);
                } else {
                    if (audioService != null) {
                        PlaybackState playbackState = audioService.getState();
                        if (playbackState == PlaybackState.Stopped) {
                            if ((statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
                                title = "";
                            }
                        }
                    }
                }
                setTrackTitle(title);
            } else if (!BROADCAST_TRACK_CHANGED.equals(action) && BROADCAST_ERROR.equals(action)) {
                String errorMessage = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Reacts to playlist manager results: adopts loaded or expanded playlists, falls back to
     * expansion when nothing is loaded, and ends the spinner on expansion errors.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        public static final String EXTRA_STATUS = "com.mivorio.dev872461.app1001551.PlaylistManager.extra.STATUS";

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean playIfPlaying = true;
            if ("com.mivorio.dev872461.app1001551.Audio559177.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // With the usual precedence this reads: no service, or a service holding a
                // playlist that is not the current one. In that case the new playlist is not
                // pushed to the service below, and audioService is never dereferenced there while
                // null.
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    playIfPlaying = false;
                }
                // The modes are read before playlist is replaced, so they come from preferences or
                // the old playlist, not from the loaded file.
                RepeatMode repeatMode = repeatModeOrDefault();
                PlaylistMode shuffleMode = shuffleModeOrDefault();
                Playlist managerPlaylist = Audio559177_PlaylistManager.getCurrentPlaylist();
                if (managerPlaylist != null) {
                    playlist = managerPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    setServicePlaylistFromMemory(playlist);

                    refreshPlaylistAdapter();
                    updateShuffleIcon(shuffleModeOrDefault());
                    updateRepeatIcon(repeatModeOrDefault());

                    // The adopted playlist, carrying the current modes, is written back through
                    // the manager right away.
                    savePlaylist();

                    if (playIfPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }

                    updateNowPlayingUi();
                    if ((audioService != null) && (isPlayingThisPlaylist())) {
                        PlaybackState state = audioService.getState();
                        if (state == PlaybackState.Paused) {
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev872461.app1001551.Audio559177.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved file was found, so the playlist is rebuilt from the resource
                // arrays.
                expandPlaylist();
            } else if ("com.mivorio.dev872461.app1001551.Audio559177.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same steps as the loaded case, except savePlaylist is not called, since
                // expandPlaylist requested SAVE_AFTER_EXPANDING. The spinner ends even when the
                // manager returned no playlist.
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    playIfPlaying = false;
                }
                RepeatMode repeatMode = repeatModeOrDefault();
                PlaylistMode shuffleMode = shuffleModeOrDefault();
                Playlist managerPlaylist = Audio559177_PlaylistManager.getCurrentPlaylist();
                if (managerPlaylist != null) {
                    playlist = managerPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    setServicePlaylistFromMemory(playlist);

                    refreshPlaylistAdapter();
                    updateShuffleIcon(shuffleModeOrDefault());
                    updateRepeatIcon(repeatModeOrDefault());

                    if (playIfPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }
                endRefresh();
            } else if (!"com.mivorio.dev872461.app1001551.Audio559177.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev872461.app1001551.Audio559177.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status name must be a PlaylistStatus constant. Only ERROR_EXPANDING stops
                // the spinner; saving and loading errors return without a visible change.
                String statusName = intent.getStringExtra(EXTRA_STATUS);
                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_SAVING:
                            return;
                        case ERROR_LOADING:
                            return;
                        case ERROR_EXPANDING:
                            endRefresh();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Background pass that reconciles cache entries with the playlist and the service's playback
     * state, reading the activity's fields directly. It returns a Boolean telling onPostExecute
     * whether any entry changed.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio559177 activity;

        @Override
        protected final Object doInBackground(Object[] items) {
            Playlist currentPlaylist = activity.playlist;
            boolean synced = false;
            if ((currentPlaylist != null) && (activity.cacheService != null)) {
                boolean connected = NetworkUtil.isConnected();
                boolean onWifi = NetworkUtil.isOnWifi();
                if (activity.audioService != null) {
                    boolean samePlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // For another playlist, the placeholder AudioItem.empty() stands in for the
                    // now-playing item. The loop checks isCancelled on every item, so onStop's
                    // cancel ends it early.
                    AudioItem nowPlaying = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int listSize = activity.playlist.size();
                    for (int itemIndex = 0; (itemIndex < listSize) && (!isCancelled()); itemIndex++) {
                        AudioItem item = activity.playlist.getItem(itemIndex);
                        if (item != null) {
                            String fileName = item.fileName;
                            boolean nowPlayingItem = item.isSameAs(nowPlaying);
                            if (activity.cacheService.isTracked(fileName)) {
                                CacheItem cacheItem = activity.cacheService.getItem(fileName);
                                // A downloaded entry loses persistence unless the device is
                                // connected and the file exists. An entry marked DOWNLOADED but
                                // not yet flagged becomes persistent under that condition, or
                                // falls back to NONE otherwise.
                                if (cacheItem.downloaded) {
                                    if (!(connected && activity.isCachedFileAvailable(cacheItem.fileName))) {
                                        activity.cacheService.setPersistent(fileName, false);
                                        synced = true;
                                    }
                                } else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                                    if (connected && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.cacheService.setPersistent(fileName, true);
                                    } else {
                                        activity.cacheService.setStatus(fileName, CacheItem.Status.NONE);
                                    }
                                    synced = true;
                                }
                                CacheItem.Status status = cacheItem.status;
                                // On Wi-Fi, a queued remote, non-live track starts downloading. A
                                // track still marked PLAYING or STREAMING that the service is no
                                // longer playing here is reset, as the comment below says.
                                if ((onWifi) && (status == CacheItem.Status.QUEUED)) {
                                    if ((item.isRemote()) && (!item.type.isLiveStream())) {
                                        activity.cacheService.download(item.fileName);
                                    }
                                } else if (((status == CacheItem.Status.PLAYING) ||
                                        (status == CacheItem.Status.STREAMING)) && ((!samePlaylist) || (!nowPlayingItem))) {
                                    // A track that is no longer playing is marked as stopped
                                    activity.cacheService.setStatus(fileName, CacheItem.Status.STOPPED);
                                    synced = true;
                                }
                            }
                            // The service's current track gets STREAMING, PLAYING or PAUSED to
                            // match the service. When it is neither playing nor paused, continue
                            // skips the update and leaves synced as it was.
                            if ((samePlaylist) && (nowPlayingItem)) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(fileName, CacheItem.Status.STREAMING);
                                    } else {
                                        activity.cacheService.setStatus(fileName, CacheItem.Status.PLAYING);
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    activity.cacheService.setStatus(fileName, CacheItem.Status.PAUSED);
                                }
                                synced = true;
                            }
                        }
                    }
                } else {
                    // With no service, only persistence is reconciled, by the same rules as above;
                    // play status is left untouched.
                    int listSize = activity.playlist.size();
                    for (int itemIndex = 0; (itemIndex < listSize) && (!isCancelled()); itemIndex++) {
                        AudioItem item = activity.playlist.getItem(itemIndex);
                        if (item != null) {
                            String fileName = item.fileName;
                            if (activity.cacheService.isTracked(fileName)) {
                                CacheItem cacheItem = activity.cacheService.getItem(fileName);
                                if (cacheItem.downloaded) {
                                    if (connected && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.cacheService.setPersistent(fileName, false);
                                } else {
                                    if (cacheItem.status != CacheItem.Status.DOWNLOADED) {
                                        continue;
                                    }
                                    if (connected && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.cacheService.setPersistent(fileName, true);
                                    } else {
                                        activity.cacheService.setStatus(fileName, CacheItem.Status.NONE);
                                    }
                                }
                                synced = true;
                            }
                        }
                    }
                }
            }
            return synced;
        }

        /**
         * Redraws the list only when the task was not cancelled and something changed.
         * doInBackground always returns a Boolean, so the unboxing never meets null.
         */
        @Override
        protected final void onPostExecute(Object syncedObject) {
            Boolean synced = (Boolean)syncedObject;
            if (!isCancelled() && synced && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }
}
