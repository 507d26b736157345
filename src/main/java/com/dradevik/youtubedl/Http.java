/*
 * Streams one HTTP response into a file in 64 KiB chunks, reporting the running byte count after
 * each chunk. It checks the caller's cancel flag before each write. Error statuses, cancelling and
 * short bodies all end as IOExceptions whose texts carry the details.
 */
package com.dradevik.youtubedl;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/** تنزيل ملف على HttpURLConnection، مع التقدّم والإلغاء. */
public class Http {

    public interface Prog {
        void onProgress(long got, long total);
        boolean canceled();
    }

    /** total is -1 when the server sends no length; the messages are the ones Err.ar reads. */
    public static void download(String url, File to, boolean append, Prog p) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setConnectTimeout(20000);
        c.setReadTimeout(30000);
        try {
            int code = c.getResponseCode();
            // The message carries the status, e.g. "HTTP 404", and is thrown before any body is
            // read.
            if (code >= 400) throw new IOException("HTTP " + code);
            long total = c.getContentLengthLong();
            long got = 0;
            InputStream in = c.getInputStream();
            // With append the bytes go after what the file already holds, but got and total count
            // only this response.
            OutputStream out = new FileOutputStream(to, append);
            try {
                byte[] buf = new byte[64 * 1024];
                for (int n; (n = in.read(buf)) > 0; ) {
                    // Checked after a chunk is read and before it is written, so a cancel leaves
                    // only earlier chunks in the file.
                    if (p.canceled()) throw new IOException("canceled");
                    out.write(buf, 0, n);
                    got += n;
                    p.onProgress(got, total);
                }
            } finally {
                out.close();
                in.close();
            }
            // Only a known length is checked; with total -1 any count passes. For example 700 of
            // 1000 bytes throws "incomplete: 700 of 1000 bytes".
            if (total > 0 && got < total)
                throw new IOException("incomplete: " + got + " of " + total + " bytes");
        } finally {
            c.disconnect();
        }
    }
}
