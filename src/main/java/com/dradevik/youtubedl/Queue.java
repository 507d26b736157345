/*
 * The single process-wide list of downloads, in the order they were added. Adding is locked and
 * the list is read as a copy. Every change calls one listener, which MainActivity sets to redraw.
 */
package com.dradevik.youtubedl;

import java.util.ArrayList;
import java.util.List;

/** طابور التحميلات، واحد في العملية كلها. الخدمة بتسحب منه والشاشة بتعرضه. */
public class Queue {

    private static final Queue ONE = new Queue();

    private final List<Dl> all = new ArrayList<>();
    private long lastId = 0;
    /**
     * volatile because the listener is set from the UI thread and read in changed from any thread
     * without the lock.
     */
    private volatile Runnable listener;

    public static Queue get() { return ONE; }

    /** Ids only grow, so no two Dl of this process share their temp files. */
    public synchronized Dl add(String title, Model.Option opt) {
        Dl d = new Dl(++lastId, title, opt);
        all.add(d);
        // Called inside add's lock, so a listener run from here runs while the queue lock is held.
        changed();
        return d;
    }

    /** أقدم واحد لسه مستني، أو null. */
    public synchronized Dl nextQueued() {
        // Oldest by insertion order. Finished, failed and cancelled entries stay in the list and
        // are skipped.
        for (Dl d : all) if (d.state == Dl.QUEUED) return d;
        return null;
    }

    /**
     * A copy, so callers can iterate while other threads add.
     */
    public synchronized List<Dl> all() { return new ArrayList<>(all); }

    public void setListener(Runnable r) { listener = r; }

    public void changed() {
        Runnable r = listener;
        if (r != null) r.run();
    }
}
