/*
 * Static helpers over the platform's package manager, window, usage-stats, app-ops and settings
 * services, shared by the rest of the app. The application context and a package manager taken
 * from it are captured once, when the class loads. If the context is missing then, pkgManager
 * stays null: the icon and label lookups log and return null, while the other methods that use
 * context or pkgManager directly assume both were set. Some answers are kept in static state: the
 * legacy-device verdict after its first check, and the launcher package list, which
 * isLauncherPackage can only match after loadLauncherPackages has filled it. The birth channel
 * read from the manifest is saved through AppPrefs, so later calls skip the manifest.
 */
package com.cmcm.multiaccount.utils;

import android.app.ActivityManager;
import android.app.AppOpsManager;
import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import com.cmcm.multiaccount.R;
import com.cmcm.multiaccount.application.CMApplication;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

public class AppUtils {
    private static final String TAG = LogUtils.buildClassTag(AppUtils.class);
    /**
     * This is final and read at class load, so it stays null for the life of the process if the
     * application context was not yet available then.
     */
    static final Context context = CMApplication.getAppContext();
    /**
     * Set only by the static block below; it is null when context was null, a case that getAppIcon
     * and getAppLabel check for.
     */
    static PackageManager pkgManager;
    static {
        if (context != null) {
            pkgManager = context.getPackageManager();
        } else {
            Log.i(TAG, "Failed to fetch context for smart application");
            pkgManager = null;
        }
    }
    private static HashMap<String, String> knownPackages;
    static List<String> launcherPackages;
    static {
        knownPackages = new HashMap<String, String>();
        knownPackages.put("Facebook", "com.facebook.katana");
        knownPackages.put("Twitter", "com.twitter.android");
        launcherPackages = new ArrayList<>();
    }
    /**
     * A single toast instance that showPermissionToast reuses for the guide layout; showGuideToast
     * builds its own local toast instead.
     */
    private static Toast toast;

    public static int dpToPx(Context context, float dpValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before truncating rounds to the nearest pixel: 3dp at density 1.5 gives 4.5 +
        // 0.5 = 5.0, so 5 px.
        return (int) (dpValue * scale + 0.5f);
    }

    /**
     * Reads only CMApplication, so it works even while AppUtils itself is still initializing
     * (LogUtils calls it from its static block).
     */
    public static Context getContext() {
        return CMApplication.getAppContext();
    }

    /**
     * Channels outside 100000 to 199999 count as invalid: 99999 and 200000 are invalid, 150000 is
     * valid. A channel string that fails to parse, including null, leaves the default 100000 in
     * place, so it counts as valid.
     */
    public static boolean isInvalidChannel() {
        int channel = 100000;
        String ch = getBornChannel();
        try {
            channel = Integer.parseInt(ch);
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }

        return channel < 100000 || channel >= 200000;
    }

    /**
     * Resolves the channel in priority order: a non-zero UTM source from AppPrefs, then a
     * previously saved value, then the manifest's "channel" meta-data. The manifest value is saved
     * under the same key, so the manifest is read only while no saved value exists. Missing
     * meta-data throws RuntimeException rather than returning null.
     */
    public static String getBornChannel() {
        long utmSource = AppPrefs.getUtmSource();
        String channel = null;
        if (utmSource != 0) {
            channel = String.valueOf(utmSource);
        } else {
            channel = AppPrefs.loadString("key_born_channel", null);
            if (channel == null) {
                Object data = null;
                try {
                    // Uses the static pkgManager and context directly, so this path requires both
                    // to have been set at class load.
                    ApplicationInfo info = pkgManager.getApplicationInfo(context.getPackageName(),
                            PackageManager.GET_META_DATA);
                    if (info == null || info.metaData == null) {
                        data = null;
                    } else {
                        data = info.metaData.get("channel");
                    }
                } catch (PackageManager.NameNotFoundException e) {
                    throw new RuntimeException("failed to read meta data in manifest!", e);
                }
                if (data == null) {
                    throw new RuntimeException("missing CHANNEL_NUM in manifest!");
                }
                // toString covers meta-data that the platform parsed as a number as well as
                // meta-data stored as a string.
                channel = data.toString();
                AppPrefs.saveString("key_born_channel", channel);
                }
            }

        return channel;
    }

    public static Point getScreenSize() {
        WindowManager wm = (WindowManager) getContext().getSystemService(Context
                .WINDOW_SERVICE);
        Point p = new Point();
        wm.getDefaultDisplay().getSize(p);
        return p;
    }

    public static int getScreenWidth() {
        Point screenSize = getScreenSize();
        return screenSize.x;
    }

    /**
     * Returns null only when pkgManager is missing; any failure in the lookup, not only an unknown
     * package, falls back to the platform's default activity icon.
     */
    public static Drawable getAppIcon(String pkg) {
        Drawable icon = null;
        if (pkgManager == null) {
            Log.i(TAG, "Failed to fetch package manager");
        } else {
            try {
                ApplicationInfo pkgAppInfo = pkgManager.getApplicationInfo(pkg, 0);
                icon = pkgManager.getApplicationIcon(pkgAppInfo);
            } catch (Exception e) {
                icon = pkgManager.getDefaultActivityIcon();
            }
        }
        return icon;
    }

    /**
     * Returns null when pkgManager is missing or the package is not installed, so callers must
     * handle null.
     */
    public static String getAppLabel(String pkg) {
        String name = null;
        if (pkgManager == null) {
            Log.i(TAG, "Failed to fetch package manager");
        } else {
            try {
                ApplicationInfo ai = pkgManager.getApplicationInfo(pkg, 0);
                name = ai.loadLabel(pkgManager).toString();
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }
        return name;
    }

    /**
     * go to the home screen, using the default launcher set in the system.
     */
    public static void goHome() {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        // NEW_TASK is required because the start goes through the application context, which is
        // not an activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addCategory(Intent.CATEGORY_HOME);
        context.startActivity(intent);
    }

    private static final HashSet<String> legacyModels = new HashSet<>(Arrays.asList(
            "e2303",
            "e2306",
            "e2353",
            "e2312",
            "e2333",
            "e2363",
            "coolpad t2-00"
    ));

    /**
     * Caches the verdict so the model lookup and its debug log run only on the first call; later
     * calls just compare against 2.
     */
    private static int legacyDeviceState = 0;         //0 - not checked yet, 1 - normal, 2 - legacy
    public static boolean isLegacyDevice() {
        if (legacyDeviceState == 0) {
            legacyDeviceState = isLegacyModel() ? 2 : 1;
        }

        return 2 == legacyDeviceState;
    }

    private static boolean isLegacyModel() {
        // Lowercasing makes the whole-string match against legacyModels case-insensitive, so
        // "E2303" matches but a model name with extra text does not.
        String MODEL = Build.MODEL.toLowerCase();
        LogUtils.debug(TAG, "phone model: " + MODEL + ", sdk: " + Build.VERSION.SDK_INT);
        return legacyModels.contains(MODEL);
    }

    public static boolean hasUsageStatsPermission() {
        boolean result = true;
        // Before Lollipop there is no usage-stats permission to grant, so the method reports true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Legacy models are probed with a real usage-stats query instead of a call to
            // AppOpsManager.
            if (isLegacyDevice()) {
                long currentTime = System.currentTimeMillis();
                UsageStatsManager usageStats = (UsageStatsManager) context.getSystemService("usagestats");
                // The window runs from boot time (now minus uptime) to now. A refusal shows up as
                // null or as the shared empty-list instance, which is compared by identity.
                List<UsageStats> stats = usageStats.queryUsageStats(UsageStatsManager.INTERVAL_BEST,
                        currentTime - SystemClock.uptimeMillis(), currentTime);
                result = (stats != null && stats != Collections.<UsageStats>emptyList()) ;
            } else {
                AppOpsManager appOps = (AppOpsManager)
                        context.getSystemService(Context.APP_OPS_SERVICE);
                int mode = appOps.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS,
                        android.os.Process.myUid(), context.getPackageName());
                // Only MODE_ALLOWED counts as granted; MODE_DEFAULT, MODE_IGNORED and MODE_ERRORED
                // all give false.
                result = (mode == AppOpsManager.MODE_ALLOWED);
            }
        }
        LogUtils.debug(TAG, "query usage states permission granted result: " + result);
        return result;
    }

    public static boolean isNotificationListenerEnabled() {
        boolean isEnabled = true;
        // Notification listeners arrived in JELLY_BEAN_MR2, so earlier versions report enabled.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            String listener = Settings.Secure.getString(context.getContentResolver(),
                    "enabled_notification_listeners");
            // The setting holds listener component names; a substring match on this package name
            // means one of its listeners is enabled. A null setting means none is.
            isEnabled = listener != null && listener.contains(context.getPackageName());
        }
        return isEnabled;
    }

    public static void showGuideToast() {
        // The guide flag is written before the toast is built and shown.
        AppPrefs.saveBoolean(
                "key_guide_to_usage_stat", true);
        View view = LayoutInflater.from(context).inflate(R.layout.bottom_toast, null);
        // Stretches the custom bottom toast to the full screen width.
        view.setMinimumWidth(getScreenWidth());
        Toast toast = new Toast(context);
        toast.setGravity(Gravity.BOTTOM, 0, 0);
        toast.setDuration(Toast.LENGTH_LONG);
        toast.setView(view);
        toast.show();
    }

    /**
     * Type 1 reuses the static toast, so repeated guide requests replace its view rather than
     * creating new toast objects. Type 2 shows a fresh short text toast, and any other value shows
     * nothing.
     */
    public static void showPermissionToast(int permGuideType) {
        //permGuideType: 1 - permission guide, 2 - permission opened successfully
        if (toast == null) {
            toast = new Toast(context);
        }
        if (permGuideType == 1) {
            View view = LayoutInflater.from(context).inflate(R.layout.toast_permission_guide, null);
            // The y offset of 90 pixels lifts the guide above the bottom edge.
            toast.setGravity(Gravity.BOTTOM, 0, 90);
            toast.setDuration(Toast.LENGTH_LONG);
            toast.setView(view);
            toast.show();
        } else if (permGuideType == 2) {
            Toast.makeText(getContext(), R.string.toast_open_permission_success,
                    Toast.LENGTH_SHORT).show();
        }
    }

    public static List<String> getPluginPackages() {
        List<String> packages = AppPrefs.getEnabledClonedApps();
        return packages;
    }

    /**
     * The drawable must report a positive intrinsic width and height, since createBitmap rejects
     * sizes of zero or less. Opaque drawables use RGB_565 at 16 bits per pixel; all others use
     * ARGB_8888 to keep alpha.
     */
    public static Bitmap drawableToBitmap(Drawable drawable) {
        Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(),
                drawable.getOpacity() !=
                PixelFormat.OPAQUE ? Bitmap.Config.ARGB_8888 : Bitmap.Config.RGB_565);
        Canvas canvas = new Canvas(bitmap);
        // Bounds must match the bitmap size, or the drawable draws into whatever bounds it already
        // had.
        drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        drawable.draw(canvas);
        return bitmap;
    }

    // get foreground app
    public static String getForegroundApp() {
        String pkgName = null;
        // Before Lollipop, the top running task gives the foreground app. From Lollipop on, the
        // answer comes from usage stats, which need the access that hasUsageStatsPermission
        // checks.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            ActivityManager am = (ActivityManager) context.getSystemService(
                    Context.ACTIVITY_SERVICE);
            // The first in the list of RunningTasks is always the foreground task.
            // android 5之前的版本才能用getRunningTasks
            if (am.getRunningTasks(1) != null) {
                @SuppressWarnings("deprecation")
                ActivityManager.RunningTaskInfo mRunningTask = am.getRunningTasks(1).get(0);
                if (mRunningTask != null) {
                    pkgName = mRunningTask.topActivity.getPackageName();
                }
            }
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            UsageStatsManager usageStatsManager = (UsageStatsManager) context.getSystemService("usagestats");
            long time = System.currentTimeMillis();
            // Queries all stats from time 0 to now; a null or empty result returns null.
            List<UsageStats> appList = usageStatsManager.queryUsageStats(UsageStatsManager.INTERVAL_BEST, 0,
                    time);
            if (appList == null || appList.isEmpty()) {
                return null;
            }
            UsageStats mRecentStats = null;
            // Picks the entry with the greatest last-used time; on a tie the earlier entry in the
            // list wins, because the comparison is strict.
            for (UsageStats usageStats : appList) {
                if (mRecentStats == null || mRecentStats.getLastTimeUsed() <
                        usageStats.getLastTimeUsed()) {
                    mRecentStats = usageStats;
                }
            }
            pkgName = mRecentStats.getPackageName();
        }
        return pkgName;
    }

    /**
     * Appends rather than replaces, so each call adds every home-screen package again plus the two
     * fixed entries; duplicates do not change isLauncherPackage results. Requires pkgManager to be
     * set.
     */
    public static void loadLauncherPackages() {
        Intent intent = new Intent(Intent.ACTION_MAIN, null);
        intent.addCategory(Intent.CATEGORY_HOME);
        List<ResolveInfo> list = pkgManager.queryIntentActivities(intent, 0);
        if (list != null && list.size() > 0) {
            for (int i = 0; i < list.size(); i++) {
                ResolveInfo resolveInfo = list.get(i);
                // Only a system home app is stored as the system launcher, and only while the
                // stored value is empty, so the first system match in resolve order wins and later
                // calls keep it.
                if ((resolveInfo.activityInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0) {
                    // 是系统app才设置为默认launcher
                    if ("".equals(AppPrefs.getSystemLauncherApp())) {
                        AppPrefs.setSystemLauncherApp(resolveInfo.activityInfo.packageName);
                    }
                }
                launcherPackages.add(resolveInfo.activityInfo.packageName);
            }
        }
        // These two packages are treated as launchers even if they do not resolve for the home
        // intent.
        launcherPackages.add("com.google.android.launcher");
        launcherPackages.add("com.sec.knox.app.container");
    }

    /**
     * Returns false for every package until loadLauncherPackages has run.
     */
    public static boolean isLauncherPackage(String pkgName) {
        return launcherPackages.contains(pkgName);
    }

    public static boolean isSamsung() {
        return Build.MANUFACTURER.toLowerCase().equals("samsung");
    }

    /**
     * True when at least one activity resolves the intent. It uses a package manager from
     * getContext rather than the static one.
     */
    public static boolean canHandleIntent(Intent intent) {
        Context mContext = getContext();
        PackageManager packageManger = mContext.getPackageManager();
        List<ResolveInfo> resolveInfo = packageManger.queryIntentActivities(intent, 0);
        return (resolveInfo.size() > 0);
    }
}
