/*
 * Streams one HTTP response into a file in 8 KB reads, while a listener learns the expected length
 * and, every so many bytes, the running count. The Content-Type check runs before the output file
 * is opened, so a refused type never creates a file. A failure or a listener stop after that
 * deletes whatever was written. The connection is disconnected on every way out.
 */
package com.Lorvorix.FreeAnimalSoundRingtone;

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
 * Downloads a URL into a file over HttpURLConnection, telling a listener of its progress.
 */
public final class HttpDownloader {

    /**
     * Hears the size and the progress of a download, and says when it is to stop.
     */
    public interface ProgressListener {
        /** The number of bytes read between two calls of onProgress. */
        int getProgressInterval();

        void setTotalBytes(long totalBytes);

        /** Returns true to stop the download. */
        boolean onProgress(long progressBytes);
    }

    private HttpDownloader() {
    }

    /**
     * Downloads fromUrl into toFile, asking for acceptHeader. An answer of one of the
     * unacceptableMimeTypes is refused before anything is written. A download that fails or that
     * the listener stops leaves no file behind.
     */
    public static void download(String fromUrl, File toFile, String acceptHeader,
            Collection<String> unacceptableMimeTypes, ProgressListener listener) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(fromUrl).openConnection();
        try {
            if (acceptHeader != null) {
                connection.setRequestProperty("Accept", acceptHeader);
            }
            // Reading the content type connects and sends the request, so the Accept header must
            // be set before this line.
            String mimeType = connection.getContentType();
            // Parameters are dropped and the case is folded, so "Audio/MPEG; charset=x" is looked
            // up as "audio/mpeg". The collection must therefore hold lowercase types.
            if (mimeType != null && unacceptableMimeTypes != null
                    && unacceptableMimeTypes.contains(mimeType.split(";")[0].trim().toLowerCase(Locale.US))) {
                throw new IOException("Unacceptable mime type " + mimeType + ": " + fromUrl);
            }
            listener.setTotalBytes(connection.getContentLength());
            boolean complete = false;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(toFile)) {
                byte[] buffer = new byte[8192];
                long bytes = 0;
                long reported = 0;
                for (int n; (n = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, n);
                    bytes += n;
                    // Reports once at least one interval's worth has arrived since the last
                    // report. With an interval of 65536 and full 8192-byte reads, that is every
                    // eighth read.
                    if (bytes - reported >= listener.getProgressInterval()) {
                        reported = bytes;
                        if (listener.onProgress(bytes)) {
                            // Returning here skips complete = true, so the finally below deletes
                            // the partial file.
                            return;
                        }
                    }
                }
                complete = true;
            } finally {
                // Try-with-resources closes both streams before this finally runs, so the file is
                // already closed when it is deleted.
                if (!complete) {
                    toFile.delete();
                }
            }
        } finally {
            connection.disconnect();
        }
    }
}
