package com.cmcm.multiaccount.upgrade.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.util.Locale;

public class NetUtils {
    /** Wi-Fi or no network: connect directly. */
    private static final int NETWORK_TYPE_DIRECT = 1;
    /** Mobile with a system default proxy. */
    private static final int NETWORK_TYPE_DEFAULT_PROXY = 2;
    /** Mobile without one: the APN's proxy is used. */
    private static final int NETWORK_TYPE_APN_PROXY = 3;

    private static NetworkInfo getActiveNetwork(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return (cm == null) ? null : cm.getActiveNetworkInfo();
    }

    @SuppressWarnings("deprecation")
    public static int getNetWorkType(Context context) {
        NetworkInfo info = getActiveNetwork(context);
        if (info == null || info.getType() != ConnectivityManager.TYPE_MOBILE) {
            return NETWORK_TYPE_DIRECT;
        }
        return android.net.Proxy.getDefaultHost() != null ? NETWORK_TYPE_DEFAULT_PROXY : NETWORK_TYPE_APN_PROXY;
    }

    /**
     * True when the active mobile connection goes through a WAP access point (cmwap, uniwap,
     * 3gwap, ctwap), which needs the carrier's proxy.
     */
    public static boolean isCWWAPConnect(Context context) {
        NetworkInfo info = getActiveNetwork(context);
        String apn = (info == null) ? null : info.getExtraInfo();
        return info != null && info.getType() == ConnectivityManager.TYPE_MOBILE
                && apn != null && apn.toLowerCase(Locale.ENGLISH).contains("wap");
    }
}
