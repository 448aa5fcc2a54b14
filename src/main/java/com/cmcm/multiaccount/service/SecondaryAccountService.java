/*
 * Runs in the background, watches a set of cloned apps and shows an account-selection window when
 * one of them is opened from the launcher. onCreate builds a main-thread Handler that shows (what
 * 1) or hides (what 2) the windows, registers two broadcast receivers and starts helper services.
 * onStartCommand starts three monitors once, then adds or removes a watched app according to
 * intent extras, or else loads enabled packages from PluginManager on a worker thread. Per-app
 * callbacks are kept in two maps so each package is registered at most once per map. The callbacks
 * shown reach the windows only through the handler; screen-off stops monitor 1 and screen-on
 * restarts it.
 */
package com.cmcm.multiaccount.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.util.Log;

import com.cmcm.multiaccount.GuideManager;
import com.cmcm.multiaccount.application.AppListManager;
import com.cmcm.multiaccount.monitor.Callback;
import com.cmcm.multiaccount.monitor.Monitor;
import com.cmcm.multiaccount.monitor.MonitorFactory;
import com.cmcm.multiaccount.monitor.PackageCallback;
import com.cmcm.multiaccount.monitor.ScreenMonitorCallback;
import com.cmcm.multiaccount.notification.AccountNotificationManager;
import com.cmcm.multiaccount.ui.dialog.AccountSelectionWindow;
import com.cmcm.multiaccount.ui.dialog.SelectionWindowStore;
import com.cmcm.multiaccount.ui.activity.LanguageActivity;
import com.cmcm.multiaccount.upgrade.cloud.ScheduleTask;
import com.cmcm.multiaccount.upgrade.download.UpgradeService;
import com.cmcm.multiaccount.utils.AccountUtil;
import com.cmcm.multiaccount.utils.AppPrefs;
import com.cmcm.multiaccount.utils.AppUtils;
import com.cmcm.multiaccount.utils.LogUtils;
import com.cmcm.multiaccount.utils.RecommendationUtil;
import com.cmcm.sandbox.pm.PluginManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class SecondaryAccountService extends Service {
    private final static boolean DEBUG = LogUtils.debugEnabled;
    /**
     * Set by the first onStartCommand so the monitors are started once per service instance; it
     * starts false again for a new instance.
     */
    private boolean started;
    /**
     * Package name to the PackageCallback registered on monitor 1; it is emptied whenever
     * stopAppMonitor stops that monitor, so the next start rebuilds every callback.
     */
    private HashMap<String, Callback> appCallbacks;
    /**
     * Package name to its screen callback; nothing shown clears it, so each package gets one
     * screen callback for the life of the instance.
     */
    private HashMap<String, Callback> screenCallbacks;
    private Handler handler;
    private SelectionWindowStore windowStore;
    private AccountNotificationManager badgeNotifier = null;
    private GuideManager taskGuard = null;
    /**
     * Checked by onPackageEnter before a window is shown; written both from onStartCommand and
     * from the package-loading worker thread.
     */
    private List<String> monitoredApps;
    /**
     * Updated with toApp on every package-leave event.
     */
    private String foregroundApp;
    /**
     * Last window shown by message 1; the home-key receiver and screen-off hide it if it is still
     * visible.
     */
    private AccountSelectionWindow currentWindow;
    /**
     * Filled by the worker thread in onStartCommand from PluginManager's installed-package list.
     */
    private List<PackageInfo> installedPackages;

    @Override
    public IBinder onBind(Intent intent) {
        // Used only as a started service; returning null means no client can bind to it.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        LanguageActivity.applyLanguage(this, false);
        windowStore = SelectionWindowStore.getInstance();
        appCallbacks = new HashMap<String, Callback>();
        screenCallbacks = new HashMap<String, Callback>();
        // what == 1: show the account selection window for the app in msg.obj; what == 2: dismiss the visible one
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case 1:
                        String app = (String) msg.obj;
                        if (DEBUG) {
                            Log.d("SecondaryAccountService", "showing account selection UI for "
                                    + app + "...");
                        }
                        // Windows are cached per package in the store and reused; bindAccounts
                        // runs on every show, whether the window is cached or new.
                        AccountSelectionWindow window = windowStore.getWindow(app);
                        if (window == null) {
                            window = new AccountSelectionWindow(app, handler);
                            windowStore.putWindow(app, window);
                        }
                        window.bindAccounts();
                        window.show();
                        currentWindow = window;
                        break;
                    case 2:
                        if (DEBUG) Log.d("SecondaryAccountService", "dismissing account selection UI...");
                        // Hides only the first visible window found among enabled apps and clears
                        // the jump flag; a window for an app no longer in that list is not hidden
                        // here.
                        List<String> appList = AppPrefs.getEnabledClonedApps();
                        for (String a : appList) {
                            AccountSelectionWindow w = windowStore.getWindow(a);
                            if (w != null && w.isShown()) {
                                w.hide();
                                AppPrefs.saveBoolean("key_jump_from_cmx", false);
                                break;
                            }
                        }
                        break;
                }
            }
        };
        // Both helpers share this handler, so their messages are handled on the same thread as the
        // window messages.
        badgeNotifier = new AccountNotificationManager(handler);
        taskGuard = new GuideManager(handler);
        // A copy, so adding and removing monitored apps leaves the list returned by AppPrefs
        // unchanged.
        monitoredApps = new ArrayList<String>(AppPrefs.getEnabledClonedApps());
        registerHomeReceiver();
        AppUtils.loadLauncherPackages();
        registerNotificationReceiver();
        if (AppUtils.isInvalidChannel()) {
            Intent service = new Intent(this, UpgradeService.class);
            startService(service);
        }

        // Runs in the foreground when the channel check or the recommendation check asks for it;
        // otherwise stopForeground(true) removes any foreground notification.
        if (AppUtils.isInvalidChannel() || RecommendationUtil.shouldRunInForeground()) {
            BootstrapService.showForegroundNotification(this);
            Intent service = new Intent(this, BootstrapService.class);
            startService(service);
        } else {
            stopForeground(true);
        }

        ScheduleTask.getInstance().start();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Repeated start commands skip this, so monitors are not restarted on every intent.
        if (!started) {
            startMonitors();
            started = true;
        }
        // With START_STICKY the system may restart the service with a null intent; then only the
        // monitor start above runs.
        if (intent != null) {
            // Extras are checked in order add, remove, locale, shortcut. An add for a package
            // already in monitoredApps falls through: e.g. add "x" twice with no other extras, and
            // the second intent reaches the package-loading thread.
            String appToAdd = intent.getStringExtra("add_app_monitor_target");
            if (appToAdd != null && !monitoredApps.contains(appToAdd)) {
                monitoredApps.add(appToAdd);
                watchApp(appToAdd);
                watchAccount(appToAdd);
                watchScreen(appToAdd);
            } else {
                String appToRemove = intent.getStringExtra("remove_app_monitor_target");
                if (appToRemove != null) {
                    // Removal only detaches the monitor-1 callback and target; the account and
                    // screen monitors keep this package as a target.
                    monitoredApps.remove(appToRemove);
                    unwatchApp(appToRemove);
                } else {
                    boolean localeChanged = intent.getBooleanExtra("locale_changed", false);
                    if (localeChanged) {
                        // Dropping the cached windows makes message 1 construct fresh ones the
                        // next time it runs.
                        windowStore.clear();
                    } else {
                        String appAddedShortcut = intent.getStringExtra("shortcut_added");
                        // An intent carrying "shortcut_added" does nothing further; any other
                        // intent triggers the package scan below.
                        if (appAddedShortcut == null) {
                            new Thread() {
                                @Override
                                public void run() {
                                    try {
                                        // Waits at most 3 × 300 ms = 900 ms for PluginManager to
                                        // be ready, then queries it anyway.
                                        int tryTimes = 3;
                                        while (!PluginManager.getInstance().isReady() && tryTimes > 0) {
                                            if (DEBUG) Log.d("SecondaryAccountService",
                                                    "PluginManagerService not connected, wait for a while...");
                                            Thread.sleep(300);
                                            tryTimes--;
                                        }
                                        installedPackages = PluginManager.getInstance().getInstalledPackages(0);
                                        if (installedPackages != null) {
                                            for (PackageInfo pkgInfo : installedPackages) {
                                                // Every installed package that AppPrefs reports as
                                                // enabled is added to the list and gets all three
                                                // watches.
                                                if (AppPrefs.isAppEnabled(pkgInfo.packageName)) {
                                                    monitoredApps.add(pkgInfo.packageName);
                                                    watchApp(pkgInfo.packageName);
                                                    watchAccount(pkgInfo.packageName);
                                                    watchScreen(pkgInfo.packageName);
                                                    if (DEBUG) Log.d("SecondaryAccountService", "added "
                                                            + pkgInfo.packageName + " into monitor list");
                                                }
                                            }
                                        }
                                    } catch (RemoteException e) {
                                        // RemoteException comes from the package query and
                                        // InterruptedException from sleep; either is printed and
                                        // the thread ends.
                                        e.printStackTrace();
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }.start();

                        }
                    }
                }
            }
        }
        // Asks the system to recreate the service after it is killed.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Helper teardown runs before the monitors stop, then any foreground notification is
        // removed.
        badgeNotifier.onDestroy();
        taskGuard.onDestroy();
        stopMonitors();
        stopForeground(true);
    }

    /**
     * Called once from onStartCommand; each start method does nothing if its monitor is already
     * running.
     */
    private void startMonitors() {
        startAppMonitor();
        startAccountMonitor();
        startScreenMonitor();
    }

    private void stopMonitors() {
        stopAppMonitor();
        stopAccountMonitor();
        stopScreenMonitor();
    }

    private void startAppMonitor() {
        if (DEBUG) Log.d("SecondaryAccountService", "starting app monitor...");
        // Monitor 1 is the one PackageCallback instances are registered on. The isStarted guard
        // makes calls from each screen-on event harmless once it is running again.
        Monitor appMonitor = MonitorFactory.getMonitor(1);
        if (!appMonitor.isStarted()) {
            List<String> appList = AppPrefs.getEnabledClonedApps();
            for (String app : appList) {
                watchApp(app);
            }
            // The guide manager registers with the monitors before monitor 1 is started here.
            taskGuard.registerMonitors();
            appMonitor.start();
        }
    }

    private void startAccountMonitor() {
        if (DEBUG) Log.d("SecondaryAccountService", "starting account monitor...");
        Monitor accountMonitor = MonitorFactory.getMonitor(2);
        if (!accountMonitor.isStarted()) {
            // The account monitor only receives targets; no callback is attached to it anywhere
            // shown.
            List<String> appList = AppPrefs.getEnabledClonedApps();
            for (String app : appList) {
                watchAccount(app);
            }
            accountMonitor.start();
        }
    }

    private void startScreenMonitor() {
        if (DEBUG) Log.d("SecondaryAccountService", "starting screen monitor...");
        // Monitor 3 is the one the screen callbacks are registered on.
        Monitor screenMonitor = MonitorFactory.getMonitor(3);
        if (!screenMonitor.isStarted()) {
            List<String> appList = AppPrefs.getEnabledClonedApps();
            for (String app : appList) {
                watchScreen(app);
            }
            screenMonitor.start();
        }
    }

    private void stopAppMonitor() {
        Monitor appMonitor = MonitorFactory.getMonitor(1);
        if (appMonitor.isStarted()) {
            appMonitor.stop();
            if (DEBUG) Log.d("SecondaryAccountService", "app monitor stopped");
            // Only monitor 1 clears its callback map, so startAppMonitor must re-create callbacks
            // for all enabled apps; screen callbacks stay registered.
            appCallbacks.clear();
        }
    }

    private void stopAccountMonitor() {
        Monitor accountMonitor = MonitorFactory.getMonitor(2);
        if (accountMonitor.isStarted()) {
            accountMonitor.stop();
            if (DEBUG) Log.d("SecondaryAccountService", "account monitor stopped");
        }
    }

    private void stopScreenMonitor() {
        Monitor screenMonitor = MonitorFactory.getMonitor(3);
        if (screenMonitor.isStarted()) {
            screenMonitor.stop();
            if (DEBUG) Log.d("SecondaryAccountService", "screen monitor stopped");
        }
    }

    private void watchApp(String app) {
        // Holding the service's lock serializes registration between the main thread and the
        // package-loading worker thread.
        synchronized (this) {
            registerAppCallback(app);
        }
    }

    private void registerAppCallback(String app) {
        Monitor appMonitor = MonitorFactory.getMonitor(1);
        // The target is added even when a callback already exists; only the callback is guarded
        // against duplicates.
        appMonitor.addTarget(app);
        if (appCallbacks.get(app) == null) {
            Callback callback = new PackageCallback() {
                @Override
                public void onPackageLeave(String fromApp, String toApp) {
                    // Moving to either of these two system packages dismisses the window through
                    // message 2.
                    if (toApp.equals("com.android.systemui") || toApp.equals("com.google.android.gms.persistent")) {
                        if (DEBUG) Log.d("SecondaryAccountService", "show recent tasks, dismiss mask layer");
                        Message msg = handler.obtainMessage(2);
                        handler.sendMessage(msg);
                    }
                    foregroundApp = toApp;
                }

                @Override
                public void onPackageCurrent(String currentApp) {
                }

                @Override
                public void onPackageEnter(String toApp, String fromApp) {
                    // A window is shown only when quick switch and this app's float window are
                    // enabled, the app is monitored, the two packages differ, the jump flag is
                    // clear and the app was entered from a launcher.
                    if (AppPrefs.isQuickSwitchEnabled() && AppPrefs.isFloatWinEnabled(toApp)) {
                        if (!monitoredApps.contains(toApp)) {
                            if (DEBUG) Log.d("SecondaryAccountService", "toApp " + toApp
                                    + " not in monitor list, not show mask layer");
                            return;
                        } else if (fromApp.equals(toApp)) {
                            AppPrefs.saveBoolean("key_jump_from_cmx", false);
                            if (DEBUG) Log.d("SecondaryAccountService",
                                    "switch between original app and clone app, clear KEY_JUMP_FROM_CMX");
                            return;
                        } else {
                            // A set flag suppresses exactly one entry: it is cleared here, so the
                            // next launcher entry can show the window.
                            boolean jumpFromCMX = AppPrefs.loadBoolean("key_jump_from_cmx", false);
                            if (jumpFromCMX) {
                                AppPrefs.saveBoolean("key_jump_from_cmx", false);
                                if (DEBUG) Log.d("SecondaryAccountService", "jump from cmx, not show mask layer");
                                return;
                            } else if (!AppUtils.isLauncherPackage(fromApp)) {
                                if (DEBUG) Log.d("SecondaryAccountService", "entered from " + fromApp
                                        + " instead of launcher, not show mask layer");
                                return;
                            } else if (AppPrefs.isAccountInfoAccessible(toApp) && AccountUtil.getAccountCount(toApp) > 0
                                    || !AppPrefs.isAccountInfoAccessible(toApp)
                                    || AppListManager.getInstance().getDefaultAvatarPkgs().contains(toApp)) {
                                Message msg = handler.obtainMessage(1);
                                msg.obj = toApp;
                                handler.sendMessage(msg);
                            }
                        }
                    } else {
                        if (DEBUG) Log.d("SecondaryAccountService", "quick switch is disabled, not show mask layer");
                    }
                }
            };
            appCallbacks.put(app, callback);
            appMonitor.registerCallback(app, callback);
        }
        // Starting here lets a single added app work even after screen-off has stopped monitor 1.
        if (!appMonitor.isStarted()) {
            appMonitor.start();
        }
    }

    private void unwatchApp(String app) {
        synchronized (this) {
            unregisterAppCallback(app);
        }
    }

    private void unregisterAppCallback(String app) {
        Monitor appMonitor = MonitorFactory.getMonitor(1);
        Callback callback = appCallbacks.get(app);
        if (callback != null) {
            appMonitor.unregisterCallback(app, callback);
            appCallbacks.remove(app);
        }
        // The target is removed even when no callback was registered. Watching two apps and
        // removing one keeps monitor 1 running; removing the second leaves no targets and stops
        // it.
        appMonitor.removeTarget(app);
        if (appMonitor.isStarted() && appMonitor.getMonitorTargets().size() == 0) {
            appMonitor.stop();
        }
    }

    private void watchAccount(String app) {
        Monitor accountMonitor = MonitorFactory.getMonitor(2);
        accountMonitor.addTarget(app);
    }

    private void watchScreen(String app) {
        Monitor screenMonitor = MonitorFactory.getMonitor(3);
        screenMonitor.addTarget(app);
        // Each package registers its own screen callback, so one screen event may reach several
        // callbacks; the guards in startAppMonitor and stopAppMonitor make repeats do nothing.
        if (screenCallbacks.get(app) == null) {
            Callback callback = new ScreenMonitorCallback() {
                @Override
                public void onScreenOn() {
                    startAppMonitor();
                }

                @Override
                public void onUnlock() {
                }

                @Override
                public void onScreenOff() {
                    if (currentWindow != null && currentWindow.isShown()) {
                        // The hide is posted so it runs on the handler's thread rather than the
                        // monitor's.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (DEBUG) Log.d("SecondaryAccountService",
                                        "screen off, dismissing account selection UI...");
                                currentWindow.hide();
                            }
                        });
                    }
                    // Monitor 1 is stopped while the screen is off, which also clears
                    // appCallbacks; onScreenOn rebuilds them through startAppMonitor.
                    stopAppMonitor();
                }
            };
            screenCallbacks.put(app, callback);
            screenMonitor.registerCallback(app, callback);
        }
    }

    private void registerHomeReceiver() {
        // ACTION_CLOSE_SYSTEM_DIALOGS carries a "reason" extra; only the "homekey" reason is acted
        // on.
        IntentFilter intentFilter = new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
        registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String reason = intent.getStringExtra("reason");
                if (reason != null && reason.equals("homekey")) {
                    if (DEBUG) Log.d("SecondaryAccountService", "HOME key pressed");
                    GuideManager.dismissDialogs();
                    if (currentWindow != null && currentWindow.isShown()) {
                        // The window is hidden 500 ms after the home key, on the handler's thread.
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                currentWindow.hide();
                            }
                        }, 500);
                    }
                }
            }
        }, intentFilter);
    }

    private void registerNotificationReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.cmcm.sandbox.ACTION_NOTIFICATION_ADDED");
        intentFilter.addAction("action_launching_plugin_app");
        // With a data scheme added, only intents whose data URI uses the "package" scheme match
        // this filter.
        intentFilter.addDataScheme("package");
        registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if (action.equals("com.cmcm.sandbox.ACTION_NOTIFICATION_ADDED")) {
                    // The package name is read from the data URI's host; a null host is ignored.
                    String pkgName = intent.getData().getHost();
                    if (pkgName != null) {
                        if (DEBUG) Log.d("SecondaryAccountService",
                                "received notification from " + pkgName);
                        // The badge state is saved before the broadcast, so a receiver that reads
                        // AppPrefs sees the new value.
                        AppPrefs.setShowBadge(pkgName, true);
                        Intent in = new Intent("action_show_notification_badge");
                        in.putExtra("extra_package_name", pkgName);
                        sendBroadcast(in);
                    }
                } else if (action.equals("action_launching_plugin_app")) {
                    String pkgName = intent.getData().getHost();
                    if (pkgName != null) {
                        if (DEBUG) Log.d("SecondaryAccountService",
                                "launching " + pkgName + ", should dismiss notification badge");
                        // Launching the app clears its saved badge flag and tells listeners to
                        // remove the badge.
                        AppPrefs.setShowBadge(pkgName, false);
                        Intent in = new Intent("action_dismiss_notification_badge");
                        in.putExtra("extra_package_name", pkgName);
                        sendBroadcast(in);
                    }
                }
            }
        }, intentFilter);
    }
}
