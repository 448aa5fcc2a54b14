package com.cmcm.multiaccount.application;

import android.content.Context;

import com.cmcm.multiaccount.monitor.Monitor;
import com.cmcm.multiaccount.monitor.MonitorFactory;
import com.cmcm.multiaccount.utils.AppPrefs;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Map;

/**
 * CMApplication as the Robolectric host creates it (robolectric.properties). Android creates a
 * manifest receiver only when its broadcast comes, after Application.onCreate; Robolectric creates
 * them all between attach and onCreate, and their static fields already read the app context. So the
 * host publishes the context on attach, where onCreate would have published the same object.
 * Each test's application is a new process: Robolectric keeps one class loader for a class's tests,
 * so the preferences that AppPrefs opened for an earlier one are dropped.
 */
public class HostApplication extends CMApplication {
    /** Classes whose static field of their own type is a singleton a new process starts without. */
    private static final String[] SINGLETONS = {
            "com.cmcm.multiaccount.application.AppListManager",
            "com.cmcm.multiaccount.ui.dialog.SelectionWindowStore",
            "com.cmcm.multiaccount.ui.dialog.DialogManager",
            "com.cmcm.multiaccount.ui.dialog.AddSuccessDialog",
            "com.cmcm.multiaccount.ui.dialog.AlarmDialog",
            "com.cmcm.multiaccount.ui.dialog.RateDialog",
            "com.cmcm.multiaccount.upgrade.cloud.ScheduleTask",
            "com.cmcm.multiaccount.upgrade.cloud.CloudSettingConfigManager",
            "com.cmcm.multiaccount.upgrade.cloud.UpgradeJsonParser",
            "com.cmcm.multiaccount.upgrade.cloud.UpgradePopupJsonParser",
            "com.cmcm.multiaccount.upgrade.cloud.VersionJsonParser",
            "com.cmcm.multiaccount.upgrade.cloud.PopupVersionJsonParser",
            "com.cmcm.multiaccount.upgrade.cloud.AppRecommendationJsonParser",
            "com.cmcm.multiaccount.upgrade.cloud.AppRecommendationVersionJsonParser",
            "com.cmcm.multiaccount.upgrade.cloud.FeatureConfigJsonParser",
            "com.cmcm.multiaccount.upgrade.pref.CommonPreferencesManager",
            "com.cmcm.multiaccount.upgrade.pref.UpgradePreference",
            "com.cmcm.multiaccount.upgrade.pref.TriggerTaskPreferenceManager",
            "com.cmcm.multiaccount.upgrade.common.KWifiReceiver",
            "com.cmcm.multiaccount.upgrade.common.WifiStateManager",
            "com.cmcm.multiaccount.upgrade.notification.MultilingualProcessor",
            "com.cmcm.multiaccount.upgrade.notification.NotifySettingReader",
            "com.cmcm.multiaccount.upgrade.util.LocalBroadcastUtil",
            "com.cmcm.multiaccount.upgrade.download.Downloadproxy",
            "com.cmcm.multiaccount.upgrade.download.UpgradeDownloader"};

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        set(CMApplication.class, "appContext", this);
        set(AppPrefs.class, "prefs", null);
    }

    /**
     * Drops what an earlier start left in static fields, for tests that start the app more than
     * once: the singletons, AppPrefs' preferences, the referrer's once-only flag and the monitors
     * (the app monitor's poll thread is stopped). Not done on attach: it loads the classes it names.
     */
    public static void newProcess() {
        try {
            for (String name : SINGLETONS) {
                Class<?> c = Class.forName(name);
                for (Field f : c.getDeclaredFields()) {
                    if (Modifier.isStatic(f.getModifiers()) && f.getType() == c) {
                        f.setAccessible(true);
                        f.set(null, null);
                    }
                }
            }
            set(AppPrefs.class, "prefs", null);
            set(Class.forName("com.cmcm.multiaccount.receiver.CampaignTrackingReceiver"), "received", false);
            Field field = MonitorFactory.class.getDeclaredField("monitors");
            field.setAccessible(true);
            Map<?, ?> monitors = (Map<?, ?>) field.get(null);
            Monitor appMonitor = (Monitor) monitors.get(1);
            if (appMonitor != null && appMonitor.isStarted()) {
                appMonitor.stop();
            }
            monitors.clear();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void set(Class<?> c, String name, Object value) {
        try {
            Field field = c.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, value);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
