/*
 * Robolectric tests that drive the real MainActivity against the local test server: the first
 * screen, an error and an empty link, and a full pick, download and open. find walks the view tree
 * for a TextView by its text, and fetch waits on the UI until the button is enabled again.
 */
package com.dradevik.youtubedl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private MainActivity a;

    @Before public void up() throws Exception {
        Yt.start();
        // setup runs create through resume, so onCreate's permission request has already been
        // made.
        a = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** The first TextView under v that reads s, or null. */
    private static TextView find(View v, String s) {
        // Depth first: the view itself, then each child in turn. Buttons match too, since Button
        // is a TextView.
        if (v instanceof TextView && s.equals(((TextView) v).getText().toString()))
            return (TextView) v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            TextView t = find(((ViewGroup) v).getChildAt(i), s);
            if (t != null) return t;
        }
        return null;
    }

    /**
     * The button is re-enabled only by the runnable posted after resolve, so waitFor idles the
     * main looper until it runs. For a blank link fetch never disables it, so the wait ends at
     * once.
     */
    private void fetch(String link) throws Exception {
        a.link.setText(link);
        a.fetch.performClick();
        Yt.waitFor(new Callable<Boolean>() {
            @Override public Boolean call() { return a.fetch.isEnabled(); }
        });
    }

    @Test public void startShowsMainScreen() {
        View root = a.findViewById(android.R.id.content);
        assertNotNull(find(root, Cfg.TAGLINE));
        assertEquals(Cfg.HINT_INPUT, a.link.getHint().toString());
        assertEquals(Cfg.HINT_EMPTY, a.msg.getText().toString());
        // POST_NOTIFICATIONS is what onCreate requests from API 33.
        assertEquals(Manifest.permission.POST_NOTIFICATIONS,
                shadowOf(a).getLastRequestedPermission().requestedPermissions[0]);
    }

    @Test public void failureShowsErrThenEmptyBoxShowsHint() throws Exception {
        fetch("https://youtu.be/privateVid1");
        assertEquals("الفيديو ده مش متاح.", a.msg.getText().toString());
        assertEquals(Draw.BAD, a.msg.getCurrentTextColor());
        // Trimmed to empty, so the hint comes back in the message line.
        fetch(" ");
        assertEquals(Cfg.HINT_EMPTY, a.msg.getText().toString());
        assertEquals(View.VISIBLE, a.msg.getVisibility());
    }

    @Test public void pickedQualityDownloadsIntoList() throws Exception {
        fetch("https://www.youtube.com/watch?v=readyMp4vid");
        assertEquals(View.VISIBLE, a.card.getVisibility());
        assertNotNull(find(a.card, "مقطع صغير"));
        assertNotNull(find(a.card, "قناة التجربة · 2:05"));
        // The test files are small enough that the one-decimal MB rounds to 0.0.
        assertNotNull(find(a.card, "360p · 0.0 MB"));
        find(a.card, "720p · 0.0 MB").performClick();

        // The Queue is shared across tests, so the Dl just added is the last one.
        List<Dl> all = Queue.get().all();
        Dl d = all.get(all.size() - 1);
        assertEquals("720p", d.opt.label);
        // Picks up the intent that the click's DownloadService.start sent.
        Yt.runService();
        assertEquals(Dl.DONE, d.state);
        // The list mirrors the Queue's order, so the newest row is last.
        View row = a.list.getChildAt(a.list.getChildCount() - 1);
        assertNotNull(find(row, "اتحفظ"));
        assertNotNull(find(row, d.savedName));
        row.performClick();
        Intent open = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals(d.savedUri, open.getData().toString());
    }
}
