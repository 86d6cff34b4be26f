package com.evlevan.crossdj.providers;

import android.database.ContentObserver;
import android.os.Handler;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Watches the device's media library and tells when the collection should be synchronized again.
 * It starts out asking for a resync, since the library may have changed while the app was not
 * running (and the collection is empty on the first start).
 */
public class CrossContentObserver extends ContentObserver {

    private final AtomicBoolean resync = new AtomicBoolean(true);

    public CrossContentObserver(Handler handler) {
        super(handler);
    }

    @Override
    public void onChange(boolean selfChange) {
        resync.set(true);
    }

    /**
     * True once after each change of the library; reading it resets it.
     */
    public boolean shouldResync() {
        return resync.getAndSet(false);
    }
}
