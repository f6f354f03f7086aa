/*
 * Runs the same scenarios against three playlist-manager IntentServices. managers() supplies each
 * class's action prefix and its static accessors for the current playlist, status and busy state
 * as functional references, so each test body works for all three. Action names are built as
 * prefix plus "action." and broadcast names as prefix plus "broadcast.", while extras share one
 * fixed prefix. await clears the recorded broadcasts, starts the command with a new start id, and
 * waits for the named broadcast. The scenarios cover the expand, save and load cycle, stale files
 * and empty names, and a cancel that arrives while a load is blocked on a named pipe.
 */
package com.mivorio.dev872461.app1001551;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;

/** Each playlist manager's jobs, run from the intents the screens send. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagersTest {
    /**
     * Extra keys use one prefix shared by every manager, unlike the actions, which use each
     * class's own prefix.
     */
    private static final String EXTRA = "com.mivorio.dev872461.app1001551.PlaylistManager.extra.";

    /**
     * "{0}" names each run after the class's simple name.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> managers() {
        // The managers differ in their accessor names: status is read through readStatus or
        // getStatus, and busy state through isBusy or isLoadingOrExpanding.
        return Arrays.asList(
                manager(Audio559154_PlaylistManager.class, Audio559154_PlaylistManager.getActionPrefix(),
                        Audio559154_PlaylistManager::setCurrentPlaylist, Audio559154_PlaylistManager::getCurrentPlaylist,
                        Audio559154_PlaylistManager::readStatus, Audio559154_PlaylistManager::isBusy),
                manager(Audio559168_PlaylistManager.class, Audio559168_PlaylistManager.getActionPrefix(),
                        Audio559168_PlaylistManager::setCurrentPlaylist, Audio559168_PlaylistManager::getCurrentPlaylist,
                        Audio559168_PlaylistManager::getStatus, Audio559168_PlaylistManager::isLoadingOrExpanding),
                manager(Audio559177_PlaylistManager.class, Audio559177_PlaylistManager.getActionPrefix(),
                        Audio559177_PlaylistManager::setCurrentPlaylist, Audio559177_PlaylistManager::getCurrentPlaylist,
                        Audio559177_PlaylistManager::readStatus, Audio559177_PlaylistManager::isLoadingOrExpanding));
    }

    private static Object[] manager(Class<? extends IntentService> type, String prefix, Consumer<Playlist> setter,
                                    Supplier<Playlist> getter, Function<ContextWrapper, PlaylistStatus> status,
                                    Predicate<ContextWrapper> busy) {
        // The first element serves only as the run's display name; the constructor ignores it.
        return new Object[]{type.getSimpleName(), type, prefix, setter, getter, status, busy};
    }

    private final Application app = RuntimeEnvironment.getApplication();
    private final Class<? extends IntentService> type;
    private final String prefix;
    private final Consumer<Playlist> setCurrent;
    private final Supplier<Playlist> getCurrent;
    private final Function<ContextWrapper, PlaylistStatus> status;
    private final Predicate<ContextWrapper> busy;
    private ServiceController<? extends IntentService> controller;
    private LocalServer.Broadcasts broadcasts;
    /**
     * The start id is incremented on each start so that every startCommand gets a distinct id.
     */
    private int startId;

    public PlaylistManagersTest(String name, Class<? extends IntentService> type, String prefix, Consumer<Playlist> setter,
                                Supplier<Playlist> getter, Function<ContextWrapper, PlaylistStatus> status,
                                Predicate<ContextWrapper> busy) {
        this.type = type;
        this.prefix = prefix;
        this.setCurrent = setter;
        this.getCurrent = getter;
        this.status = status;
        this.busy = busy;
    }

    @Before
    public void setUp() {
        // The receiver is registered before the service is created, so the first broadcast is not
        // missed.
        broadcasts = new LocalServer.Broadcasts(app, bc("PLAYLIST_LOADED"), bc("PLAYLIST_NOT_LOADED"),
                bc("PLAYLIST_EXPANDED"), bc("PLAYLIST_SAVED"), bc("ERROR"));
        controller = Robolectric.buildService(type).create();
        // The current playlist is read and written through static accessors rather than the
        // service instance, so it is reset here to keep an earlier run's playlist from leaking in.
        setCurrent.accept(null);
    }

    private String bc(String name) {
        return prefix + "broadcast." + name;
    }

    private Intent request(String action, String fileName) {
        // The intent has no data URI and is addressed explicitly to the manager class.
        return new Intent(prefix + "action." + action, null, app, type).putExtra(EXTRA + "FILENAME", fileName);
    }

    private Intent await(String broadcast, Intent request) {
        broadcasts.received.clear();
        controller.withIntent(request).startCommand(0, ++startId);
        return broadcasts.await(bc(broadcast));
    }

    /**
     * Every manager is given the resource ids of the same four Audio559177 arrays: files, titles,
     * descriptions and track types.
     */
    static Intent expand(Intent request) {
        return request.putExtra(EXTRA + "FILES_RES_ID", R.array.Audio559177_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio559177_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio559177_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio559177_track_types);
    }

    static Playlist.Builder screenBuilder(Application app) {
        Playlist.Builder builder = new Playlist.Builder(app);
        // This name comes back as the PLAYLIST_ID extra of the expanded and loaded broadcasts.
        builder.name = "Audio559177/playlist_2";
        return builder;
    }

    @Test
    public void expandsSavesAndLoadsThePlaylistFile() {
        // Before any request the status is UNKNOWN, and a load of a file that does not exist yet
        // reports NOT_FOUND.
        assertEquals(PlaylistStatus.UNKNOWN, status.apply(app));
        Intent notLoaded = await("PLAYLIST_NOT_LOADED", request("LOAD", "list.json"));
        assertEquals("NOT_FOUND", notLoaded.getStringExtra(EXTRA + "STATUS"));
        assertEquals(PlaylistStatus.NOT_FOUND, status.apply(app));

        // As the screen expands: a playlist without tracks, then the four arrays; a stopped audio
        // service that holds the playlist is handed the expanded one
        setCurrent.accept(screenBuilder(app).build());
        ServiceController<AudioService> audio = Robolectric.buildService(AudioService.class).create();
        // The stopped audio service holds the same instance as the current playlist, so the test
        // can later check that it receives the expanded one.
        audio.get().setPlaylist(getCurrent.get());
        // With SAVE_AFTER_EXPANDING, a single request broadcasts both PLAYLIST_EXPANDED and
        // PLAYLIST_SAVED, and the second await finds the saved broadcast without clearing.
        Intent expand = expand(request("EXPAND", "list.json")).putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        assertEquals("Audio559177/playlist_2", await("PLAYLIST_EXPANDED", expand).getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals("list.json", broadcasts.await(bc("PLAYLIST_SAVED")).getStringExtra(EXTRA + "FILENAME"));
        assertEquals(PlaylistStatus.SAVED, status.apply(app));
        Playlist expanded = getCurrent.get();
        // The three items, the title of item 1 and the live-stream type of item 2 all come from
        // the four arrays.
        assertEquals(3, expanded.size());
        assertSame(expanded, audio.get().getPlaylist());
        audio.destroy();
        assertEquals("Remote tone", expanded.getItem(1).title);
        assertTrue(expanded.getItem(2).type.isLiveStream());

        // Clearing the current playlist forces the LOAD to rebuild it from list.json.
        setCurrent.accept(null);
        Intent loaded = await("PLAYLIST_LOADED", request("LOAD", "list.json"));
        assertEquals("Audio559177/playlist_2", loaded.getStringExtra(EXTRA + "PLAYLIST_ID"));
        Playlist reloaded = getCurrent.get();
        // The reloaded playlist must have the same items in the same order, and each item must
        // match field by field.
        assertTrue(reloaded.isSameAs(expanded) && reloaded.hasSameOrder(expanded));
        for (int i = 0; i < 3; i++) {
            assertTrue(AudioItem.areEqual(expanded.getItem(i), reloaded.getItem(i)));
        }
        // After a load the status is FRESH and the manager is idle.
        assertEquals(PlaylistStatus.FRESH, status.apply(app));
        assertFalse(busy.test(app));
    }

    @Test
    public void staleFilesAndEmptyNamesAreNotLoaded() {
        // This playlist is built straight from the arrays, with no expand step.
        setCurrent.accept(screenBuilder(app).fromResources(app, R.array.Audio559177_track_files,
                R.array.Audio559177_track_titles, R.array.Audio559177_track_descriptions, R.array.Audio559177_track_types).build());
        await("PLAYLIST_SAVED", request("SAVE", "old.json"));
        File file = new File(app.getFilesDir(), "old.json");
        // Backdating the file by 2 × 86400000 ms, which is two days, makes it old enough that a
        // plain LOAD reports STALE.
        assertTrue(file.setLastModified(System.currentTimeMillis() - 2 * 86400000L));

        assertEquals("STALE", await("PLAYLIST_NOT_LOADED", request("LOAD", "old.json")).getStringExtra(EXTRA + "STATUS"));
        // A max age of 0 takes the file whatever its age
        await("PLAYLIST_LOADED", request("LOAD", "old.json").putExtra(EXTRA + "MAX_AGE_MILLISECS", 0L));
        assertEquals(3, getCurrent.get().size());

        // An empty file name ends in the ERROR broadcast with ERROR_LOADING, and the status keeps
        // that value.
        assertEquals("ERROR_LOADING", await("ERROR", request("LOAD", "")).getStringExtra(EXTRA + "STATUS"));
        assertEquals(PlaylistStatus.ERROR_LOADING, status.apply(app));
    }

    @Test
    public void cancelDuringALoadDropsIt() throws Exception {
        // Saving a short playlist to saved.json provides the text that is later written into the
        // pipe.
        new Playlist.PlaylistLoader(screenBuilder(app).build()).save(app, "saved.json");
        // A pipe holds the worker in its read until the test writes a saved playlist's text
        File pipe = new File(app.getFilesDir(), "slow.json");
        // mkfifo must exist on the host and exit with 0.
        assertEquals(0, new ProcessBuilder("mkfifo", pipe.getPath()).start().waitFor());
        controller.withIntent(request("LOAD", "slow.json")).startCommand(0, ++startId);
        // A status of LOADING means the worker has reached the pipe and is held there.
        LocalServer.await(() -> status.apply(app) == PlaylistStatus.LOADING);
        assertTrue(busy.test(app));

        // The cancel is sent while the read is still blocked, before any data reaches the pipe.
        controller.withIntent(request("CANCEL", null)).startCommand(0, ++startId);
        try (FileOutputStream out = new FileOutputStream(pipe)) {
            out.write(Files.readAllBytes(new File(app.getFilesDir(), "saved.json").toPath()));
        }
        // Even after its data arrives, the load is reported as CANCELLED_LOADING, and no loaded
        // broadcast is sent.
        assertEquals("CANCELLED_LOADING", broadcasts.await(bc("ERROR")).getStringExtra(EXTRA + "STATUS"));
        assertEquals(PlaylistStatus.CANCELLED_LOADING, status.apply(app));
        assertNull(broadcasts.find(bc("PLAYLIST_LOADED")));
    }
}
