/*
 * Every logging call writes to logcat at once and, only while recording is on, also appends a
 * timestamped line to a shared in-memory buffer capped at MAX_LINES. startRecording and
 * stopRecording flip a volatile flag, and reset also empties the buffer. Buffer2FileTask later
 * copies the buffer under its lock into a zip and reports the file path back through a Handler.
 * The format helpers build the message with String.format before passing it on.
 */
package com.cmcm.helper;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.cmcm.helper.compat.ActivityThreadAccess;
import com.cmcm.sandbox.reflect.MethodUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Writes to logcat and, while recording is on, keeps the lines in a buffer that Buffer2FileTask
 * archives for a feedback report.
 */
public class Logger {
    /**
     * Once the buffer holds 5000 lines, each new line first removes index 0, so the size never
     * goes past this.
     */
    private static final int MAX_LINES = 5000;
    /**
     * Shared by record and Buffer2FileTask; every read and write of it synchronizes on the list
     * itself.
     */
    private static final List<String> buffer = new ArrayList<String>();
    /**
     * Volatile so that record, which checks it outside the lock, sees a start or stop made on
     * another thread.
     */
    private static volatile boolean recording = false;

    public static void log(String tag, String msg) {
        Log.i(tag, msg);
        record("I", tag, msg);
    }

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
        record("D", tag, msg);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
        record("E", tag, msg);
    }

    public static void e(String tag, String msg, Throwable t) {
        Log.e(tag, msg, t);
        // The stack trace is folded into the recorded message, so the archive keeps it as well as
        // logcat.
        record("E", tag, msg + "\n" + Log.getStackTraceString(t));
    }

    public static void logFormat(String tag, String format, Object... args) {
        log(tag, String.format(format, args));
    }

    public static void logDebug(String tag, String format, Object... args) {
        d(tag, String.format(format, args));
    }

    public static void logError(String tag, String msg, Throwable t) {
        e(tag, msg, t);
    }

    /**
     * The array is passed on as the varargs of String.format.
     */
    public static void logWithThrowable(String tag, String format, Throwable t, Object[] args) {
        e(tag, String.format(format, args), t);
    }

    /**
     * Drops the recorded lines and stops recording.
     */
    public static void reset() {
        // Recording is switched off before the buffer is emptied.
        recording = false;
        synchronized (buffer) {
            buffer.clear();
        }
    }

    public static void startRecording() {
        recording = true;
    }

    public static void stopRecording() {
        recording = false;
    }

    private static void record(String level, String tag, String msg) {
        if (!recording) {
            return;
        }
        // A new formatter on each call, so no SimpleDateFormat instance is shared between threads;
        // the time is taken before the lock is entered.
        String time = new SimpleDateFormat("MM-dd HH:mm:ss.SSS", Locale.US).format(new Date());
        synchronized (buffer) {
            // The oldest lines go first once the buffer is full.
            if (buffer.size() >= MAX_LINES) {
                buffer.remove(0);
            }
            // Each entry reads as the time, a space, the level letter, a slash, the tag, a colon
            // and the message.
            buffer.add(time + " " + level + "/" + tag + ": " + msg);
        }
    }

    /**
     * Writes the recorded lines into a zip archive in the app's cache directory, then sends the
     * handler a message whose data holds the archive's path under "LogPath" (empty when nothing
     * could be written).
     */
    public static class Buffer2FileTask implements Runnable {
        private final Handler handler;

        public Buffer2FileTask(Handler handler) {
            this.handler = handler;
        }

        @Override
        public void run() {
            String path = "";
            try {
                // Reaches the Application through ActivityThread by reflection; any failure from
                // here down skips to the catch and leaves path empty.
                Context app = (Context) MethodUtils.invokeMethod(ActivityThreadAccess.currentActivityThread(), "getApplication");
                File cacheDir = app.getCacheDir();
                File archive = new File(cacheDir, "feedback_log.zip");
                // FileOutputStream truncates, so each run replaces the previous archive.
                ZipOutputStream out = new ZipOutputStream(new FileOutputStream(archive));
                try {
                    out.putNextEntry(new ZipEntry("log.txt"));
                    // Holding the lock while writing makes record wait, so the archive is one
                    // consistent snapshot of the buffer.
                    synchronized (buffer) {
                        for (String line : buffer) {
                            out.write((line + "\n").getBytes("UTF-8"));
                        }
                    }
                    out.closeEntry();
                } finally {
                    // Closes the stream even when a write throws; the exception then still reaches
                    // the catch below.
                    out.close();
                }
                // Set only after the stream closed without error, so a partly written archive is
                // never reported.
                path = archive.getPath();
            } catch (Exception e) {
                Log.e("Logger", "write log archive", e);
            }
            // Sent whether or not the write worked; the receiver tells a failure by the empty
            // path.
            Message msg = handler.obtainMessage();
            Bundle data = new Bundle();
            data.putString("LogPath", path);
            msg.setData(data);
            handler.sendMessage(msg);
        }
    }
}
