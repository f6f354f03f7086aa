/*
 * Exercises the download service through start intents sent by Robolectric's ServiceController,
 * against an in-process HTTP server that serves fixed bodies, with a receiver that records local
 * broadcasts. setUp registers the three server paths, registers the receiver for the downloading,
 * progress, downloaded, error and cancelled actions, and creates the service before any test
 * starts it. Each test builds intents with request, starts them, then waits on broadcasts; those
 * waits pump the main looper so queued broadcasts get delivered. The last test calls
 * DownloadUtils.downloadFile directly with its own listeners, and tearDown stops the server after
 * every test.
 */
package com.mivorio.dev872461.app1001551;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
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
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {
    /**
     * The DOWNLOADING action is spelled out from this prefix rather than taken from a
     * FileDownloader constant, so it must match the service's action string exactly.
     */
    private static final String PREFIX = "com.mivorio.dev872461.app1001551.FileDownloader.broadcast.";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * 5000 bytes, each set to 7 in setUp; the expected file contents and the total and progress
     * counts of 5000 all follow from this length.
     */
    private final byte[] audio = new byte[5000];
    private LocalServer server;
    private LocalServer.Broadcasts broadcasts;
    private ServiceController<FileDownloader> controller;

    @Before
    public void setUp() throws Exception {
        Arrays.fill(audio, (byte) 7);
        // The null body makes /missing.mp3 answer 404, and /page.html is served as text/html, the
        // one type request marks unacceptable.
        server = new LocalServer().serve("/music/track.mp3", "audio/mpeg", audio)
                .serve("/missing.mp3", "audio/mpeg", null)
                .serve("/page.html", "text/html", "<html/>".getBytes());
        // The receiver is registered before the service is created so that no broadcast from a
        // start is missed.
        broadcasts = new LocalServer.Broadcasts(app, PREFIX + "DOWNLOADING", FileDownloader.BROADCAST_PROGRESS,
                FileDownloader.BROADCAST_DOWNLOADED, FileDownloader.BROADCAST_ERROR, FileDownloader.BROADCAST_CANCELLED);
        controller = Robolectric.buildService(FileDownloader.class).create();
    }

    @After
    public void tearDown() {
        server.close();
    }

    private Intent request(String url, String toPath) {
        Intent intent = new Intent(app, FileDownloader.class);
        intent.putExtra(FileDownloader.EXTRA_FROM_URI, url);
        intent.putExtra(FileDownloader.EXTRA_TO_PATH, toPath);
        intent.putExtra(FileDownloader.EXTRA_ACCEPT_HEADER, "audio/*");
        intent.putStringArrayListExtra(FileDownloader.EXTRA_UNACCEPTABLE_MIME_TYPES, new ArrayList<>(List.of("text/html")));
        intent.putExtra("KEY", "echoed");
        return intent;
    }

    private void start(Intent intent) {
        // Every start uses flags 0 and start id 1.
        controller.withIntent(intent).startCommand(0, 1);
    }

    @Test
    public void downloadsToAFileWithProgressAndEchoedExtras() throws Exception {
        File target = new File(app.getFilesDir(), "copy.mp3");
        String url = server.url("/music/track.mp3");
        start(request(url, target.getPath()));

        Intent done = broadcasts.await(FileDownloader.BROADCAST_DOWNLOADED);
        assertEquals(url, done.getStringExtra(FileDownloader.EXTRA_FROM_URI));
        assertEquals(target.getAbsolutePath(), done.getStringExtra(FileDownloader.EXTRA_TO_PATH));
        assertEquals("echoed", done.getStringExtra("KEY"));
        assertArrayEquals(audio, Files.readAllBytes(target.toPath()));
        // The server keeps the headers of the last request per path, which shows that the Accept
        // extra reached the HTTP request.
        assertEquals("audio/*", server.requests.get("/music/track.mp3").getFirst("Accept"));

        Intent downloading = broadcasts.find(PREFIX + "DOWNLOADING");
        assertEquals(target.getAbsolutePath(), downloading.getStringExtra(FileDownloader.EXTRA_TO_PATH));
        Intent progress = broadcasts.find(FileDownloader.BROADCAST_PROGRESS);
        // The first progress broadcast recorded already reports the full 5000 of 5000 bytes.
        assertEquals(5000L, progress.getLongExtra(FileDownloader.EXTRA_TOTAL_BYTES, -1));
        assertEquals(5000L, progress.getLongExtra(FileDownloader.EXTRA_PROGRESS_BYTES, -1));
        // The downloading broadcast arrives before any other recorded broadcast.
        assertEquals(PREFIX + "DOWNLOADING", broadcasts.received.get(0).getAction());
    }

    @Test
    public void downloadsIntoADirectoryUnderTheUrlsFileName() {
        // A directory is given as the target, so the file takes the URL's last path segment,
        // track.mp3.
        start(request(server.url("/music/track.mp3"), app.getFilesDir().getPath()));

        Intent done = broadcasts.await(FileDownloader.BROADCAST_DOWNLOADED);
        assertEquals(new File(app.getFilesDir(), "track.mp3").getAbsolutePath(),
                done.getStringExtra(FileDownloader.EXTRA_TO_PATH));
        assertEquals(5000, new File(app.getFilesDir(), "track.mp3").length());
    }

    @Test
    public void reportsErrors() {
        // A null target path is rejected with the invalid-parameters string from resources.
        start(request(server.url("/music/track.mp3"), null));
        assertEquals(app.getString(R.string.error_invalid_parameters),
                broadcasts.await(FileDownloader.BROADCAST_ERROR).getStringExtra(FileDownloader.EXTRA_ERROR_MESSAGE));

        // Clearing the list lets await and find see only the broadcasts of the next request.
        broadcasts.received.clear();
        start(request(server.url("/missing.mp3"), new File(app.getFilesDir(), "m.mp3").getPath()));
        assertTrue(broadcasts.await(FileDownloader.BROADCAST_ERROR).getStringExtra(FileDownloader.EXTRA_ERROR_MESSAGE).contains("404"));

        broadcasts.received.clear();
        // The server answers 200 with text/html here; the error names that type, and no downloaded
        // broadcast is sent.
        start(request(server.url("/page.html"), new File(app.getFilesDir(), "p.html").getPath()));
        assertTrue(broadcasts.await(FileDownloader.BROADCAST_ERROR).getStringExtra(FileDownloader.EXTRA_ERROR_MESSAGE).contains("text/html"));
        assertNull(broadcasts.find(FileDownloader.BROADCAST_DOWNLOADED));
    }

    @Test
    public void cancelsOnlyTheCurrentDownloadWithANewerTimestamp() throws Exception {
        CountDownLatch gate = new CountDownLatch(1);
        // The 3 MiB body is held back until the gate opens, so the download is still running while
        // the cancels arrive.
        server.serve("/slow.mp3", "audio/mpeg", new byte[3 * 1024 * 1024], gate);
        String url = server.url("/slow.mp3");
        Intent download = request(url, new File(app.getFilesDir(), "slow.mp3").getPath());
        download.putExtra(FileDownloader.EXTRA_TIMESTAMP, 200L);
        start(download);
        // Waiting until the server has seen the request ensures the download has started before
        // any cancel.
        LocalServer.await(() -> server.requests.containsKey("/slow.mp3"));

        Intent cancel = new Intent(FileDownloader.ACTION_CANCEL);
        cancel.putExtra(FileDownloader.EXTRA_FROM_URI, url);
        // This cancel names the running URL but has timestamp 100, older than the download's 200;
        // the next one is newer at 300 but names another URL. Neither should cancel anything.
        cancel.putExtra(FileDownloader.EXTRA_TIMESTAMP, 100L);
        start(cancel);
        cancel = new Intent(cancel).putExtra(FileDownloader.EXTRA_FROM_URI, server.url("/other.mp3")).putExtra(FileDownloader.EXTRA_TIMESTAMP, 300L);
        start(cancel);
        // A condition that is already true just idles the main looper once, delivering anything
        // posted before the assertNull.
        LocalServer.await(() -> true);
        assertNull(broadcasts.find(FileDownloader.BROADCAST_CANCELLED));

        // A copy of the last cancel keeps timestamp 300, newer than 200, and now names the running
        // URL, so this one cancels.
        start(new Intent(cancel).putExtra(FileDownloader.EXTRA_FROM_URI, url));
        assertEquals(url, broadcasts.await(FileDownloader.BROADCAST_CANCELLED).getStringExtra(FileDownloader.EXTRA_FROM_URI));
        // Opening the gate lets the server thread finish sending the body.
        gate.countDown();
        // Queued behind the cancelled download, an invalid request answers once the worker is done:
        // the cancel was reported once, and the cancels that matched nothing were no requests
        start(request(url, null));
        // Only intents built by request carry KEY, so this waits for the error caused by the
        // invalid request rather than any other error.
        LocalServer.await(() -> broadcasts.received.stream().anyMatch(i -> i.hasExtra("KEY") && FileDownloader.BROADCAST_ERROR.equals(i.getAction())));
        // Once the downloading broadcasts are filtered out, exactly one cancel and one error
        // remain: the cancelled download sent neither an error nor a downloaded broadcast.
        assertEquals(List.of(FileDownloader.BROADCAST_CANCELLED, FileDownloader.BROADCAST_ERROR),
                broadcasts.received.stream().map(Intent::getAction).filter(a -> !a.equals(PREFIX + "DOWNLOADING")).toList());
        assertFalse(new File(app.getFilesDir(), "slow.mp3").exists());

        // A cancel without extras cancels whatever runs
        broadcasts.received.clear();
        // The bare cancel is expected to report the slow track's URL.
        start(new Intent(FileDownloader.ACTION_CANCEL));
        assertEquals(url, broadcasts.await(FileDownloader.BROADCAST_CANCELLED).getStringExtra(FileDownloader.EXTRA_FROM_URI));
    }

    @Test
    public void downloadFileReportsEveryStepAndStopsWhenAsked() throws Exception {
        List<Long> reports = new ArrayList<>();
        // A one-element array lets the anonymous listener write the total.
        long[] total = new long[1];
        File file = new File(app.getFilesDir(), "steps.mp3");
        DownloadUtils.ProgressListener listener = new DownloadUtils.ProgressListener() {
            public int getProgressStep() { return 1000; }
            public void setTotalBytes(long totalBytes) { total[0] = totalBytes; }
            // Returning true asks the download to stop, but with 5000 bytes and a step of at least
            // 1000 there are far fewer than 100 reports, so this listener never stops it.
            public boolean onProgress(long progressBytes) { reports.add(progressBytes); return progressBytes >= 5000 && reports.size() > 100; }
        };
        DownloadUtils.downloadFile(server.url("/music/track.mp3"), file, null, null, listener);
        assertEquals(5000L, total[0]);
        assertEquals(5000L, (long) reports.get(reports.size() - 1));
        // The last pair is not checked, because the final report, at 5000, may come less than one
        // step after the one before it.
        for (int i = 1; i < reports.size() - 1; i++) {
            assertTrue(reports.get(i) - reports.get(i - 1) >= 1000);
        }

        reports.clear();
        DownloadUtils.ProgressListener stopper = new DownloadUtils.ProgressListener() {
            // A step of 1 combined with returning true from the first callback stops the download
            // right away.
            public int getProgressStep() { return 1; }
            public void setTotalBytes(long totalBytes) { }
            public boolean onProgress(long progressBytes) { reports.add(progressBytes); return true; }
        };
        DownloadUtils.downloadFile(server.url("/music/track.mp3"), file, null, null, stopper);
        // Only one report is made before the download stops, and the partial file is removed.
        assertEquals(1, reports.size());
        assertFalse(file.exists());
    }
}
