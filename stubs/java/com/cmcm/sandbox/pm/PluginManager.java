package com.cmcm.sandbox.pm;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.IBinder;
import android.os.RemoteException;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the sandbox engine's client-side plugin manager (the engine, which runs cloned apps
 * inside this process, is not in the tree). It binds com.cmcm.sandbox.PluginManagerService, whose
 * binder (IPluginManagerImpl) keeps the list of cloned packages, and forwards its calls there. It is
 * ready while that binding is connected. A clone runs as the installed package itself.
 */
public class PluginManager {

    private static PluginManager instance;

    Context context;
    private IPluginManagerImpl service;
    private boolean bound = false;
    private final List<ServiceConnection> connections = new CopyOnWriteArrayList<ServiceConnection>();

    private final ServiceConnection binding = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The service runs in this process, so the binder is the manager object itself.
            if (!(binder instanceof IPluginManagerImpl)) {
                return;
            }
            service = (IPluginManagerImpl) binder;
            for (ServiceConnection connection : connections) {
                connection.onServiceConnected(name, binder);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            service = null;
            for (ServiceConnection connection : connections) {
                connection.onServiceDisconnected(name);
            }
        }
    };

    /**
     * A record of the activity that an intent starts in the sandbox.
     */
    public static class ActivityRecord {
        public ActivityInfo activityInfo;
        public Intent intent;

        ActivityRecord(ActivityInfo activityInfo, Intent intent) {
            this.activityInfo = activityInfo;
            this.intent = intent;
        }
    }

    public static synchronized PluginManager getInstance() {
        if (instance == null) {
            instance = new PluginManager();
        }
        return instance;
    }

    /**
     * Called by SandboxManager with the process's base context; a new context starts from an
     * unbound state.
     */
    public void init(Context context) {
        if (this.context != context) {
            this.context = context;
            service = null;
            bound = false;
        }
    }

    /**
     * Binds the plugin manager service unless a binding is already under way.
     */
    public void prepare() {
        if (context != null && !bound) {
            Intent intent = new Intent();
            intent.setComponent(new ComponentName(context.getPackageName(), "com.cmcm.sandbox.PluginManagerService"));
            bound = context.bindService(intent, binding, Context.BIND_AUTO_CREATE);
        }
    }

    public boolean isReady() {
        return service != null;
    }

    /**
     * The connection hears when the plugin manager service connects or disconnects.
     */
    public void addServiceConnection(ServiceConnection connection) {
        if (connection != null && !connections.contains(connection)) {
            connections.add(connection);
        }
    }

    public void removeServiceConnection(ServiceConnection connection) {
        connections.remove(connection);
    }

    private IPluginManagerImpl service() throws RemoteException {
        IPluginManagerImpl current = service;
        if (current == null) {
            throw new RemoteException("plugin manager service not connected");
        }
        return current;
    }

    public List<PackageInfo> getInstalledPackages(int flags) throws RemoteException {
        return service().getInstalledPackages(flags);
    }

    public PackageInfo getPackageInfo(String packageName, int flags) throws RemoteException {
        return service().getPackageInfo(packageName, flags);
    }

    /**
     * 1 when the package is cloned, -1 when it is not installed on the device.
     */
    public int installPackage(String packageName, int flags) throws RemoteException {
        return service().installPackage(packageName, flags);
    }

    public void uninstallPlugin(String packageName) throws RemoteException {
        service().uninstallPackage(packageName);
    }

    public boolean isPackageInstalled(String packageName) throws RemoteException {
        return service().isPackageInstalled(packageName);
    }

    /**
     * False while the service is not connected.
     */
    public boolean isPluginPackage(String packageName) {
        IPluginManagerImpl current = service;
        return current != null && current.isPackageInstalled(packageName);
    }

    /**
     * The installed package's launch intent, or null when the package is not cloned.
     */
    public Intent getLaunchIntentForPackage(String packageName) throws RemoteException {
        if (!service().isPackageInstalled(packageName)) {
            return null;
        }
        return context.getPackageManager().getLaunchIntentForPackage(packageName);
    }

    /**
     * Always null: clones run as their own packages, so no clone activity runs in this process.
     */
    public ActivityInfo getTopRunningActivityInfo() throws RemoteException {
        service();
        return null;
    }

    /**
     * Always empty, for the same reason.
     */
    public List<String> getPackagesForPid(int pid) throws RemoteException {
        service();
        return new ArrayList<String>();
    }

    /**
     * The record of the clone activity the intent resolves to; null when it resolves to no cloned
     * package's activity.
     */
    public ActivityRecord findActivity(Intent intent) {
        if (context == null || intent == null) {
            return null;
        }
        ResolveInfo resolveInfo = context.getPackageManager().resolveActivity(intent, 0);
        if (resolveInfo == null || resolveInfo.activityInfo == null || !isPluginPackage(resolveInfo.activityInfo.packageName)) {
            return null;
        }
        return new ActivityRecord(resolveInfo.activityInfo, intent);
    }

    /**
     * The job service that a sandbox job id's service part names. The stand-in schedules no jobs for
     * clones, so no id is known.
     */
    public ServiceInfo getJobServiceInfo(int serviceId) throws PackageManager.NameNotFoundException, RemoteException {
        service();
        throw new PackageManager.NameNotFoundException("no job service " + serviceId);
    }
}
