package com.cmcm.multiaccount.service;

import static org.robolectric.Shadows.shadowOf;

import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.WindowManager;

import com.cmcm.multiaccount.AppHost;
import com.cmcm.multiaccount.R;
import com.cmcm.multiaccount.application.HostApplication;
import com.cmcm.multiaccount.utils.AppPrefs;
import com.cmcm.sandbox.pm.PluginManager;

import org.junit.rules.ExternalResource;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowUsageStatsManager;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.List;

/**
 * The device around the background tests. As a rule it drops, before and after each test, what a
 * new process starts without (HostApplication.newProcess). It also makes the events a device would
 * make.
 */
public class Device extends ExternalResource {
    @Override
    protected void before() {
        HostApplication.newProcess();
    }

    @Override
    protected void after() {
        HostApplication.newProcess();
    }

    /** The app cloned into the sandbox and switched on, as the user's taps on Home leave it. */
    public static void cloneApp(String packageName) throws Exception {
        AppHost.idle();
        PluginManager.getInstance().installPackage(packageName, 0);
        AppPrefs.setAppEnabled(packageName, true);
    }

    /** An app cloned on Home while the service runs: Home then hands the service the new target. */
    public static void cloneAppWhileRunning(AppHost host, String packageName) throws Exception {
        cloneApp(packageName);
        RuntimeEnvironment.getApplication().startService(new Intent(RuntimeEnvironment.getApplication(),
                SecondaryAccountService.class).putExtra("add_app_monitor_target", packageName));
        host.runServices();
    }

    private static long lastEvent;

    /** The usage event the system records when an activity of the package comes to the front. */
    public static void bringToFront(String packageName) {
        UsageStatsManager usm = (UsageStatsManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.USAGE_STATS_SERVICE);
        ShadowUsageStatsManager shadow = shadowOf(usm);
        shadow.addEvent(ShadowUsageStatsManager.EventBuilder.buildEvent()
                .setPackage(packageName).setClass(packageName + ".Main")
                .setTimeStamp(lastEvent = Math.max(System.currentTimeMillis(), lastEvent + 1))
                .setEventType(UsageEvents.Event.MOVE_TO_FOREGROUND).build());
    }

    /** The user goes from the launcher into the app; true when the account window shows. */
    public static boolean enterFromLauncher(String packageName) {
        bringToFront("com.google.android.launcher");
        AppHost.passTime(() -> false, 500);
        bringToFront(packageName);
        return AppHost.passTime(() -> onScreen(R.id.major_avatar) != null, 1500);
    }

    /** The views the app has put on screen through the WindowManager (overlays, dialogs, popups). */
    public static List<View> overlays() {
        WindowManager wm = (WindowManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.WINDOW_SERVICE);
        return ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews();
    }

    /** The view with this id in what is on screen, or null. */
    public static View onScreen(int id) {
        for (View overlay : overlays()) {
            View view = overlay.findViewById(id);
            if (view != null) {
                return view;
            }
        }
        return null;
    }
}
