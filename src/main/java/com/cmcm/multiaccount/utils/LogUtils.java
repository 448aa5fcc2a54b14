/*
 * Builds log tags with a fixed prefix and a length limit, and gates every log call on a debug
 * switch. The switch is set once, when the class loads, by whether a marker file exists at
 * <package name>/logs/debug on external storage. Creating or deleting that file takes effect only
 * in a new process.
 */
package com.cmcm.multiaccount.utils;

import android.os.Environment;
import android.util.Log;

import java.io.File;

public class LogUtils {
    private static final int tagPrefixLength = "CMX_".length();
    public static boolean debugEnabled;
    static {
        File sDebug = new File(Environment.getExternalStorageDirectory(),
                AppUtils.getContext().getPackageName() + "/logs/debug");
        if (sDebug.exists()) {
            debugEnabled = true;
        } else {
            debugEnabled = false;
        }
    }

    public static String buildTag(String tag) {
        // Keeps tags within Android's 23-character log-tag limit. Tags over 19 characters are cut
        // to 18, so a 25-character class name gives "CMX_" plus 18 characters, 22 in all; a
        // 19-character tag is kept whole at 23.
        if (tag.length() > 23 - tagPrefixLength) {
            return "CMX_" + tag.substring(0, 23 - tagPrefixLength - 1);
        }

        return "CMX_" + tag;
    }

    public static String buildClassTag(Class cls) {
        return buildTag(cls.getSimpleName());
    }

    /**
     * Each level logs only when debugEnabled is true, so without the marker file these methods
     * emit nothing.
     */
    public static void debug(String tag, String msg) {
        if (debugEnabled) {
            Log.d(tag, msg);
        }
    }

    public static void verbose(String tag, String msg) {
        if (debugEnabled) {
            Log.v(tag, msg);
        }
    }

    public static void info(String tag, String msg) {
        if (debugEnabled) {
            Log.i(tag, msg);
        }
    }

    public static void warning(String tag, String msg) {
        if (debugEnabled) {
            Log.w(tag, msg);
        }
    }

    public static void error(String tag, String msg) {
        if (debugEnabled) {
            Log.e(tag, msg);
        }
    }
}
