/*
 * Starts the app's background services, sandbox layer and crash reporting when the process starts,
 * and exposes the application context statically for code that has no Context of its own. On a
 * configuration change it reapplies the chosen language and tells broadcast receivers and the
 * account service to refresh.
 */
package com.cmcm.multiaccount.application;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;

import com.cleanmaster.base.crash.CrashHandler;
import com.cleanmaster.base.crash.util.system.ProductConfig;
import com.cleanmaster.base.crash.util.system.ProductId;
import com.cmcm.multiaccount.service.InfocService;
import com.cmcm.multiaccount.service.SecondaryAccountService;
import com.cmcm.multiaccount.ui.activity.LanguageActivity;
import com.cmcm.multiaccount.utils.AppPrefs;
import com.cmcm.multiaccount.utils.AppUtils;
import com.cmcm.sandbox.SandboxManager;
import com.cmcm.sandbox.bootstrap.SandboxBootstrap;

public class CMApplication extends Application {
    private static Context appContext;
    public static long startTimeMillis = 0;

    @Override
    public void onCreate() {
        super.onCreate();
        // Set first so getAppContext returns this context to everything started below.
        appContext = getApplicationContext();

        startService(new Intent(appContext, InfocService.class));
        SandboxManager.getInstance().init(getBaseContext());
        appContext.startService(new Intent(appContext, SecondaryAccountService.class));
        SandboxBootstrap.start();

        startTimeMillis = System.currentTimeMillis();

        CrashDependence dependence = new CrashDependence(this);
        CrashHandler.setDependence(dependence);

        ProductConfig.setProductId(AppUtils.isInvalidChannel() ? ProductId.CN : ProductId.OU);
        CrashHandler.getInstance().init(appContext);

        // Writes the current value back only when none is stored yet, so the key exists with its
        // default from the first launch on.
        if (!AppPrefs.hasKey("key_quick_switch_enabled")) {
            AppPrefs.setQuickSwitchEnabled(AppPrefs.isQuickSwitchEnabled());
        }
    }

    @Override
    protected void attachBaseContext(Context base) {
        // The sandbox sees the base context before the Application is attached to it.
        SandboxManager.getInstance().attachBaseContext(base);
        super.attachBaseContext(base);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        LanguageActivity.applyLanguage(getApplicationContext(), false);

        // The returned preferences are unused; with MODE_MULTI_PROCESS the call rereads the file
        // if another process changed it.
        getSharedPreferences("language_setting", Context.MODE_MULTI_PROCESS);
        Intent intent = new Intent("com.secondaccount.intent.action.RefreshAll");
        AppUtils.getContext().sendBroadcast(intent);

        Intent refreshService = new Intent(appContext, SecondaryAccountService.class);
        refreshService.putExtra("locale_changed", true);
        appContext.startService(refreshService);

    }

    public static Context getAppContext() {
        return appContext;
    }
}
