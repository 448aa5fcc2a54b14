package com.cmcm.sandbox;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.cmcm.helper.SandboxHelper;
import com.cmcm.multiaccount.R;
import com.cmcm.sandbox.pm.PluginManager;
import com.cmcm.sandbox.reflect.FieldUtils;

/**
 * Stand-in for the sandbox engine's process set-up (the engine, with its native library and
 * framework hooks, is not in the tree). It hands the context to the plugin manager and catches the
 * application's own activity starts: a launch intent of a cloned package that asks for the preview
 * (extra com.cmcm.sandbox.need_preview) opens the preview splash (string preview_activity_name)
 * with the target encoded by SandboxHelper.encodePreviewIntent. When the splash goes into the
 * background after starting its target, com.cmcm.sandbox.action.ACTIVITY_RESUME tells it which
 * activity came up (extra com.cmcm.sandbox.OldInfo).
 */
public class SandboxManager {

    private static SandboxManager instance;

    public static synchronized SandboxManager getInstance() {
        if (instance == null) {
            instance = new SandboxManager();
        }
        return instance;
    }

    /**
     * Runs before Application.onCreate; it touches nothing of the application.
     */
    public void attachBaseContext(Context base) {
        PluginManager.getInstance().init(base);
    }

    public void init(Context context) {
        PluginManager.getInstance().init(context);
        PluginIntentLauncher.getInstance().setContext(context);
        Application app = (Application) context.getApplicationContext();
        try {
            FieldUtils.writeField(app, "mBase", new HostContext(context));
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
        app.registerActivityLifecycleCallbacks(new PreviewWatcher());
    }

    private static String previewActivityName(Context context) {
        return context.getString(R.string.preview_activity_name);
    }

    /**
     * The application's base context, with activity starts passing through the preview check.
     */
    private static class HostContext extends ContextWrapper {

        HostContext(Context base) {
            super(base);
        }

        @Override
        public void startActivity(Intent intent) {
            super.startActivity(toPreview(intent));
        }

        @Override
        public void startActivity(Intent intent, Bundle options) {
            super.startActivity(toPreview(intent), options);
        }

        private Intent toPreview(Intent intent) {
            ComponentName target = intent.getComponent();
            if (target == null || !intent.getBooleanExtra("com.cmcm.sandbox.need_preview", false)
                    || !PluginManager.getInstance().isPluginPackage(target.getPackageName())) {
                return intent;
            }
            return SandboxHelper.encodePreviewIntent(intent, new ComponentName(getPackageName(), previewActivityName(this)));
        }
    }

    private static class PreviewWatcher implements Application.ActivityLifecycleCallbacks {

        /**
         * The splash stops when the target it started covers it; one that finishes itself is
         * left alone.
         */
        @Override
        public void onActivityStopped(Activity activity) {
            if (activity.isFinishing() || !activity.getComponentName().getClassName().equals(previewActivityName(activity))) {
                return;
            }
            Intent target = SandboxHelper.decodePreviewIntent(activity.getIntent());
            if (target == null || target.getComponent() == null) {
                return;
            }
            try {
                ActivityInfo info = activity.getPackageManager().getActivityInfo(target.getComponent(), 0);
                Intent resume = new Intent("com.cmcm.sandbox.action.ACTIVITY_RESUME");
                resume.putExtra("com.cmcm.sandbox.OldInfo", info);
                activity.sendBroadcast(resume);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        }

        @Override
        public void onActivityStarted(Activity activity) {
        }

        @Override
        public void onActivityResumed(Activity activity) {
        }

        @Override
        public void onActivityPaused(Activity activity) {
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
        }
    }
}
