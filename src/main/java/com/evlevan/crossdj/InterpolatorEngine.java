package com.evlevan.crossdj;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

/**
 * Moves a value linearly from one end to another over a given time, in steps on the main looper,
 * and reports each value to its listener.
 */
public class InterpolatorEngine {

    private static final long STEP_MS = 20;

    public interface Listener {
        void interpolatorNewValue(InterpolatorEngine interpolatorEngine, double value);

        void interpolatorFinished(InterpolatorEngine interpolatorEngine);

        void interpolatorStopped(InterpolatorEngine interpolatorEngine);
    }

    /**
     * True from start until stop; it stays true after the last value until stop is called.
     */
    public volatile boolean isFading = false;
    private final Listener listener;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private double from, to, durationMs;
    private long startTime;

    private final Runnable step = new Runnable() {
        @Override
        public void run() {
            double progress = durationMs > 0 ? (SystemClock.uptimeMillis() - startTime) / durationMs : 1.0;
            if (progress >= 1.0) {
                listener.interpolatorNewValue(InterpolatorEngine.this, to);
                listener.interpolatorFinished(InterpolatorEngine.this);
            } else {
                listener.interpolatorNewValue(InterpolatorEngine.this, from + (to - from) * progress);
                handler.postDelayed(this, STEP_MS);
            }
        }
    };

    public InterpolatorEngine(Listener listener) {
        this.listener = listener;
    }

    public void start(double from, double to, double durationMs) {
        handler.removeCallbacks(step);
        this.from = from;
        this.to = to;
        this.durationMs = durationMs;
        startTime = SystemClock.uptimeMillis();
        isFading = true;
        step.run();
    }

    /**
     * Cancels the remaining steps. restart is true when a new start follows at once; otherwise a
     * running fade reports interpolatorStopped.
     */
    public void stop(boolean restart) {
        handler.removeCallbacks(step);
        boolean wasFading = isFading;
        isFading = false;
        if (wasFading && !restart) {
            listener.interpolatorStopped(this);
        }
    }
}
