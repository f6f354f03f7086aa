package com.mivorio.dev872461.app1001551;

import static android.media.MediaMetadataRetriever.METADATA_KEY_ALBUM;
import static android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST;
import static android.media.MediaMetadataRetriever.METADATA_KEY_TITLE;
import static android.media.MediaMetadataRetriever.METADATA_KEY_YEAR;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.content.res.AssetFileDescriptor;
import android.os.ParcelFileDescriptor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTasksTest {
    private final List<Object> heard = new ArrayList<>();

    private final RemoteInfoTask.Listener streamListener = new RemoteInfoTask.Listener() {
        public void onStreamInfo(StreamInfo streamInfo) {
            heard.add(streamInfo);
        }

        public void onError(String errorMessage, int errorType) {
            heard.add(errorType + " " + errorMessage);
        }
    };

    private final TrackInfoListener trackListener = trackInfo -> heard.add(trackInfo == null ? "none" : trackInfo);

    private Object await(int count) {
        LocalServer.await(() -> heard.size() >= count);
        return heard.get(count - 1);
    }

    @Test
    public void aLiveStreamsFiguresComeFromThe7HtmlOfItsServer() throws Exception {
        try (LocalServer server = new LocalServer()) {
            server.serve("/7.html", "text/html", ("<html><meta http-equiv=\"Pragma\" content=\"no-cache\"></head>"
                    + "<body>12,1,40,100,9,128,Band &amp; Co - Song, Live</body></html>").getBytes(StandardCharsets.UTF_8));
            new RemoteInfoTask(streamListener).execute(server.url("/live/;stream.mp3"));

            StreamInfo info = (StreamInfo) await(1);
            assertEquals(1, heard.size());
            assertEquals(12, info.currentListeners);
            assertEquals(1, info.status);
            assertEquals(40, info.peakListeners);
            assertEquals(100, info.maxListeners);
            assertEquals(9, info.uniqueListeners);
            assertEquals(128, info.bitrate);
            assertEquals("Band & Co - Song, Live", info.getTitle());
        }
    }

    @Test
    public void aStreamWithoutA7HtmlOrWithABadOneIsNamedInOnErrorThenGetsEmptyInfo() throws Exception {
        try (LocalServer server = new LocalServer()) {
            String noPage = server.url("/;stream.mp3");
            new RemoteInfoTask(streamListener).execute(noPage);
            assertSame(StreamInfo.empty(), await(2));
            assertEquals("-1 " + noPage, heard.get(0));

            server.serve("/7.html", "text/html", "<html><body>Not found</body></html>".getBytes(StandardCharsets.UTF_8));
            new RemoteInfoTask(streamListener).execute(noPage);
            assertSame(StreamInfo.empty(), await(4));
            assertEquals("-3 " + noPage, heard.get(2));
        }
    }

    @Test
    public void anAssetsMetadataIsReadFromItsFileDescriptor() throws Exception {
        File file = File.createTempFile("track", ".mp3");
        Files.write(file.toPath(), new byte[64]);
        AssetFileDescriptor asset = new AssetFileDescriptor(
                ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY), 0, 64);
        DataSource source = DataSource.toDataSource(asset.getFileDescriptor(), 0, 64);
        ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_TITLE, "Asset title");
        ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_ARTIST, "Asset artist");
        ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_ALBUM, "Asset album");
        ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_YEAR, "1999");

        new AssetInfoTask(trackListener).execute(asset);

        TrackInfo info = (TrackInfo) await(1);
        assertEquals("Asset title", info.title);
        assertEquals("Asset artist", info.artist);
        assertEquals("Asset album", info.album);
        assertEquals("1999", info.year);
    }

    @Test
    public void aRemoteFilesMetadataIsReadFromItsUrlAndAnUnreadableOneGivesNone() {
        String url = "http://localhost/remote.mp3";
        ShadowMediaMetadataRetriever.addMetadata(url, METADATA_KEY_TITLE, "Remote title");
        ShadowMediaMetadataRetriever.addMetadata(url, METADATA_KEY_ARTIST, "Remote artist");
        ShadowMediaMetadataRetriever.addMetadata(url, METADATA_KEY_ALBUM, "Remote album");
        ShadowMediaMetadataRetriever.addMetadata(url, METADATA_KEY_YEAR, "2001");
        new StreamInfoTask(trackListener).execute(url);

        TrackInfo info = (TrackInfo) await(1);
        assertEquals("Remote title", info.title);
        assertEquals("Remote artist", info.artist);
        assertEquals("Remote album", info.album);
        assertEquals("2001", info.year);

        String broken = "http://localhost/broken.mp3";
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(broken), new IllegalArgumentException());
        new StreamInfoTask(trackListener).execute(broken);
        assertEquals("none", await(2));
    }
}
