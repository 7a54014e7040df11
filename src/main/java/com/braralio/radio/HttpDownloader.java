/*
 * Opens HTTP GET connections, checks their content type and streams their bodies to files.
 * openConnection comes first: it sends the request and rejects error statuses. downloadToFile then
 * reads the body and disconnects whatever happens. Its ProgressCallback sets the buffer size,
 * learns the expected length and can stop the copy after any full buffer.
 */
package com.braralio.radio;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Map;

/**
 * Plain HTTP downloads over {@link HttpURLConnection}, reporting progress to a callback that can
 * cancel them.
 */
final class HttpDownloader {
    interface ProgressCallback {
        /**
         * The size of the read buffer; downloadToFile writes and reports only when this many bytes
         * have filled it, or at the end of the body.
         */
        int getBufferSize();

        /** Returns true when the download is to stop. */
        boolean onProgress(long bytes);

        /**
         * Receives the Content-Length, which is -1 when the server sends none.
         */
        void setTotalBytes(long totalBytes);
    }

    private HttpDownloader() {
    }

    /**
     * Opens a GET connection; an HTTP error status ends in a FileNotFoundException naming it.
     */
    static HttpURLConnection openConnection(String spec, String accept, Map<String, String> headers, int connectTimeout, int readTimeout) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(spec).openConnection();
        connection.setConnectTimeout(connectTimeout);
        connection.setReadTimeout(readTimeout);
        if (accept != null) connection.setRequestProperty("Accept", accept);
        if (headers != null) {
            for (Map.Entry<String, String> header : headers.entrySet()) {
                connection.setRequestProperty(header.getKey(), header.getValue());
            }
        }
        // getResponseCode sends the request, so the timeouts and headers must be set before this
        // line.
        int status = connection.getResponseCode();
        // Statuses of 400 and above disconnect and throw here, so callers only get back
        // connections with a lower status.
        if (status >= 400) {
            connection.disconnect();
            throw new FileNotFoundException("HTTP " + status + " for " + spec);
        }
        return connection;
    }

    /**
     * True when the response's media type, without parameters, is one of the given types.
     */
    static boolean hasUnacceptableContentType(HttpURLConnection connection, Collection<String> unacceptableMimeTypes) {
        String type = connection.getContentType();
        if (type == null) return false;
        // Parameters are cut off and spaces trimmed, so "audio/mpeg; charset=x" compares as
        // "audio/mpeg", and case is ignored.
        int semicolon = type.indexOf(';');
        if (semicolon >= 0) type = type.substring(0, semicolon);
        type = type.trim();
        for (String unacceptable : unacceptableMimeTypes) {
            if (type.equalsIgnoreCase(unacceptable)) return true;
        }
        return false;
    }

    /**
     * Copies the response body into the file, reporting the bytes written after each buffer. A
     * cancelled download leaves no partial file.
     */
    static void downloadToFile(HttpURLConnection connection, File file, ProgressCallback callback) throws IOException {
        try {
            callback.setTotalBytes(connection.getContentLengthLong());
            byte[] buffer = new byte[callback.getBufferSize()];
            long written = 0;
            boolean cancelled = false;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                int filled = 0;
                int read;
                // Each read fills the buffer from where the last one stopped, so the write and
                // onProgress run once per full buffer, not once per read. With an 8192-byte buffer
                // and reads of 3000 bytes, the first report comes during the third read, with 8192
                // written.
                while (!cancelled && (read = in.read(buffer, filled, buffer.length - filled)) != -1) {
                    filled += read;
                    if (filled == buffer.length) {
                        out.write(buffer, 0, filled);
                        written += filled;
                        filled = 0;
                        cancelled = callback.onProgress(written);
                    }
                }
                // A last, partial buffer is written and reported too, so the final progress equals
                // the total bytes copied.
                if (!cancelled && filled > 0) {
                    out.write(buffer, 0, filled);
                    written += filled;
                    cancelled = callback.onProgress(written);
                }
            }
            // The streams are closed by this point, so the partial file can be removed.
            if (cancelled) file.delete();
        } finally {
            // Runs on success, cancel and failure alike; an IOException leaves the partial file in
            // place.
            connection.disconnect();
        }
    }
}
