/*
 * Asks a live stream's SHOUTcast server for its 7.html page (at the root of the stream URL's
 * server), whose one line CURRENTLISTENERS,STATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,
 * BITRATE,SONGTITLE becomes a StreamInfo. On failure the listener hears onError first, then gets
 * StreamInfo.empty().
 */
package com.mivorio.dev872461.app1001551;

import android.text.Html;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;

final class RemoteInfoTask extends TrackInfoTask<String, StreamInfo> {
    /** The server has no 7.html (bad URL or an HTTP error): asking again will not help. */
    static final int ERROR_NO_PAGE = -1;
    /** The server could not be reached or read; it may answer later. */
    private static final int ERROR_NETWORK = -2;
    /** The page holds no line of figures: asking again will not help. */
    static final int ERROR_BAD_PAGE = -3;

    interface Listener {
        void onStreamInfo(StreamInfo streamInfo);

        /** streamUrl is the stream that failed, so a caller can keep from asking it again. */
        void onError(String streamUrl, int errorType);
    }

    private final Listener listener;
    private String streamUrl;
    private int errorType;

    RemoteInfoTask(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected StreamInfo doInBackground(String... urls) {
        streamUrl = urls[0];
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(new URL(streamUrl), "/7.html").openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            // The server sends the stream itself, not the page, to clients that are not browsers.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return fail(ERROR_NO_PAGE);
            }
            return parse(read(connection.getInputStream()));
        } catch (MalformedURLException e) {
            return fail(ERROR_NO_PAGE);
        } catch (IOException e) {
            return fail(ERROR_NETWORK);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    @SuppressWarnings("deprecation")
    private StreamInfo parse(String page) {
        // The page's text, tags dropped and entities decoded; the song title may hold commas.
        String[] fields = Html.fromHtml(page).toString().trim().split(",", 7);
        if (fields.length < 7) {
            return fail(ERROR_BAD_PAGE);
        }
        try {
            return new StreamInfo(number(fields[0]), number(fields[1]), number(fields[2]),
                    number(fields[3]), number(fields[4]), number(fields[5]), fields[6].trim());
        } catch (NumberFormatException e) {
            return fail(ERROR_BAD_PAGE);
        }
    }

    private static int number(String field) {
        return Integer.parseInt(field.trim());
    }

    private static String read(InputStream in) throws IOException {
        try (InputStream input = in) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = input.read(buffer)) != -1; ) {
                bytes.write(buffer, 0, n);
            }
            return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
        }
    }

    private StreamInfo fail(int type) {
        errorType = type;
        return StreamInfo.empty();
    }

    @Override
    protected void onPostExecute(StreamInfo streamInfo) {
        if (errorType != 0) {
            listener.onError(streamUrl, errorType);
        }
        listener.onStreamInfo(streamInfo);
    }
}
