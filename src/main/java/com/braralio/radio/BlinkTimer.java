/*
 * Repeats a task on the main thread every 500 ms from start until stop. Each tick runs the task
 * and then reposts itself, so a slow task pushes later ticks back.
 */
package com.braralio.radio;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task on the main thread every half second between start and stop, to blink a view.
 */
public class BlinkTimer {
    private static final long INTERVAL = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;

    public BlinkTimer(final Runnable task) {
        tick = new Runnable() {
            @Override
            public void run() {
                task.run();
                handler.postDelayed(this, INTERVAL);
            }
        };
    }

    public void start() {
        // Removing first keeps a second start from leaving two chains of ticks running.
        handler.removeCallbacks(tick);
        handler.postDelayed(tick, INTERVAL);
    }

    public void stop() {
        handler.removeCallbacks(tick);
    }
}
