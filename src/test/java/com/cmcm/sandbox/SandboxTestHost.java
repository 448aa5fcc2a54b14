package com.cmcm.sandbox;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.os.Looper;

import com.cmcm.sandbox.bootstrap.SandboxBootstrap;

import org.robolectric.shadows.ShadowPackageManager;

/**
 * Test set-up: an app with a launcher activity on the device, and the sandbox started as the
 * application starts it.
 */
public class SandboxTestHost {

    public static ComponentName installApp(Application app, String packageName) {
        ComponentName main = new ComponentName(packageName, packageName + ".Main");
        ShadowPackageManager pm = shadowOf(app.getPackageManager());
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        pm.installPackage(info);
        pm.addActivityIfNotPresent(main);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        pm.addIntentFilterForActivity(main, filter);
        return main;
    }

    /**
     * Leaves the main looper unrun, so the plugin manager service is not connected yet.
     */
    public static void startSandbox(Application app) {
        SandboxManager.getInstance().attachBaseContext(app.getBaseContext());
        SandboxManager.getInstance().init(app.getBaseContext());
        SandboxBootstrap.start();
    }

    public static void startSandboxAndConnect(Application app) {
        startSandbox(app);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
