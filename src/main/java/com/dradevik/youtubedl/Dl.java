package com.dradevik.youtubedl;

/**
 * سجلّة تحميل واحد. كل Dl عليه جودتُه المختارة (opt) وحالتُه وتقدّمه
 * واسم الملف اللي اتحفظ بيه. التنفيذ الفعلي في runOne في DownloadService.
 *
 * الحالات: QUEUED → RUNNING → MUXING → DONE
 * وممكن يكون CANCELED أو FAILED خلال الطريق.
 */
public class Dl {
    public static final int QUEUED = 0;
    public static final int RUNNING = 1;
    public static final int MUXING = 2;
    public static final int DONE = 3;
    public static final int FAILED = 4;
    public static final int CANCELED = 5;

    /**
     * Used in the temp file names under the cache dir ("<id>-v.mp4" and so on), so two live Dl
     * with the same id would share those files.
     */
    public final long id;
    public final String title;
    public final Model.Option opt;

    /** حالة التحميل (تتغيّر من الـ thread اللي شغّال) */
    public volatile int state = QUEUED;
    public volatile long done = 0L;
    public volatile long total = 0L;
    public volatile String error = null;
    public volatile String savedName = null;
    public volatile String savedUri = null;
    public volatile boolean cancel = false;

    public Dl(long id, String title, Model.Option opt) {
        this.id = id;
        this.title = title == null ? "" : title;
        this.opt = opt;
        // Starts from the size estimate, which is 0 when the stream URL had no clen. Progress
        // callbacks only replace it when the server reports a length.
        this.total = opt == null ? 0 : opt.bytes;
    }
}
