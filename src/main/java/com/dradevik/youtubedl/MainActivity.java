/*
 * The whole UI, built in code. A pasted link is resolved on a background thread into a card
 * listing each quality as a button. Tapping one queues it in the shared Queue and starts
 * DownloadService. The download list below is rebuilt from the Queue every time the Queue reports
 * a change; the listener is set in onCreate and cleared in onDestroy.
 */
package com.dradevik.youtubedl;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Locale;

/**
 * الشاشة الوحيدة، مبنية بالكود: مربع لصق الرابط، كارت الفيديو بجوداته، وقايمة التحميلات.
 */
public class MainActivity extends Activity {

    /**
     * Restored on the button after every resolve, whether it succeeded or failed.
     */
    private static final String FETCH = "هات الفيديو";
    /** بترتيب حالات Dl. */
    private static final String[] STATES = {"مستني", "بينزل", "بيجمّع", "اتحفظ", "فشل", "اتلغى"};

    /**
     * Called only from the resolve thread. The fetch button stays disabled while a resolve runs,
     * so two never overlap through the UI.
     */
    private final Model.Extractor ext = new Ext();
    /**
     * These views are package-private so MainActivityTest can set and read them directly.
     */
    EditText link;
    Button fetch;
    TextView msg;
    LinearLayout card;
    LinearLayout list;

    @Override protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        LinearLayout root = vbox();
        // Right to left, so rows and labels start at the right edge for the Arabic text.
        root.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        root.addView(new Draw.Mark(this), new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, Draw.dp(this, 96)));
        root.addView(text(Cfg.TAGLINE, 15, Draw.INK));

        link = new EditText(this);
        link.setHint(Cfg.HINT_INPUT);
        link.setSingleLine(true);
        link.setTextColor(Draw.INK);
        link.setHintTextColor(Draw.MUTED);
        link.setBackground(Draw.boxStroke(Draw.WHITE, Draw.BORDER, 12, 1, this));
        root.addView(link, gap());

        fetch = button(FETCH, Draw.GOLD, Draw.WHITE);
        fetch.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { fetch(); }
        });
        root.addView(fetch, gap());

        msg = text(Cfg.HINT_EMPTY, 14, Draw.MUTED);
        root.addView(msg, gap());
        card = vbox();
        card.setBackground(Draw.boxStroke(Draw.CARD, Draw.BORDER, 16, 1, this));
        card.setVisibility(View.GONE);
        root.addView(card, gap());
        list = new LinearLayout(this);
        list.setOrientation(LinearLayout.VERTICAL);
        root.addView(list, gap());

        ScrollView sv = new ScrollView(this);
        sv.setBackgroundColor(Draw.CREAM);
        sv.addView(root);
        setContentView(sv);

        // Queue.changed runs the listener on whatever thread changed the queue, so the rebuild is
        // posted to the UI thread. Setting a listener replaces any earlier one.
        Queue.get().setListener(new Runnable() {
            @Override public void run() { runOnUiThread(refresh); }
        });
        // Draws downloads already in the process-wide queue, for example ones queued before this
        // activity was created.
        refresh.run();
        // الإشعار محتاج إذن من أندرويد 13؛ والحفظ في Movies محتاج إذن قبل أندرويد 10.
        String need = Build.VERSION.SDK_INT >= 33 ? Manifest.permission.POST_NOTIFICATIONS
                : Build.VERSION.SDK_INT < 29 ? Manifest.permission.WRITE_EXTERNAL_STORAGE : null;
        // Between API 29 and 32 need is null, so no permission is requested. The result of the
        // request is not handled in this class.
        if (need != null && checkSelfPermission(need) != PackageManager.PERMISSION_GRANTED)
            requestPermissions(new String[]{need}, 1);
    }

    @Override protected void onDestroy() {
        // The Queue singleton outlives the activity, so the listener is cleared; otherwise it
        // would keep the activity and post refreshes for it.
        Queue.get().setListener(null);
        super.onDestroy();
    }

    private void fetch() {
        // Trimmed, so a link of only spaces counts as empty and just shows the hint again.
        final String url = link.getText().toString().trim();
        // The previous card is hidden at once, before the new result arrives or the empty case
        // returns.
        card.setVisibility(View.GONE);
        if (url.isEmpty()) {
            show(Cfg.HINT_EMPTY, Draw.MUTED);
            return;
        }
        fetch.setEnabled(false);
        fetch.setText("بندوّر على الفيديو...");
        // Extractor does network work, so resolve runs off the main thread; only the posted
        // runnable touches views.
        new Thread(new Runnable() {
            @Override public void run() {
                Model.Vid v = null;
                Throwable err = null;
                try {
                    v = ext.resolve(url);
                } catch (Throwable t) {
                    err = t;
                }
                final Model.Vid got = v;
                final Throwable e = err;
                runOnUiThread(new Runnable() {
                    @Override public void run() {
                        fetch.setEnabled(true);
                        fetch.setText(FETCH);
                        if (got != null) showVid(got);
                        else show(Err.ar(e), Draw.BAD);
                    }
                });
            }
        }, "resolve").start();
    }

    private void show(String text, int color) {
        msg.setText(text);
        msg.setTextColor(color);
        msg.setVisibility(View.VISIBLE);
    }

    private void showVid(final Model.Vid v) {
        // The message line is hidden while a card shows; show makes it visible again on the next
        // failure or empty fetch.
        msg.setVisibility(View.GONE);
        card.removeAllViews();
        ImageView thumb = new ImageView(this);
        thumb.setScaleType(ImageView.ScaleType.CENTER_CROP);
        thumb.setBackground(Draw.box(Draw.BORDER, 12, this));
        card.addView(thumb, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, Draw.dp(this, 180)));
        loadThumb(thumb, v.thumbUrl);
        card.addView(text(v.title, 17, Draw.INK), gap());
        // Minutes are not split into hours: 125 s gives "2:05", and 3725 s gives "62:05".
        card.addView(text(v.uploader + " · " + String.format(Locale.US, "%d:%02d",
                v.durationSec / 60, v.durationSec % 60), 13, Draw.MUTED));
        for (final Model.Option o : v.options) {
            // An unknown size (0) shows the label alone. Otherwise 1048576 bytes gives "720p · 1.0
            // MB", and anything under 52429 bytes rounds to "0.0 MB".
            String label = o.bytes > 0
                    ? String.format(Locale.US, "%s · %.1f MB", o.label, o.bytes / 1048576.0)
                    : o.label;
            Button b = button(label, Draw.alpha(Draw.GOLD, 0x22), Draw.GOLD_DARK);
            b.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View view) {
                    // Every tap queues a new Dl, even for an option already in the list, and then
                    // starts the service again.
                    Queue.get().add(v.title, o);
                    DownloadService.start(MainActivity.this);
                }
            });
            card.addView(b, gap());
        }
        card.setVisibility(View.VISIBLE);
    }

    /**
     * Each card starts its own thread. decodeStream gives null for data it can't decode, and that
     * null simply leaves the view blank.
     */
    private void loadThumb(final ImageView into, final String url) {
        if (url == null) return;
        new Thread(new Runnable() {
            @Override public void run() {
                try {
                    InputStream in = new URL(url).openStream();
                    final Bitmap bm;
                    try {
                        bm = BitmapFactory.decodeStream(in);
                    } finally {
                        in.close();
                    }
                    runOnUiThread(new Runnable() {
                        @Override public void run() { into.setImageBitmap(bm); }
                    });
                } catch (IOException ignored) {
                    // من غير صورة؛ الكارت بيتعرض برضه
                }
            }
        }, "thumb").start();
    }

    /**
     * Rebuilds every row from a snapshot on each queue change, so a progress update redraws the
     * whole list. all() returns a copy, so no queue lock is held while views are built.
     */
    private final Runnable refresh = new Runnable() {
        @Override public void run() {
            list.removeAllViews();
            for (Dl d : Queue.get().all()) list.addView(row(d), gap());
        }
    };

    private View row(final Dl d) {
        LinearLayout r = vbox();
        boolean bad = d.state == Dl.FAILED;
        r.setBackground(Draw.boxStroke(Draw.CARD, bad ? Draw.BAD : Draw.BORDER, 12, 1, this));
        r.addView(text(d.title + " · " + d.opt.label, 14, Draw.INK));
        // STATES is indexed by state, so the Dl state constants must run 0 to 5 in this order.
        r.addView(text(STATES[d.state], 13, bad ? Draw.BAD : Draw.MUTED));
        ProgressBar bar = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        bar.setMax(1000);
        // Per mille: 3 MB done of 12 MB gives 250. It uses long arithmetic before the cast, and
        // shows 0 while the total is unknown.
        bar.setProgress(d.total > 0 ? (int) (d.done * 1000 / d.total) : 0);
        r.addView(bar);
        if (bad) r.addView(text(d.error, 13, Draw.BAD));
        if (d.state == Dl.DONE) {
            r.addView(text(d.savedName, 13, Draw.GOLD_DARK));
            r.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    // The type is always video/mp4. The read grant lets the chosen player open the
                    // content uri.
                    startActivity(new Intent(Intent.ACTION_VIEW)
                            .setDataAndType(Uri.parse(d.savedUri), "video/mp4")
                            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION));
                }
            });
        }
        // By the order of STATES this covers waiting, downloading and merging. Tapping only sets
        // the flag on the Dl; nothing here changes its state or redraws the row.
        if (d.state <= Dl.MUXING) {
            Button c = button("إلغاء", Draw.alpha(Draw.BAD, 0x22), Draw.BAD);
            c.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) { d.cancel = true; }
            });
            r.addView(c, gap());
        }
        return r;
    }

    private LinearLayout vbox() {
        LinearLayout l = new LinearLayout(this);
        l.setOrientation(LinearLayout.VERTICAL);
        int pad = Draw.dp(this, 16);
        l.setPadding(pad, pad, pad, pad);
        return l;
    }

    /**
     * A new LayoutParams each call, full width with a 10 dp top margin, so no two children share
     * one.
     */
    private LinearLayout.LayoutParams gap() {
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        p.topMargin = Draw.dp(this, 10);
        return p;
    }

    private TextView text(String s, int sp, int color) {
        TextView t = new TextView(this);
        t.setText(s);
        // The int size is taken in sp, the default unit of setTextSize.
        t.setTextSize(sp);
        t.setTextColor(color);
        return t;
    }

    private Button button(String label, int bg, int fg) {
        Button b = new Button(this);
        b.setText(label);
        b.setTextColor(fg);
        b.setBackground(Draw.box(bg, 12, this));
        return b;
    }
}
