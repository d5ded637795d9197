/*
 * Downloads a URL to a file in one blocking call. The status code and content type are checked
 * before any byte is read, and size and progress go to an optional ProgressCallback that can
 * cancel. Only a complete body is renamed from the .part file to the target.
 */
package com.ixlerel.dev14133.app171910;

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
 * Fetches a URL into a file over HTTP. The body goes to "<target>.part" first and is renamed to
 * the target only once complete, so a failed or cancelled download leaves no file behind.
 */
public class Downloader {

    public interface ProgressCallback {
        /** Bytes between two onProgress calls. */
        int getThreshold();

        void setTotalBytes(long bytes);

        /** Returns true to cancel the download. */
        boolean onProgress(long bytes);
    }

    public static void download(String url, File target, String acceptHeader,
                                Collection<String> unacceptableMimeTypes, ProgressCallback callback) throws IOException {
        // openConnection sends nothing yet; the request goes out at getResponseCode, which is why
        // the Accept header is set first.
        final HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        final File part = new File(target.getPath() + ".part");
        try {
            if (acceptHeader != null) connection.setRequestProperty("Accept", acceptHeader);
            final int code = connection.getResponseCode();
            if (code < 200 || code >= 300) {
                throw new IOException("HTTP " + code + " for " + url);
            }
            String mimeType = connection.getContentType();
            if (mimeType != null && unacceptableMimeTypes != null) {
                // Parameters and case are dropped before comparing, so "Audio/MPEG; charset=x"
                // matches an entry "audio/mpeg"; a null content type or a null list skips the
                // check.
                mimeType = mimeType.split(";")[0].trim().toLowerCase(Locale.US);
                for (String unacceptable : unacceptableMimeTypes) {
                    if (mimeType.equals(unacceptable.toLowerCase(Locale.US))) {
                        throw new IOException("Unacceptable content type " + mimeType + " for " + url);
                    }
                }
            }
            if (callback != null) callback.setTotalBytes(connection.getContentLengthLong());
            boolean cancelled = false;
            final InputStream in = connection.getInputStream();
            final OutputStream out = new FileOutputStream(part);
            try {
                final byte[] buffer = new byte[16384];
                long bytes = 0, reported = 0;
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                    bytes += n;
                    // A report is sent once getThreshold bytes have come in since the last one:
                    // with a threshold of 65536 and full 16384-byte reads, every fourth read
                    // reports.
                    if (callback != null && bytes - reported >= callback.getThreshold()) {
                        reported = bytes;
                        if (callback.onProgress(bytes)) {
                            cancelled = true;
                            break;
                        }
                    }
                }
            } finally {
                out.close();
                in.close();
            }
            // A cancelled download skips the rename and returns without an exception, so the
            // target is not created.
            if (!cancelled && !part.renameTo(target)) {
                throw new IOException("Unable to write " + target);
            }
        } finally {
            // Runs on every path; after a successful rename nothing named .part remains, and
            // otherwise this removes the partial body.
            part.delete();
            connection.disconnect();
        }
    }
}
