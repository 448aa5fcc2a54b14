package com.cmcm.sandbox.pm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Binder;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Stand-in for the sandbox engine's plugin manager core, the binder that PluginManagerService
 * returns. It keeps the list of cloned packages (kept in the preferences "sandbox_plugins" so that
 * it survives a restart) and announces each clone added or removed with
 * com.cmcm.doirplugin.PACKAGE_ADDED / PACKAGE_REMOVED, data package://&lt;pkg&gt;. A clone's package
 * information is that of the package installed on the device.
 */
public class IPluginManagerImpl extends Binder {

    private static final String PREFS = "sandbox_plugins";
    private static final String KEY_PACKAGES = "packages";

    private final Context context;
    private final Set<String> packages = new LinkedHashSet<String>();

    public IPluginManagerImpl(Context context) {
        this.context = context;
    }

    public synchronized void start() {
        packages.clear();
        packages.addAll(prefs().getStringSet(KEY_PACKAGES, new LinkedHashSet<String>()));
    }

    /**
     * The list stays stored; only the copy in memory is dropped.
     */
    public synchronized void stop() {
        packages.clear();
    }

    public synchronized int installPackage(String packageName, int flags) {
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            return -1;
        }
        packages.add(packageName);
        save();
        notifyPackage("com.cmcm.doirplugin.PACKAGE_ADDED", packageName);
        return 1;
    }

    public synchronized void uninstallPackage(String packageName) {
        if (packages.remove(packageName)) {
            save();
            notifyPackage("com.cmcm.doirplugin.PACKAGE_REMOVED", packageName);
        }
    }

    public synchronized boolean isPackageInstalled(String packageName) {
        return packages.contains(packageName);
    }

    /**
     * Null when the package is not cloned or no longer installed on the device.
     */
    public synchronized PackageInfo getPackageInfo(String packageName, int flags) {
        if (!packages.contains(packageName)) {
            return null;
        }
        try {
            return context.getPackageManager().getPackageInfo(packageName, flags);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    public synchronized List<PackageInfo> getInstalledPackages(int flags) {
        List<PackageInfo> infos = new ArrayList<PackageInfo>();
        for (String packageName : packages) {
            PackageInfo info = getPackageInfo(packageName, flags);
            if (info != null) {
                infos.add(info);
            }
        }
        return infos;
    }

    private SharedPreferences prefs() {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    private void save() {
        prefs().edit().putStringSet(KEY_PACKAGES, new LinkedHashSet<String>(packages)).apply();
    }

    private void notifyPackage(String action, String packageName) {
        Intent intent = new Intent(action, Uri.parse("package://" + packageName));
        context.sendBroadcast(intent);
    }
}
