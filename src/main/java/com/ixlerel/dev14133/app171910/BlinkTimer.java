package com.ixlerel.dev14133.app171910;

import android.os.Handler;
import android.os.Looper;

/** Runs a task on the main thread every half second between start() and stop(). */
public class BlinkTimer {
    private static final long INTERVAL_MS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable task;

    private final Runnable tick = new Runnable() {
        @Override
        public final void run() {
            task.run();
            handler.postDelayed(this, INTERVAL_MS);
        }
    };

    public BlinkTimer(Runnable task) {
        this.task = task;
    }

    /** Starts ticking; a call while running restarts the interval instead of adding a second tick. */
    public void start() {
        handler.removeCallbacks(tick);
        handler.postDelayed(tick, INTERVAL_MS);
    }

    public void stop() {
        handler.removeCallbacks(tick);
    }
}
