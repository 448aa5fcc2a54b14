/*
 * Static helpers that read device identity and connectivity from Android system services.
 * getNetworkType maps the active connection to a single code, which BatchReporter uses to pick its
 * timer interval. isWifiConnected, which BatchReporter uses to gate uploads of priority 1, also
 * confirms WiFi inside getNetworkType by requiring WiFi to be enabled with a non-zero IP address.
 * getMacAddress asks WifiManager first, and only when that gives null does it read the wlan0
 * address through a shell process.
 */
package com.cmcm.support;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.LineNumberReader;

public class NetworkUtils {

    /**
     * Get device id
     */
    public static String getDeviceId(Context context) {
        if (context == null) {
            return null;
        }
        TelephonyManager tm = (TelephonyManager) context
                .getSystemService(Context.TELEPHONY_SERVICE);
        // Only the context is checked, so this returns whatever TelephonyManager gives for the
        // device id.
        return tm.getDeviceId();
    }

    /**
     * Get current network type
     *
     * @return 0: not connected or undetected, 1: other network, 2: WiFi,
     *         4: 2G, 8: 3G, 16: 4G, 32: lookup failed
     */
    public static int getNetworkType(Context ctx) {
        if (ctx == null) {
            // A missing context yields 1, other network, rather than 0.
            return 1;
        }
        int result = 0;
        try {
            ConnectivityManager cm = (ConnectivityManager) ctx
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = cm.getActiveNetworkInfo();
            if (info != null && info.isConnected()) {
                int networkType = info.getType();
                int subNetworkType = info.getSubtype();
                if (networkType == ConnectivityManager.TYPE_WIFI) {
                    // A WiFi connection whose adapter reports no IP address leaves the result at
                    // 0.
                    if (isWifiConnected(ctx)) {
                        result = 2;
                    }
                } else if (networkType == ConnectivityManager.TYPE_MOBILE) {
                    switch (subNetworkType) {
                        case TelephonyManager.NETWORK_TYPE_GPRS:
                        case TelephonyManager.NETWORK_TYPE_EDGE:
                        case TelephonyManager.NETWORK_TYPE_CDMA:
                        case TelephonyManager.NETWORK_TYPE_1xRTT:
                        case TelephonyManager.NETWORK_TYPE_IDEN:
                            result = 4;
                            break;
                        case TelephonyManager.NETWORK_TYPE_HSPA:
                        case TelephonyManager.NETWORK_TYPE_UMTS:
                        case TelephonyManager.NETWORK_TYPE_EVDO_0:
                        case TelephonyManager.NETWORK_TYPE_EVDO_A:
                        case TelephonyManager.NETWORK_TYPE_EHRPD:
                        case TelephonyManager.NETWORK_TYPE_HSDPA:
                        case TelephonyManager.NETWORK_TYPE_EVDO_B:
                        case TelephonyManager.NETWORK_TYPE_HSPAP:
                        case TelephonyManager.NETWORK_TYPE_HSUPA:
                            result = 8;
                           break;
                        case TelephonyManager.NETWORK_TYPE_LTE:
                            result = 16;
                            break;
                        default:
                            // Mobile subtypes not listed above count as other network rather than
                            // as a generation.
                            result = 1;
                            break;
                    }
                } else {
                    result = 1;
                }
            } else {
                result = 0;
            }
        } catch (NullPointerException e) {
            result = 32;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return result;
    }

    public static boolean isWifiConnected(Context context) {
        if (context == null) {
            return false;
        }
        boolean bReturn = false;
        WifiManager mWifiManager = (WifiManager) context
                .getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = null;
        // A failure in getConnectionInfo is swallowed, so the IP address below becomes 0 and the
        // method returns false.
        try {
            wifiInfo = mWifiManager.getConnectionInfo();
        } catch (Exception e) {
        }
        int ipAddress = wifiInfo == null ? 0 : wifiInfo.getIpAddress();
        // Both checks must pass: an adapter that is enabled but holds no address counts as not
        // connected.
        if (mWifiManager.isWifiEnabled() && ipAddress != 0) {
            bReturn = true;
        } else {
            bReturn = false;
        }
        return bReturn;
    }
    /**
     * To determine whether the network is connected
     */
    public static boolean isNetworkConnected(Context ctx) {
        if (ctx == null) {
            return false;
        }
        ConnectivityManager conManager = (ConnectivityManager) ctx
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = conManager.getActiveNetworkInfo();
        return (netInfo != null && netInfo.isConnected());
    }

    public static int getMcc(Context context) {
        int mcc = 0;
        if (context != null) {
            TelephonyManager tm = (TelephonyManager) context
                    .getSystemService(Context.TELEPHONY_SERVICE);
            String mcc_mnc = tm.getSimOperator();
            // The first three characters of the SIM operator string are parsed as the country
            // code, e.g. "12345" gives 123. A shorter or null string leaves 0.
            if (mcc_mnc != null && mcc_mnc.length() >= 3) {
                StringBuilder mccBuilder = new StringBuilder();
                mccBuilder.append(mcc_mnc.substring(0, 3));
                mcc = Integer.valueOf(mccBuilder.toString()).intValue();
            }
        }
        return mcc;
    }

    /**
     * Get the MAC address in upper case
     */
    @SuppressLint("DefaultLocale")
    public static String getMacAddress(Context context) {
        String macAddress = null;
        macAddress = getWifiMacAddress(context);
        // getWifiMacAddress returns an empty string when there is no connection info, so the sysfs
        // fallback runs only when WifiManager returns a null address.
        if (macAddress == null) {
            macAddress = readWlanMacAddress();
        }
        // The result is trimmed and upper-cased with the default locale.
        return macAddress == null ? null : macAddress.trim().toUpperCase();
    }

    private static String getWifiMacAddress(Context context) {
        // The context must be non-null here, since it is dereferenced without a check.
        WifiManager wifi = (WifiManager) context
                .getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = wifi != null ? wifi.getConnectionInfo() : null;
        return info != null ? info.getMacAddress() : "";
    }

    public static String readWlanMacAddress() {
        String str = "";
        String macSerial = null;
        Process pp = null;
        LineNumberReader input = null;
        try {
            pp = Runtime.getRuntime().exec(
                    "cat /sys/class/net/wlan0/address");
            InputStreamReader ir = new InputStreamReader(pp.getInputStream());
            input = new LineNumberReader(ir);
            // Only the first line is kept. If there is no line, readLine returns null and the loop
            // ends with macSerial null, and an IOException also leaves it null.
            while (str != null) {
                str = input.readLine();
                if (str != null) {
                    macSerial = str.trim();
                    break;
                }
            }
        } catch (IOException ex) {
            ex.printStackTrace();
        } finally {
            // The reader is closed and the process destroyed whether or not reading succeeded.
            if (input != null) {
                try {
                    input.close();
                } catch (IOException e) {
                }
            }
            if (pp != null) {
                pp.destroy();
            }
        }
        return macSerial;
    }
}
