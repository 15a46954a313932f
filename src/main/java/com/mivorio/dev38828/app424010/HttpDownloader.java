/*
 * Opens an HTTP(S) connection by following redirects in a loop, lets the caller check the content
 * type, then streams the body into a .part file next to the target. The .part file is renamed into
 * place only when the download finished and was not cancelled. A ProgressListener gets the total
 * length first, then progress at intervals of its step and once more at the end, and it may cancel
 * at any report. saveToFile disconnects the connection it is given on every path, so a connection
 * from openConnection is used with it once.
 */
package com.mivorio.dev38828.app424010;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Map;

/**
 * Downloads one URL over HTTP into a file.
 */
public class HttpDownloader {

    /**
     * getProgressStep is read again after each report, so the interval may change during a
     * download.
     */
    public interface ProgressListener {
        int getProgressStep();

        /** Returns true to cancel the download. */
        boolean reportProgress(long progressBytes);

        void setTotalBytes(long bytes);
    }

    /**
     * Hops followed before openConnection returns whatever response it has, even a 3xx.
     */
    private static final int MAX_REDIRECTS = 5;

    /**
     * Opens a connection, following redirects, also between http and https.
     *
     * @param headers extra request headers, or null
     */
    public static HttpURLConnection openConnection(String url, String acceptHeader, Map<String, String> headers,
                                                   int connectTimeout, int readTimeout) throws IOException {
        URL target = new URL(url);
        // Request i=0 is the original URL. Redirects are followed while i is 0 to 4, so at most
        // five, and at i=5 the response is returned as it is.
        for (int i = 0; ; i++) {
            HttpURLConnection connection = (HttpURLConnection) target.openConnection();
            connection.setConnectTimeout(connectTimeout);
            connection.setReadTimeout(readTimeout);
            // HttpURLConnection does not follow redirects across protocols, so they are handled
            // here. The Accept header and the extra headers are set again on every hop.
            connection.setInstanceFollowRedirects(false);
            if (acceptHeader != null) {
                connection.setRequestProperty("Accept", acceptHeader);
            }
            if (headers != null) {
                for (Map.Entry<String, String> header : headers.entrySet()) {
                    connection.setRequestProperty(header.getKey(), header.getValue());
                }
            }
            int code = connection.getResponseCode();
            String location = connection.getHeaderField("Location");
            if (code < 300 || code > 399 || location == null || i >= MAX_REDIRECTS) {
                return connection;
            }
            connection.disconnect();
            // Location may be relative; it is resolved against the current URL, not the original
            // one.
            target = new URL(target, location);
        }
    }

    /**
     * True when the response's content type is one of the given MIME types.
     */
    public static boolean hasUnacceptableContentType(HttpURLConnection connection, Collection<String> mimeTypes) {
        String type = connection.getContentType();
        if (type == null) {
            return false;
        }
        // Parameters are dropped, so text/html; charset=utf-8 compares as text/html. A response
        // with no content type counts as acceptable.
        type = type.split(";")[0].trim();
        for (String mimeType : mimeTypes) {
            if (mimeType.equalsIgnoreCase(type)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Writes the response body to the file. A failed or cancelled download leaves no file behind.
     */
    public static void saveToFile(HttpURLConnection connection, File file, ProgressListener listener) throws IOException {
        try {
            int code = connection.getResponseCode();
            if (code < 200 || code > 299) {
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
            }
            // getContentLength is -1 when the server sends no length.
            listener.setTotalBytes(connection.getContentLength());
            File temp = new File(file.getPath() + ".part");
            boolean done = false;
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(temp);
            try {
                byte[] buffer = new byte[16384];
                long total = 0;
                // With a step of 0 or less, total >= nextReport holds after every read, so every
                // read triggers a report.
                long nextReport = listener.getProgressStep();
                boolean cancelled = false;
                int n;
                while (!cancelled && (n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                    total += n;
                    if (total >= nextReport) {
                        cancelled = listener.reportProgress(total);
                        nextReport = total + listener.getProgressStep();
                    }
                }
                // Closed before the rename so all bytes are on disk; the second close in finally
                // then has no effect.
                out.close();
                // The final report sees the full total. Returning true here still cancels, so a
                // fully read body is discarded.
                if (!cancelled && !listener.reportProgress(total)) {
                    if (!temp.renameTo(file)) {
                        throw new IOException("Unable to write " + file);
                    }
                    done = true;
                }
            } finally {
                out.close();
                in.close();
                // An exception, a failed rename or a cancellation all leave done false, so the
                // .part file is removed.
                if (!done) {
                    temp.delete();
                }
            }
        } finally {
            connection.disconnect();
        }
    }
}
