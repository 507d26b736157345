/*
 * Puts a finished video into the device's video collection under Movies and returns a content uri
 * string for it. From Android 10 save inserts a MediaStore row, streams the file into it and then
 * publishes it. Older versions take saveFile, which copies into the public Movies folder and asks
 * the media scanner for the uri.
 */
package com.dradevik.youtubedl;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** بيحفظ الفيديو في الاستوديو (Movies) ويرجّع الـ uri بتاعه. */
public class Gallery {

    public static String save(Context c, File source, String name, String mime)
            throws IOException, InterruptedException {
        // RELATIVE_PATH and IS_PENDING exist only from API 29, so older versions write a plain
        // file instead.
        if (Build.VERSION.SDK_INT < 29) return saveFile(c, source, name, mime);
        ContentResolver r = c.getContentResolver();
        ContentValues v = new ContentValues();
        v.put(MediaStore.Video.Media.DISPLAY_NAME, name);
        v.put(MediaStore.Video.Media.MIME_TYPE, mime);
        v.put(MediaStore.Video.Media.RELATIVE_PATH, Environment.DIRECTORY_MOVIES);
        // Hidden from other apps until the bytes are all in.
        v.put(MediaStore.Video.Media.IS_PENDING, 1);
        Uri uri = r.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, v);
        if (uri == null) throw new IOException("gallery refused " + name);
        copy(source, r.openOutputStream(uri));
        // Cleared so the update sends only IS_PENDING = 0, leaving the name, type and path set at
        // insert untouched.
        v.clear();
        v.put(MediaStore.Video.Media.IS_PENDING, 0);
        r.update(uri, v, null, null);
        return uri.toString();
    }

    /** قبل أندرويد 10: نسخة في فولدر Movies العام، والـ media scanner يضيفها للاستوديو. */
    private static String saveFile(Context c, File source, String name, String mime)
            throws IOException, InterruptedException {
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES);
        dir.mkdirs();
        // The name is used as given, so an existing file of that name in Movies is truncated and
        // overwritten.
        File f = new File(dir, name);
        copy(source, new FileOutputStream(f));
        // The scanner answers with the content uri; a file uri can't be opened by other apps.
        final String[] uri = {null};
        final CountDownLatch scanned = new CountDownLatch(1);
        MediaScannerConnection.scanFile(c, new String[]{f.getPath()}, new String[]{mime},
                new MediaScannerConnection.OnScanCompletedListener() {
                    @Override public void onScanCompleted(String path, Uri u) {
                        if (u != null) uri[0] = u.toString();
                        scanned.countDown();
                    }
                });
        // await gives up after 30 s without throwing. A scan that never answers, or answers with a
        // null uri, leaves uri[0] null, so this path can return null.
        scanned.await(30, TimeUnit.SECONDS);
        return uri[0];
    }

    /**
     * copy owns out from here on: it is closed whether the copy succeeds or throws.
     */
    private static void copy(File source, OutputStream out) throws IOException {
        try {
            Files.copy(source.toPath(), out);
        } finally {
            out.close();
        }
    }
}
