/*
 * Lazily created singleton that sends intents through LocalBroadcastManager, so they reach only
 * receivers registered in this process.
 */
package com.cmcm.multiaccount.upgrade.util;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.cmcm.multiaccount.utils.AppUtils;

/**
 * In-process broadcasts over the application context.
 */
public class LocalBroadcastUtil {
    private static LocalBroadcastUtil sInstance;
    private final LocalBroadcastManager mManager;

    private LocalBroadcastUtil() {
        mManager = LocalBroadcastManager.getInstance(AppUtils.getContext());
    }

    /**
     * Synchronized so two threads cannot each create an instance.
     */
    public static synchronized LocalBroadcastUtil getInstance() {
        if (sInstance == null) {
            sInstance = new LocalBroadcastUtil();
        }
        return sInstance;
    }

    public boolean sendBroadcast(Intent intent) {
        // True when at least one registered receiver matched the intent.
        return mManager.sendBroadcast(intent);
    }
}
