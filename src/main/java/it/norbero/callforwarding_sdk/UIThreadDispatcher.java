package it.norbero.callforwarding_sdk;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs work on the main thread through one Handler bound to the main Looper. Runnables are queued,
 * never run inline, even when the caller is already on the main thread.
 */
public final class UIThreadDispatcher {

    private static final Handler mHandler = new Handler(Looper.getMainLooper());

    private UIThreadDispatcher() {
    }

    public static void dispatch(Runnable r) {
        mHandler.post(r);
    }

    /**
     * delayMillis is counted on the uptime clock, so time spent in deep sleep does not count.
     */
    public static void dispatchDelayed(Runnable r, long delayMillis) {
        mHandler.postDelayed(r, delayMillis);
    }
}
