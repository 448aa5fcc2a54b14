package com.cmcm.sandbox.pm;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;

/**
 * Stand-in for the sandbox engine's package manager of cloned apps. A clone's components are those
 * of the package installed on the device.
 */
public class PluginPackageManager {

    private static PluginPackageManager instance;

    public static synchronized PluginPackageManager getInstance() {
        if (instance == null) {
            instance = new PluginPackageManager();
        }
        return instance;
    }

    /**
     * The service the intent resolves to, when it belongs to a cloned package; else null.
     */
    public ServiceInfo resolveServiceInfo(Intent intent, int flags) {
        PluginManager pluginManager = PluginManager.getInstance();
        if (pluginManager.context == null) {
            return null;
        }
        ResolveInfo resolveInfo = pluginManager.context.getPackageManager().resolveService(intent, flags);
        if (resolveInfo == null || resolveInfo.serviceInfo == null
                || !pluginManager.isPluginPackage(resolveInfo.serviceInfo.packageName)) {
            return null;
        }
        return resolveInfo.serviceInfo;
    }
}
