/*
 * Streams one HTTP response into a file in 8 KB reads. It asks the callback for its report
 * interval, reports byte counts, and the callback's return decides whether the transfer goes on.
 * Failures reach the caller only as IOException. A cancel returns normally with the file removed.
 */
package com.ralrolin.djmixermusic2020;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Locale;

/**
 * Fetches a file over HTTP(S) into a local file, reporting progress as it goes.
 */
final class FileFetcher {

    interface ProgressCallback {
        /**
         * Returns true when the transfer is cancelled.
         */
        boolean onProgress(long progressBytes);

        int getProgressIntervalBytes();

        void setTotalBytes(long totalBytes);
    }

    private FileFetcher() {
    }

    /**
     * Downloads fromUri into toFile. Fails on an HTTP error status or an unacceptable MIME type;
     * a failed or cancelled transfer leaves no file.
     */
    static void download(String fromUri, File toFile, String acceptHeader,
                         Collection<String> unacceptableMimeTypes, ProgressCallback callback) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
        try {
            connection.setInstanceFollowRedirects(true);
            if (acceptHeader != null) {
                connection.setRequestProperty("Accept", acceptHeader);
            }
            int status = connection.getResponseCode();
            if (status >= 400) {
                throw new IOException("HTTP " + status + " " + connection.getResponseMessage() + ": " + fromUri);
            }
            String contentType = connection.getContentType();
            if (contentType != null && unacceptableMimeTypes != null) {
                // Only the type before any parameters counts, lowercased: a header of Audio/MPEG;
                // charset=x is checked as audio/mpeg.
                String mimeType = contentType.split(";")[0].trim().toLowerCase(Locale.US);
                if (unacceptableMimeTypes.contains(mimeType)) {
                    throw new IOException("Unacceptable MIME type " + mimeType + ": " + fromUri);
                }
            }
            // An unknown length (-1) is passed on as 0.
            callback.setTotalBytes(Math.max(0, connection.getContentLengthLong()));
            File folder = toFile.getParentFile();
            // getParentFile is null for a bare file name; there is then no folder to create.
            if (folder != null) {
                folder.mkdirs();
            }
            boolean complete = false;
            // Try-with-resources closes both streams before the finally below runs, so the file is
            // already closed when it is deleted.
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(toFile)) {
                byte[] buffer = new byte[8192];
                long bytes = 0;
                // The first report comes once the interval is reached, and each later one an
                // interval past the count at the last report. With an interval of 65536 and full
                // 8192-byte reads, reports fall at 65536, 131072 and so on. An interval of 0
                // reports after every read.
                long nextReport = callback.getProgressIntervalBytes();
                for (int count; (count = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, count);
                    bytes += count;
                    if (bytes >= nextReport) {
                        if (callback.onProgress(bytes)) {
                            // Returning here still runs both finally blocks, which deletes the
                            // partial file and disconnects.
                            return;
                        }
                        nextReport = bytes + callback.getProgressIntervalBytes();
                    }
                }
                // A last report always carries the full count. A cancel at this point still
                // discards the finished file.
                complete = !callback.onProgress(bytes);
            } finally {
                // Also true when a read or write throws, so no partial file is left behind the
                // IOException.
                if (!complete) {
                    toFile.delete();
                }
            }
        } finally {
            connection.disconnect();
        }
    }
}
