package com.cmcm.support;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * The product's settings for the upload: product and channel ids, the server address per
 * priority, and which tables go out on any network.
 */
public class ReportControl {
    /**
     * The periodic tables that count the app's users. They are written at priority 0, which is
     * sent on any network; events go to priority 1, which waits for WiFi.
     */
    private static final Set<String> ACTIVE_TABLES = new HashSet<String>(Arrays.asList(
            "multiapplock_active", "multiapplock_func_active", "multiapplock_app_active",
            "multiapplock_account_login_week", "multiapplock_notificationbar_active"));

    private Context context;

    public ReportControl(Context context) {
        this.context = context;
    }

    public int getProductId() {
        return 110;
    }

    /**
     * The manifest meta-data "channel", or 0 when it is missing.
     */
    public int getChannelId() {
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(
                    context.getPackageName(), PackageManager.GET_META_DATA);
            return (info.metaData == null) ? 0 : info.metaData.getInt("channel");
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }

    /**
     * The tree holds no signing scheme for the upload, so the plain upload sends no key.
     */
    public String getSecretKey() {
        return null;
    }

    /**
     * Both priorities go to the address in the setting "report_url" of "server_settings". Without
     * it the URL is null and nothing is uploaded.
     */
    public String getUrl(int priority) {
        return context.getSharedPreferences("server_settings", Context.MODE_PRIVATE)
                .getString("report_url", null);
    }

    int getPriority(String table) {
        return ACTIVE_TABLES.contains(table) ? 0 : 1;
    }
}
