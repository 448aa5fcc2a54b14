/*
 * init must run to make the single instance the default handler, keeping the one it replaces, and
 * setDependence must run first for anything to be recorded. Any failure while recording is only
 * logged, so the crash still reaches the previous handler.
 */
package com.cleanmaster.base.crash;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.cleanmaster.base.crash.util.system.ProductConfig;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;

/**
 * Stand-in for the maker's crash library (not available): an uncaught-exception handler that
 * writes a crash record file into the dependence's dump directory, keeps the dependence's crash
 * counters, and hands the exception on to the handler it replaced. Nothing is uploaded.
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {

    private static final long DAY_MS = 24L * 60 * 60 * 1000;
    private static BaseCrashDependence dependence;
    private static CrashHandler instance;
    private Thread.UncaughtExceptionHandler previous;

    public static void setDependence(BaseCrashDependence crashDependence) {
        dependence = crashDependence;
    }

    public static synchronized CrashHandler getInstance() {
        if (instance == null) {
            instance = new CrashHandler();
        }
        return instance;
    }

    public void init(Context context) {
        Thread.UncaughtExceptionHandler current = Thread.getDefaultUncaughtExceptionHandler();
        if (current != this) {
            previous = current;
            Thread.setDefaultUncaughtExceptionHandler(this);
        }
    }

    @Override
    public void uncaughtException(Thread thread, Throwable e) {
        try {
            if (dependence != null) {
                record(thread, e);
                dependence.onCrashHandled();
            }
        } catch (Throwable t) {
            Log.e("CrashHandler", "record crash", t);
        }
        if (previous != null) {
            previous.uncaughtException(thread, e);
        } else {
            Log.e("CrashHandler", "uncaught in " + thread.getName(), e);
        }
    }

    /**
     * The crash count restarts when its day has passed.
     */
    private void record(Thread thread, Throwable e) throws Exception {
        long now = System.currentTimeMillis();
        if (now - dependence.getCrashCountStartTime() > DAY_MS) {
            dependence.setCrashCountStartTime(now);
            dependence.setCrashCount(0);
        }
        dependence.setCrashCount(dependence.getCrashCount() + 1);
        dependence.setLastCrashTime(now);

        File dir = new File(dependence.getDumpDirectory());
        dir.mkdirs();
        File file = new File(dir, dependence.getCrashLogPrefix() + "_" + now + ".txt");
        PrintWriter out = new PrintWriter(new FileOutputStream(file));
        try {
            out.println("tag=" + dependence.getCrashTag());
            out.println("package=" + dependence.getAppPackageName());
            out.println("product=" + dependence.getProductId() + " " + ProductConfig.getProductId());
            out.println("version=" + dependence.getVersionName() + " (" + dependence.getVersionCode() + ")");
            out.println("channel=" + dependence.getChannel());
            out.println("android=" + Build.VERSION.SDK_INT + " " + Build.MODEL);
            out.println("time=" + now + " count=" + dependence.getCrashCount());
            out.println("extra=" + dependence.getExtraFlag() + " " + dependence.getExtraCode() + " "
                    + dependence.getExtraInfo() + " " + dependence.getExtraData());
            out.println("thread=" + thread.getName());
            e.printStackTrace(out);
        } finally {
            out.close();
        }
    }
}
