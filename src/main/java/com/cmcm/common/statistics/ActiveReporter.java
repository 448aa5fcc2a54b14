/*
 * Collects usage statistics about cloned packages and accounts and sends them through a
 * RecordQueue, doing the periodic work on its own HandlerThread. start() must run first: it opens
 * the "__cm_agent_config" prefs, starts the thread and handler, builds the queue, then registers
 * for network changes. Table reports enter as message 1, which checks whether the table is due,
 * dispatches it and re-posts itself. Service reports use message 2, posted explicitly or after
 * network changes, and repeat every six hours. Last-report times live in configPrefs so intervals
 * survive restarts, while per-package prefs hold the enabled, disabled, last_time and notbar
 * flags.
 */
package com.cmcm.common.statistics;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.cmcm.multiaccount.service.InfocService;
import com.cmcm.multiaccount.upgrade.common.ConnectionChangedReceiver;
import com.cmcm.multiaccount.utils.AccountUtil;
import com.cmcm.multiaccount.utils.AppPrefs;
import com.cmcm.multiaccount.utils.LogUtils;
import com.cmcm.sandbox.pm.PluginManager;
import com.cmcm.support.NetworkUtils;
import com.cmcm.support.RecordQueue;
import com.cmcm.support.ReportBuilder;
import com.cmcm.support.ReportSupport;
import com.cmcm.support.SupportContext;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

class ActiveReporter implements ConnectionChangedReceiver.NetworkListener {
    private StatisticsCallback env;
    /**
     * Reloaded from PluginManager by each table report before it is used.
     */
    private List<String> appNames;
    private RecordQueue reportClient;
    private ReportHandler reportHandler;
    private HandlerThread reporterThread;
    /**
     * Scratch reference that each loop reassigns to the prefs of the package it is processing.
     */
    private SharedPreferences pkgPrefs;
    private SharedPreferences configPrefs;

    ActiveReporter(StatisticsCallback env) {
        this.env = env;
    }

    /**
     * The order matters: configPrefs must exist before any handler message reads it, and
     * reportHandler must exist before registering, because NetworkChangeNotify dereferences it.
     */
    void start() {
        Context appContext = env.getContext();
        configPrefs = appContext.getSharedPreferences("__cm_agent_config", Context.MODE_MULTI_PROCESS);

        initHandler();
        initReportClient(appContext, env.isDebug(), env.getPublicData());

        ConnectionChangedReceiver.registerNetworkListener(this);
    }

    void stop() {
        ConnectionChangedReceiver.unregisterNetworkListener(this);
        if (reportHandler != null) {
            reportHandler.removeCallbacksAndMessages(null);
        }
        if (reporterThread != null) {
            reporterThread.quit();
        }
    }

    private void initHandler() {
        reporterThread = new HandlerThread("ActiveReporter");
        reporterThread.start();
        reportHandler = new ReportHandler(reporterThread.getLooper());
    }

    private void initReportClient(Context appContext, boolean debugMode, String publicData) {
        SupportContext supportContext = new ReporterContext(appContext, debugMode, publicData);
        reportClient = new RecordQueue();
        reportClient.initialize(supportContext);
    }

    /**
     * Runs on the caller's thread, not the reporter thread, and drops the event at any level below
     * ALL.
     */
    void reportEvent(String eventId, Map<String, String> event_data) {
        ReportLevel reportLevel = env.getReportLevel();

        if (reportLevel == ReportLevel.ALL) {
            ReportBuilder report = new ReportBuilder(reportClient, eventId);
            report.putAll(event_data);

            report.report();
        }
    }

    /**
     * Each call starts its own self-repeating chain for the table, because message 1 is never
     * de-duplicated.
     */
    void scheduleTableReport(String table_name) {
        Message msg = Message.obtain(reportHandler, 1, table_name);
        msg.sendToTarget();
    }

    /**
     * Maps the table to its timestamp key in configPrefs; an unknown table still reaches
     * dispatchReport, whose default branch sends nothing.
     */
    private void reportIfDue(String table_name) {
        ReportLevel report_level = env.getReportLevel();

        if (report_level == ReportLevel.NONE) {
            return;
        }

        long nowTime = System.currentTimeMillis();
        String key_last = "";
        switch(table_name) {
        case "multiapplock_func_active":
            key_last = "main_last_report";
            break;
        case "multiapplock_app_active":
            key_last = "app_last_report";
            break;
        case "multiapplock_account_login_week":
            key_last = "weekly_last_report";
            break;
        case "multiapplock_notificationbar_active":
            key_last = "notbar_last_report";
            break;
        default:
            break;
        }

        // Passing 0 as the last time makes isReportDue read the stored timestamp from configPrefs.
        if (isReportDue(key_last, nowTime, 0)) {
            dispatchReport(table_name, nowTime, key_last);
        }
    }

    /**
     * Three tables stamp their key before building the report, so the period counts as used even
     * if reporting fails; app_active is stamped per package inside reportAppActive instead.
     */
    private void dispatchReport(String table_name, long nowTime, String key_last) {
        ReportBuilder report = new ReportBuilder(reportClient, table_name);
        switch (table_name) {
        case "multiapplock_func_active":
            configPrefs.edit().putLong(key_last, nowTime).commit();

            reportSimState(report);
            break;
        case "multiapplock_app_active":
            reportAppActive(report, nowTime);
            break;
        case "multiapplock_account_login_week":
            configPrefs.edit().putLong(key_last, nowTime).commit();

            reportAccountLogin(report);
            break;
        case "multiapplock_notificationbar_active":
            configPrefs.edit().putLong(key_last, nowTime).commit();

            reportNotificationBar(report);
            break;
        default:
            break;
        }
    }

    /**
     * Reads the SIM count and state through reflection. If any reflective step throws, it keeps
     * simNum 1 and simActive 0. Example: phoneCount 2 with one SIM in SIM_STATE_READY gives
     * sim_num 2 and sim_active 1; with no ready SIM, sim_active becomes 3.
     */
    private void reportSimState(ReportBuilder report) {
        byte simNum = 1;
        byte simActive = 0;
        Context ct = env.getContext();

        TelephonyManager telManager = (TelephonyManager) ct.getSystemService(Context.TELEPHONY_SERVICE);
        try {
            Class<?> telephonyClass = Class.forName("android.telephony.TelephonyManager");
            Method getSimState = telephonyClass.getMethod("getSimState", int.class);
            Method getPhoneCount = telephonyClass.getMethod("getPhoneCount");
            Integer phoneCount = (Integer)getPhoneCount.invoke(telManager);
            for (int i = 0; i < phoneCount; i++) {
                int simState = (Integer)getSimState.invoke(telManager, i);
                if (simState == TelephonyManager.SIM_STATE_READY) {
                    simActive++;
                }
            }
            // Any phone count other than 2, including 0 or 3, is reported as one SIM.
            simNum = (byte)((phoneCount == 2) ? 2 : 1);

            if (simActive == 0) {
                simActive = (byte)3;
            }
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }

        // accountState becomes 1 if any package has exactly two accounts, otherwise 2. accountNum
        // is the largest account count, with a floor of 1, and appNum sums the packages' "enabled"
        // flags. Example: packages with one and two accounts give account_state 1 and account_num
        // 2.
        int appNum = 0;
        byte accountState = 2;
        int accountNum = 1;

        appNames = loadClonedPackages();
        for (String pkgName : appNames) {
            int cur = AccountUtil.getAccountInfos(pkgName).size();
            if (cur == 2) {
                accountState = 1;
            }
            accountNum = Math.max(accountNum, cur);

            pkgPrefs = ct.getSharedPreferences(pkgName, Context.MODE_MULTI_PROCESS);
            appNum += pkgPrefs.getInt("enabled", 0);
        }

        byte enableState = (byte)((AppPrefs.isCloneFeatureEnabled()) ? 1 : 2);
        byte useState = (byte)((AppPrefs.isMinorAccountUsed()) ? 1 : 2);
        // A package with two accounts implies the feature is both enabled and used, so both states
        // are forced to 1 even when the prefs say otherwise.
        if ((enableState == 2) && (useState == 2) && (accountState == 1)) {
            useState = (byte)1;
            enableState = (byte)1;
        }

        report.put("sim_num", simNum);
        report.put("sim_active", simActive);
        report.put("enable_state", enableState);
        report.put("app_enable_num", appNum);
        report.put("account_state", accountState);
        report.put("account_num", accountNum);
        report.put("use_state", useState);

        report.report();

        // After sending, packages flagged both enabled and disabled are reset, the minor-account
        // flag is cleared, and the clone feature is turned off when no cloned apps are enabled, so
        // these flags describe one reporting period.
        for (String app : appNames) {
            pkgPrefs = ct.getSharedPreferences(app, Context.MODE_MULTI_PROCESS);
            int enabled = pkgPrefs.getInt("enabled", 0);
            if (enabled == 1) {
                int disabled = pkgPrefs.getInt("disabled", 0);
                if (disabled == 1) {
                    pkgPrefs.edit().putInt("enabled", 0).putInt("disabled", 0).commit();
                }
            }
        }
        AppPrefs.setMinorAccountUsed(false);
        if (AppPrefs.getEnabledClonedApps().size() == 0) {
            AppPrefs.setCloneFeatureEnabled(false);
        }
    }

    /**
     * Sends one report per enabled package whose own last_time is due, reusing a single
     * ReportBuilder and overwriting the same keys each time. The table key app_last_report is
     * always due, so this per-package check is the real gate.
     */
    private void reportAppActive(ReportBuilder report, long nowTime) {
        Context ct = env.getContext();
        // Get package list
        PackageManager manager = ct.getPackageManager();
        appNames = loadClonedPackages();

        PackageInfo info;
        for (String pkgName : appNames) {
            pkgPrefs = ct.getSharedPreferences(pkgName, Context.MODE_MULTI_PROCESS);
            int enabled = pkgPrefs.getInt("enabled", 0);
            if (enabled == 1) {
                long lastTime = pkgPrefs.getLong("last_time", 0);
                // When a package has no last_time yet, isReportDue falls back to a "last_time" key
                // in configPrefs, with the 24-hour period.
                if (isReportDue("last_time", nowTime, lastTime)) {
                    info = null;

                    try {
                        info = manager.getPackageInfo(pkgName, 0);
                    } catch (PackageManager.NameNotFoundException e1) {
                        Log.e("CMAgentImpl:", "getPackageInfo fo " + pkgName + " failed!");
                    }

                    if (info != null) {
                        // Stamped only once the package info is found, so a package that cannot be
                        // looked up is retried on the next run.
                        pkgPrefs.edit().putLong("last_time", nowTime).commit();
                        Log.i("CMAgentImpl:", "_appActive : " + pkgName + " ver: " + info.versionName);

                        int acNum;
                        // Collapses the account count: any package with more than one account is
                        // reported as 2.
                        if (AccountUtil.getAccountInfos(pkgName).size() > 1) {
                            acNum = 2;
                        } else {
                            acNum = 1;
                        }

                        report.put("support_app", pkgName);
                        report.put("app_ver", (info.versionName == null) ? "0.0.0" : info.versionName);
                        report.put("account_num", acNum);
                        report.report();
                    }
                }
            }
        }
    }

    /**
     * Runs weekly. For each cloned app it sends the login count stored in configPrefs under the
     * package name, zeroes it, and clears the app's whole prefs file, including its enabled,
     * last_time and notbar values.
     */
    private void reportAccountLogin(ReportBuilder report) {
        appNames = loadClonedPackages();
        for (String app : appNames) {
            report.put("login_app_type", app);
            report.put("login_account_num", configPrefs.getInt(app, 0));
            report.report();

            configPrefs.edit().putInt(app, 0).commit();
            pkgPrefs = env.getContext().getSharedPreferences(app, Context.MODE_MULTI_PROCESS);
            pkgPrefs.edit().clear().commit();
        }
        InfocService.refreshAccounts();
    }

    /**
     * An app is reported when its "notbar" flag is set, or when both its own and the global
     * notify-bar settings are enabled. The flag is cleared after each report.
     */
    private void reportNotificationBar(ReportBuilder report) {
        appNames = loadClonedPackages();
        for (String app : appNames) {
            pkgPrefs = env.getContext().getSharedPreferences(app, Context.MODE_MULTI_PROCESS);
            if (!pkgPrefs.getBoolean("notbar", false)) {
                if (!AppPrefs.isNotifyBarEnabled(app) || !AppPrefs.isAllAppsNotifyBarEnabled())
                    continue;
            }
            report.put("app_name", app);
            report.report();
            pkgPrefs.edit().putBoolean("notbar", false).commit();
        }
    }

    @Override
    public void NetworkChangeNotify(int network) {
        // Any network value other than 4 schedules a service report in 10 s. Because the pending
        // six-hour repeat is itself a message 2, this only fires when no message 2 is queued, so a
        // burst of changes collapses into one.
        if ((network != 4) &&
                !reportHandler.hasMessages(2)) {
            reportHandler.sendEmptyMessageDelayed(2, 10000);
        }
    }

    /**
     * No duplicate check is needed here, because handling message 2 removes every other pending
     * message 2 first.
     */
    void triggerServiceReport() {
        Message msg = Message.obtain(reportHandler, 2);
        msg.sendToTarget();
    }

    /**
     * Limited to once per six hours through service_last_report, which is stamped only after the
     * report is built.
     */
    private void reportServiceState() {
        ReportLevel reportLevel = env.getReportLevel();
        if (reportLevel == ReportLevel.NONE) {
            return;
        } else {
            long nowTime = System.currentTimeMillis();
            if (isReportDue("service_last_report", nowTime, 0)) {
                reportInstallInfo();
                configPrefs.edit().putLong("service_last_report", nowTime).commit();
            }
        }
    }

    private void reportInstallInfo() {
        ReportBuilder report = new ReportBuilder(reportClient, "multiapplock_active");
        PackageInfo info = null;
        Context ct = env.getContext();

        try {
            PackageManager manager = ct.getPackageManager();
            info = manager.getPackageInfo("com.cmcm.multiaccount", 0);
        } catch (PackageManager.NameNotFoundException e1) {
            Log.e("CMAgentImpl:", "getPackageInfo com.cmcm.multiaccount failed!");
        }
        // net_state is 2 on Wi-Fi, 1 on any other connection, and 0 when offline.
        byte network_state = (byte)(NetworkUtils.isWifiConnected(ct) ? 2 : (NetworkUtils.isNetworkConnected(ct) ? 1 : 0));
        long installtime = (info == null) ? 0 : info.firstInstallTime;
        // There are 86,400,000 ms in a day, and the division truncates, so an install made 36
        // hours ago gives survival 1. A missing package info leaves installtime 0, which counts
        // days from the epoch.
        Short days = (short)((System.currentTimeMillis() - installtime) / (1000 * 60 * 60 * 24));
        // A clock set before the install time would make the value negative, so it is clamped to
        // 0.
        days = ((days < 0) ? 0 : days);

        // When this reporter is ReportAgent's instance, this queues another message 2 on this
        // handler. It runs after the current one, finds service_last_report just stamped so sends
        // nothing, and restarts the six-hour repeat.
        ReportAgent.triggerServiceReport();
        report.put("survival", days.shortValue());
        // Both times are sent as whole seconds truncated to int.
        report.put("activetime", (int)(System.currentTimeMillis() / 1000));
        report.put("installtime", (int)(installtime / 1000));
        report.put("net_state", network_state);
        report.report();
    }

    /**
     * The weekly key is due when it has never been stamped or when at least 604,800,000 ms (7
     * days) have passed. app_last_report is always due. The main and service keys use a 6-hour
     * period and the rest 24 hours. Inside the period, a report is still due if the day of month
     * has changed. Example: stamped at 23:00 and checked at 01:00, only 2 h have passed, but the
     * day differs, so it is due.
     */
    private boolean isReportDue(String key_last, long nowTime, long last) {
        long temp = last;
        int period = 1000 * 60 * 60 * 24;

        if (last == 0) {
            temp = configPrefs.getLong(key_last, 0);
        }
        if (key_last.equals("weekly_last_report")) {
            if (temp == 0
                    || (nowTime - temp) >= 604800000L) {
                return true;
            } else {
                return false;
            }
        } else {
            if (key_last.equals("app_last_report")) {
                return true;
            }

            if (key_last.equals("service_last_report") || key_last.equals("main_last_report")) {
                period = 1000 * 60 * 60 * 6;
            }

            // main table and service period: 6h, other tables: 24h
            if (temp != 0
                    && (nowTime - temp) < period) {
                // check date equal
                Calendar calendar = Calendar.getInstance();
                int today = calendar.get(Calendar.DAY_OF_MONTH);
                calendar.setTimeInMillis(temp);
                int lastday = calendar.get(Calendar.DAY_OF_MONTH);
                if (today == lastday) {
                    return false;
                } else {
                    return true;
                }
            } else {
                return true;
            }
        }
    }

    /**
     * Returns an empty list rather than null when PluginManager returns null or throws
     * RemoteException.
     */
    private static List<String> loadClonedPackages() {
        List<String> res = new ArrayList<String>();
        try {
            List<PackageInfo> all = PluginManager.getInstance().getInstalledPackages(0);
            if (all != null) {
                for (PackageInfo packageInfo : all) {
                    LogUtils.debug("CMAgentImpl:", "app in cloned list: " + packageInfo.packageName);
                    res.add(packageInfo.packageName);
                }
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return res;
    }

    /**
     * Message 1 carries a table name and re-posts itself whether or not a report was sent: after 7
     * days for the weekly table, 6 h for func_active, and 24 h otherwise. Message 2 drops other
     * pending 2s so only one six-hour repeat is ever queued.
     */
    private class ReportHandler extends Handler {
        ReportHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            String tableName = null;
            Message fire = null;
            switch (msg.what) {
            case 1:
                tableName = (String) msg.obj;
                reportIfDue(tableName);
                fire = Message.obtain(reportHandler, msg.what,
                        tableName);
                int time = 1000 * 60 * 60 * 24;
                if (tableName.equals("multiapplock_account_login_week")) {
                    time = 604800000;
                } else if (tableName.equals("multiapplock_func_active")) {
                    time = 1000 * 60 * 60 * 6;
                }
                sendMessageDelayed(fire, time);
                break;
            case 2:
                this.removeMessages(msg.what);
                reportServiceState();
                fire = Message.obtain(reportHandler, msg.what);
                sendMessageDelayed(fire, 21600000L);
                break;
            default:
                super.handleMessage(msg);
                break;
            }
        }
    }

    /**
     * Passes the settings given to start() into RecordQueue; createDataProvider builds a new
     * StatisticsDataProvider on every call.
     */
    private class ReporterContext implements SupportContext {
        private Context context;
        private boolean debugMode;
        private String publicData;

        ReporterContext(Context context, boolean debugMode, String publicData) {
            this.context = context;
            this.debugMode = debugMode;
            this.publicData = publicData;
        }

        @Override
        public String getPublicData() {
            return publicData;
        }

        @Override
        public Context getContext() {
            return context;
        }

        @Override
        public Boolean isDebugMode() {
            return debugMode;
        }

        @Override
        public ReportSupport.DataProvider createDataProvider() {
            return new StatisticsDataProvider();
        }
    }
}
