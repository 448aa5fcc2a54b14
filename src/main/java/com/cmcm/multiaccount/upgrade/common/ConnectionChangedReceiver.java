/*
 * Tracks a coarse network class (unknown, none, 2G, 3G, Wi-Fi) in static state and picks read
 * buffer sizes from the active network. A connectivity broadcast runs onReceive, then
 * getNetworkState, then notifyNetWrokChange, which sets buffer_size and, when the class differs
 * from APP_NETTYPE, stores it and calls every registered listener. initNetType seeds APP_NETTYPE
 * without notifying anyone. All state is static, so every receiver instance shares it.
 */
package com.cmcm.multiaccount.upgrade.common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.cmcm.multiaccount.upgrade.util.LogUtils;
import com.cmcm.multiaccount.upgrade.util.SPhoneHelper;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class ConnectionChangedReceiver extends BroadcastReceiver {
    public static final int NETWORK_TYPE_UNKNOWN = 0;//未知的网络
    public static final int NETWORK_TYPE_2G = 1;
    public static final int NETWORK_TYPE_3G = 2;
    public static final int NETWORK_TYPE_WIFI = 3;
    public static final int NETWORK_TYPE_NONE = 4;//没有连接

    private static final String TAG = "ConnectionChangedReceiver";

    /**
     * Listeners shared by all instances; the contains check keeps equal listeners from being added
     * twice.
     */
    private static ArrayList<NetworkListener> networkListeners = new ArrayList<>();

    public static final int REGIST_TYPE_APP = 0;
    public static final int REGIST_TYPE_PC_CONN = 1;

    /**
     * Last known network class; it stays NETWORK_TYPE_NONE until initNetType or a broadcast
     * updates it.
     */
    public static int APP_NETTYPE = NETWORK_TYPE_NONE;
    private static int SERVICE_NETTYPE = NETWORK_TYPE_NONE;

    /**
     * Shared buffer size, overwritten by notifyNetWrokChange and by both getter methods, so the
     * last writer wins.
     */
    public static int buffer_size = 1024;

    private int registType = REGIST_TYPE_APP;

    public static void registerNetworkListener(NetworkListener l) {
        if (!networkListeners.contains(l)) {
            networkListeners.add(l);
        }
    }

    public static void unregisterNetworkListener(NetworkListener l) {
        if (networkListeners.contains(l)) {
            networkListeners.remove(l);
        }
    }

    /**
     * Sets the starting value quietly, so listeners only hear about later changes.
     */
    public static void initNetType(Context context) {
        int tmpTypee = getNetworkState(context);
        if (tmpTypee != APP_NETTYPE) {
            APP_NETTYPE = tmpTypee;
        }
    }

    /**
     * Sets Wi-Fi to 102,400 bytes, 2G to 5,120 and 3G to 30,720. NONE and UNKNOWN keep the
     * previous size. The buffer is updated even when the class is unchanged, but listeners are
     * called only on a change: for example, 3G followed by 3G triggers no callbacks.
     */
    private static void notifyNetWrokChange(int type) {
        switch (type) {
            case NETWORK_TYPE_WIFI:
                buffer_size = 100 * 1024;
                break;
            case NETWORK_TYPE_2G:
                buffer_size = 5 * 1024;
                break;
            case NETWORK_TYPE_3G:
                buffer_size = 30 * 1024;
                break;
        }
        if (type != APP_NETTYPE) {
            APP_NETTYPE = type;
            for (NetworkListener l : networkListeners) {
                l.NetworkChangeNotify(type);
            }
        }
    }

    public interface NetworkListener {
        void NetworkChangeNotify(int type);
    }

    public ConnectionChangedReceiver() {
        registType = REGIST_TYPE_APP;
    }

    /**
     * Any value other than the two REGIST_TYPE constants keeps the field's default of
     * REGIST_TYPE_APP.
     */
    public ConnectionChangedReceiver(int registType) {
        if (registType == REGIST_TYPE_APP || REGIST_TYPE_PC_CONN == registType) {
            this.registType = registType;
        }
    }

    /**
     * Only the connectivity action is handled. Exceptions are swallowed so a failed lookup never
     * propagates out of the broadcast callback.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            String action = intent.getAction();
            if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
                int state = getNetworkState(context);
                notifyNetWrokChange(state);
            }
        } catch (Exception e) {
        }

    }

    /**
     * Only EDGE, GPRS and 1xRTT count as 2G here; every other mobile subtype is treated as
     * 3G by the callers.
     */
    public static boolean isMobile2G(int networkType) {
        return networkType == TelephonyManager.NETWORK_TYPE_EDGE || networkType == TelephonyManager.NETWORK_TYPE_GPRS
                || networkType == TelephonyManager.NETWORK_TYPE_1xRTT;
    }

    /**
     * A non-zero setting means airplane mode is on; a missing setting defaults to 0, which means
     * off.
     */
    private static boolean isAirplaneModeOn(Context context) {
        return Settings.System.getInt(context.getContentResolver(), Settings.System.AIRPLANE_MODE_ON, 0) != 0;
    }

    /**
     * Builds {"network_type_state":{"network_type":changeType}}. It returns null if a
     * JSONException occurs before the outer object is created.
     */
    private static JSONObject getJsonResult(int changeType) {
        JSONObject json = null;
        try {
            JSONObject typeState = new JSONObject();
            typeState.put("network_type", changeType);

            json = new JSONObject();
            json.put("network_type_state", typeState);

            LogUtils.LOGD(TAG, "getJsonResult result: " + json.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return json;
    }

    /**
     * Uses the same sizes as notifyNetWrokChange, but applies them to any active network without
     * checking whether it is connected. With no active network, it returns whatever buffer_size
     * currently holds.
     */
    public static int getDownloadBufferSize(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = connectivityManager.getActiveNetworkInfo();
        if (null != info) {
            if (info.getType() == ConnectivityManager.TYPE_WIFI) {
                buffer_size = 100 * 1024;
            } else {
                int subType = info.getSubtype();
                if (isMobile2G(subType)) {
                    buffer_size = 5 * 1024;
                } else {
                    buffer_size = 30 * 1024;
                }
            }
        }
        return buffer_size;
    }

    /**
     * Uses smaller APK sizes: 30,720 bytes on Wi-Fi, 2,048 on 2G and 5,120 on other mobile.
     * Because it writes the shared buffer_size, the field reads 30,720 on Wi-Fi after this call
     * until something else overwrites it.
     */
    public static int getApkDownloadBufferSize(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = connectivityManager.getActiveNetworkInfo();
        if (null != info) {
            if (info.getType() == ConnectivityManager.TYPE_WIFI) {
                buffer_size = 30 * 1024;
            } else {
                int subType = info.getSubtype();
                if (isMobile2G(subType)) {
                    buffer_size = 2 * 1024;
                } else {
                    buffer_size = 5 * 1024;
                }
            }
        }
        return buffer_size;
    }

    /**
     * A null context gives UNKNOWN. No active or unconnected network gives NONE, and so does a
     * Wi-Fi type that SPhoneHelper.isWiFiActive rejects. Every other connected type is classified
     * through the subtype test. Any exception leaves the result at UNKNOWN.
     */
    public static int getNetworkState(Context context) {
        if (context == null) {
            return NETWORK_TYPE_UNKNOWN;
        }
        int state = NETWORK_TYPE_UNKNOWN;
        try {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = cm.getActiveNetworkInfo();
            if (null != info && info.isConnected()) {
                if (info.getType() == ConnectivityManager.TYPE_WIFI) {
                    if (SPhoneHelper.isWiFiActive(context)) {
                        state = NETWORK_TYPE_WIFI;
                    } else {
                        state = NETWORK_TYPE_NONE;
                    }
                } else {
                    int subType = info.getSubtype();
                    if (isMobile2G(subType)) {
                        state = NETWORK_TYPE_2G;
                    } else {
                        state = NETWORK_TYPE_3G;
                    }
                }
            } else {
                state = NETWORK_TYPE_NONE;
            }
        } catch (Exception e) {
        }
        return state;

    }

}
