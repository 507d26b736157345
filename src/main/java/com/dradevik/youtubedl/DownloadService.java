/*
 * Runs queued downloads inside a foreground service. onStartCommand posts the foreground
 * notification, takes a wake lock and a Wi-Fi lock, and starts the single worker thread if none is
 * alive. The worker's loop takes Dl records from Queue one at a time and passes each to runOne,
 * which downloads the video stream and, when the option needs it, the audio stream, merges the two
 * with Mux, saves the result through Gallery, and calls Queue.get().changed() after each state
 * change. lastStart is shared between the main thread and the worker so the service stops only
 * when no newer start has arrived. onDestroy releases both locks.
 */
package com.dradevik.youtubedl;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;

import java.io.File;
import java.io.IOException;

/**
 * خدمة التحميل في المقدمة (مع إشعار وقفل وايفاي) — تظل شغّالة حتى لو
 * بعدت الشاشة. تسحب واحد واحد من قائمة الانتظار وتنزّله.
 */
public class DownloadService extends Service {

    public static final String CHANNEL = "downloads";
    /**
     * One notification id serves the foreground notification and every later update, so each call
     * replaces the one before it instead of adding another.
     */
    public static final int NOTIF_ID = 41;

    private Thread worker;
    /**
     * Written on the main thread in onStartCommand and read by the worker; volatile so the worker
     * always sees the newest startId.
     */
    private volatile int lastStart;
    private PowerManager.WakeLock wake;
    private WifiManager.WifiLock wifi;

    public static void start(Context c) {
        Intent i = new Intent(c, DownloadService.class);
        // startForegroundService obliges the service to call startForeground soon after it starts,
        // which is why onStartCommand does that before anything else.
        c.startForegroundService(i);
    }

    @Override public void onCreate() {
        super.onCreate();
        createChannel(this);
    }

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        // لازم startForeground يترفع أول ما الخدمة تقوم، عشان أندرويد يفضل العملية شغّالة
        Notification n = build(null, "بنجهّز التحميل...", -1);
        // The overload that takes a foreground service type exists from API 29; older versions use
        // the two-argument form.
        if (Build.VERSION.SDK_INT >= 29) {
            startForeground(NOTIF_ID, n,
                    ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
        } else {
            startForeground(NOTIF_ID, n);
        }
        // Runs on every start, but acquireLocks only creates a lock while its field is null, so
        // repeated starts do not stack acquisitions.
        acquireLocks();
        // Set before the worker check, so a loop that is already running passes this newer id to
        // stopSelfResult, which then refuses to stop the service.
        lastStart = startId;
        // خيط شغل واحد بس؛ بيتعمل من جديد لو مش شغّال
        if (worker == null || !worker.isAlive()) {
            worker = new Thread(new Runnable() {
                @Override public void run() { loop(); }
            }, "dl-worker");
            worker.start();
        }
        // If the process is killed, the system does not recreate the service on its own.
        return START_NOT_STICKY;
    }

    /**
     * Ends when nextQueued returns null and stopSelfResult stops the service, which leads to
     * onDestroy and drops the locks. A start that came after id keeps the service, and the loop
     * looks again.
     */
    private void loop() {
        try {
            while (true) {
                // lastStart must be read before polling the queue; if it were read after, a start
                // that queued work in between would be consumed and the service could stop with
                // that work left waiting.
                int id = lastStart;
                Dl d = Queue.get().nextQueued();
                // runOne catches every Throwable itself, so one failed download does not end the
                // loop.
                if (d != null) runOne(d);
                else if (stopSelfResult(id)) return;
            }
        } catch (Throwable ignored) {
        }
        // وصلنا هنا بعد خطأ بس — إقفل الخدمة
        stopSelf();
    }

    private void runOne(final Dl d) {
        // Temporary files are named by d.id, so leftovers from one record cannot clash with
        // another record's files.
        File dir = new File(getCacheDir(), "dl");
        if (!dir.exists()) dir.mkdirs();
        File vid = new File(dir, d.id + "-v.mp4");
        File aud = new File(dir, d.id + "-a.m4a");
        File out = new File(dir, d.id + "-out.mp4");
        try {
            // Progress, total and error are reset at the start of each run, so the record never
            // shows stale values from an earlier state.
            d.state = Dl.RUNNING;
            d.done = 0;
            d.total = d.opt.bytes;
            d.error = null;
            Queue.get().changed();
            // The bar is shown at 0 and is not refreshed during the transfer; the progress
            // callbacks only update d and call Queue.
            notify(d, "بننزّل " + d.title, 0);

            Http.download(d.opt.videoUrl, vid, false, new Http.Prog() {
                @Override public void onProgress(long got, long total) {
                    d.done = got;
                    // When the server reports no length, total keeps the estimate taken from
                    // opt.bytes.
                    if (total > 0) d.total = total;
                    Queue.get().changed();
                }
                @Override public boolean canceled() { return d.cancel; }
            });
            // The canceled callback only exposes the flag; this throw sends a cancel down the
            // catch path, which marks the record CANCELED.
            if (d.cancel) throw new IOException("canceled");

            File source = vid;
            // If needsMux is set but audioUrl is null, the video-only file is saved as is.
            if (d.opt.needsMux && d.opt.audioUrl != null) {
                // Audio progress is added on top of the finished video bytes. For example, with
                // 8,000,000 video bytes done and audio reporting 500,000 of 2,000,000, done
                // becomes 8,500,000 and total becomes 10,000,000.
                final long base = d.done;
                Http.download(d.opt.audioUrl, aud, false, new Http.Prog() {
                    @Override public void onProgress(long got, long total) {
                        d.done = base + got;
                        if (total > 0) d.total = base + total;
                        Queue.get().changed();
                    }
                    @Override public boolean canceled() { return d.cancel; }
                });
                if (d.cancel) throw new IOException("canceled");
                d.state = Dl.MUXING;
                Queue.get().changed();
                // pct -1 makes build set no progress bar at all.
                notify(d, "بنجمّع الصوت والصورة...", -1);
                Mux.merge(vid, aud, out);
                if (d.cancel) throw new IOException("canceled");
                source = out;
            }

            String name = fileName(d.title, d.opt.label);
            d.savedName = name;
            d.savedUri = Gallery.save(this, source, name, "video/mp4");
            d.state = Dl.DONE;
            // done is set equal to total so the record shows as complete even if the counted bytes
            // differed from the estimate.
            d.done = d.total;
            Queue.get().changed();
            notifyDone(d);
        } catch (Throwable t) {
            // Any Throwable raised while the cancel flag is set counts as CANCELED, whatever its
            // cause; only other failures get FAILED and an Arabic message from Err.ar.
            if (d.cancel) {
                d.state = Dl.CANCELED;
            } else {
                d.state = Dl.FAILED;
                d.error = Err.ar(t);
            }
            Queue.get().changed();
        } finally {
            // All three temporary files are deleted on every outcome. File.delete returns false
            // for a file that was never written, so aud and out are harmless when there was no
            // merge.
            vid.delete();
            aud.delete();
            out.delete();
        }
    }

    /** نحوّل العنوان لاسم ملف مقروء. */
    private static String fileName(String title, String label) {
        // Example: the title "A/B: test" with label "720p" becomes "A B test - 720p.mp4". The
        // slash and colon turn into spaces, runs of whitespace collapse to one space, the text is
        // cut to 60 characters and trimmed, and if nothing is left the fixed Arabic fallback name
        // is used.
        String s = title == null ? "" : title.trim();
        s = s.replaceAll("[\\\\/:*?\"<>|\\r\\n\\t]", " ").replaceAll("\\s+", " ").trim();
        if (s.length() > 60) s = s.substring(0, 60).trim();
        if (s.isEmpty()) s = "فيديو";
        String tail = label == null || label.isEmpty() ? "" : " - " + label;
        return s + tail + ".mp4";
    }

    private void notify(Dl d, String text, int pct) {
        NotificationManager nm = (NotificationManager)
                getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm != null) nm.notify(NOTIF_ID, build(d, text, pct));
    }

    private void notifyDone(Dl d) {
        NotificationManager nm = (NotificationManager)
                getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm == null) return;
        Notification n = build(d, "خلص وحفظ في الاستوديو", -1);
        nm.notify(NOTIF_ID, n);
    }

    private Notification build(Dl d, String text, int pct) {
        Intent open = new Intent(this, MainActivity.class);
        open.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent pi = PendingIntent.getActivity(this, 0, open,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Notification.Builder b = new Notification.Builder(this, CHANNEL)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(text)
                .setContentIntent(pi)
                .setOngoing(true)
                .setOnlyAlertOnce(true);
        // pct of 0 or more gives a determinate bar out of 100. Below -1 gives an indeterminate
        // bar. Exactly -1 leaves the bar out.
        if (pct >= 0) b.setProgress(100, pct, false);
        else if (pct < -1) b.setProgress(0, 0, true);
        b.setColor(Draw.GOLD);
        return b.build();
    }

    private static void createChannel(Context c) {
        NotificationManager nm = (NotificationManager)
                c.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm == null) return;
        // Creating a channel whose id already exists does not replace its importance.
        // IMPORTANCE_LOW posts without sound.
        NotificationChannel ch = new NotificationChannel(CHANNEL,
                "التحميلات", NotificationManager.IMPORTANCE_LOW);
        ch.setShowBadge(false);
        nm.createNotificationChannel(ch);
    }

    /**
     * If either lock cannot be obtained, for example because of a SecurityException, the failure
     * is swallowed and the download continues without that lock.
     */
    private void acquireLocks() {
        try {
            PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
            if (pm != null && wake == null) {
                wake = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "dlapp:download");
                // With reference counting off, one release frees the lock however many times it
                // was acquired.
                wake.setReferenceCounted(false);
                wake.acquire();
            }
        } catch (Throwable ignored) {}
        try {
            WifiManager wm = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            if (wm != null && wifi == null) {
                wifi = wm.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "dlapp:download");
                wifi.setReferenceCounted(false);
                wifi.acquire();
            }
        } catch (Throwable ignored) {}
    }

    private void releaseLocks() {
        try { if (wake != null && wake.isHeld()) wake.release(); } catch (Throwable ignored) {}
        try { if (wifi != null && wifi.isHeld()) wifi.release(); } catch (Throwable ignored) {}
        // The fields are cleared so a later acquireLocks builds new locks.
        wake = null; wifi = null;
    }

    @Override public void onDestroy() {
        releaseLocks();
        super.onDestroy();
    }

    /**
     * Started-only service; binding is not supported.
     */
    @Override public IBinder onBind(Intent intent) { return null; }
}
