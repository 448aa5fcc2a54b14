package com.cmcm.multiaccount;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.widget.GridView;

import com.cmcm.multiaccount.model.PackageItem;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowPackageManager;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The host's part of the start that Robolectric leaves out. Robolectric creates the Application
 * from the manifest; this starts each Service the app asked for with startService, in order (one
 * instance per class, as Android keeps it), and starts the MAIN/LAUNCHER activity.
 */
public final class AppHost {
    private final Application app = RuntimeEnvironment.getApplication();
    private final Map<String, ServiceController<? extends Service>> services = new LinkedHashMap<>();
    private int startId;

    /** Delivers every pending startService intent to its service, until none is left. */
    public AppHost runServices() {
        ShadowApplication shadow = shadowOf(app);
        for (Intent intent; (intent = shadow.getNextStartedService()) != null; ) {
            String name = intent.getComponent().getClassName();
            ServiceController<? extends Service> controller = services.get(name);
            if (controller == null) {
                controller = Robolectric.buildService(serviceClass(name), intent).create();
                services.put(name, controller);
            }
            controller.withIntent(intent).startCommand(0, ++startId);
            idle();
        }
        return this;
    }

    @SuppressWarnings("unchecked")
    public <T extends Service> T service(Class<T> cls) {
        ServiceController<? extends Service> controller = services.get(cls.getName());
        return controller == null ? null : (T) controller.get();
    }

    /** Starts the activity that the manifest names as MAIN/LAUNCHER, after the services. */
    public ActivityController<? extends Activity> launch() {
        runServices();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        ActivityController<? extends Activity> controller =
                Robolectric.buildActivity(activityClass(intent.getComponent().getClassName()), intent).setup();
        runServices();
        return controller;
    }

    /** Puts an app with a launcher activity on the device, as a user would have installed it. */
    public AppHost installApp(String packageName, String label) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.versionCode = 1;
        info.versionName = "1.0";
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.nonLocalizedLabel = label;
        ShadowPackageManager pm = shadowOf(app.getPackageManager());
        pm.installPackage(info);
        ComponentName main = new ComponentName(packageName, packageName + ".Main");
        pm.addActivityIfNotPresent(main);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        pm.addIntentFilterForActivity(main, filter);
        return this;
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the app's background threads and the main looper run for the given time. */
    public static void settle(long millis) {
        settleUntil(() -> false, millis);
    }

    /** Runs the main looper while background threads work, until the condition holds or time is up. */
    public static boolean settleUntil(java.util.function.BooleanSupplier done, long millis) {
        long end = System.nanoTime() + millis * 1000000L;
        do {
            if (done.getAsBoolean()) {
                return true;
            }
            idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        } while (System.nanoTime() < end);
        idle();
        return done.getAsBoolean();
    }

    /** The labels of the apps that Home's grid shows, in order. */
    public static List<String> labels(GridView grid) {
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            Object item = grid.getAdapter().getItem(i);
            if (item instanceof PackageItem) {
                labels.add(((PackageItem) item).mLabel.toString());
            }
        }
        return labels;
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Service> serviceClass(String name) {
        try {
            return (Class<? extends Service>) Class.forName(name);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> activityClass(String name) {
        try {
            return (Class<? extends Activity>) Class.forName(name);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * As settleUntil, and the app's clock (SystemClock, Handler delays, also those of its
     * background loopers) moves on with the wall clock.
     */
    public static boolean passTime(java.util.function.BooleanSupplier done, long millis) {
        long last = System.nanoTime();
        for (long end = last + millis * 1000000L; !done.getAsBoolean(); ) {
            long now = System.nanoTime();
            if (now > end) {
                return false;
            }
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofNanos(now - last));
            last = now;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
        return true;
    }

    /**
     * Sends a broadcast as Android delivers it. Robolectric's own delivery leaves out the manifest
     * receivers whose filter names data (such as package: intents), so an intent with data also
     * goes to a new instance of each manifest receiver that the package manager resolves for it.
     */
    public static void broadcast(Intent intent) {
        Application app = RuntimeEnvironment.getApplication();
        app.sendBroadcast(intent);
        if (intent.getData() != null) {
            for (android.content.pm.ResolveInfo info : app.getPackageManager().queryBroadcastReceivers(intent, 0)) {
                try {
                    ((android.content.BroadcastReceiver) Class.forName(info.activityInfo.name)
                            .getDeclaredConstructor().newInstance()).onReceive(app, intent);
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        idle();
    }
}
