package com.cmcm.support;

import android.content.Context;

import java.io.File;

/**
 * Report files live in one directory per priority: files/<dirName>/<priority>/.
 */
public class ReportFiles {
    public static boolean debug = false;

    /**
     * Creates the directory when it is missing; returns null when that fails.
     */
    public static File getDir(Context context, int priority, String dirName) {
        File dir = new File(context.getFilesDir(), dirName + "/" + priority);
        if (!dir.isDirectory() && !dir.mkdirs()) {
            return null;
        }
        return dir;
    }

    public static int countFiles(Context context, int priority, String dirName) {
        File dir = getDir(context, priority, dirName);
        String[] names = (dir == null) ? null : dir.list();
        return (names == null) ? 0 : names.length;
    }
}
