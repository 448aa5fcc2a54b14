package com.cmcm.orion.utils;

import android.util.Log;

/** Stands in for the ad SDK's log helper (not in the tree). */
public class LogUtils {
    public static void log(String message) {
        log("OrionSdk", message);
    }

    public static void log(String tag, String message) {
        Log.d(tag, message);
    }
}
