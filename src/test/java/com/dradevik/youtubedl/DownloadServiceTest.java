/*
 * Robolectric tests that run DownloadService end to end against the local test server Yt serves
 * from src/test/yt. Each test queues an option in the shared Queue, starts the service, waits
 * until it stops itself, and checks the Dl, the saved MediaStore entry and the notification. The
 * Queue persists across tests, but earlier entries are no longer QUEUED, so each run picks up only
 * the new ones.
 */
package com.dradevik.youtubedl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mp4parser.muxer.Movie;
import org.mp4parser.muxer.Track;
import org.mp4parser.muxer.container.mp4.MovieCreator;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DownloadServiceTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private String base;

    /**
     * base is the test server's address, used to build a stream url by hand in the 404 test.
     */
    @Before public void up() throws Exception { base = Yt.start(); }

    /**
     * Resolves the link through the real Ext against the server and queues the option at the given
     * index.
     */
    private Dl queue(String link, int option) throws Exception {
        Model.Vid v = new Ext().resolve(link);
        return Queue.get().add(v.title, v.options.get(option));
    }

    private DownloadService run() throws Exception {
        DownloadService.start(app);
        return Yt.runService();
    }

    /**
     * Reads the saved video back through the content resolver from savedUri.
     */
    private byte[] saved(Dl d) throws Exception {
        InputStream in = app.getContentResolver().openInputStream(Uri.parse(d.savedUri));
        byte[] b = in.readAllBytes();
        in.close();
        return b;
    }

    @Test public void readyMp4IsSavedInGallery() throws Exception {
        // Option 0 is the 720p ready MP4 (itag 22, per ExtTest), hence the comparison with 22.mp4.
        Dl d = queue("https://youtu.be/readyMp4vid", 0);
        run();
        assertEquals(Dl.DONE, d.state);
        assertArrayEquals(Files.readAllBytes(new File(Yt.DIR, "readyMp4vid/22.mp4").toPath()),
                saved(d));
        Cursor c = app.getContentResolver().query(Uri.parse(d.savedUri),
                new String[]{MediaStore.Video.Media.DISPLAY_NAME}, null, null, null);
        c.moveToFirst();
        // The saved display name is "<title> - <label>.mp4".
        assertEquals("مقطع صغير - 720p.mp4", c.getString(0));
        c.close();
        Notification n = shadowOf(app.getSystemService(NotificationManager.class))
                .getNotification(DownloadService.NOTIF_ID);
        assertEquals("خلص وحفظ في الاستوديو", n.extras.getString(Notification.EXTRA_TEXT));
    }

    @Test public void mergedHoldsVideoAndAudio() throws Exception {
        Dl d = queue("https://youtu.be/dashOnlyVid", 0);
        run();
        assertEquals(Dl.DONE, d.state);
        File f = File.createTempFile("merged", ".mp4");
        Files.write(f.toPath(), saved(d));
        List<String> handlers = new ArrayList<>();
        for (Track t : MovieCreator.build(f.getPath()).getTracks()) handlers.add(t.getHandler());
        // Video before audio, the order Mux adds them.
        assertEquals(Arrays.asList("vide", "soun"), handlers);
    }

    @Test public void cancelSavesNothing() throws Exception {
        Dl d = queue("https://youtu.be/dashOnlyVid", 0);
        // Cancelled before the service even starts.
        d.cancel = true;
        run();
        assertEquals(Dl.CANCELED, d.state);
        assertNull(d.savedName);
        // list() would be null, and this line would throw, if the dl cache folder were missing, so
        // the test also requires that the folder exists and is empty.
        assertEquals(0, new File(app.getCacheDir(), "dl").list().length);
    }

    @Test public void missingStreamFailsWith404Text() throws Exception {
        Model.Option o = new Model.Option();
        o.label = "1080p";
        // The test expects no stream for itag 299 of readyMp4vid, so the server answers 404.
        o.videoUrl = base + "/videoplayback?id=readyMp4vid&itag=299";
        Dl d = Queue.get().add("x", o);
        run();
        assertEquals(Dl.FAILED, d.state);
        assertEquals("الفيديو مش موجود.", d.error);
    }

    @Test public void queueRunsInOrderThenServiceStops() throws Exception {
        // a (360p, option 1) is queued before b (720p, option 0), so order must follow the queue,
        // not quality.
        final Dl a = queue("https://youtu.be/readyMp4vid", 1);
        final Dl b = queue("https://youtu.be/readyMp4vid", 0);
        final List<Dl> order = new ArrayList<>();
        // Records each Dl the first time any change shows it RUNNING.
        Queue.get().setListener(new Runnable() {
            @Override public void run() {
                for (Dl d : Queue.get().all())
                    if (d.state == Dl.RUNNING && !order.contains(d)) order.add(d);
            }
        });
        DownloadService s;
        try {
            s = run();
        } finally {
            // Cleared in finally because the Queue singleton is shared with every later test.
            Queue.get().setListener(null);
        }
        assertEquals(Arrays.asList(a, b), order);
        // Stopped only for the last start, so a later start keeps it running.
        assertEquals(1, shadowOf(s).getStopSelfResultId());
        assertEquals(Dl.DONE, b.state);
    }
}
