/*
 * Launches, installs and inspects apps in two places: clones inside the sandbox's PluginManager
 * and ordinary packages known to the system package manager. launchApp takes a launch intent from
 * one or the other, records usage counters in AppPrefs, starts the app, broadcasts the launch and
 * may ask DialogManager for a notification-access prompt. installPlugin hands the install to a
 * background thread and signals the start and the result through local broadcasts. The other
 * helpers answer questions about installation, system apps and icons, falling back to defaults
 * when a package is missing.
 */
package com.cmcm.multiaccount.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.RemoteException;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.cmcm.common.statistics.ReportAgent;
import com.cmcm.multiaccount.HomeActivity;
import com.cmcm.multiaccount.application.AppListManager;
import com.cmcm.multiaccount.application.CMApplication;
import com.cmcm.multiaccount.model.AppConfigInfo;
import com.cmcm.multiaccount.ui.dialog.DialogManager;
import com.cmcm.sandbox.pm.PluginManager;

import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

public class PluginAppUtils {
    public static final String TAG = LogUtils.buildClassTag(PluginAppUtils.class);

	public static void launchApp(String packageName, String accountName, boolean isPlugin,
            Activity fromActivity, int accountStyle) {
		Intent intent = null;
		if (isPlugin) {
			try {
				// A null intent means the sandbox has no launchable activity for the package, so
				// nothing is recorded or started.
				intent = PluginManager.getInstance().getLaunchIntentForPackage(packageName);
				if (intent == null) {
					return;
				}
				intent.putExtra("com.cmcm.sandbox.need_preview", true);

                // The counters are raised before the app starts, so the per-app count read later
                // already includes this launch.
                AppPrefs.recordSecondAccountEntry(AppPrefs.getMinorAccountUseCount() + 1);
                AppPrefs.recordAppSecondAccountEntry(packageName,
                        AppPrefs.getAppMinorAccountCount(packageName) + 1);
                AppPrefs.setEnteredMinorAccount(true);
                AppPrefs.setMinorAccountUsed(true);
				HashMap<String, String> params = new HashMap<String, String>();
				params.put("app_name", packageName);
				// The cast keeps only the low 8 bits as a signed byte: 2 is reported as "2", while
				// 200 is reported as "-56".
				params.put("source", "" + (byte) accountStyle);
				ReportAgent.reportEvent("multiapplock_subaccount_enter",
						params);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		} else {
			// A non-plugin launch still requires the package to exist in the sandbox, then takes
			// its launch intent from the system package manager.
			if (!isPluginInstalled(packageName))
				return;
			intent = CMApplication.getAppContext().getPackageManager()
					.getLaunchIntentForPackage(packageName);
		}
		if (intent != null) {
			// Tells the launched app whether it is the plain system instance (true) or a sandbox
			// clone (false).
			intent.putExtra("cmsh_cmx_extra_instance", !isPlugin);
			if (isPlugin) {
				intent.putExtra("key_appclone_package_name", packageName);
				intent.putExtra("key_appclone_account_name", accountName);
			}
			// NEW_TASK is needed because the start goes through the application context.
			// TASK_ON_HOME makes back return to the home screen, and RESET_TASK_IF_NEEDED resets
			// an existing task when it is brought forward.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.addFlags(Intent.FLAG_ACTIVITY_TASK_ON_HOME);
			intent.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
			if (fromActivity != null) {
				intent.putExtra("key_from_app", true);
				// The transition override applies to the calling activity while the new task
				// opens.
				fromActivity.overridePendingTransition(android.R.anim.fade_in,
						android.R.anim.fade_out);
			}
			CMApplication.getAppContext().startActivity(intent);
			if (isPlugin) {
				// The first launch of a clone only clears its first-login flag.
				if (AppPrefs.isFirstLogin(packageName)) {
					AppPrefs.setFirstLogin(packageName, false);
					LogUtils.debug(TAG, "login first time for " + packageName);
				} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP
                        && AppPrefs.isQuickSwitchEnabled()
                        && !AppPrefs.isFloatWinManualDisabledOnce(packageName)
                        && !AppPrefs.isFloatWinEnabled(packageName)
                        && !AppUtils.hasUsageStatsPermission()
                        && AppPrefs.shouldRemindSwitch()) {
					LogUtils.debug(TAG, "remove the permission guide in new app version");
				}

				Intent launchIntent = new Intent("action_launching_plugin_app");
				launchIntent.setData(Uri.parse("package://" + packageName));
				CMApplication.getAppContext().sendBroadcast(launchIntent);
			}
		}

		LogUtils.debug(TAG, "if show noti listener window, times:"
                + AppPrefs.getAppMinorAccountCount(packageName)
                + " granted:" + AppUtils.isNotificationListenerEnabled()
                + " interval:" + AppPrefs.shouldRemindNotificationPermission());

		// 如果同一个应用登录了两个以上账号，就要申请通知使用权限
		if (isPlugin && AppPrefs.getAppMinorAccountCount(packageName) > 1
                && !AppUtils.isNotificationListenerEnabled()
                && AppPrefs.shouldRemindNotificationPermission()) {
			// Because the count was raised above, this prompt can first appear on the second clone
			// launch of a package. It shows only while listener access is off and AppPrefs allows
			// another reminder.
			Bundle args = new Bundle();
			args.putInt("key_dialog_type", 4);
			args.putString("call_in_app", packageName);
			DialogManager.getInstance().show(args);
		}
	}

	/**
	 * Returns at once: the install runs on a new thread while the caller sends
	 * start_install_plugin, adds the shortcut and turns on the clone feature without waiting.
	 * These steps happen even if the install later fails, and listeners may get the result
	 * broadcast before or after the start broadcast.
	 */
	public static void installPlugin(final String packageName) {
		new Thread() {
			@Override
			public void run() {
				try {
					int result = PluginManager.getInstance().installPackage(packageName, 0);
					LogUtils.debug(TAG, "install result = " + result);
					Intent intent = new Intent("install_plugin_result");
					intent.putExtra("key_plugin_name", packageName);

					// Only an install result of 1 is reported as success (0); every other code
					// becomes -1.
					if (result == 1) {
						intent.putExtra("key_install_result", 0);
					} else {
						intent.putExtra("key_install_result", -1);
					}
					LocalBroadcastManager.getInstance(CMApplication.getAppContext()).sendBroadcast(
							intent);
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
		}.start();

		LogUtils.debug(TAG, "start installing plugin " + packageName);
		Intent intent = new Intent("start_install_plugin");
		LocalBroadcastManager.getInstance(CMApplication.getAppContext()).sendBroadcast(intent);

        LogUtils.debug(TAG, "add app shortcut for " + packageName + " automatically when enable clone feature.");

        HomeActivity.addAppShortcut(packageName);

        AppPrefs.setCloneFeatureEnabled(true);
	}

	/**
	 * Checks the sandbox, not the system; a RemoteException is logged and reported as not
	 * installed.
	 */
	public static boolean isPluginInstalled(String pkgName) {
		boolean installed = false;
		try {
			if (PluginManager.getInstance().getPackageInfo(pkgName, 0) != null) {
				installed = true;
			} else {
				installed = false;
			}
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		return installed;
	}

	/**
	 * Checks the system package manager; NameNotFoundException is the only sign that the package
	 * is missing.
	 */
	public static boolean isPackageInstalled(String pkgName) {
		boolean installed = false;
		PackageManager pm = CMApplication.getAppContext().getPackageManager();
		try {
			pm.getPackageInfo(pkgName, 0);
			installed = true;
		} catch (PackageManager.NameNotFoundException e) {
		}
		return installed;
	}

    public static boolean isUserApp(PackageInfo packageInfo) {
        return (packageInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 0;
    }

    private static final Set<String> popularPackages = new TreeSet<String>() {
        {
            add("com.facebook.katana");
            add("com.google.android.youtube");
            add("com.google.android.gm");
            add("com.whatsapp");
            add("com.google.android.apps.plus");
            add("com.facebook.orca");
            add("com.android.chrome");
            add("com.instagram.android");
            add("com.miantan.myoface");
            add("com.snapchat.android");
            add("com.skype.raider");
            add("com.twitter.android");
            add("com.tencent.mm");
            add("com.android.vending");
        }
    };

    /**
     * True only for system apps whose package is in popularPackages; user apps always give false.
     */
    public static boolean isPopularSystemApp(PackageInfo packageInfo) {
        return !isUserApp(packageInfo) ? popularPackages.contains(packageInfo.packageName) : false;
    }

    /**
     * Unknown packages get the platform's default activity icon instead of null.
     */
    public static Drawable getPackageIcon(String pkgName) {
        Context context = CMApplication.getAppContext();
        PackageManager pm = context.getPackageManager();
        Drawable appIcon = null;
        try{
            PackageInfo pi = pm.getPackageInfo(pkgName, 0);
            appIcon = pm.getApplicationIcon(pi.applicationInfo);
        }catch (PackageManager.NameNotFoundException e){
            e.printStackTrace();
            appIcon = pm.getDefaultActivityIcon();
        }
        return appIcon;
    }

    /**
     * A configured icon path wins and is decoded at diameter by diameter; otherwise the installed
     * icon is drawn to a bitmap and made round at that diameter.
     */
    public static Bitmap getAppIconBitmap(String pkgName, int diameter) {
        Bitmap bmp;
        AppConfigInfo appConfig = (AppConfigInfo) AppListManager.getInstance().getAppConfigMap().get(pkgName);
        if (appConfig != null && !TextUtils.isEmpty(appConfig.iconPath)) {
            bmp = ImageUtils.decodeBitmap(appConfig.iconPath, diameter, diameter);
        } else {
            Drawable dIcon = PluginAppUtils.getPackageIcon(pkgName);
            Bitmap bIcon = AppUtils.drawableToBitmap(dIcon);
            bmp = ImageUtils.toRoundBitmap(bIcon, diameter);
        }
        return bmp;
    }

    /**
     * True as soon as any listed package is installed on the system; an empty list gives false.
     */
    public static boolean hasInstalledCmsPackage() {
        List<String> cmsPkgs = AppListManager.getInstance().getSecurityAppPkgs();
        for (String pkg : cmsPkgs) {
            if (isPackageInstalled(pkg)) {
                return true;
            }
        }
        return false;
    }

    /**
     * -1 means the package was not found; versionCode is an int widened to long.
     */
    public static long getVersionCode(String pkgName) {
        Context context = CMApplication.getAppContext();
        PackageManager pm = context.getPackageManager();
        PackageInfo pi = null;
        try{
            pi = pm.getPackageInfo(pkgName, 0);
        }catch (PackageManager.NameNotFoundException e){
            e.printStackTrace();
            return -1;
        }
        return pi.versionCode;
    }
}
