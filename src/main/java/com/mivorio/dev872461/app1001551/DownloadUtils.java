/*
 * Streams one URL into a file over HTTP, asking for the accepted MIME types and refusing the
 * unacceptable ones, and reports the total size and the progress to a listener, which can stop the
 * transfer by answering true.
 */
package com.mivorio.dev872461.app1001551;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;

/**
 * Opens one HTTP connection and throws an IOException on a status outside 200–299 or a refused
 * MIME type, then copies the body into the file in 8192-byte reads. The listener gets the total
 * first, then a report whenever at least getProgressStep() unreported bytes have arrived. A true
 * answer stops the copy and deletes the partial file, and the connection is disconnected on every
 * path.
 */
final class DownloadUtils {
    interface ProgressListener {
        /** How many bytes pass between two progress reports. */
        int getProgressStep();

        void setTotalBytes(long totalBytes);

        /** Returns true when the download should stop. */
        boolean onProgress(long progressBytes);
    }

    private DownloadUtils() {
    }

    static void downloadFile(String fromUri, File file, String acceptHeader, Collection<String> unacceptableMimeTypes,
                             ProgressListener listener) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
        try {
            if (acceptHeader != null) {
                connection.setRequestProperty("Accept", acceptHeader);
            }
            int code = connection.getResponseCode();
            if (code < 200 || code >= 300) {
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage() + ": " + fromUri);
            }
            String mimeType = connection.getContentType();
            if (mimeType != null) {
                // Drops any parameters, so "text/html; charset=utf-8" is compared as "text/html".
                mimeType = mimeType.split(";")[0].trim();
                if (unacceptableMimeTypes != null && unacceptableMimeTypes.contains(mimeType)) {
                    throw new IOException("Unacceptable MIME type " + mimeType + ": " + fromUri);
                }
            }
            // HttpURLConnection gives -1 here when the server sends no length.
            listener.setTotalBytes(connection.getContentLengthLong());
            boolean stopped = false;
            // The streams close when this block ends, before a stopped file is deleted below.
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                long progress = 0;
                long reported = 0;
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                    progress += count;
                    // With 8192-byte reads and a step of 20000, reports fall at 24576, then 49152,
                    // and so on.
                    if (progress - reported >= listener.getProgressStep()) {
                        reported = progress;
                        if (listener.onProgress(progress)) {
                            stopped = true;
                            break;
                        }
                    }
                }
                // Reports the bytes that came after the last report; an empty body gets no report
                // at all.
                if (!stopped && progress != reported) {
                    listener.onProgress(progress);
                }
            }
            if (stopped) {
                file.delete();
            }
        } finally {
            connection.disconnect();
        }
    }
}
