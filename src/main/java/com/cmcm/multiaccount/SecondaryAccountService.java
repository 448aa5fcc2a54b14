/*
 * Runs in the background watching which apps come to the foreground and shows an account selection
 * window over cloned apps when they are opened from the launcher. onCreate builds a main-thread
 * Handler whose message 1 shows the window for the package in msg.obj and whose message 2
 * dismisses a showing one, then passes it to CloneSwitcher and AppInfoHelper and registers a Home
 * key receiver. The first onStartCommand starts the app, account and screen monitors, numbered 1,
 * 2 and 3 in MonitorFactory; every call also reads one command from the intent extras to change
 * the monitored set. Per-package listeners are cached in two maps so each is registered only once,
 * and screen events stop and restart the app monitor.
 */
package com.cmcm.multiaccount;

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

import com.cmcm.multiaccount.language.LanguageActivity;
import com.cmcm.multiaccount.monitor.AppMonitor;
import com.cmcm.multiaccount.monitor.MonitorFactory;
import com.cmcm.multiaccount.monitor.MonitorListener;
import com.cmcm.multiaccount.monitor.ScreenListener;
import com.cmcm.multiaccount.monitor.SimpleMonitorListener;
import com.cmcm.multiaccount.switcher.CloneSwitcher;
import com.cmcm.multiaccount.ui.SelectionWindow;
import com.cmcm.multiaccount.ui.WindowRegistry;
import com.cmcm.multiaccount.upgrade.cloud.ScheduleTask;
import com.cmcm.multiaccount.upgrade.download.UpgradeService;
import com.cmcm.multiaccount.utils.AccountUtils;
import com.cmcm.multiaccount.utils.AppPrefs;
import com.cmcm.multiaccount.utils.Bundles;
import com.cmcm.multiaccount.utils.DeviceUtils;
import com.cmcm.multiaccount.utils.LogConfig;
import com.cmcm.sandbox.pm.PluginManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 第二账号监听服务
 */
public class SecondaryAccountService extends Service {

    private static final String TAG = "SecondaryAccountService";

    /**
     * Gates every debug log in this service.
     */
    private static final boolean debugEnabled = LogConfig.DEBUG;

    /**
     * 沙盒中已安装的应用
     */
    private List<PackageInfo> installedPackages;

    /**
     * 当前选择窗口
     */
    private SelectionWindow currentWindow;

    /**
     * 目前在前台运行的app
     */
    private String foregroundApp;

    /**
     * 正在被监听的app列表
     */
    private List<String> monitoredApps;

    /**
     * 原/克隆切换控制
     */
    private CloneSwitcher cloneSwitcher = null;

    /**
     * Home键控制器
     */
    private AppInfoHelper homeKeyController = null;

    /**
     * One foreground listener per package; a cached entry stops watchApp from registering a second
     * one, and stopAppMonitor clears the map.
     */
    private HashMap<String, MonitorListener> appCallbacks;

    /**
     * One screen listener per package, checked by watchScreen the same way.
     */
    private HashMap<String, MonitorListener> screenCallbacks;

    /**
     * Caches a SelectionWindow per package so a window is built once and reused on later shows.
     */
    private WindowRegistry selectionUi;

    @Override
    public IBinder onBind(Intent intent) {
        // Returns null, so the service can only be started, not bound.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // The locale is applied before any selection window is created, so windows use the chosen
        // language.
        LanguageActivity.applyLocale(this, false);

        selectionUi = WindowRegistry.getInstance();
        appCallbacks = new HashMap<String, MonitorListener>();
        screenCallbacks = new HashMap<String, MonitorListener>();
        // Built here on the main thread, so both messages and all posted dismiss runnables run on
        // it; it must exist before CloneSwitcher and AppInfoHelper receive it below.
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case 1:
                        String app = (String) msg.obj;
                        if (debugEnabled)
                            Log.d(TAG, "showing account selection UI for " + app + "...");
                        // 显示UI
                        SelectionWindow window = selectionUi.getWindow(app);
                        if (window == null) {
                            window = new SelectionWindow(app, handler);
                            selectionUi.putWindow(app, window);
                        }
                        window.prepare();
                        window.show();
                        currentWindow = window;
                        break;
                    case 2:
                        if (debugEnabled)
                            Log.d(TAG, "dismissing account selection UI...");
                        // 移除正在显示的UI
                        List<String> appList = AppPrefs.getClonedApps();
                        for (String a : appList) {
                            SelectionWindow win = selectionUi.getWindow(a);
                            if (win != null && win.isShowing()) {
                                win.dismiss();
                                AppPrefs.putBoolean("key_jump_from_cmx", false);
                                break;
                            }
                        }
                        break;
                }
            }
        };
        // 原/克隆切换控制
        cloneSwitcher = new CloneSwitcher(handler);
        // Home键控制
        homeKeyController = new AppInfoHelper(handler);

        // Copied into a new list so adding and removing here does not touch the list AppPrefs
        // returned.
        monitoredApps = new ArrayList<String>(AppPrefs.getClonedApps());

        registerHomeKeyReceiver();

        AccountUtils.init();
        if (AccountUtils.hasPendingUpgrade()) {
            //启动升级下载服务
            Intent upgradeIntent = new Intent(SecondaryAccountService.this, UpgradeService.class);
            startService(upgradeIntent);
        }

        // The foreground notification and BootstrapService are started when an upgrade is pending
        // or the device needs a foreground service; otherwise any foreground state is dropped.
        if (AccountUtils.hasPendingUpgrade() || DeviceUtils.isForegroundRequired()   ) {

            BootstrapService.startForegroundNotification(this);

            Intent cloudIntent = new Intent(SecondaryAccountService.this, BootstrapService.class);
            startService(cloudIntent);
        } else {
            stopForeground(true);
        }

        // 升级/云控 的定时任务
        ScheduleTask.getInstance().start();
    }

    /**
     * Ensures the monitors start only on the first onStartCommand of this service instance.
     */
    private boolean started;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // 启动监听服务
        if (!started) {
            startMonitors();
            started = true;
        }

        // Extras are tried in a fixed order: add, remove, locale_changed, shortcut_added, and with
        // none of them a full reload. An add for a package already monitored falls through to the
        // remove check.
        if (intent != null) {
            String appToAdd = intent.getStringExtra("add_app_monitor_target");
            if (appToAdd != null && !monitoredApps.contains(appToAdd)) {
                List<String> appsWithShortCut = AppPrefs.getAppsWithShortcut();
                // A package that already has a shortcut is not monitored; the call returns early
                // without touching the list.
                if(appsWithShortCut.contains(appToAdd)) {
                    return Service.START_STICKY;
                }
                monitoredApps.add(appToAdd);
                // 监听指定应用
                watchApp(appToAdd);
            } else {
                String appToRemove = intent.getStringExtra("remove_app_monitor_target");
                if (appToRemove != null) {

                    // Removal runs even if the package was not in the list, so unwatchApp still
                    // drops its target.
                    monitoredApps.remove(appToRemove);
                    // 停止监听指定应用
                    unwatchApp(appToRemove);
                } else {
                    boolean localeChanged = intent.getBooleanExtra("locale_changed", false);
                    if(localeChanged){
                        // Cached windows are discarded so they are rebuilt in the new language on
                        // their next show.
                        selectionUi.clearWindows();
                    }else{
                        String appAddedShortcut = intent.getStringExtra("shortcut_added");
                        if(appAddedShortcut != null) {
                            monitoredApps.remove(appAddedShortcut);
                            // 停止监听指定应用
                            unwatchApp(appAddedShortcut);
                        }else{

                            // Runs off the main thread because it may sleep. It checks the
                            // connection up to 3 times, 300 ms apart, so it waits at most about
                            // 900 ms and then queries installed packages whether connected or not.
                            new Thread() {
                                @Override
                                public void run() {
                                    try {
                                        int tryTimes = 3;
                                        while(!PluginManager.getInstance().isConnected() && tryTimes > 0) {
                                            --tryTimes;
                                            if(debugEnabled) Log.d(TAG, "PluginManagerService not connected, wait for a while...");
                                            Thread.sleep(300);
                                        }
                                        installedPackages = PluginManager.getInstance().getInstalledPackages(0);
                                        List<String> appsWithShortCut = AppPrefs.getAppsWithShortcut();
                                        if (installedPackages != null) {
                                            for (PackageInfo pkgInfo : installedPackages) {
                                                // Only packages AppPrefs says to monitor and that
                                                // have no shortcut are added and watched.
                                                if (AppPrefs.shouldMonitor(pkgInfo.packageName) && !appsWithShortCut.contains(pkgInfo.packageName)) {
                                                    monitoredApps.add(pkgInfo.packageName);
                                                    watchApp(pkgInfo.packageName);
                                                    if (debugEnabled)
                                                        Log.d(TAG, "added " + pkgInfo.packageName + " into monitor list");
                                                }
                                            }
                                        }
                                    } catch (RemoteException e) {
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
        // Sticky, so the system restarts the service after killing it, possibly with a null
        // intent, which skips all the extras.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Shutdown mirrors onCreate: switcher and Home key controller first, then the three
        // monitors, then the foreground state.
        cloneSwitcher.destroy();
        homeKeyController.stop();
        stopMonitors();
        stopForeground(true);
    }

    private void startMonitors() {
        // 应用监听
        startAppMonitor();
        // 账号添加/删除监听
        startAccountMonitor();
        // 屏幕状态监听
        startScreenMonitor();
    }

    private void stopMonitors() {
        // 停止应用监听
        stopAppMonitor();
        // 停止账号增减监听
        stopAccountMonitor();
        // 停止屏幕监听
        stopScreenMonitor();
    }

    /**
     * Also called on screen on; if the monitor is already running nothing happens. Otherwise every
     * cloned app is watched and the Home key controller starts before the monitor.
     */
    private void startAppMonitor() {
        if (debugEnabled) {
            Log.d(TAG, "starting app monitor...");
        }
        AppMonitor monitor = MonitorFactory.getMonitor(1);
        if (!monitor.isRunning()) {
            List<String> appList = AppPrefs.getClonedApps();
            for (String app : appList) {
                watchApp(app);
            }
            homeKeyController.start();
            monitor.start();
        }
    }

    private void startAccountMonitor() {
        if (debugEnabled) {
            Log.d(TAG, "starting account monitor...");
        }
        AppMonitor monitor = MonitorFactory.getMonitor(2);
        if (!monitor.isRunning()) {
            List<String> appList = AppPrefs.getClonedApps();
            for (String app : appList) {
                watchAccount(app);
            }
            monitor.start();
        }
    }

    private void startScreenMonitor() {
        if (debugEnabled) {
            Log.d(TAG, "starting screen monitor...");
        }
        AppMonitor monitor = MonitorFactory.getMonitor(3);
        if (!monitor.isRunning()) {
            List<String> appList = AppPrefs.getClonedApps();
            for (String app : appList) {
                watchScreen(app);
            }
            monitor.start();
        }
    }

    private void stopAppMonitor() {
        AppMonitor monitor = MonitorFactory.getMonitor(1);
        if (monitor.isRunning()) {
            monitor.stop();
            if (debugEnabled) {
                Log.d(TAG, "app monitor stopped");
            }

            // Clearing the cache lets the next watchApp register a fresh listener for each
            // package.
            appCallbacks.clear();
        }
    }

    private void stopAccountMonitor() {
        AppMonitor monitor = MonitorFactory.getMonitor(2);
        if (monitor.isRunning()) {
            monitor.stop();
            if (debugEnabled) {
                Log.d(TAG, "account monitor stopped");
            }
        }
    }

    private void stopScreenMonitor() {
        AppMonitor monitor = MonitorFactory.getMonitor(3);
        if (monitor.isRunning()) {
            monitor.stop();
            if (debugEnabled) {
                Log.d(TAG, "screen monitor stopped");
            }
        }
    }


    /**
     * The target is added on every call, but a listener only when none is cached; the monitor is
     * started if it is not already running.
     */
    private void watchApp(String app) {
        AppMonitor monitor = MonitorFactory.getMonitor(1);
        monitor.addTarget(app);
        if (appCallbacks.get(app) == null) {
            MonitorListener callback = new SimpleMonitorListener() {

                @Override
                public void onForegroundChanged(String from, String to) {
                    // When the system UI or the persistent Play services process comes forward,
                    // message 2 dismisses any showing window; foregroundApp is recorded on every
                    // change.
                    if (to.equals("com.android.systemui") || to.equals("com.google.android.gms.persistent")) {
                        // 隐藏模态框
                        if (debugEnabled)
                            Log.d(TAG, "show recent tasks, dismiss mask layer");
                        Message msg = handler.obtainMessage(2);
                        handler.sendMessage(msg);
                    }

                    foregroundApp = to;
                }

                @Override
                public void onAppResumed(String pkg) {

                }

                @Override
                public void onAppEntered(String to, String from) {
                    // Needs quick switch on both globally and for this app, and the app in
                    // monitoredApps. Entering from the same package clears the cmx flag; a set
                    // flag is consumed once with no window; an entry not from the launcher shows
                    // nothing.
                    if(AppPrefs.isQuickSwitchEnabled() && AppPrefs.isAppQuickSwitchEnabled(to)) {
                        // 判断应用是否在监听列表中
                        if (!monitoredApps.contains(to)) {
                            if (debugEnabled) Log.d(TAG, "toApp " + to + " not in monitor list, not show mask layer");
                            return;
                        }

                        if (from.equals(to)) {
                            // 原/克隆 app 互切，清除刚从cmx启动标记
                            AppPrefs.putBoolean("key_jump_from_cmx", false);
                            if (debugEnabled) Log.d(TAG, "switch between original app and clone app, clear KEY_JUMP_FROM_CMX");
                        } else {
                            // 获取刚从cmx启动标记
                            boolean justFromCMX = AppPrefs.getBoolean("key_jump_from_cmx", false);
                            if(justFromCMX) {
                                AppPrefs.putBoolean("key_jump_from_cmx", false);
                                if (debugEnabled) Log.d(TAG, "jump from cmx, not show mask layer");
                            }else if(!AccountUtils.isLauncher(from)){
                                if (debugEnabled) Log.d(TAG, "entered from "+from+" instead of launcher, not show mask layer");
                            } else {
                                // && binds before ||: an app with account support but 0 accounts
                                // that is not special gets no window; an app without account
                                // support always gets one.
                                if (AppPrefs.hasAccountSupport(to) && Bundles.getAccountCount(to) > 0 || !AppPrefs.hasAccountSupport(to)
                                        || AppConfigManager.getInstance().getSpecialApps().contains(to)) {
                                    Message msg = handler.obtainMessage(1);
                                    msg.obj = to;
                                    handler.sendMessage(msg);
                                }
                            }
                        }
                    }else{
                        if (debugEnabled) Log.d(TAG, "quick switch is disabled, not show mask layer");
                    }
                }
            };
            appCallbacks.put(app, callback);
            monitor.addListener(app, callback);
        }
        if (!monitor.isRunning()) {
            monitor.start();
        }
    }

    /**
     * Removes the cached listener and the target, then stops the monitor once it has no targets
     * left.
     */
    private void unwatchApp(String app) {
        AppMonitor monitor = MonitorFactory.getMonitor(1);
        MonitorListener callback = appCallbacks.get(app);
        if (callback != null) {
            monitor.removeListener(app, callback);
            appCallbacks.remove(app);
        }

        monitor.removeTarget(app);
        // 如果没有监听项停止监听
        if (monitor.isRunning() && monitor.getTargets().size() == 0) {
            monitor.stop();
        }
    }

    /**
     * The account monitor only takes a target; no listener is attached here.
     */
    private void watchAccount(String app) {
        AppMonitor monitor = MonitorFactory.getMonitor(2);
        monitor.addTarget(app);
    }


    private void watchScreen(String app) {
        AppMonitor monitor = MonitorFactory.getMonitor(3);
        monitor.addTarget(app);
        if (screenCallbacks.get(app) == null) {
            MonitorListener callback = new ScreenListener() {
                @Override
                public void onUserPresent() {

                }

                @Override
                public void onScreenOn() {
                    // Restarts app monitoring that onScreenOff stopped.
                    startAppMonitor();
                }

                @Override
                public void onScreenOff() {
                    // The dismiss is posted to the main thread, while stopAppMonitor runs at once,
                    // so no foreground events arrive while the screen is off.
                    if (currentWindow != null && currentWindow.isShowing()) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (debugEnabled)
                                    Log.d(TAG, "screen off, dismissing account selection UI...");
                                currentWindow.dismiss();
                            }
                        });
                    }

                    stopAppMonitor();
                }
            };
            screenCallbacks.put(app, callback);
            monitor.addListener(app, callback);
        }
    }

    /**
     * Listens for ACTION_CLOSE_SYSTEM_DIALOGS and reacts only when its reason extra is "homekey";
     * other reasons and a missing reason are ignored.
     */
    private void registerHomeKeyReceiver() {
        IntentFilter intentFilter = new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String reason = intent.getStringExtra("reason");
                if (reason != null) {
                    if (reason.equals("homekey")) {
                        if (debugEnabled) Log.d(TAG, "HOME key pressed");
                        // 处理原应用HOME键按下事件
                        AppInfoHelper.onHomeKeyPressed();
                        if (currentWindow != null && currentWindow.isShowing()) {
                            // A showing window is dismissed 500 ms later on the main thread, after
                            // AppInfoHelper has handled the key.
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    currentWindow.dismiss();
                                }
                            }, 500);
                        }
                    }
                }

            }
        };
        registerReceiver(receiver, intentFilter);
    }

    /**
     * Assigned in onCreate and shared with the switcher, the Home key controller and every
     * listener.
     */
    private Handler handler;

}
