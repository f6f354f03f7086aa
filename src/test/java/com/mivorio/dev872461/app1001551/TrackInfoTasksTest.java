/*
 * Checks how RemoteInfoTask and StreamInfoTask report failures, using a LocalServer for HTTP and
 * Robolectric's shadow MediaMetadataRetriever for unreadable media. Both listeners append every
 * callback to one list, and the tests wait on the size of that list, because the tasks answer
 * asynchronously.
 */
package com.mivorio.dev872461.app1001551;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/** The track-info tasks' error paths; what they read is checked through the Audio559177 screen. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTasksTest {
    /**
     * Shared by both listeners in arrival order, so indexes in the asserts count callbacks across
     * runs.
     */
    private final List<Object> heard = new ArrayList<>();

    private final RemoteInfoTask.Listener streamListener = new RemoteInfoTask.Listener() {
        public void onStreamInfo(StreamInfo streamInfo) {
            heard.add(streamInfo);
        }

        public void onError(String streamUrl, int errorType) {
            heard.add(errorType + " " + streamUrl);
        }
    };

    private final TrackInfoListener trackListener = trackInfo -> heard.add(trackInfo == null ? "none" : trackInfo);

    /**
     * Blocks until count entries have arrived, then returns the count-th one (1-based). For
     * example, await(2) returns heard.get(1).
     */
    private Object await(int count) {
        LocalServer.await(() -> heard.size() >= count);
        return heard.get(count - 1);
    }

    @Test
    public void aStreamWithoutA7HtmlOrWithABadOneIsNamedInOnErrorThenGetsEmptyInfo() throws Exception {
        try (LocalServer server = new LocalServer()) {
            // At first the server serves no 7.html, so the info request for this stream URL finds
            // nothing.
            String noPage = server.url("/;stream.mp3");
            new RemoteInfoTask(streamListener).execute(noPage);
            // Each run makes two callbacks: onError with the type, then the empty info. assertSame
            // relies on empty() giving the same instance each time.
            assertSame(StreamInfo.empty(), await(2));
            assertEquals("-1 " + noPage, heard.get(0));

            // Now 7.html exists but holds an unrelated page, which gives a different error type
            // than a missing page.
            server.serve("/7.html", "text/html", "<html><body>Not found</body></html>".getBytes(StandardCharsets.UTF_8));
            new RemoteInfoTask(streamListener).execute(noPage);
            assertSame(StreamInfo.empty(), await(4));
            assertEquals("-3 " + noPage, heard.get(2));
        }
    }

    @Test
    public void aRemoteFileThatCannotBeReadGivesNoInfo() {
        String broken = "http://localhost/broken.mp3";
        // The shadow retriever throws for this data source, so the task calls its listener with
        // null, recorded as "none".
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(broken), new IllegalArgumentException());
        new StreamInfoTask(trackListener).execute(broken);
        assertEquals("none", await(1));
    }
}
