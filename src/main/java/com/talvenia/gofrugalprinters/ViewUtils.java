package com.talvenia.gofrugalprinters;

import android.os.SystemClock;

public class ViewUtils {

    private static final long DEBOUNCE_INTERVAL_MS = 1000;
    private static long lastClickTime = -DEBOUNCE_INTERVAL_MS;

    /**
     * True when a tap comes within the debounce interval of the last tap that was let through.
     */
    public static boolean shouldDebounce() {
        long now = SystemClock.elapsedRealtime();
        if (now - lastClickTime < DEBOUNCE_INTERVAL_MS) {
            return true;
        }
        lastClickTime = now;
        return false;
    }
}
