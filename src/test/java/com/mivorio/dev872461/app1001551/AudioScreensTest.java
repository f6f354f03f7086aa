/*
 * Opens the Audio559154 and Audio559168 screens from launcher intents with real service binding
 * and waits until the track rows and the bound AudioService appear. It checks which
 * playlist-manager actions each opening starts. Started services are run by hand: AudioService
 * intents go to the bound instance, while every other service is built fresh for each intent.
 * Tapping a row is checked through the progress dialog, the info dialog that follows, and the
 * player state. ShadowMediaMetadataRetriever and a LocalServer on port 8002 supply the track
 * details.
 */
package com.mivorio.dev872461.app1001551;

import static android.media.MediaMetadataRetriever.METADATA_KEY_ALBUM;
import static android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST;
import static android.media.MediaMetadataRetriever.METADATA_KEY_TITLE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.Service;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The Audio559154 and Audio559168 screens, started from their launcher entries and tapped. They share
 * AudioPlaylistActivity, so the track-info flow is run in full on Audio559154 only. Robolectric's
 * activity keeps a removed dialog on show (Android dismisses it) and prepares a dialog only when
 * it makes it, so dialog 3 is seen gone from the activity's dialogs, and dialog 2's texts are read
 * the first time it shows.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioScreensTest {
    /**
     * Address the third track is expected to play from; the stream tests start their LocalServer
     * on this port.
     */
    private static final String STREAM = "http://localhost:8002/";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Every action-bearing intent started so far, in order; tests clear it before a new opening
     * whose starts they check.
     */
    private final List<Intent> started = new ArrayList<>();
    private AudioPlaylistActivity screen;
    /**
     * Increases with each start handed to a service, so start ids never repeat within a test.
     */
    private int startId;

    @Before
    public void setUp() {
        // Binds reach the real service; every source plays for a second; a file descriptor (the
        // asset) is known to the shadows as "asset"
        System.setProperty("robolectric.bindRealServices", "true");
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
    }

    @After
    public void tearDown() {
        // Cleared so binding falls back to Robolectric's default for later tests; DataSource.reset
        // drops the descriptor transform.
        System.clearProperty("robolectric.bindRealServices");
        DataSource.reset();
    }

    /** Starts the screen from its launcher entry and waits until it lists its tracks. */
    private void open(Class<? extends AudioPlaylistActivity> type) {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClassName(app, type.getName());
        screen = Robolectric.buildActivity(type, intent).setup().get();
        // Three rows plus a bound service mean the playlist is loaded and the screen can play.
        await(() -> (rows().getChildCount() == 3) && (screen.audioService != null));
    }

    private ViewGroup rows() {
        // The first child of recyclerView is taken as the container holding one view per track.
        return (ViewGroup) screen.recyclerView.getChildAt(0);
    }

    /**
     * Hands each started intent to its service as Android would: AudioService's to the bound one.
     * Robolectric records binds as starts too; they carry no action and are left out.
     */
    private void runStartedServices() {
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            if (intent.getAction() == null) {
                continue;
            }
            started.add(intent);
            if (intent.getComponent().getClassName().equals(AudioService.class.getName())) {
                // Sent to the bound instance, because the test reads the player's state through
                // screen.audioService.
                screen.audioService.onStartCommand(intent, 0, ++startId);
            } else {
                try {
                    Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
                    // A new instance for every intent, so no instance state carries over between
                    // these starts.
                    Robolectric.buildService(type, intent).create().startCommand(0, ++startId);
                } catch (ClassNotFoundException e) {
                    throw new AssertionError(e);
                }
            }
        }
    }

    private void await(BooleanSupplier done) {
        // Started services run on every poll, so a tap's PLAY reaches the player while the test
        // waits.
        LocalServer.await(() -> {
            runStartedServices();
            return done.getAsBoolean();
        });
    }

    private String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private void assertRows(String... titles) {
        // Checking the count first makes a missing row fail on the count rather than on a null
        // view.
        assertEquals(titles.length, rows().getChildCount());
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], text(rows().getChildAt(i), R.id.title));
        }
    }

    /** Taps the row: dialog 3 shows at once. */
    private void tap(int row) {
        rows().getChildAt(row).performClick();
        // The newest dialog must be the progress dialog, on show and registered under id 3.
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        assertSame(progress, shadowOf(screen).getDialogById(3));
        assertEquals("Getting track info…", shadowOf(progress).getMessage().toString());
    }

    /** Taps the row, then waits for dialog 2 in place of dialog 3 and for the track to play. */
    private Dialog tapAndAwait(int track) {
        tap(track);
        // All four must hold at once: an AlertDialog on show, playback under way and the playlist
        // pointing at the tapped track.
        await(() -> (ShadowDialog.getLatestDialog() instanceof AlertDialog) && ShadowDialog.getLatestDialog().isShowing()
                && (screen.audioService.isPlaying()) && (screen.playlist.getCurrentIndex() == track));
        assertNull(shadowOf(screen).getDialogById(3));
        // The service plays the very item object from the screen's playlist.
        assertSame(screen.playlist.getItem(track), screen.audioService.getCurrentItem());
        return ShadowDialog.getLatestDialog();
    }

    private void assertShown(Dialog info, int id, String text) {
        View view = info.findViewById(id);
        // A null text means the view must be GONE; otherwise it must be VISIBLE with exactly that
        // text.
        assertEquals(text == null ? View.GONE : View.VISIBLE, view.getVisibility());
        if (text != null) {
            assertEquals(text, ((TextView) view).getText().toString());
        }
    }

    private List<String> startedActions() {
        List<String> actions = new ArrayList<>();
        for (Intent intent : started) {
            // Short class name plus the last dotted part of the action, for example
            // ".Audio559154_PlaylistManager LOAD".
            actions.add(intent.getComponent().getShortClassName() + " " + intent.getAction().replaceAll(".*\\.", ""));
        }
        return actions;
    }

    @Test
    public void eachScreenOpensWithItsTitleAndItsTracksThroughItsOwnManager() {
        open(Audio559154.class);
        assertEquals("Audio 559154", screen.getActionBar().getTitle().toString());
        assertRows("Chime", "Remote bell", "Morning stream");
        assertEquals("A fading high tone, shipped with the app.", text(rows().getChildAt(0), R.id.description));
        // No playlist file yet: the manager expands the arrays and saves them
        assertEquals(List.of(".Audio559154_PlaylistManager LOAD", ".Audio559154_PlaylistManager EXPAND"), startedActions());
        // The screen's playlist is the manager's current one by identity, not an equal copy.
        assertSame(Audio559154_PlaylistManager.getCurrentPlaylist(), screen.playlist);
        // The save finishes later, so the status is polled before the file is checked.
        await(() -> Audio559154_PlaylistManager.readStatus(app) == PlaylistStatus.SAVED);
        assertTrue(new File(app.getFilesDir(), "Audio559154_playlist.json").exists());

        // Opened again: the saved file is loaded
        started.clear();
        open(Audio559154.class);
        assertRows("Chime", "Remote bell", "Morning stream");
        // With the file present only LOAD is started, and the rows are the same three tracks.
        assertEquals(List.of(".Audio559154_PlaylistManager LOAD"), startedActions());

        started.clear();
        open(Audio559168.class);
        assertEquals("Audio 559168", screen.getActionBar().getTitle().toString());
        assertRows("Beep", "Remote drum", "Evening stream");
        // Audio559168 goes through its own manager, with its own LOAD and, on first opening,
        // EXPAND.
        assertEquals(List.of(".Audio559168_PlaylistManager LOAD", ".Audio559168_PlaylistManager EXPAND"), startedActions());
        assertSame(Audio559168_PlaylistManager.getCurrentPlaylist(), screen.playlist);
        assertEquals("Audio559168/playlist_1", screen.playlist.folder);
    }

    @Test
    public void tappingAnAssetOrARemoteFileShowsItsMetadataAndPlaysIt() {
        // Metadata under "asset" reaches the bundled track through the descriptor transform from
        // setUp; the remote track's is keyed by its URL.
        ShadowMediaMetadataRetriever.addMetadata("asset", METADATA_KEY_TITLE, "Chime in A");
        ShadowMediaMetadataRetriever.addMetadata("asset", METADATA_KEY_ARTIST, "Tone maker");
        ShadowMediaMetadataRetriever.addMetadata("asset", METADATA_KEY_ALBUM, "Test tones");
        String bell = "http://localhost:8000/tracks/bell.wav";
        ShadowMediaMetadataRetriever.addMetadata(bell, METADATA_KEY_TITLE, "Big bell");
        ShadowMediaMetadataRetriever.addMetadata(bell, METADATA_KEY_ARTIST, "Bell ringer");
        open(Audio559154.class);

        Dialog info = tapAndAwait(0);
        // The playlist title and the metadata title are joined with a blank line.
        assertShown(info, R.id.title_text, "Chime\n\nChime in A");
        assertShown(info, R.id.artist_text, "Tone maker");
        assertShown(info, R.id.album_text, "Test tones");
        // A plain file shows no stream figures.
        assertShown(info, R.id.shoutcast_text, null);
        assertShown(info, R.id.description_text, "A fading high tone, shipped with the app.");
        // The last start after the tap is a PLAY.
        assertEquals(AudioService.ACTION_PLAY, started.get(started.size() - 1).getAction());

        open(Audio559154.class);
        info = tapAndAwait(1);
        assertShown(info, R.id.title_text, "Remote bell\n\nBig bell");
        assertShown(info, R.id.artist_text, "Bell ringer");
        // The remote track has no album metadata, so that line is hidden.
        assertShown(info, R.id.album_text, null);
        assertShown(info, R.id.description_text, "A bell fetched over HTTP from this machine.");
    }

    @Test
    public void tappingALiveStreamShowsTheFiguresOfItsServerAndPlaysIt() throws Exception {
        try (LocalServer server = new LocalServer(8002)) {
            // By the assertions below, this line yields listeners 5 and unique 4, peak 20, max 50
            // and bitrate 96, and its last field shows as the track title.
            server.serve("/7.html", "text/html", "<html><body>5,1,20,50,4,96,Song of the day</body></html>"
                    .getBytes(StandardCharsets.UTF_8));
            open(Audio559154.class);

            Dialog info = tapAndAwait(2);
            assertShown(info, R.id.title_text, "Morning stream\n\nSong of the day");
            assertShown(info, R.id.shoutcast_text, "Online\nListeners: 5 (4 unique)\nPeak listeners: 20\n"
                    + "Max listeners: 50\nBitrate: 96 kbps");
            assertShown(info, R.id.artist_text, null);
            assertShown(info, R.id.description_text, "The morning live stream from this machine.");
            // The playing item's fileName is the stream address itself.
            assertEquals(STREAM, screen.audioService.getCurrentItem().fileName);
        }
    }

    @Test
    public void aStreamThatCannotBeReachedFailsAndOneWithoutFiguresPlaysWithItsNameAndDescription() throws Exception {
        open(Audio559154.class);
        // Nothing answers on the stream's port
        tap(2);
        // A failed lookup shows a toast instead of the info dialog.
        await(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
        // The progress dialog is gone, no info dialog followed and nothing was played.
        assertNull(shadowOf(screen).getDialogById(3));
        assertFalse(ShadowDialog.getLatestDialog() instanceof AlertDialog);
        assertTrue(screen.audioService.isStopped());
        assertFalse(startedActions().contains(".AudioService PLAY"));

        try (LocalServer server = new LocalServer(8002)) {
            // The page is served with null content: the track then plays with only its playlist
            // title and description.
            server.serve("/7.html", "text/html", null);
            Dialog info = tapAndAwait(2);
            assertShown(info, R.id.title_text, "Morning stream");
            assertShown(info, R.id.shoutcast_text, null);
            assertShown(info, R.id.description_text, "The morning live stream from this machine.");
            // lastBad7Html records the stream whose page failed.
            assertEquals(STREAM, screen.lastBad7Html);

            // A server without the page is not asked again
            ((AlertDialog) info).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // Cleared so any request seen next comes from the second tap.
            server.requests.clear();
            // Stopping playback makes the next wait for playing depend on a new start.
            screen.audioService.onStartCommand(new Intent(AudioService.ACTION_STOP), 0, ++startId);
            tapAndAwait(2);
            // The same dialog object is on show again after the second tap.
            assertTrue(info.isShowing());
            assertNull(server.requests.get("/7.html"));
        }
    }
}
