/*
 * Reads and writes whole files by path, turning I/O errors into printed stack traces: a failed
 * write returns normally and a failed read returns null.
 */
package com.cmcm.multiaccount.upgrade.util;

import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileUtil {
    /**
     * Resolved once when the class loads.
     */
    public static final String SDCARD = Environment.getExternalStorageDirectory().getAbsolutePath();

    /**
     * Replaces the file's content, creating its folders. Errors are only printed.
     */
    public static void saveByteToSDFile(byte[] data, String path) {
        File file = new File(path);
        // mkdirs does nothing when the folders exist; if it cannot create them, opening the stream
        // fails and the error is printed.
        file.getParentFile().mkdirs();
        OutputStream out = null;
        try {
            out = new FileOutputStream(file);
            out.write(data);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            closeQuietly(out);
        }
    }

    /**
     * The file's content as UTF-8 text, or null when it is missing or unreadable.
     */
    public static String readFileToString(String path) {
        File file = new File(path);
        // isFile is false for both a missing path and a directory.
        if (!file.isFile()) {
            return null;
        }
        InputStream in = null;
        try {
            in = new FileInputStream(file);
            return IoUtils.readFully(in);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            closeQuietly(in);
        }
    }

    /**
     * Close errors are printed, not thrown, so closing in finally never replaces the method's
     * result.
     */
    private static void closeQuietly(java.io.Closeable c) {
        if (c != null) {
            try {
                c.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
