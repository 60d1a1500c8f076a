package com.rendario.galabasesdk.utils.ui;

import android.os.SystemClock;
import android.view.View;

/**
 * A click listener that drops clicks arriving within 500 ms of the last accepted one.
 */
public abstract class DebouncedOnClickListener implements View.OnClickListener {

    private static final long MIN_CLICK_INTERVAL = 500;
    private long lastClickTime = -MIN_CLICK_INTERVAL;

    @Override
    public final void onClick(View v) {
        long now = SystemClock.uptimeMillis();
        if (now - lastClickTime < MIN_CLICK_INTERVAL) {
            return;
        }
        lastClickTime = now;
        onDebouncedClick(v);
    }

    public abstract void onDebouncedClick(View v);
}
