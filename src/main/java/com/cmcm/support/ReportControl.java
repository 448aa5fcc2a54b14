package com.cmcm.support;

import android.content.Context;

import com.cmcm.multiaccount.utils.AppUtils;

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
     * The channel the app was born with (AppUtils.getBornChannel), or 0 when it is not a number.
     */
    public int getChannelId() {
        try {
            return Integer.parseInt(AppUtils.getBornChannel());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * The upload is not signed, so there is no key.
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
