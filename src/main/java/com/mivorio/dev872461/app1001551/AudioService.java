/*
 * Plays the tracks of the current playlist with a MediaPlayer: an asset from the playlist's
 * folder, or a remote file or live stream from its URL. Screens bind it through LocalBinder to
 * hand it their playlist and ask it what it plays, and start it with the PLAY (with TRACK_INDEX),
 * PAUSE, STOP, NEXT and PREVIOUS actions. It reports the playback state, the now-playing text,
 * seeks, track changes and errors as local broadcasts. The playlist's repeat and shuffle modes
 * decide what follows a track and what comes past either end. A PLAY that names a playlist the
 * service does not hold sends the PLAYLIST_LOAD_INTENT that came with it and plays the track once
 * the playlist manager hands the loaded playlist over through onPlaylistLoaded.
 */
package com.mivorio.dev872461.app1001551;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.mivorio.dev872461.app1001551.Playlist.AdvanceReason;
import com.mivorio.dev872461.app1001551.Playlist.PlaylistMode;
import com.mivorio.dev872461.app1001551.Playlist.RepeatMode;

import java.io.IOException;

public class AudioService extends Service implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener,
        MediaPlayer.OnErrorListener {
    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    private static final String ACTION_PREFIX = "com.mivorio.dev872461.app1001551.audio.action.";
    public static final String ACTION_PLAY = ACTION_PREFIX + "PLAY";
    public static final String ACTION_PAUSE = ACTION_PREFIX + "PAUSE";
    public static final String ACTION_STOP = ACTION_PREFIX + "STOP";
    public static final String ACTION_NEXT = ACTION_PREFIX + "NEXT";
    public static final String ACTION_PREVIOUS = ACTION_PREFIX + "PREVIOUS";

    private static final String EXTRA_PREFIX = "com.mivorio.dev872461.app1001551.extra.";
    public static final String EXTRA_TRACK_INDEX = EXTRA_PREFIX + "TRACK_INDEX";
    public static final String EXTRA_PLAYER_TYPE = EXTRA_PREFIX + "PLAYER_TYPE";
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    public static final String EXTRA_PLAYLIST_LOAD_INTENT = EXTRA_PREFIX + "PLAYLIST_LOAD_INTENT";
    public static final String EXTRA_STATE = EXTRA_PREFIX + "STATE";
    public static final String EXTRA_NOW_PLAYING_TEXT = EXTRA_PREFIX + "NOW_PLAYING_TEXT";
    public static final String EXTRA_SEEK_POSITION = EXTRA_PREFIX + "SEEK_POSITION";
    public static final String EXTRA_ERROR_MESSAGE = EXTRA_PREFIX + "ERROR_MESSAGE";

    private static final String BROADCAST_PREFIX = "com.mivorio.dev872461.app1001551.broadcast.";
    public static final String BROADCAST_STATE_CHANGED = BROADCAST_PREFIX + "STATE_CHANGED";
    public static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = BROADCAST_PREFIX + "NOW_PLAYING_TEXT_CHANGED";
    public static final String BROADCAST_POSITION_CHANGED = BROADCAST_PREFIX + "POSITION_CHANGED";
    public static final String BROADCAST_TRACK_CHANGED = BROADCAST_PREFIX + "TRACK_CHANGED";
    public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

    /** How many times a track that fails is tried again before ERROR is broadcast. */
    private static final int MAX_RETRIES = 2;

    /** The running service, for the playlist managers' static calls. */
    private static volatile AudioService running;

    /** Tries made on the current track; reset when a track plays and by callers before a PLAY. */
    int retryCount;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final LocalBinder<AudioService> binder = new LocalBinder<>(this);
    private LocalBroadcastManager broadcaster;
    private MediaPlayer player;
    private boolean prepared;
    private Playlist playlist;
    private AudioItem currentItem;
    private PlaybackState state = PlaybackState.Stopped;
    private int playerType;
    private boolean cacheMode;
    private String pendingPlaylistId;
    private int pendingTrack;

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
        running = this;
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        if (running == this) {
            running = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
            if (ACTION_PLAY.equals(action)) {
                onPlay(intent);
            } else if (ACTION_PAUSE.equals(action)) {
                pause();
            } else if (ACTION_STOP.equals(action)) {
                stopPlayback();
                stopSelf();
            } else if (ACTION_NEXT.equals(action)) {
                if ((playlist != null) && playlist.next(AdvanceReason.MANUAL)) {
                    play(playlist.getCurrentIndex());
                }
            } else if (ACTION_PREVIOUS.equals(action)) {
                if ((playlist != null) && playlist.previous()) {
                    play(playlist.getCurrentIndex());
                } else {
                    seekTo(0);
                }
            }
        }
        return START_NOT_STICKY;
    }

    private void onPlay(Intent intent) {
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
        String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
        PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
        if ((playlistId != null) && (loadIntent != null) && ((playlist == null) || !playlistId.equals(playlist.id))) {
            pendingPlaylistId = playlistId;
            pendingTrack = index;
            try {
                loadIntent.send();
            } catch (PendingIntent.CanceledException e) {
                pendingPlaylistId = null;
                broadcastError(getString(R.string.error_no_playlist));
            }
            return;
        }
        if (playlist == null) {
            broadcastError(getString(R.string.error_no_playlist));
            return;
        }
        if (index == -1) {
            index = Math.max(playlist.getCurrentIndex(), 0);
        }
        AudioItem item = playlist.getItem(index);
        if (prepared && (item != null) && item.isSameAs(currentItem)) {
            // The track in the player: go on with it
            playlist.setCurrentIndex(index);
            currentItem = item;
            if (state == PlaybackState.Paused) {
                player.start();
                setState(PlaybackState.Playing);
            }
        } else {
            play(index);
        }
    }

    private void play(int index) {
        releasePlayer();
        playlist.setCurrentIndex(index);
        currentItem = playlist.getItem(index);
        if (currentItem == null) {
            stopPlayback();
            return;
        }
        playlist.lastTrackId = currentItem.fileName;
        playlist.lastPlayedTime = System.currentTimeMillis();
        setState(PlaybackState.Preparing);
        broadcaster.sendBroadcast(broadcast(BROADCAST_TRACK_CHANGED).putExtra(EXTRA_TRACK_INDEX, index));
        broadcaster.sendBroadcast(broadcast(BROADCAST_NOW_PLAYING_TEXT_CHANGED).putExtra(EXTRA_NOW_PLAYING_TEXT, getNowPlayingText()));
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (currentItem.isAsset()) {
                AssetFileDescriptor fd = getAssets().openFd(playlist.assetPath(currentItem));
                try {
                    player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                } finally {
                    fd.close();
                }
            } else {
                player.setDataSource(currentItem.fileName);
            }
            player.setAudioStreamType(AudioManager.STREAM_MUSIC);
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            failed();
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        prepared = true;
        retryCount = 0;
        mp.start();
        setState(PlaybackState.Playing);
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        if ((playlist != null) && playlist.next(AdvanceReason.COMPLETED)) {
            play(playlist.getCurrentIndex());
        } else {
            stopPlayback();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        failed();
        return true;
    }

    /** Tries the current track again, or stops and broadcasts ERROR once the retries are used up. */
    private void failed() {
        if (retryCount < MAX_RETRIES) {
            retryCount++;
            play(playlist.getCurrentIndex());
            return;
        }
        String name = currentItem.title.isEmpty() ? currentItem.fileName : currentItem.title;
        stopPlayback();
        broadcastError(getString(R.string.unable_to_play, name));
    }

    private void pause() {
        if (state == PlaybackState.Playing) {
            player.pause();
            playlist.lastTrackPosition = player.getCurrentPosition();
            setState(PlaybackState.Paused);
        }
    }

    private void stopPlayback() {
        if ((playlist != null) && prepared) {
            playlist.lastTrackPosition = player.getCurrentPosition();
        }
        releasePlayer();
        currentItem = null;
        setState(PlaybackState.Stopped);
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
        prepared = false;
    }

    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            playlist.state = newState;
        }
        broadcaster.sendBroadcast(broadcast(BROADCAST_STATE_CHANGED).putExtra(EXTRA_STATE, newState.name())
                .putExtra(EXTRA_PLAYER_TYPE, playerType));
    }

    private void broadcastError(String message) {
        broadcaster.sendBroadcast(broadcast(BROADCAST_ERROR).putExtra(EXTRA_ERROR_MESSAGE, message));
    }

    private static Intent broadcast(String action) {
        return new Intent(action).addCategory(Intent.CATEGORY_DEFAULT);
    }

    public void seekTo(int position) {
        if (prepared) {
            player.seekTo(position);
            broadcaster.sendBroadcast(broadcast(BROADCAST_POSITION_CHANGED).putExtra(EXTRA_SEEK_POSITION, position));
        }
    }

    /** The position in the track in milliseconds, or -1 with no track ready. */
    public int getPosition() {
        return prepared ? player.getCurrentPosition() : -1;
    }

    /** The track's length in milliseconds, or -1 with no track ready. */
    public int getDuration() {
        return prepared ? player.getDuration() : -1;
    }

    public boolean isPlaying() {
        return prepared && player.isPlaying();
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    public PlaybackState getState() {
        return state;
    }

    /** Whether a track is preparing, playing or paused. */
    public boolean hasTrack() {
        return currentItem != null;
    }

    /** Whether the track comes from a URL. */
    public boolean isStreaming() {
        return hasTrack() && currentItem.isRemote();
    }

    public String getNowPlayingText() {
        if (currentItem == null) {
            return getString(R.string.no_track);
        }
        return currentItem.title.isEmpty() ? currentItem.fileName : currentItem.title;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    public void setCacheMode(boolean cacheMode) {
        this.cacheMode = cacheMode;
    }

    public RepeatMode getRepeatMode() {
        return (playlist != null) ? playlist.repeatMode : RepeatMode.OFF;
    }

    public void setRepeatMode(RepeatMode mode) {
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    public PlaylistMode getShuffleMode() {
        return (playlist != null) ? playlist.shuffleMode : PlaylistMode.SEQUENTIAL;
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    /**
     * A playlist manager loaded this playlist (on its worker thread): a running service waiting
     * for it takes it and plays the track its PLAY named.
     */
    public static void onPlaylistLoaded(final Playlist loaded) {
        final AudioService service = running;
        if ((service != null) && (loaded != null)) {
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    if (loaded.id.equals(service.pendingPlaylistId)) {
                        service.pendingPlaylistId = null;
                        service.playlist = loaded;
                        service.play((service.pendingTrack == -1) ? Math.max(loaded.getCurrentIndex(), 0) : service.pendingTrack);
                    }
                }
            });
        }
    }

    /**
     * A playlist manager replaced this playlist with its expanded copy (on its worker thread): a
     * running service that holds it and plays nothing takes the expanded copy in its place.
     */
    public static void onPlaylistExpanded(final Playlist expanded) {
        final AudioService service = running;
        if ((service != null) && (expanded != null)) {
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    if (service.isStopped() && expanded.isSameAs(service.playlist)) {
                        service.playlist = expanded;
                    }
                }
            });
        }
    }
}
