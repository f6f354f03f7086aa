/*
 * Drives AudioCacheService under Robolectric the way a client would: intents go through
 * startCommand, and the service object comes from the LocalBinder that onBind returns. The helper
 * services it starts are run by hand from the recorded starts. A LocalServer serves the audio
 * bytes over HTTP and collects the named broadcasts. await polls until a broadcast or condition
 * appears and runs any newly started helper on every poll. Each test points java.io.tmpdir at the
 * app cache folder and restores it afterwards, then clears the registered maps for the three cache
 * file names so no map carries over between tests.
 */
package com.mivorio.dev872461.app1001551;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Package prefix shared by every action, broadcast and extra name built below.
     */
    private static final String P = "com.mivorio.dev872461.app1001551.";
    private static final String CACHE = P + "AudioCache.broadcast.";
    private static final String LOADER = P + "AudioCacheLoader.broadcast.";
    private static final String FROM_URI = P + "extra.FROM_URI";
    private static final String TO_PATH = P + "extra.TO_PATH";
    private static final String FILENAME = P + "extra.FILENAME";
    /**
     * Service classes that runStartedServices runs itself; any other started intent is only
     * recorded in otherStarts.
     */
    private static final List<Class<? extends Service>> HELPERS =
            List.of(FileDownloader.class, AudioCacheSaver.class, AudioCacheLoader.class, AudioCacheUpdater.class);

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * 3000-byte payload served as /track.mp3 and compared byte for byte with the cached copy.
     */
    private final byte[] audio = new byte[3000];
    /**
     * One controller per helper class, created on that helper's first start and reused for later
     * ones, so a helper keeps its instance state across starts within a test.
     */
    private final Map<Class<?>, ServiceController<? extends Service>> helpers = new HashMap<>();
    /**
     * Started intents for classes outside HELPERS, such as the AudioService start fired for
     * autoplay, kept in order for assertions.
     */
    private final List<Intent> otherStarts = new ArrayList<>();
    /**
     * java.io.tmpdir as it was before setUp, put back in tearDown.
     */
    private String tmpdir;
    /**
     * Shared by the service and all helpers; each startCommand takes the next value, so start ids
     * never repeat within a test.
     */
    private int startId;
    private LocalServer server;
    private String url;
    private LocalServer.Broadcasts broadcasts;
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService service;

    @Before
    public void setUp() throws Exception {
        // Android points java.io.tmpdir at the app's cache folder; the host's stays untouched.
        tmpdir = System.setProperty("java.io.tmpdir", app.getCacheDir().getPath());
        // Sets one byte so that a copy left all zeros would fail the array comparison.
        audio[7] = 42;
        // /missing.mp3 is served with null content, which the download test expects to surface as
        // an ERROR mentioning 404.
        server = new LocalServer().serve("/track.mp3", "audio/mpeg", audio).serve("/missing.mp3", "audio/mpeg", null);
        url = server.url("/track.mp3");
        // Only these actions are collected; a broadcast with any other action is never seen by
        // find or statuses.
        broadcasts = new LocalServer.Broadcasts(app, CACHE + "STATUS_CHANGE", CACHE + "DOWNLOADED", CACHE + "ALREADY_IN_CACHE",
                CACHE + "ERROR", CACHE + "DELETED", CACHE + "LOADED", CACHE + "SAVED", LOADER + "LOADED",
                LOADER + "FILE_NOT_FOUND", LOADER + "ERROR", P + "AudioCacheUpdater.broadcast.SAVED");
        controller = Robolectric.buildService(AudioCacheService.class).create();
        service = bind(controller);
    }

    @After
    public void tearDown() {
        // Map registrations are static and outlive a test, so each cache file name used here is
        // unregistered with a null map.
        server.close();
        System.setProperty("java.io.tmpdir", tmpdir);
        for (String name : new String[] {"audio_cache.dat", "Audio559177_cache.dat", "other.dat"}) {
            AudioCacheService.registerMap(name, null);
        }
    }

    /** As Audio559177 does: the service through the LocalBinder it hands out. */
    private AudioCacheService bind(ServiceController<AudioCacheService> controller) {
        // onBind returns a LocalBinder whose serviceReference holds the service, which is how a
        // bound client reaches it.
        LocalBinder<?> binder = (LocalBinder<?>) controller.get().onBind(new Intent(app, AudioCacheService.class));
        return (AudioCacheService) binder.serviceReference.get();
    }

    private void start(String action, String extra, String value) {
        // Sends one action with one string extra, the action name being the prefix plus
        // AudioCache.action. and the given name.
        controller.withIntent(new Intent(P + "AudioCache.action." + action).putExtra(extra, value)).startCommand(0, ++startId);
    }

    /** Hands the services started meanwhile their intents, as Android would; other starts are kept. */
    private void runStartedServices() {
        // Drains every start recorded since the last call; an intent without a component gets an
        // empty name and lands in otherStarts.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            String name = intent.getComponent() == null ? "" : intent.getComponent().getClassName();
            Class<? extends Service> type = HELPERS.stream().filter(c -> c.getName().equals(name)).findFirst().orElse(null);
            if (type == null) {
                otherStarts.add(intent);
            } else {
                // computeIfAbsent builds and creates the helper only on its first start; later
                // intents go to that same controller.
                helpers.computeIfAbsent(type, c -> Robolectric.buildService(type).create()).withIntent(intent).startCommand(0, ++startId);
            }
        }
    }

    private void await(BooleanSupplier done) {
        // Running started services on each poll lets a helper that starts another helper make
        // progress while the test waits.
        LocalServer.await(() -> {
            runStartedServices();
            return done.getAsBoolean();
        });
    }

    /**
     * Returns the first received broadcast with that action, so a stale one from an earlier step
     * would match; tests clear received before a step for that reason.
     */
    private Intent await(String action) {
        await(() -> broadcasts.find(action) != null);
        return broadcasts.find(action);
    }

    private List<String> statuses(String key) {
        // Status names broadcast for one key, in arrival order; STATUS_CHANGE broadcasts for other
        // keys are filtered out.
        return broadcasts.received.stream().filter(i -> i.getAction().equals(CACHE + "STATUS_CHANGE")
                && key.equals(i.getStringExtra(P + "extra.FILE"))).map(i -> i.getStringExtra(P + "extra.STATUS")).collect(Collectors.toList());
    }

    private PendingIntent playIntent() {
        // Fired by the service for autoplay; AudioService is not in HELPERS, so its start ends up
        // in otherStarts.
        Intent play = new Intent(P + "audio.action.PLAY").setClassName(app, P + "AudioService");
        return PendingIntent.getService(app, 1, play, PendingIntent.FLAG_IMMUTABLE);
    }

    /** Downloads through the DOWNLOAD action and returns the cached copy's path. */
    private String download(String uri) {
        // Clearing first keeps a DOWNLOADED broadcast from an earlier step from answering this
        // wait.
        broadcasts.received.clear();
        start("DOWNLOAD", FROM_URI, uri);
        return await(CACHE + "DOWNLOADED").getStringExtra(TO_PATH);
    }

    @Test
    public void bindingSelectsTheCacheAndMergesAnotherFileOnce() throws Exception {
        // A capacity-4 map holding one PAUSED, cached entry, saved under the file name that is
        // merged next.
        AudioCacheMap old = new AudioCacheMap(4, null);
        old.setStatus(url, CacheItem.Status.PAUSED);
        old.setCached(url, true);
        old.save(app.getFileStreamPath("Audio559177_cache.dat"));

        service.selectFile("audio_cache.dat");
        service.loadAndMerge("Audio559177_cache.dat");
        // The LOADED broadcast names the merged file, and after it the entry is in the selected
        // map with its status and cached flag.
        assertEquals("Audio559177_cache.dat", await(CACHE + "LOADED").getStringExtra(FILENAME));
        assertEquals(CacheItem.Status.PAUSED, service.getItem(url).status);
        assertTrue(service.isCached(url));
        assertTrue(AudioCacheService.findMap("audio_cache.dat").isTracked(url));
        // The merged file is deleted once merged, possibly after LOADED, so this waits for it.
        await(() -> !app.getFileStreamPath("Audio559177_cache.dat").exists());

        broadcasts.received.clear();
        service.loadAndMerge("gone.dat");
        // A missing file still reports FILE_NOT_FOUND with MERGE_AND_DELETE set.
        assertTrue(await(LOADER + "FILE_NOT_FOUND").getBooleanExtra(P + "extra.MERGE_AND_DELETE", false));
        service.loadAndMerge("gone.dat");
        service.loadAndMerge("Audio559177_cache.dat");
        // Asking again for the missing file or the already merged one starts no service, so each
        // file is asked for at most once.
        assertNull(shadowOf(app).peekNextStartedService());
    }

    @Test
    public void downloadIsQueuedThenCachedAndPlayed() throws Exception {
        Intent request = new Intent(P + "AudioCache.action.DOWNLOAD").putExtra(FROM_URI, url)
                .putExtra(P + "extra.AUTOPLAY", true).putExtra(P + "extra.AUTOPLAY_INTENT", playIntent());
        controller.withIntent(request).startCommand(0, ++startId);
        // The item is QUEUED as soon as startCommand returns, before any helper has run.
        assertEquals(CacheItem.Status.QUEUED, service.getItem(url).status);

        Intent done = await(CACHE + "DOWNLOADED");
        String path = done.getStringExtra(TO_PATH);
        assertEquals(url, done.getStringExtra(FROM_URI));
        assertEquals(service.getFilePath(url), path);
        // The cached copy lies under the service's cache path, which itself lies under the app
        // cache folder.
        assertTrue(path.startsWith(service.getCachePath() + "/"));
        assertTrue(service.getCachePath().startsWith(app.getCacheDir().getPath()));
        assertArrayEquals(audio, Files.readAllBytes(new File(path).toPath()));
        assertTrue(service.isCached(url));
        // Exactly three statuses for this url, QUEUED then DOWNLOADING then DOWNLOADED.
        assertEquals(List.of("QUEUED", "DOWNLOADING", "DOWNLOADED"), statuses(url));
        assertEquals(P + "audio.action.PLAY", otherStarts.get(0).getAction());
        // The service has left the foreground once the download is over.
        assertTrue(shadowOf(service).isForegroundStopped());

        // Asked again, the cache answers without a download and without going to the foreground.
        broadcasts.received.clear();
        start("DOWNLOAD", FROM_URI, url);
        // A cached url answers with ALREADY_IN_CACHE and the same path, starts no helper and sets
        // the status to READY.
        assertEquals(path, await(CACHE + "ALREADY_IN_CACHE").getStringExtra(TO_PATH));
        assertEquals(CacheItem.Status.READY, service.getItem(url).status);
        assertNull(shadowOf(app).peekNextStartedService());
        assertTrue(shadowOf(service).isForegroundStopped());

        String missing = server.url("/missing.mp3");
        start("DOWNLOAD", FROM_URI, missing);
        // A failed download reports ERROR, whose FILE extra carries the 404, and leaves the url
        // tracked with status ERROR but not cached.
        assertTrue(await(CACHE + "ERROR").getStringExtra(P + "extra.FILE").contains("404"));
        assertEquals(CacheItem.Status.ERROR, service.getItem(missing).status);
        assertFalse(service.isCached(missing));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void deleteRemovesTheCachedCopy() {
        String path = download(url);
        // DELETE reports the url and the removed path, and the url stays tracked with status READY
        // but no longer cached.
        start("DELETE", FROM_URI, url);
        Intent deleted = await(CACHE + "DELETED");
        assertEquals(url, deleted.getStringExtra(FROM_URI));
        assertEquals(path, deleted.getStringExtra(TO_PATH));
        assertFalse(new File(path).exists());
        assertFalse(service.isCached(url));
        assertEquals(CacheItem.Status.READY, service.getItem(url).status);
    }

    @Test
    public void mapPastItsCapacityDropsTheOldestEntryAndItsCopy() {
        String path = download(url);
        broadcasts.received.clear();
        // After the download, adding getDefaultCapacity new keys pushes the downloaded url out as
        // the oldest entry; its copy is deleted with a DELETED broadcast.
        for (int i = 0; i < AudioCacheService.getDefaultCapacity(); i++) {
            service.setStatus("http://localhost/" + i + ".mp3", CacheItem.Status.QUEUED);
        }
        Intent deleted = await(CACHE + "DELETED");
        assertEquals(url, deleted.getStringExtra(FROM_URI));
        assertFalse(new File(path).exists());
        assertFalse(service.isTracked(url));
        // The new keys stay tracked, each with only the QUEUED status it was given.
        assertTrue(service.isTracked("http://localhost/0.mp3"));
        assertEquals(List.of("QUEUED"), statuses("http://localhost/0.mp3"));
    }

    @Test
    public void savedCacheComesBackThroughTheLoader() {
        service.selectFile("audio_cache.dat");
        String path = download(url);
        // The download itself leads to a SAVED of the selected file; awaiting it first keeps that
        // broadcast from answering the explicit save below.
        await(CACHE + "SAVED");
        service.setStatus(url, CacheItem.Status.PAUSED);
        broadcasts.received.clear();
        // SAVE_CACHE with a null file name saves the selected file, as the FILENAME extra of SAVED
        // shows.
        start("SAVE_CACHE", FILENAME, null);
        assertEquals("audio_cache.dat", await(CACHE + "SAVED").getStringExtra(FILENAME));
        // Destroying the service and unregistering the map leaves only the file on disk.
        controller.destroy();
        AudioCacheService.registerMap("audio_cache.dat", null);

        // A new process: the file is read back, and the service that selects it takes its entries.
        controller = Robolectric.buildService(AudioCacheService.class).create();
        // LOAD_CACHE reads the file into a registered map before any service has selected it, and
        // selectFile then takes over its entries, status and path included.
        start("LOAD_CACHE", FILENAME, "audio_cache.dat");
        await(LOADER + "LOADED");
        AudioCacheService restarted = bind(controller);
        restarted.selectFile("audio_cache.dat");
        assertEquals(CacheItem.Status.PAUSED, restarted.getItem(url).status);
        assertTrue(restarted.isCached(url));
        assertEquals(path, restarted.getFilePath(url));
    }

    @Test
    public void damagedCacheFileIsAnErrorAndTheServiceKeepsCaching() throws Exception {
        // Bytes the loader cannot read, written where the service will look.
        Files.write(app.getFileStreamPath("audio_cache.dat").toPath(), new byte[] {0, 0, 0, 1, 0, 1, 'x', 0, 0});
        service.selectFile("audio_cache.dat");
        // The loader reports the failed file, and the service passes the failure on as its own
        // ERROR with an empty FILE extra.
        assertEquals("audio_cache.dat", await(LOADER + "ERROR").getStringExtra(FILENAME));
        assertEquals("", await(CACHE + "ERROR").getStringExtra(P + "extra.FILE"));
        // A failed load does not stop later downloads from being cached.
        assertTrue(new File(download(url)).exists());
    }

    @Test
    public void downloadForACacheNoLongerCurrentIsWrittenIntoItsFile() throws Exception {
        // Holds back the /slow.mp3 response until countDown, so the selection can change
        // mid-download.
        CountDownLatch gate = new CountDownLatch(1);
        String slow = server.serve("/slow.mp3", "audio/mpeg", audio, gate).url("/slow.mp3");
        service.selectFile("other.dat");
        Intent request = new Intent(P + "AudioCache.action.DOWNLOAD").putExtra(FROM_URI, slow)
                .putExtra(P + "extra.AUTOPLAY", true).putExtra(P + "extra.AUTOPLAY_INTENT", playIntent());
        controller.withIntent(request).startCommand(0, ++startId);
        // Once the request has reached the server, the download started while other.dat was
        // selected.
        await(() -> server.requests.containsKey("/slow.mp3"));
        service.selectFile("audio_cache.dat");
        gate.countDown();

        Intent done = await(CACHE + "DOWNLOADED");
        // The finished download goes through AudioCacheUpdater, whose SAVED broadcast names the
        // key and the path it wrote.
        Intent saved = broadcasts.find(P + "AudioCacheUpdater.broadcast.SAVED");
        assertEquals(slow, saved.getStringExtra(P + "extra.KEY"));
        assertEquals(done.getStringExtra(TO_PATH), saved.getStringExtra(P + "extra.PATH"));
        assertEquals(P + "audio.action.PLAY", otherStarts.get(0).getAction());
        // The newly selected map never tracks the slow url, yet autoplay still fires and the
        // service leaves the foreground.
        assertFalse(service.isTracked(slow));
        assertTrue(shadowOf(service).isForegroundStopped());

        // Reading other.dat directly shows the entry was written into the file it was started for,
        // as DOWNLOADED with the cached path.
        AudioCacheMap written = AudioCacheMap.load(app.getFileStreamPath("other.dat"));
        assertTrue(written.isCached(slow));
        assertEquals(CacheItem.Status.DOWNLOADED, written.getStatus(slow));
        assertEquals(done.getStringExtra(TO_PATH), written.getFilePath(slow));
    }
}
