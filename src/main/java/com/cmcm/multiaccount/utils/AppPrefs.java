/*
 * Keeps global and per-app settings in one SharedPreferences file named "pref_settings", which is
 * opened lazily on first use. Most accessors build a key from a package or app name plus a fixed
 * suffix, then pass it to the typed save/load helpers at the bottom. Those helpers write with a
 * synchronous commit and read with a caller-supplied default. A few methods combine stored values
 * with the current clock to space out reminders or to judge whether the screen counts as locked.
 * setAppEnabled also writes to a per-app preferences file, updates GuideManager state and reports
 * an analytics event.
 */
package com.cmcm.multiaccount.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.RemoteException;
import android.util.Log;

import com.cmcm.common.statistics.ReportAgent;
import com.cmcm.multiaccount.GuideManager;
import com.cmcm.multiaccount.application.CMApplication;
import com.cmcm.sandbox.pm.PluginManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class AppPrefs {
    public static final String TAG = LogUtils.buildClassTag(AppPrefs.class);
    /**
     * Shared by every accessor and null until initPrefs assigns it, so each helper calls initPrefs
     * before touching it.
     */
    private static SharedPreferences prefs = null ;

    /**
     * Lets callers tell a missing key from a stored false or 0, because the load helpers return
     * their default when a key is absent.
     */
    public static boolean hasKey(String key){
        initPrefs();
        return prefs.contains(key);
    }

    /**
     *  记录显示的推荐应用数量
     */
    public static void setRecommendNum(int num){
        saveInt("key_recommend_num", num);
    }
    public static int getRecommendNum(){
        // Returns 9 until setRecommendNum has stored a value.
        return loadInt("key_recommend_num", 9);
    }

    public static void setAppDeleted(String app, boolean bl) {
        // The key is the app name followed by a suffix, e.g. "com.a" gives "com.a_deleted". The
        // other per-app flags in this class follow the same pattern.
        saveBoolean(app + "_deleted", bl);
    }

    public static boolean isAppDeleted(String app) {
        return loadBoolean(app + "_deleted", false);
    }

    public static void setAppNew(String app, boolean bl) {
        saveBoolean(app + "_new", bl);
    }

    public static boolean isAppNew(String app) {
        // An app counts as new until it has been opened from the package list.
        return loadBoolean(app + "_new", true);
    }

    public static void setAppBlacklisted(String app, boolean bl){
        saveBoolean(app + "_blacklist", bl);
    }

    public static boolean isAppBlacklisted(String app){
        return loadBoolean(app + "_blacklist", false);
    }

    /**
     * 记录用户的激活/下载来源
     */
    public static void setUtmSource(long taskId){
        saveLong("key_utm_source", taskId);
    }
    public static long getUtmSource(){
        // 0 means no source has been recorded.
        return loadLong("key_utm_source", 0L);
    }

    public static long getAvatarFetchTime(){
        return loadLong("key_avatar_fetch_time", 0L);
    }

    public static void setAvatarFetchTime(long time){
        saveLong("key_avatar_fetch_time", time);
    }

    public static long getFeedbackCheckedTime(){
        return loadLong("key_feedback_checked_time", 0L);
    }
    public static void setFeedbackCheckedTime(long time){
        saveLong("key_feedback_checked_time", time);
    }
    public static boolean isFeedbackEnabled(){
        return loadBoolean("key_feedback_enabled", false);
    }
    public static void setFeedbackEnabled(boolean enabled){
        saveBoolean("key_feedback_enabled", enabled);
    }
    /**
     * 是否是应用第一次运行
     */
    public static void setFirstLogin(String appName, boolean enabled){
        saveBoolean(appName + "_first_login", enabled);
    }

    public static boolean isFirstLogin(String appName){
        // Defaults to true, so an app with no stored flag counts as a first login until a caller
        // stores false.
        return loadBoolean(appName + "_first_login", true);
    }

    /**
     * 记录应用默认开启情况
     */
    public static void setAppEnabled(String appName, boolean enabled){
        // The flag goes into the shared settings file first, and then into a separate preferences
        // file named after the app. The analytics event is sent on both enable and disable.
        saveBoolean(appName + "_enabled", enabled);
        // Opened with MODE_MULTI_PROCESS, the flag for a preferences file that more than one
        // process reads.
        SharedPreferences sp = CMApplication.getAppContext().getSharedPreferences(appName, Context.MODE_MULTI_PROCESS);
        if (enabled){
            GuideManager.setEnabledOnce(appName, true);
            // Enabling sets "enabled" to 1 and clears "disabled".
            sp.edit().putInt("enabled", 1).putInt("disabled", 0).commit();
        }else {
            // Disabling sets only "disabled", so an earlier "enabled"=1 stays in the per-app file.
            sp.edit().putInt("disabled", 1).commit();
        }
        // This runs only when the app is being disabled after GuideManager has marked it enabled
        // once. It sets the remind count to the length of REMIND_INTERVAL_DAYS and stamps the
        // guide time with the current time.
        if (!enabled && GuideManager.isEnabledOnce(appName)){
            GuideManager.setRemindCount(appName, GuideManager.REMIND_INTERVAL_DAYS.length);
            GuideManager.setGuideTime(appName, System.currentTimeMillis());
        }
        // Stays "0.0.0" when the package cannot be found.
        String versionName = "0.0.0";
        PackageManager pm = CMApplication.getAppContext().getPackageManager();
        PackageInfo info = null;
        try {
            info = pm.getPackageInfo(appName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            Log.e("pref_settings", "getPackageInfo " + appName + " failed!");
        }
        if(info != null){
            versionName = info.versionName;
        }
        HashMap<String, String> map = new HashMap<String, String>();
        map.put("support_app", appName);
        map.put("app_ver", versionName);
        // "1" reports an enable and "2" a disable.
        map.put("action_type", enabled ? "1" : "2");
        ReportAgent.reportEvent("multiapplock_switch", map);
    }

    /*
        记录提示用户再去进行系统设置的弹窗事件，用来控制弹窗间隔
     */
    public static void recordSwitchSetting(){
        // The time is stored before the mode advances. The mode steps 0, 1, 2, 3, 4 and then stays
        // at 4, which selects the longest interval in shouldRemindSwitch.
        saveLong("key_switch_setting_time", System.currentTimeMillis());
        int setting_mode = loadInt("key_switch_setting_mode", 0);
        if( setting_mode < 4)
            saveInt("key_switch_setting_mode", setting_mode+1);
    }

    /**
     * Returns false whenever PluginAppUtils.hasInstalledCmsPackage() is true. Otherwise mode 0
     * always reminds, and modes 1 to 4 remind only after 3, 5, 7 or 30 days since the last
     * recorded reminder.
     */
    public static boolean shouldRemindSwitch(){
        if( PluginAppUtils.hasInstalledCmsPackage())
            return false;
        long now = System.currentTimeMillis() ;
        long show_time = loadLong("key_switch_setting_time", 0);
        switch (loadInt("key_switch_setting_mode", 0)){
            case 0:
                return true;
            case 1:
                // 3 days is 259,200,000 ms, which fits in an int.
                return now - show_time > 3 * 24 * 60 * 60 * 1000;
            case 2:
                return now - show_time > 5 * 24 * 60 * 60 * 1000;
            case 3:
                return now - show_time > 7 * 24 * 60 * 60 * 1000;
            case 4:
                // The 30L keeps this in long arithmetic. 30 days is 2,592,000,000 ms, which is
                // above Integer.MAX_VALUE (2,147,483,647) and would overflow as an int.
                return now - show_time > 30L * 24 * 60 * 60 * 1000;
            default:
                // recordSwitchSetting never stores more than 4, so this branch needs a mode stored
                // some other way.
                return false;
        }
    }
    /**
     * 快速开启功能
     */
    public static boolean isQuickSwitchEnabled(){
        return loadBoolean("key_quick_switch_enabled", false);
    }
    public static void setQuickSwitchEnabled(boolean enabled){
        saveBoolean("key_quick_switch_enabled", enabled);
    }

    public static boolean isAppEnabled(String appName){
        // Defaults to false, so an app with no stored flag is treated as disabled.
        return loadBoolean(appName + "_enabled", false);
    }

    /**
     * 是否 2nd 登录
     */
    public static void set2ndLogin(String appName, boolean isLogin){
        saveBoolean(appName + "_2nd_login", isLogin);
    }

    public static boolean is2ndLogin(String appName){
        return loadBoolean(appName + "_2nd_login", false);
    }

    /**
     * Lists the packages that PluginManager reports as installed and keeps those whose "_enabled"
     * flag is true. A null package list gives an empty result. A RemoteException is printed, and
     * the apps collected so far are returned, so this never returns null.
     */
    public static List<String> getEnabledClonedApps(){
        List<String> enabledApps = new ArrayList<String>();
        try {
            List<PackageInfo> clonedpackages = PluginManager.getInstance().getInstalledPackages(0);
            if(clonedpackages != null){
                for(PackageInfo packageInfo : clonedpackages) {
                    LogUtils.debug(TAG, "app in cloned list: " + packageInfo.packageName);
                    if (isAppEnabled(packageInfo.packageName)) {
                        LogUtils.debug(TAG, "app also enabled: " + packageInfo.packageName);
                        enabledApps.add(packageInfo.packageName);
                    }
                }
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return enabledApps;
    }

    /**
     * 用户在应用中设置的昵称和头像
     */
    public static void setNickname(String appName, String accountName, String nickname){
        // The key is the app name, then the account name, then "_nickname". Readers get "" when
        // nothing is stored.
        saveString(appName + accountName + "_nickname", nickname);
    }

    public static String getNickname(String appName, String accountName){
        return loadString(appName + accountName + "_nickname", "");
    }

    public static void setAvatarUrl(String appName, String accountName, String url){
        saveString(appName + accountName + "_avatarurl", url);
    }

    public static String getAvatarUrl(String appName, String accountName){
        return loadString(appName + accountName + "_avatarurl", "");
    }

    /**
     * Opens the file through the application context in private mode. Once assigned, the same
     * instance is reused by every later call.
     */
    private static void initPrefs() {

        if (prefs == null) {
            prefs = CMApplication.getAppContext().getSharedPreferences("pref_settings", Context.MODE_PRIVATE);
        }
    }

    public static void setSystemLauncherApp(String pkg){
        saveString("key_system_launcher_app", pkg);
    }

    public static String getSystemLauncherApp(){
        return loadString("key_system_launcher_app", "");
    }

    public static void setShowBadge(String packageName, boolean bl){
        // Here the prefix comes before the package name, unlike the suffix keys elsewhere in the
        // class.
        saveBoolean("key_show_badge_" + packageName, bl);
    }

    public static boolean isShowBadge(String packageName){
       return loadBoolean("key_show_badge_" + packageName, false);
    }

    /**
     * The save helpers are synchronized on the class. commit() writes synchronously before
     * returning, and its boolean result is not checked here.
     */
    public static synchronized void saveString(String key, String value) {
        initPrefs();
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(key, value);
        editor.commit();
    }

    /**
     * The load helpers are not synchronized and return defValue when the key is absent.
     * SharedPreferences throws ClassCastException if the key holds a value of a different type.
     */
    public static String loadString(String key, String defValue) {
        initPrefs();
        return prefs.getString(key, defValue);
    }

    public static synchronized void saveLong(String key, long value) {
        initPrefs();
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong(key, value);
        editor.commit();
    }

    public static long loadLong(String key, long defValue) {
        initPrefs();
        return prefs.getLong(key, defValue);
    }

    public static synchronized void saveInt(String key, int value) {
        initPrefs();
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(key, value);
        editor.commit();
    }

    public static int loadInt(String key, int defValue) {
        initPrefs();
        return prefs.getInt(key, defValue);
    }

    public static synchronized void saveBoolean(String key, boolean value) {
        initPrefs();
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(key, value);
        editor.commit();
    }

    public static boolean loadBoolean(String key, boolean defValue) {
        initPrefs();
        return prefs.getBoolean(key, defValue);
    }

    public static boolean isSecondAccountActivated(String packageName) {
        // The package name is joined directly to the "key_" text with no separator.
        return loadBoolean(packageName+"key_second_account_activated", false);
    }

    public static void setSecondAccountActivated(String packageName, boolean bl) {
        saveBoolean(packageName+"key_second_account_activated", bl);
    }

    public static boolean isNotifyBarEnabled(String packageName) {
        // Defaults to true, so the notification bar counts as on for a package until it is
        // switched off.
        return loadBoolean(packageName+"key_enable_notify_bar", true);
    }

    public static void setNotifyBarEnabled(String packageName, boolean bl) {
        saveBoolean(packageName+"key_enable_notify_bar", bl);
    }

    public static boolean isAllAppsNotifyBarEnabled() {
        return loadBoolean("all_apps_key_enable_notify_bar", true);
    }

    public static void setAllAppsNotifyBarEnabled(boolean bl) {
        saveBoolean("all_apps_key_enable_notify_bar", bl);
    }

    public static boolean isFloatWinEnabled(String packageName) {
        return loadBoolean(packageName+"key_enable_float_win", false);
    }

    public static void setFloatWinEnabled(String packageName, boolean bl) {
        saveBoolean(packageName+"key_enable_float_win", bl);
    }

    public static boolean isFloatWinManualDisabledOnce(String packageName) {
        return loadBoolean(packageName+"key_disable_float_win_manual_onece", false);
    }

    public static void setFloatWinManualDisabledOnce(String packageName, boolean bl) {
        saveBoolean(packageName+"key_disable_float_win_manual_onece", bl);
    }

    /**
     * The Boolean is unboxed when passed to saveBoolean, so a null argument throws
     * NullPointerException.
     */
    public static void setAccountInfoAccessible(String appName, Boolean isAccessible) {
        saveBoolean(appName + "_account_info_accessible", isAccessible);
    }

    public static Boolean isAccountInfoAccessible(String appName) {
        return loadBoolean(appName + "_account_info_accessible", false);
    }

    public static Boolean isScreenLocked() {
        /** while the locked flag is set, or within 0.5s of the last
         * recorded state change, the screen is considered "locked" ==> true */
        final long MAX_DELAY_INTERVAL = 500;
        // A missing timestamp reads as 0, which makes the elapsed time huge and the grace check
        // false.
        Long timestamp = AppPrefs.loadLong("screen_unlock_time_point", 0L);
        boolean state = AppPrefs.loadBoolean("key_screen_is_locked", false);

        if (state) {
            /** if it is screen off real immediately */
            return true;
        } else {
            // Example: state is false and the last change was at time t. At t+300 the span is 300
            // < 500, which returns true. At t+600 the method returns false.
            long timeSpan = System.currentTimeMillis() - timestamp;
            if (timeSpan < MAX_DELAY_INTERVAL) {
                return true;
            } else {
                return false;
            }
        }
    }
    public static void setScreenLocked(boolean isLocked) {
        /** the time of the change is kept for the grace period in isScreenLocked */
        saveLong("screen_unlock_time_point", System.currentTimeMillis());
        // The timestamp is refreshed on both lock and unlock, so the 500 ms grace in
        // isScreenLocked starts from either change.
        saveBoolean("key_screen_is_locked", isLocked);
    }

    public static int getMinorAccountUseCount(){
        return loadInt("key_count_use_minor_account", 0);
    }

    public static void recordSecondAccountEntry(int num){
        // A value equal to Integer.MAX_VALUE is not saved, so the stored count stops at
        // Integer.MAX_VALUE - 1.
        if (num < Integer.MAX_VALUE){
            saveInt("key_count_use_minor_account", num);
            LogUtils.debug(TAG, "enter second account : " + num);
        }
    }

    public static boolean isNewInstallOrCrash() {

        // Only firstInstallTime affects the result. lastUpdateTime is read only for the log line.
        PackageManager packageManager = AppUtils.getContext().getPackageManager();
        long installedTime = 0;
        long lastUpdatedTime = 0;
        long crashRecordTime = CrashRecord.getRecentCrashTime();
        try {
            // If this lookup throws, installedTime stays 0, so the install counts as old and only
            // the crash record can make the result true.
            installedTime = packageManager.getPackageInfo(AppUtils.getContext().getPackageName(), 0).firstInstallTime;
            lastUpdatedTime = packageManager.getPackageInfo(AppUtils.getContext().getPackageName(), 0).lastUpdateTime;
        } catch (Exception e) {
            e.printStackTrace();
        }
        LogUtils.debug(TAG, "install time: " + installedTime + ", update time: " + lastUpdatedTime + ", crash time: " + crashRecordTime);

        /** if it's an app installed less than 3 days ago, or is a crashed problem, true. */
        boolean isInstalledRecently = System.currentTimeMillis() - installedTime <= 3 * 24 * 60 * 60 * 1000;
        // A crash time that is not zero returns true regardless of its age. "Recent" means within
        // 3 days, or 259,200,000 ms, of the first install.
        if (isInstalledRecently || crashRecordTime != 0) {
            return true;
        }
        return false;
    }

    public static boolean hasGivenFiveStar() {
        return loadBoolean("key_already_give_five_star", false);
    }
    public static void setGivenFiveStar(boolean has) {
        saveBoolean("key_already_give_five_star", has);
    }
    public static int getFiveStarRemindCount() {
        return loadInt("key_pop_up_five_star_remind", 0);
    }
    public static void setFiveStarRemindCount(int count) {
        saveInt("key_pop_up_five_star_remind", count);
    }
    public static boolean hasEnteredMinorAccount() {
        return loadBoolean("key_user_enter_minor_account", false);
    }
    public static void setEnteredMinorAccount(boolean hasEntered) {
        saveBoolean("key_user_enter_minor_account", hasEntered);
    }

    public static int getHomePageIconNum(){
        return loadInt("key_home_page_icon_num", 0);
    }

    public static void setHomePageIconNum(int num){
        saveInt("key_home_page_icon_num", num);
    }
    public static boolean isLauncherShortcutAdded(){
        return loadBoolean("key_launcher_shortcut_status", false);
    }
    public static void setLauncherShortcutStatus(boolean has){
        saveBoolean("key_launcher_shortcut_status", has);
    }

    public static String getAppVersionName(){
        return loadString("key_app_version_name", "");
    }

    public static  void setAppVersionName(String versionName){
        saveString("key_app_version_name", versionName);
    }

    public static boolean needsAppShortcutInstall(String packageName){
        return loadBoolean(packageName + "key_need_install_app_shortcut", false);
    }

    public static void setNeedsAppShortcutInstall(String packageName, boolean needs){
        saveBoolean(packageName + "key_need_install_app_shortcut", needs);
    }

    public static void setAppShortcutInstalled(String packageName, boolean hasInstalled){
        saveBoolean(packageName+ "key_install_app_shortcut", hasInstalled);
    }

    public static boolean isCloneFeatureEnabled(){
        return loadBoolean("key_clone_feature_enabled", false);
    }

    public static void setCloneFeatureEnabled(boolean enabled){
        saveBoolean("key_clone_feature_enabled", enabled);
    }

    public static boolean isMinorAccountUsed(){
        return loadBoolean("key_minor_account_used", false);
    }

    public static void setMinorAccountUsed(boolean used){
        saveBoolean("key_minor_account_used", used);
    }

    public static boolean needShowToast(){
        return loadBoolean("key_need_show_toast", false);
    }

    public static void setNeedShowToast(boolean needs){
        saveBoolean("key_need_show_toast", needs);
    }

    /*
        记录提示用户打开通知栏权限的弹窗事件，用来控制弹窗间隔
     */
    public static boolean shouldRemindNotificationPermission(){
        // Mode 0 always reminds. Modes 1, 2 and 3 wait more than 1, 3 and 5 days since the last
        // reminder. Mode 4 falls to the default and returns false, so the reminder stops for good
        // once recordNotificationPermissionReminder has run four times.
        long now = System.currentTimeMillis() ;
        long show_time = loadLong("key_remind_user_to_enable_notification_listener_permission_time", 0);
        switch (loadInt("key_remind_user_to_enable_notification_listener_permission_mode", 0)){
            case 0:
                return true;
            case 1:
                return now - show_time > 1 * 24 * 60 * 60 * 1000;
            case 2:
                return now - show_time > 3 * 24 * 60 * 60 * 1000;
            case 3:
                return now - show_time > 5 * 24 * 60 * 60 * 1000;
            default:
                return false;
        }
    }

    public static void recordNotificationPermissionReminder(){
        saveLong("key_remind_user_to_enable_notification_listener_permission_time", System.currentTimeMillis());
        // The mode is capped at 4, the value that makes shouldRemindNotificationPermission return
        // false.
        int setting_mode = loadInt("key_remind_user_to_enable_notification_listener_permission_mode", 0);
        if( setting_mode < 4)
            saveInt("key_remind_user_to_enable_notification_listener_permission_mode", setting_mode+1);
    }

    public static int getAppMinorAccountCount(String packageName) {
        // The key is the package name in front of the same text the global counter uses, so each
        // app's count is stored apart from the global one.
        return loadInt(packageName + "key_count_use_minor_account", 0);
    }

    public static void recordAppSecondAccountEntry(String packageName, int num) {
        // As in recordSecondAccountEntry, Integer.MAX_VALUE itself is never stored.
        if (num < Integer.MAX_VALUE){
            saveInt(packageName + "key_count_use_minor_account", num);
            LogUtils.debug(TAG, "enter second account : " + num);
        }
    }

}
