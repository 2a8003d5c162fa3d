package com.bellaria.lagunoerhalimahterbaik;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task every delayMillis on the main thread. The caller posts runnable and sets running;
 * each run then posts itself again while running holds.
 */
final class BlinkScheduler {
    final Handler handler = new Handler(Looper.getMainLooper());
    final Runnable runnable;
    boolean running;
    long delayMillis = 500L;

    BlinkScheduler(final Runnable task) {
        runnable = new Runnable() {
            @Override
            public void run() {
                task.run();
                if (running) {
                    handler.postDelayed(this, delayMillis);
                }
            }
        };
    }
}
