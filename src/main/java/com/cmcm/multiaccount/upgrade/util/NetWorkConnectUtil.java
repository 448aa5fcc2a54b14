/*
 * Static connectivity and Wi-Fi helpers: whether some network is connected, the current Wi-Fi
 * state and whether it is enabled, switching Wi-Fi on or off, and stripping the quotes from an
 * SSID.
 */
package com.cmcm.multiaccount.upgrade.util;

import android.content.Context;
import android.net.wifi.WifiManager;

import com.cmcm.multiaccount.utils.AppUtils;
import com.cmcm.support.NetworkUtils;

public class NetWorkConnectUtil {

    /**
     * True while some network is connected.
     */
    public static boolean isNetworkAvailable(Context context) {
        return NetworkUtils.isNetworkConnected(context);
    }

    /**
     * One of the WifiManager.WIFI_STATE_* values.
     */
    public static int getCurWifiState(Context context) {
        WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        // A missing WifiManager reports WIFI_STATE_UNKNOWN, so isWifiEnabled then gives false.
        return (wm == null) ? WifiManager.WIFI_STATE_UNKNOWN : wm.getWifiState();
    }

    public static boolean isWifiEnabled(Context context) {
        return getCurWifiState(context) == WifiManager.WIFI_STATE_ENABLED;
    }

    public static void setWifiEnabled(boolean enabled) {
        // Uses the app context from AppUtils, not a caller's; with no WifiManager nothing changes.
        WifiManager wm = (WifiManager) AppUtils.getContext().getSystemService(Context.WIFI_SERVICE);
        if (wm != null) {
            wm.setWifiEnabled(enabled);
        }
    }

    /**
     * Drops the double quotes that WifiInfo puts around an SSID: "\"home\"" gives "home".
     */
    public static String trimQuotes(String ssid) {
        // The length check keeps a lone quote from reaching substring(1, 0), which would throw;
        // null and unquoted SSIDs come back unchanged.
        if (ssid != null && ssid.length() >= 2 && ssid.startsWith("\"") && ssid.endsWith("\"")) {
            return ssid.substring(1, ssid.length() - 1);
        }
        return ssid;
    }
}
