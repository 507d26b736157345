/*
 * Tests the Ext extractor against the local test server: which qualities it offers and in what
 * order, the sizes it reports, the video details, and the Err.ar texts for links it can't handle.
 */
package com.dradevik.youtubedl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ExtTest {

    @Before public void up() throws Exception { Yt.start(); }

    @Test public void readyMp4sOnlyBestFirst() throws Exception {
        // Other query parameters such as t=3 don't stop the id from being read.
        Model.Vid v = new Ext().resolve("https://www.youtube.com/watch?v=readyMp4vid&t=3");
        assertEquals("مقطع صغير", v.title);
        assertEquals("قناة التجربة", v.uploader);
        // 125 s, shown by the card as "2:05".
        assertEquals(125, v.durationSec);
        assertTrue(v.thumbUrl, v.thumbUrl.endsWith("/vi/readyMp4vid/hqdefault.jpg"));
        // 137 and 140 are there too, but ready MP4s win.
        assertEquals(2, v.options.size());
        assertEquals("720p", v.options.get(0).label);
        assertEquals("360p", v.options.get(1).label);
        for (Model.Option o : v.options) {
            assertFalse(o.needsMux);
            assertEquals(new File(Yt.DIR, "readyMp4vid/18.mp4").length(), o.bytes);
        }
        assertTrue(v.options.get(0).videoUrl.contains("itag=22"));
    }

    @Test public void videoOnlyGetsAvcWithBestM4a() throws Exception {
        Model.Vid v = new Ext().resolve("https://youtu.be/dashOnlyVid");
        // 248 (webm) is left out; 140 has the higher bitrate of the two m4a.
        assertEquals(1, v.options.size());
        Model.Option o = v.options.get(0);
        assertEquals("1080p", o.label);
        assertTrue(o.needsMux);
        assertTrue(o.audioUrl, o.audioUrl.contains("itag=140"));
        // A merged option's size is the sum of its video and audio files.
        assertEquals(new File(Yt.DIR, "dashOnlyVid/137.mp4").length()
                + new File(Yt.DIR, "dashOnlyVid/140.m4a").length(), o.bytes);
    }

    @Test public void failuresReadAsErrTexts() throws Exception {
        // A shorts link is accepted as a video link; the error comes from the video itself. The
        // feed link is not a video link at all.
        assertEquals("الفيديو ده مش متاح.", failure("https://www.youtube.com/shorts/privateVid1"));
        assertEquals("مش عارف أنزّل الفيديو ده.", failure("https://www.youtube.com/feed"));
    }

    /**
     * Returns the Err.ar text of what resolve threw. fail throws AssertionError when resolve
     * succeeds, so the final return is never reached.
     */
    private static String failure(String link) {
        try {
            new Ext().resolve(link);
        } catch (Exception e) {
            return Err.ar(e);
        }
        fail(link);
        return null;
    }
}
