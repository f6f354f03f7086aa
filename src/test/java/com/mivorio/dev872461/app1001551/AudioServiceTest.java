/*
 * Exercises AudioService alone, sending it the PLAY, PAUSE, NEXT, PREVIOUS and STOP intents and
 * idling the main looper so ShadowMediaPlayer's one-second sources advance. The service comes from
 * its LocalBinder and gets a playlist built from the Audio559177 resource arrays through
 * PlaylistManagersTest.screenBuilder. Tests check its state, position and five broadcast kinds:
 * state, now-playing text, position, track and error. Two tests involve
 * Audio559177_PlaylistManager: in one, PLAY names a playlist the service lacks and a load
 * PendingIntent supplies it; in the other, EXPAND replaces the held playlist only once the service
 * is stopped.
 */
package com.mivorio.dev872461.app1001551;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Looper;

import com.mivorio.dev872461.app1001551.Playlist.PlaylistMode;
import com.mivorio.dev872461.app1001551.Playlist.RepeatMode;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** AudioService run from the intents the Audio559177 screen sends; ShadowMediaPlayer plays. */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    private static final String BROKEN = "http://localhost:8000/broken.mp3";
    private final Application app = RuntimeEnvironment.getApplication();
    private ServiceController<AudioService> controller;
    private AudioService service;
    private LocalServer.Broadcasts broadcasts;
    /**
     * Increases with each startCommand, so start ids never repeat within a test.
     */
    private int startId;

    @Before
    public void setUp() {
        // One second for every source but the broken one, which the player refuses
        ShadowMediaPlayer.setMediaInfoProvider(source ->
                source.equals(DataSource.toDataSource(BROKEN)) ? null : new ShadowMediaPlayer.MediaInfo(1000, 0));
        // Collects only these five AudioService broadcasts; extras reads them back.
        broadcasts = new LocalServer.Broadcasts(app, AudioService.BROADCAST_STATE_CHANGED,
                AudioService.BROADCAST_NOW_PLAYING_TEXT_CHANGED, AudioService.BROADCAST_POSITION_CHANGED,
                AudioService.BROADCAST_TRACK_CHANGED, AudioService.BROADCAST_ERROR);
        controller = Robolectric.buildService(AudioService.class).create();
        // Binding hands out a LocalBinder whose serviceReference holds the service used by every
        // test.
        LocalBinder<?> binder = (LocalBinder<?>) controller.get()
                .onBind(new Intent("com.mivorio.dev872461.app1001551.audio.action.START", null, app, AudioService.class));
        service = (AudioService) binder.serviceReference.get();
    }

    @After
    public void tearDown() {
        // Destroyed after each test so no playback carries over.
        controller.destroy();
    }

    private Playlist playlist(RepeatMode mode) {
        Playlist playlist = PlaylistManagersTest.screenBuilder(app).fromResources(app, R.array.Audio559177_track_files,
                R.array.Audio559177_track_titles, R.array.Audio559177_track_descriptions, R.array.Audio559177_track_types).build();
        // The repeat mode is set before setPlaylist, so the service gets the playlist with that
        // mode already in place.
        playlist.repeatMode = mode;
        service.setPlaylist(playlist);
        return playlist;
    }

    private void send(String action, int track) {
        Intent intent = new Intent(action, null, app, AudioService.class);
        // A negative track sends no extras, as for PAUSE, NEXT, PREVIOUS and STOP.
        if (track >= 0) {
            intent.putExtra(AudioService.EXTRA_TRACK_INDEX, track).putExtra(AudioService.EXTRA_PLAYER_TYPE, 0);
        }
        controller.withIntent(intent).startCommand(0, ++startId);
        // Runs pending main-looper work without moving the clock, so the start's effects and
        // broadcasts are in place on return.
        idle(0);
    }

    private static void idle(long millis) {
        // Moves the main looper's clock forward, which lets the shadow player advance its position
        // and reach the end of a track.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private List<String> extras(String action, String extra) {
        List<String> values = new ArrayList<>();
        for (Intent intent : broadcasts.received) {
            if (action.equals(intent.getAction())) {
                // Values are compared as strings; a missing extra shows up as "null".
                values.add(String.valueOf(intent.getExtras().get(extra)));
            }
        }
        return values;
    }

    private void assertPlaying(Playlist playlist, int track) {
        assertTrue(service.isPlaying());
        assertEquals(track, playlist.getCurrentIndex());
        assertSame(playlist.getItem(track), service.getCurrentItem());
    }

    @Test
    public void playsPausesResumesSeeksAndStops() {
        Playlist playlist = playlist(RepeatMode.OFF);
        send(AudioService.ACTION_PLAY, 0);
        assertPlaying(playlist, 0);
        assertEquals(1000, service.getDuration());
        assertEquals("Silence", service.getNowPlayingText());
        assertFalse(service.isStreaming());
        // Starting from stopped passes through Preparing before Playing.
        assertEquals(List.of("Preparing", "Playing"), extras(AudioService.BROADCAST_STATE_CHANGED, AudioService.EXTRA_STATE));
        assertEquals(List.of("Silence"), extras(AudioService.BROADCAST_NOW_PLAYING_TEXT_CHANGED, AudioService.EXTRA_NOW_PLAYING_TEXT));
        assertEquals(List.of("0"), extras(AudioService.BROADCAST_TRACK_CHANGED, AudioService.EXTRA_TRACK_INDEX));

        // 300 ms are played before the pause; the 200 ms idle after it must leave the position at
        // 300, and resuming keeps 300.
        idle(300);
        send(AudioService.ACTION_PAUSE, -1);
        idle(200);
        assertTrue(service.isPaused());
        assertEquals(AudioService.PlaybackState.Paused, playlist.state);
        assertEquals(300, service.getPosition());
        send(AudioService.ACTION_PLAY, 0);
        assertPlaying(playlist, 0);
        assertEquals(300, service.getPosition());

        // seekTo broadcasts the new position once.
        service.seekTo(800);
        idle(0);
        assertEquals(800, service.getPosition());
        assertEquals(List.of("800"), extras(AudioService.BROADCAST_POSITION_CHANGED, AudioService.EXTRA_SEEK_POSITION));

        send(AudioService.ACTION_STOP, -1);
        assertTrue(service.isStopped());
        assertFalse(service.hasTrack());
        // Without a track the position reads -1 and the now-playing text falls back to no_track.
        assertEquals(-1, service.getPosition());
        assertEquals(app.getString(R.string.no_track), service.getNowPlayingText());
        assertEquals(List.of("Preparing", "Playing", "Paused", "Playing", "Stopped"),
                extras(AudioService.BROADCAST_STATE_CHANGED, AudioService.EXTRA_STATE));
    }

    @Test
    public void repeatModesRuleBothEnds() {
        Playlist playlist = playlist(RepeatMode.OFF);
        // With OFF, NEXT on the last track stays there, and the end of that track stops playback.
        send(AudioService.ACTION_PLAY, 2);
        send(AudioService.ACTION_NEXT, -1);
        assertPlaying(playlist, 2);
        idle(1000);
        assertTrue(service.isStopped());
        send(AudioService.ACTION_PLAY, 0);
        // PREVIOUS on the first track stays on it.
        send(AudioService.ACTION_PREVIOUS, -1);
        assertPlaying(playlist, 0);

        service.setRepeatMode(RepeatMode.ALL_TRACKS);
        // With ALL_TRACKS, PREVIOUS from the first track wraps to the last, which is the streaming
        // one, and NEXT wraps back to 0.
        send(AudioService.ACTION_PREVIOUS, -1);
        assertPlaying(playlist, 2);
        assertTrue(service.isStreaming());
        send(AudioService.ACTION_NEXT, -1);
        assertPlaying(playlist, 0);
        send(AudioService.ACTION_PLAY, 2);
        // The end of track 2 wraps play round to track 0.
        idle(1000);
        assertPlaying(playlist, 0);
        // Shuffled, the playing track comes first; past the end the rest is reshuffled after the last one
        playlist.shuffleMode = PlaylistMode.SHUFFLE;
        AudioItem playing = service.getCurrentItem();
        // Shuffling with track 0 playing keeps it at index 0.
        playlist.shuffle();
        assertPlaying(playlist, 0);
        assertSame(playing, playlist.getItem(0));
        send(AudioService.ACTION_PLAY, 2);
        // When track 2 ends, the reshuffle puts it at index 0 and play goes on at index 1.
        AudioItem last = service.getCurrentItem();
        idle(1000);
        assertPlaying(playlist, 1);
        assertSame(last, playlist.getItem(0));

        service.setRepeatMode(RepeatMode.ONE_TRACK);
        send(AudioService.ACTION_PLAY, 1);
        // With ONE_TRACK, track 1 starts over at its end.
        idle(1000);
        assertPlaying(playlist, 1);
        // NEXT and PREVIOUS still move in ONE_TRACK mode, but NEXT on the last track and PREVIOUS
        // on the first stay where they are.
        send(AudioService.ACTION_NEXT, -1);
        send(AudioService.ACTION_NEXT, -1);
        assertPlaying(playlist, 2);
        send(AudioService.ACTION_PLAY, 0);
        send(AudioService.ACTION_PREVIOUS, -1);
        assertPlaying(playlist, 0);
    }

    @Test
    public void aSourceThatFailsGivesAnError() {
        // PLAY with no playlist set broadcasts the no-playlist error.
        send(AudioService.ACTION_PLAY, 0);
        assertEquals(List.of(app.getString(R.string.error_no_playlist)),
                extras(AudioService.BROADCAST_ERROR, AudioService.EXTRA_ERROR_MESSAGE));

        broadcasts.received.clear();
        // A one-track playlist whose only source is BROKEN.
        service.setPlaylist(new Playlist.PlaylistBuilder("broken", "broken")
                .addTracks(new String[]{BROKEN}, new String[]{"Broken"}, new String[]{""}, new String[]{"REMOTE"}).build());
        send(AudioService.ACTION_PLAY, 0);
        // The error names the track title, and the service ends stopped and holding no track.
        assertEquals(List.of("Unable to play Broken"), extras(AudioService.BROADCAST_ERROR, AudioService.EXTRA_ERROR_MESSAGE));
        assertTrue(service.isStopped());
        assertFalse(service.hasTrack());
    }

    @Test
    public void playOfAPlaylistItDoesNotHoldLoadsItThroughTheManager() throws Exception {
        Playlist saved = PlaylistManagersTest.screenBuilder(app).fromResources(app, R.array.Audio559177_track_files,
                R.array.Audio559177_track_titles, R.array.Audio559177_track_descriptions, R.array.Audio559177_track_types).build();
        // The playlist is saved to Audio559177_playlist.json, which the manager's load intent
        // names.
        new Playlist.PlaylistLoader(saved).save(app, "Audio559177_playlist.json");
        Intent load = Audio559177_PlaylistManager.createLoadIntent(app, "Audio559177_playlist.json");
        // PLAY asks for track 1 of a playlist by id and carries a PendingIntent for the manager's
        // load intent.
        Intent play = new Intent(AudioService.ACTION_PLAY, null, app, AudioService.class)
                .putExtra(AudioService.EXTRA_TRACK_INDEX, 1).putExtra(AudioService.EXTRA_PLAYLIST_ID, saved.id)
                .putExtra(AudioService.EXTRA_PLAYLIST_LOAD_INTENT, PendingIntent.getService(app, 1, load, PendingIntent.FLAG_IMMUTABLE));
        controller.withIntent(play).startCommand(0, ++startId);

        // Not holding that playlist, the service sends the load intent instead of playing.
        Intent sent = shadowOf(app).getNextStartedService();
        assertEquals(load.getAction(), sent.getAction());
        assertFalse(service.hasTrack());
        // Running the manager loads the file, after which the service plays track 1 of the loaded
        // playlist.
        Robolectric.buildService(Audio559177_PlaylistManager.class, sent).create().startCommand(0, 1);
        LocalServer.await(service::isPlaying);
        assertTrue(service.getPlaylist().isSameAs(saved));
        assertEquals(saved.getItem(1).fileName, service.getCurrentItem().fileName);
    }

    @Test
    public void expandingTheHeldPlaylistHandsAStoppedServiceTheExpandedCopy() {
        Playlist playlist = playlist(RepeatMode.OFF);
        ServiceController<Audio559177_PlaylistManager> manager = Robolectric.buildService(Audio559177_PlaylistManager.class).create();
        String expanded = Audio559177_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
        LocalServer.Broadcasts managerBroadcasts = new LocalServer.Broadcasts(app, expanded);
        Intent expand = PlaylistManagersTest.expand(
                new Intent(Audio559177_PlaylistManager.getActionPrefix() + "action.EXPAND", null, app, Audio559177_PlaylistManager.class));

        send(AudioService.ACTION_PLAY, 0);
        // A freshly built playlist becomes the manager's current one for EXPAND to work on.
        Audio559177_PlaylistManager.setCurrentPlaylist(PlaylistManagersTest.screenBuilder(app).build());
        manager.withIntent(expand).startCommand(0, 1);
        managerBroadcasts.await(expanded);
        // While the service is playing, the expansion leaves its playlist object in place.
        assertSame(playlist, service.getPlaylist());

        send(AudioService.ACTION_STOP, -1);
        managerBroadcasts.received.clear();
        Audio559177_PlaylistManager.setCurrentPlaylist(PlaylistManagersTest.screenBuilder(app).build());
        manager.withIntent(expand).startCommand(0, 2);
        managerBroadcasts.await(expanded);
        // Once stopped, the service holds the manager's current playlist itself, with three
        // tracks.
        assertSame(Audio559177_PlaylistManager.getCurrentPlaylist(), service.getPlaylist());
        assertEquals(3, service.getPlaylist().size());
    }
}
