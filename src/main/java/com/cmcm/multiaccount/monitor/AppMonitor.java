/*
 * Polls which package is in the foreground every 150 ms on its own HandlerThread and reports
 * transitions of target packages to callbacks registered per package. Each poll calls
 * queryForegroundApp, which reads the top task before API 21 or otherwise the newest usage event
 * of the last five seconds, and resolves the host app's own package to the clone running inside
 * it. The handler compares the result with lastForegroundApp and sends event 1 (still current), 2
 * (enter) or 3 (leave). The stopped object is the lock held by polling, stop, registration and
 * target changes, so a poll never overlaps a change to the callback or target lists.
 */
package com.cmcm.multiaccount.monitor;

import android.app.ActivityManager;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.RemoteException;
import android.util.Log;

import com.cmcm.multiaccount.utils.AppUtils;
import com.cmcm.multiaccount.utils.LogUtils;
import com.cmcm.sandbox.pm.PluginManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class AppMonitor implements Monitor {

    private static final boolean DEBUG = LogUtils.debugEnabled;

    private Context context;

    private List<String> monitoredApps;

    /**
     * Enter and leave send String[] payloads, current sends the package String.
     */
    private HashMap<String, List<Callback>> callbacksByApp;

    private HandlerThread monitorThread;
    private Handler handler;
    private final int POLL_WHAT = 1;
    private final int POLL_INTERVAL_MS = 150;

    /**
     * Package accepted on the previous poll; null sends the next polls through the priming path.
     * The constructor seeds it from the whole usage history, so the first start skips priming
     * unless that lookup returned null.
     */
    private String lastForegroundApp;
    /**
     * Clone flag as of the last enter; when the same package stays in front but isCloneApp differs
     * from this, the handler sends a fresh enter instead of current.
     */
    private boolean lastReportedClone;
    /**
     * True while not running, so the first start proceeds; its object also serves as the lock.
     */
    private AtomicBoolean stopped = new AtomicBoolean(true);

    private boolean primed; // avoid the first false alarm
    private boolean skippedLauncher; // skip the launcher once to avoid a false alarm
    private boolean isCloneApp; // package to foreground is clone app

    public AppMonitor() {
        this.context = AppUtils.getContext();
        monitoredApps = new ArrayList<>();
        callbacksByApp = new HashMap<>();

        // Queries from time 0 so an initial package is found even if nothing happened in the last
        // five seconds.
        lastForegroundApp = queryForegroundApp(true);
    }

    @Override
    public void start() {
        // A start while running only logs; each real start makes a new HandlerThread because stop
        // quits the old one.
        synchronized (stopped) {
            if (!stopped.get()) {
                if (DEBUG)
                    Log.d(TAG, "startMonitor: already started");
            } else {
                if (DEBUG) {
                    Log.d(TAG, "start app monitor");
                }
                stopped.set(false);
                monitorThread = new HandlerThread("AppMonitorThread");
                monitorThread.start();
                handler = new Handler(monitorThread.getLooper()) {
                    @Override
                    public void handleMessage(Message msg) {
                        // Holding the lock for the whole poll makes stop wait for a running poll
                        // to finish; the check drops a poll that was waiting while stop ran, and
                        // returning here ends the loop because nothing is re-posted.
                        synchronized (stopped) {
                            if (stopped.get()) {
                                if (DEBUG) {
                                    Log.d(TAG, "skip message handling as monitor has been stopped");
                                }
                                return;
                            }

                            switch (msg.what) {
                                case POLL_WHAT:
                                    String foregroundApp = getForegroundApp();
                                    // No answer (no usage event in the window, no top task, or a
                                    // clone still launching) leaves all state untouched; the break
                                    // still reaches the re-post below.
                                    if (foregroundApp == null) {
                                        break;
                                    }
                                    // After stop resets lastForegroundApp and primed, the first
                                    // non-null result only sets primed; the second becomes the
                                    // baseline and, for a target, is sent as enter with an empty
                                    // previous package.
                                    if (lastForegroundApp == null) { // if this is our first time
                                        if (primed) {
                                            // we have already primed our last foreground app and now have the actual current app
                                            lastForegroundApp = foregroundApp;
                                            // if the current app is in our list of monitored apps
                                            if (monitoredApps.contains(foregroundApp)) {
                                                // This lock is the Handler instance, not the
                                                // monitor; exclusion from registration comes from
                                                // the outer stopped lock.
                                                synchronized (this) {
                                                    if (DEBUG)
                                                        Log.d(TAG, "ON_ENTER " + foregroundApp);
                                                    List<com.cmcm.multiaccount.monitor.Callback> callback = callbacksByApp.get(foregroundApp);
                                                    if (callback != null) {
                                                        for (com.cmcm.multiaccount.monitor.Callback listener : callback) {
                                                            // 2: enter
                                                            listener.onEvent(
                                                                    2,
                                                                    new String[]{foregroundApp, ""});
                                                        }
                                                    }
                                                }
                                            }
                                        } else {
                                            // skip the first result to avoid a false alarm
                                            primed = true;
                                        }
                                    } else {
                                        // Target in front: either the same package as before
                                        // (current, or enter again if its clone state flipped) or
                                        // a switch from another package (leave for the old one if
                                        // it was a target, then enter).
                                        if (monitoredApps.contains(foregroundApp)) {
                                            synchronized (this) {
                                                if (lastForegroundApp.equals(foregroundApp)) {
                                                    // Check if the last clone state has been changed
                                                    if (isCloneApp == lastReportedClone) {
                                                        if (DEBUG)
                                                            Log.d(TAG, "ON_CURRENT: " + foregroundApp);
                                                        List<com.cmcm.multiaccount.monitor.Callback> callback = callbacksByApp.get(foregroundApp);
                                                        if (callback != null) {
                                                            for (com.cmcm.multiaccount.monitor.Callback listener : callback) {
                                                                // 1: current
                                                                listener.onEvent(
                                                                        1,
                                                                        foregroundApp);
                                                            }
                                                        }
                                                    } else {
                                                        // Example: a package was last reported as native and
                                                        // now appears through the clone, so isCloneApp true
                                                        // against lastReportedClone false sends enter with
                                                        // {pkg, pkg} and records the new state.
                                                        if (DEBUG)
                                                            Log.d(TAG, "ON_ENTER: " + foregroundApp);
                                                        List<com.cmcm.multiaccount.monitor.Callback> callback = callbacksByApp.get(foregroundApp);
                                                        if (callback != null) {
                                                            for (com.cmcm.multiaccount.monitor.Callback listener : callback) {
                                                                listener.onEvent(
                                                                        2,
                                                                        new String[]{foregroundApp, foregroundApp});
                                                            }
                                                        }
                                                        lastReportedClone = isCloneApp;
                                                    }
                                                } else {
                                                    // Leave goes out before enter, with {old, new}, so
                                                    // the old package's callbacks see the exit first.
                                                    if (monitoredApps.contains(lastForegroundApp)) {
                                                        if (DEBUG)
                                                            Log.d(TAG, "ON_LEAVE: from "
                                                                    + lastForegroundApp + " to " + foregroundApp);
                                                        List<com.cmcm.multiaccount.monitor.Callback> callback = callbacksByApp.get(lastForegroundApp);
                                                        if (callback != null) {
                                                            for (com.cmcm.multiaccount.monitor.Callback listener : callback) {
                                                                // 3: leave
                                                                listener.onEvent(
                                                                        3,
                                                                        new String[]{lastForegroundApp, foregroundApp});
                                                            }
                                                        }
                                                    }
                                                    // user switches to the current app
                                                    if (DEBUG)
                                                        Log.d(TAG, "ON_ENTER: from "
                                                                + lastForegroundApp + " to " + foregroundApp);
                                                    List<com.cmcm.multiaccount.monitor.Callback> callback = callbacksByApp.get(foregroundApp);
                                                    if (callback != null) {
                                                        for (com.cmcm.multiaccount.monitor.Callback listener : callback) {
                                                            listener.onEvent(
                                                                    2,
                                                                    new String[]{foregroundApp, lastForegroundApp});
                                                        }
                                                    }
                                                    // Recording the state here makes the next poll of
                                                    // the same package send current rather than a second
                                                    // enter.
                                                    lastReportedClone = isCloneApp;
                                                }
                                            }
                                        } else if (monitoredApps.contains(lastForegroundApp)) {
                                            // The first poll that sees a launcher is ignored and
                                            // lastForegroundApp stays on the target, so a launcher
                                            // seen for one poll causes no leave; a second launcher
                                            // poll sends it. skippedLauncher is cleared only after
                                            // a leave here, so if the target comes back first, the
                                            // next switch to a launcher is reported without a
                                            // skip.
                                            if (AppUtils.isLauncherPackage(foregroundApp) && (!skippedLauncher)) {
                                                if (DEBUG) {
                                                    Log.d(TAG, "Skip Launcher once to avoid false alarm");
                                                }
                                                skippedLauncher = true;
                                                break;
                                            }
                                            skippedLauncher = false;
                                            if (DEBUG)
                                                Log.d(TAG, "ON_LEAVE: from "
                                                        + lastForegroundApp + " to " + foregroundApp);
                                            List<com.cmcm.multiaccount.monitor.Callback> callback = callbacksByApp.get(lastForegroundApp);
                                            if (callback != null) {
                                                for (com.cmcm.multiaccount.monitor.Callback listener : callback) {
                                                    listener.onEvent(
                                                            3,
                                                            new String[]{lastForegroundApp, foregroundApp});
                                                }
                                            }
                                        }
                                        // Updated for every non-null result outside priming except
                                        // the skipped launcher poll, including switches between
                                        // two non-target packages, which send nothing.
                                        lastForegroundApp = foregroundApp;
                                    }

                                    break;
                                default:
                                    break;
                            }

                            // do loop
                            handler.sendEmptyMessageDelayed(POLL_WHAT, POLL_INTERVAL_MS);
                        }
                    }
                };

                // The first poll runs at once; each poll then re-posts itself with the 150 ms
                // delay.
                handler.sendEmptyMessage(POLL_WHAT);
            }
        }
    }

    @Override
    public void stop() {
        synchronized (stopped) {
            if (stopped.get()) {
                if (DEBUG)
                    Log.d(TAG, "stopMonitor: already stopped");
            } else {
                if (DEBUG) {
                    Log.d(TAG, "stop app monitor");
                }
                stopped.set(true);
                // Resetting these two makes the next start go through priming again.
                lastForegroundApp = null;
                primed = false;
                monitorThread.quit();
                monitorThread = null;

                // Targets and callbacks are discarded, so callers must add them again before they
                // get events.
                monitoredApps.clear();
                callbacksByApp.clear();
            }
        }
    }

    @Override
    public void registerCallback(String packageName, Callback callback) {
        // Taking the stopped lock keeps registration from changing a list while a poll walks it; a
        // repeated callback is appended again.
        synchronized (stopped) {
            List<Callback> callbackList = callbacksByApp.get(packageName);
            if (callbackList == null) {
                callbackList = new ArrayList<>();
            }
            callbackList.add(callback);
            callbacksByApp.put(packageName, callbackList);
        }
    }

    @Override
    public void unregisterCallback(String packageName, Callback callback) {
        synchronized (stopped) {
            List<Callback> callbackList = callbacksByApp.get(packageName);
            if (callbackList != null) {
                callbackList.remove(callback);
            }
        }
    }

    @Override
    public void addTarget(Object target) {
        synchronized (stopped) {
            String packageName = (String) target;
            // Duplicates are ignored, so one removeTarget call always removes the package.
            if (!monitoredApps.contains(packageName)) {
                monitoredApps.add(packageName);
            }
        }
    }

    @Override
    public void removeTarget(Object target) {
        synchronized (stopped) {
            String packageName = (String) target;
            monitoredApps.remove(packageName);
        }
    }

    @Override
    public boolean isStarted() {
        return !stopped.get();
    }

    @Override
    public List<String> getMonitorTargets() {
        synchronized (stopped) {
            // Empty while stopped, otherwise a copy, so callers can't change the monitored list.
            if (stopped.get()) {
                return new ArrayList<>();
            } else {
                return new ArrayList<>(monitoredApps);
            }
        }
    }

    private String getForegroundApp() {
        return queryForegroundApp(false);
    }

    /**
     * isInit widens the usage window to all history; the call also sets isCloneApp, which the
     * handler reads right after.
     */
    private String queryForegroundApp(boolean isInit) {
        String foregroundApp;

        if (Build.VERSION.SDK_INT < 21) {
            ActivityManager am = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
            // Before API 21 the top task's top activity gives the package; an empty or missing
            // task list gives null.
            if (am.getRunningTasks(1) == null || am.getRunningTasks(1).size() <= 0) {
                foregroundApp = null;
            } else {
                ActivityManager.RunningTaskInfo mRunningTask = am.getRunningTasks(1).get(0);
                if (mRunningTask != null) {
                    foregroundApp = mRunningTask.topActivity.getPackageName();
                } else {
                    foregroundApp = null;
                }
            }
        } else {
            UsageStatsManager usageStatsManager
                    = (UsageStatsManager)context.getSystemService(Context.USAGE_STATS_SERVICE);
            long ts = System.currentTimeMillis();

            // Normal polls look back 5000 ms; if the user stays in one app with no new events in
            // that window the result is null and the poll is skipped, keeping the last package.
            UsageEvents usageEvents = usageStatsManager.queryEvents(
                        isInit ? 0 : ts - 5000, // priming
                        ts
                    );

            if (usageEvents == null) {
                return null;
            }

            // getNextEvent fills the passed Event in place, so a new object is allocated after one
            // is kept as lastEvent; otherwise the next read would overwrite it.
            UsageEvents.Event event = new UsageEvents.Event();
            UsageEvents.Event lastEvent = null;
            while (usageEvents.getNextEvent(event)) {
                if (event.getPackageName() != null && event.getClassName() != null) {
                    if (lastEvent == null) {
                        lastEvent = event;
                        event = new UsageEvents.Event();
                    } else {
                        // Only a strictly later timestamp replaces the kept event, so among ties
                        // the first read wins; events without package or class name never count.
                        if (lastEvent.getTimeStamp() < event.getTimeStamp()) {
                            lastEvent = event;
                            event = new UsageEvents.Event();
                        }
                    }
                }
            }

            if (lastEvent == null) {
                return null;
            }

            foregroundApp = lastEvent.getPackageName();
        }

        if (foregroundApp == null) {
            foregroundApp = null;
        } else if (foregroundApp.equals(context.getPackageName())) {
            // The host package is resolved through the plugin manager: a different top package
            // means a clone is in front, reported under its real name with isCloneApp set; null
            // info means a clone is still launching, so the poll is skipped; the same package or a
            // RemoteException leaves the host package and isCloneApp as they were.
            try {
                ActivityInfo info = PluginManager.getInstance().getTopRunningActivityInfo();
                if (info != null) {
                    if (!info.packageName.equals(foregroundApp)) {
                        if (DEBUG)
                            Log.d(TAG, "real package name is " + info.packageName);
                        foregroundApp = info.packageName;
                        isCloneApp = true;
                    }
                } else {
                    if (DEBUG)
                        Log.d(TAG, "activity info is null, launching clone app...");
                    foregroundApp = null;
                }
            } catch (RemoteException re) {
                Log.e(TAG, "RemoteException when getTopRunningActivityInfo");
            }
        } else {
            // Any other package is native, which clears the clone flag.
            isCloneApp = false;
        }
        return foregroundApp;
    }

    private static final String TAG = "AppMonitor";

}
