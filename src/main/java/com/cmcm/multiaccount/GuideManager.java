/*
 * Shows the guide dialog that invites the user to turn on a second account for a configured app,
 * and the five-star rating prompt. Constructing an instance registers a package-change receiver
 * and, on API 21 and up, a watcher for this app's usage-stats access. onDestroy removes both,
 * along with the monitor callbacks that registerMonitors added. When the user leaves a configured
 * app for the launcher, maybeRemindGuide runs, and showRatingReminder follows if no guide was
 * shown. Reminder state is kept in AppPrefs per package under package-name keys, and one global
 * last-guide time limits guides to one per 24 hours across all apps.
 */
package com.cmcm.multiaccount;

import android.app.AppOpsManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import com.cmcm.multiaccount.application.AppListManager;
import com.cmcm.multiaccount.model.AppConfigInfo;
import com.cmcm.multiaccount.monitor.Callback;
import com.cmcm.multiaccount.monitor.Monitor;
import com.cmcm.multiaccount.monitor.MonitorFactory;
import com.cmcm.multiaccount.monitor.PackageCallback;
import com.cmcm.multiaccount.ui.dialog.AddSuccessDialog;
import com.cmcm.multiaccount.ui.dialog.AlarmDialog;
import com.cmcm.multiaccount.ui.dialog.DialogManager;
import com.cmcm.multiaccount.ui.dialog.RateDialog;
import com.cmcm.multiaccount.utils.AppPrefs;
import com.cmcm.multiaccount.utils.AppUtils;
import com.cmcm.multiaccount.utils.LogUtils;
import com.cmcm.multiaccount.utils.PluginAppUtils;

import java.util.HashMap;
import java.util.Map;

public class GuideManager {
    private final static String LOG_TAG = LogUtils.buildClassTag(GuideManager.class);

    /**
     * Static but assigned by every constructor call, so getHandler returns the handler of the most
     * recently built instance, or null before any instance exists.
     */
    private static Handler handler;

    private AppOpsManager appOpsManager = null;
    private AppOpsManager.OnOpChangedListener opChangedListener = null;

    /**
     * Indexed by the number of reminders already shown: the next reminder needs more than
     * REMIND_INTERVAL_DAYS[count] days since the package's last guide time. With five entries,
     * maybeRemindGuide shows at most five reminders per package. For example, count 2 needs more
     * than 5 days.
     */
    public static final int[] REMIND_INTERVAL_DAYS = new int[] { 0, 3, 5, 7, 30 };

    /**
     * Maps each package name to the exact callback instance registered for it, so
     * unregisterMonitors can pass the same object back; a later registration for the same package
     * replaces the map entry.
     */
    private HashMap<String, Callback> monitorCallbacks;

    private BroadcastReceiver packageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Boolean isUpdate = intent.getBooleanExtra(Intent.EXTRA_REPLACING, false);
            // The receiver filter only accepts "package:" URIs, so the scheme-specific part is the
            // bare package name.
            String pkgName = intent.getData().getEncodedSchemeSpecificPart();
            // Runs before the configured-app check, so the launcher list is reloaded on every
            // package event, including events for apps this code ignores.
            AppUtils.loadLauncherPackages();
            // only monitor configured packages.
            if (!GuideManager.isAppConfigured(pkgName)) {
                return;
            }

            if (action.equals(Intent.ACTION_PACKAGE_REPLACED)) {
                LogUtils.debug(LOG_TAG, "replace app: " + pkgName + ": " + isUpdate);
            } else if (action.equals(Intent.ACTION_PACKAGE_ADDED)) {
                LogUtils.debug(LOG_TAG, "install app: " + pkgName + ": " + isUpdate);

                // EXTRA_REPLACING is true on the ADDED broadcast of an update, so only a fresh
                // install sends the refresh broadcast or can show the install guide.
                if (!isUpdate) {
                    Intent notifyIntent = new Intent("com.secondaccount.intent.action.RefreshApp");
                    notifyIntent.putExtra("key_appclone_package_name", pkgName);
                    AppUtils.getContext().sendBroadcast(notifyIntent);
                }

                // 只有当我们APP没有被使用过，才会弹出安装弹框引导
                if (!isInstallGuideShown(pkgName) && !isUpdate && !isAppEnabled(pkgName)) {
                    // The install guide runs at most once per install; the flag is cleared again
                    // on removal, so a reinstall can show it again.
                    setInstallGuideShown(pkgName, true);

                    // Set guide time here to prevent more than one guide in a day.
                    Long time = Long.valueOf(System.currentTimeMillis());
                    setGuideTime(pkgName, time);
                    setShareTime(time);

                    // Unlike maybeRemindGuide, this path skips the 24-hour and remind-count
                    // checks, but because it saves the share time, no reminder can follow within
                    // the next day.
                    showGuideDialog(pkgName);
                }
            } else if (action.equals(Intent.ACTION_PACKAGE_REMOVED)) {
                LogUtils.debug(LOG_TAG, "remove app: " + pkgName + ": " + isUpdate);
                // During an update the REMOVED broadcast also carries EXTRA_REPLACING, so the
                // install-guide flag and the cloned app survive the upgrade.
                if (!isUpdate) {
                    setInstallGuideShown(pkgName, false);

                    Intent notifyIntent = new Intent("com.secondaccount.intent.action.ClearApp");
                    notifyIntent.putExtra("key_appclone_package_name", pkgName);
                    AppUtils.getContext().sendBroadcast(notifyIntent);
                }
            }
        }
    };

    public static Handler getHandler() {
        return handler;
    }

    /**
     * Keys are the package name plus a fixed suffix, so each package gets its own stored count and
     * time.
     */
    private static String remindCountKey(String packageName) {
        return packageName + "_guide_remind_count";
    }

    private static String guideTimeKey(String packageName) {
        return packageName + "_guide_time";
    }

    public static boolean isAppEnabled(String packageName) {
        return AppPrefs.isAppEnabled(packageName);
    }

    public static int getRemindCount(String packageName) {
        return AppPrefs.loadInt(remindCountKey(packageName), 0);
    }

    /**
     * For example, a remind count of 2 leaves 5 - 2 = 3. maybeRemindGuide only increments while
     * count is below the array length, so through that path the result never drops below 0.
     */
    public static int getRemindsLeft(String packageName) {
        return GuideManager.REMIND_INTERVAL_DAYS.length - getRemindCount(packageName);
    }

    public static void setRemindCount(String packageName, int count) {
        AppPrefs.saveInt(remindCountKey(packageName), count);
    }

    /**
     * Defaults to 0 when the package was never guided, so the first interval, 0 days, is met by
     * any elapsed time.
     */
    public static Long getGuideTime(String packageName) {
        return AppPrefs.loadLong(guideTimeKey(packageName), 0L);
    }

    public static void setGuideTime(String packageName, long time) {
        AppPrefs.saveLong(guideTimeKey(packageName), time);
    }

    private static boolean isInstallGuideShown(String packageName) {
        return AppPrefs.loadBoolean(packageName + "_guide_install", false);
    }

    private static void setInstallGuideShown(String packageName, boolean enable) {
        AppPrefs.saveBoolean(packageName + "_guide_install", enable);
    }

    /**
     * One value shared by every package; the default 0 lets the first guide pass the 24-hour gate.
     */
    public static Long getShareTime() {
        return AppPrefs.loadLong("APP_guide_share_time", 0L);
    }

    public static void setShareTime(Long time) {
        AppPrefs.saveLong("APP_guide_share_time", time);
    }

    /**
     * Once this flag is true for a package, maybeRemindGuide never reminds for it again.
     */
    public static boolean isEnabledOnce(String packageName) {
        return AppPrefs.loadBoolean(packageName + "_guide_enabled_at_least_once", false);
    }

    public static void setEnabledOnce(String packageName, boolean enable) {
        AppPrefs.saveBoolean(packageName + "_guide_enabled_at_least_once", enable);
    }

    public static String getAppName(String packageName) {
        return AppUtils.getAppLabel(packageName);
    }

    /**
     * An app counts as configured only if AppListManager's config map has an entry for its package
     * name; the package receiver ignores every other package.
     */
    public static boolean isAppConfigured(String pkgName) {
        AppConfigInfo appConfigInfo = AppListManager.getInstance().getAppConfigMap().get(pkgName);
        return appConfigInfo != null;
    }

    /**
     * Registers the receiver with the context from AppUtils, so onDestroy must be called once for
     * each instance to unregister it; a second unregisterReceiver call on the same receiver throws
     * IllegalArgumentException.
     */
    public GuideManager(Handler handler) {
        this.handler = handler;
        monitorCallbacks = new HashMap<String, Callback>();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            opChangedListener = new AppOpsManager.OnOpChangedListener() {
                @Override
                public void onOpChanged(String op, String packageName) {
                    LogUtils.debug(LOG_TAG, "op=" + op);
                    LogUtils.debug(LOG_TAG, "packageName=" + packageName);
                    // Reacts only to changes of the usage-stats op for this app's own package.
                    if (AppOpsManager.OPSTR_GET_USAGE_STATS.equals(op)
                            && AppUtils.getContext().getPackageName().equals(packageName)) {
                        // Access was revoked: the manual-close flag is saved and the alarm dialog
                        // is shown.
                        if (!AppUtils.hasUsageStatsPermission()) {
                            AppPrefs.saveBoolean("key_close_switch_setting_manual", true);
                            AlarmDialog.getInstance().show(null);
                        } else {
                            LogUtils.debug(LOG_TAG, "usage stat enabled");
                            // Access was granted: a package saved earlier under the quick-switch
                            // key gets its float window enabled, and the key is emptied so this
                            // happens only once.
                            String pkgName = AppPrefs.loadString("key_app_guide_quick_switch",
                                    "");
                            if (!TextUtils.isEmpty(pkgName)) {
                                AppPrefs.saveString("key_app_guide_quick_switch", "");
                                AppPrefs.setFloatWinEnabled(pkgName, true);
                            }
                        }
                    }
                }
            };
            appOpsManager = (android.app.AppOpsManager)AppUtils.getContext().getSystemService(
                    Context.APP_OPS_SERVICE);
            appOpsManager.startWatchingMode(AppOpsManager.OPSTR_GET_USAGE_STATS, AppUtils.getContext()
                    .getPackageName(), opChangedListener);
        }

        // Without addDataScheme("package") the filter would not match these broadcasts, which
        // carry package: URIs.
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_PACKAGE_ADDED);
        filter.addAction(Intent.ACTION_PACKAGE_REMOVED);
        filter.addAction(Intent.ACTION_PACKAGE_REPLACED);
        filter.addDataScheme("package");
        AppUtils.getContext().registerReceiver(packageReceiver, filter);
    }

    public void registerMonitors() {
        // If the factory returns no monitor for type 1, nothing is registered and the map stays
        // empty.
        Monitor monitor = MonitorFactory.getMonitor(1);
        if (monitor != null) {
            for (AppConfigInfo appConfigInfo : AppListManager.getInstance().getAppConfigs()) {
                // Null config entries are skipped so the loop does not fail on them.
                if (appConfigInfo != null) {
                    Callback callback = new AppSwitchCallback();
                    monitor.registerCallback(appConfigInfo.pkgName, callback);
                    monitorCallbacks.put(appConfigInfo.pkgName, callback);
                    LogUtils.debug(LOG_TAG, "register app monitor callback success: " + appConfigInfo.pkgName);
                }
            }
        }
    }

    public void unregisterMonitors() {
        // If no monitor is available, the map is left as it is; it is only cleared after every
        // entry has been unregistered.
        Monitor monitor = MonitorFactory.getMonitor(1);
        if (monitor != null) {
            for (Map.Entry<String, Callback> entry : monitorCallbacks.entrySet()) {
                monitor.unregisterCallback(entry.getKey(), entry.getValue());
                LogUtils.debug(LOG_TAG, "unregister app monitor callback success: " + entry.getKey());
            }
            monitorCallbacks.clear();
        }
    }

    /**
     * Only onPackageLeave does anything; the enter and current hooks only log or are empty.
     */
    private class AppSwitchCallback extends PackageCallback {

        public AppSwitchCallback() {
        }

        @Override
        public void onPackageCurrent(String pkgName) {

        }

        @Override
        public void onPackageEnter(String packageName, String prePackageName) {
            LogUtils.debug(LOG_TAG, "on Enter App: to: " + packageName + ", from: " + prePackageName);
        }

        @Override
        public void onPackageLeave(String packageName, String nextPackageName) {
            LogUtils.debug(LOG_TAG, "on Leave App: to: " + nextPackageName + ", from: " + packageName);
            // Don't guide while the screen is locked
            if (AppUtils.isLauncherPackage(nextPackageName) && !AppPrefs.isScreenLocked()) {
                // The rating prompt is considered only when no guide was shown on this same leave,
                // so at most one of the two dialogs appears per exit.
                if (!GuideManager.maybeRemindGuide(packageName) &&
                        AppPrefs.hasEnteredMinorAccount() && !AppUtils.isInvalidChannel()) {
                    showRatingReminder();
                }
            }
            // Reset on every leave, whether or not a dialog appeared, so the rating prompt needs a
            // fresh entry into a minor account each time.
            AppPrefs.setEnteredMinorAccount(false);
        }
    }

    /**
     * Shows dialog type 1 for the package with no checks or bookkeeping; callers update the
     * counters and times before calling it.
     */
    public static void showGuideDialog(String packageName) {
        Bundle extras = new Bundle();
        extras.putInt("key_dialog_type", 1);
        extras.putString("call_in_app", packageName);
        DialogManager.getInstance().show(extras);
        LogUtils.debug(LOG_TAG, "start up dialog");
    }

    /**
     * Synchronized on the class so two leave events cannot read the same count and both show a
     * dialog. Returns true only if a dialog was shown. The gates are checked in order: installed,
     * not enabled, more than 24 hours since the global guide time, never enabled once, then the
     * per-count interval.
     */
    public static synchronized boolean maybeRemindGuide(String packageName) {
        LogUtils.debug(LOG_TAG, "enter guideUserToUseMultiAccountAPP");
        boolean guideShown = false;
        LogUtils.debug(LOG_TAG, packageName + " enable status: " + isAppEnabled(packageName));
        if (PluginAppUtils.isPackageInstalled(packageName)) {
            if (!isAppEnabled(packageName)) {
                int count = GuideManager.getRemindCount(packageName);
                Long lastTime = GuideManager.getGuideTime(packageName);
                Long curTime = Long.valueOf(System.currentTimeMillis());
                // at most one guide dialog per day
                if (curTime.longValue() - GuideManager.getShareTime().longValue()
                        < 86400000L) {
                    LogUtils.debug(LOG_TAG, "already pop up dialog, so return");
                } else if (isEnabledOnce(packageName)) {
                    LogUtils.debug(LOG_TAG,
                            "the user enabled this app at least one time, so do not pop up: "
                                    + packageName);
                } else {
                    Log.d(LOG_TAG, "try to remind: " + GuideManager.REMIND_INTERVAL_DAYS.length
                            + ", last: " + count);
                    // Example: count 1 with the last guide 4 days ago gives 345600 s, which is
                    // more than 3 * 86400 = 259200, so a reminder is shown and count becomes 2.
                    // The comparison is in seconds, and 30 * 86400 still fits in an int.
                    if (count < GuideManager.REMIND_INTERVAL_DAYS.length
                            && (curTime.longValue() - lastTime.longValue()) / 1000
                            > GuideManager.REMIND_INTERVAL_DAYS[count] * 24 * 60 * 60) {
                        // Count, per-package time and global time are all saved before the dialog
                        // is shown, so a later call sees them at once.
                        GuideManager.setRemindCount(packageName, count + 1);
                        GuideManager.setGuideTime(packageName, curTime.longValue());
                        GuideManager.setShareTime(curTime);

                        Log.d(LOG_TAG, "start guide dialog for: " + packageName);
                        showGuideDialog(packageName);
                        guideShown = true;
                    }
                }
            }
        } else {
            LogUtils.debug(LOG_TAG, "package is not installed");
        }
        return guideShown;
    }

    /**
     * A two-stage prompt tracked by FiveStarRemindCount: stage 0 fires at 10 or more minor-account
     * uses, stage 1 at 50 or more, and after two prompts it never fires again. It is skipped once
     * a five-star rating was given, or on a new install or after a crash.
     */
    public void showRatingReminder() {
        LogUtils.debug(LOG_TAG, "pop up five star rating remind window");
        if (!AppPrefs.hasGivenFiveStar() && !AppPrefs.isNewInstallOrCrash()) {
            // 第一次弹框触发机制，进入分身达10次触发评分
            if (AppPrefs.getFiveStarRemindCount() == 0) {
                if (AppPrefs.getMinorAccountUseCount() >= 10) {
                    RateDialog.getInstance().show(null);
                    AppPrefs.setFiveStarRemindCount(AppPrefs.getFiveStarRemindCount() + 1);
                    // Only the first stage calls recordSecondAccountEntry(0).
                    AppPrefs.recordSecondAccountEntry(0);
                }
            } else if (AppPrefs.getFiveStarRemindCount() == 1) {
                if (AppPrefs.getMinorAccountUseCount() >= 50) {
                    RateDialog.getInstance().show(null);
                    AppPrefs.setFiveStarRemindCount(AppPrefs.getFiveStarRemindCount() + 1);
                }
            }
        }
    }

    /**
     * Does nothing below API 21 or when usage access is already granted.
     */
    public static void openUsageAccessSettings(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && !AppUtils.hasUsageStatsPermission()) {
            try {
                Intent intent = new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // If startActivity throws because no settings screen exists, neither the flag nor
                // the toast below is reached.
                context.startActivity(intent);

                AppPrefs.saveBoolean("key_dialog_to_usage_stat", true);

                // new Handler() binds to the calling thread's Looper, so this must run on a thread
                // that has one, such as the main thread. The 300 ms delay posts the toast after
                // the settings screen has been launched.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        AppUtils.showGuideToast();
                    }
                }, 300);

            } catch (android.content.ActivityNotFoundException e1) {
                e1.printStackTrace();
            }
        }
    }

    /**
     * Follows the same pattern as openUsageAccessSettings, but has no API-level or permission
     * check and saves no flag.
     */
    public static void openNotificationSettings(Context context) {
        try {
            Intent intent = new Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    AppUtils.showPermissionToast(1);
                }
            }, 300);
        } catch (android.content.ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Checks each of the four dialog singletons separately and dismisses only those currently
     * showing.
     */
    public static void dismissDialogs() {
        if (DialogManager.getInstance().isShowing()) {
            DialogManager.getInstance().dismiss();
        }

        if (AddSuccessDialog.getInstance().isShowing()) {
            AddSuccessDialog.getInstance().dismiss();
        }

        if (AlarmDialog.getInstance().isShowing()) {
            AlarmDialog.getInstance().dismiss();
        }

        if (RateDialog.getInstance().isShowing()) {
            RateDialog.getInstance().dismiss();
        }
    }

    /**
     * Undoes what the constructor and registerMonitors set up: the receiver, the monitor callbacks
     * and the app-ops watcher.
     */
    public void onDestroy() {
        LogUtils.debug(LOG_TAG, "on destroy");
        if (packageReceiver != null) {
            AppUtils.getContext().unregisterReceiver(packageReceiver);
        }
        unregisterMonitors();

        // appOpsManager is only assigned on API 21 and up, so the null check also covers older
        // devices.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && appOpsManager != null) {
            appOpsManager.stopWatchingMode(opChangedListener);
        }

    }
}
