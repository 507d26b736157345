/*
 * Test helper. It starts the YouTubeServer over src/test/yt once per JVM on a free port and points
 * StreamInfo at it through a system property. It pumps Robolectric's main looper while waiting on
 * the app's background threads, and runs DownloadService from its start intent until the service
 * stops itself.
 */
package com.dradevik.youtubedl;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.schabi.newpipe.extractor.stream.StreamInfo;

import youtube.YouTubeServer;

/** The stand-in YouTube over src/test/yt, and waiting on the app's own threads. */
class Yt {
    static final File DIR = new File("src/test/yt");
    private static String base;

    /** Starts the server once and points the app at it; returns its base address. */
    static synchronized String start() throws Exception {
        if (base == null) {
            // Port 0 lets the system pick a free port, which is read back from the server's
            // address.
            HttpServer s = YouTubeServer.start(0, DIR);
            base = "http://localhost:" + s.getAddress().getPort();
        }
        // Set on every call, not just the first, so each test class points StreamInfo at the
        // server again.
        System.setProperty(StreamInfo.BASE, base);
        return base;
    }

    /** Runs the main looper until done says so; fails after 20 s. */
    static void waitFor(Callable<Boolean> done) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!done.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(10);
            // Runs tasks posted to the main looper, such as the app's runOnUiThread posts.
            // Robolectric does not run them on its own while the test thread sleeps.
            shadowOf(Looper.getMainLooper()).idle();
        }
        // One more pass, so tasks posted just before done turned true also run.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The service from the intent that start sent, run until it stops itself. */
    static DownloadService runService() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent i = shadowOf(app).getNextStartedService();
        final DownloadService s = Robolectric.buildService(DownloadService.class, i)
                .create().startCommand(0, 1).get();
        waitFor(new Callable<Boolean>() {
            @Override public Boolean call() { return shadowOf(s).isStoppedBySelf(); }
        });
        return s;
    }
}
