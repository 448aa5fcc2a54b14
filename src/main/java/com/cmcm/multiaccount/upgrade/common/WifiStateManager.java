/*
 * Saves the device's Wi-Fi on/off state and its current network ID into shared preferences, and
 * later reapplies them by turning Wi-Fi on or off and then joining the saved network or
 * disconnecting. The single lazily created instance holds the application context and the system
 * WifiManager. Each public method starts a new thread that locks on the instance, so a save and a
 * restore never overlap. Calls made one after another are still not guaranteed to run in that
 * order. A restore reads only what the last completed save wrote.
 */
package com.cmcm.multiaccount.upgrade.common;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.cmcm.multiaccount.upgrade.pref.CommonPreferencesManager;
import com.cmcm.multiaccount.upgrade.util.LogUtils;
import com.cmcm.multiaccount.upgrade.util.NetWorkConnectUtil;
import com.cmcm.multiaccount.utils.AppUtils;

public class WifiStateManager {
    private static final String TAG = "WifiStateManager";
    private WifiManager mWifiManager;
    private Context mContext;
    private static WifiStateManager sInstance;

    /**
     * Synchronized so that concurrent first calls create only one instance; the constructor needs
     * AppUtils to already supply a context.
     */
    public synchronized static WifiStateManager getInstance() {
        if (null == sInstance) {
            sInstance = new WifiStateManager();
        }
        return sInstance;
    }

    private WifiStateManager() {
        mContext = AppUtils.getContext();
        mWifiManager = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
    }

    /**
     * Records the state on a background thread; source only tags the log lines so that callers can
     * be told apart.
     */
    public void asynSaveWifiState(final String source) {
        new Thread() {
            @Override
            public void run() {
                synchronized (WifiStateManager.this) {
                    int curNetworkId = -1;
                    int wifiState = NetWorkConnectUtil.getCurWifiState(mContext);
                    switch (wifiState) {
                        case WifiManager.WIFI_STATE_ENABLED:
                            LogUtils.LOGD(TAG, "("+source+")" + "[asynSaveWifiState.WIFI_STATE_ENABLED] enter");
                            CommonPreferencesManager.getInstance().setUserWifiState(true);
                            /**
                             * -1【wifi未关闭，但未连接】 >=0【wifi已开启，且此
                             * 时已经连上了wifi】
                             */
                            curNetworkId = -1;
                            // Without a WifiManager only the on flag is saved, and the previously
                            // stored network ID is left as it was.
                            if (null != mWifiManager) {
                                WifiInfo wifiInfo = null;
                                try {
                                    wifiInfo = mWifiManager.getConnectionInfo();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                // If getConnectionInfo threw, wifiInfo is null here and -1 is
                                // saved as the network ID.
                                if (null != wifiInfo) {
                                    boolean isLbckAp = false;
                                    String wifiSsid = wifiInfo.getSSID();
                                    if (null != wifiSsid) {
                                        // Networks whose SSID, with surrounding quotes stripped,
                                        // starts with this prefix are not recorded, so the saved
                                        // ID stays -1 and a later restore disconnects instead of
                                        // rejoining them.
                                        if (NetWorkConnectUtil.trimQuotes(wifiSsid).startsWith("LBKC_")) {
                                            isLbckAp = true;
                                        }
                                    }
                                    if (!isLbckAp) {
                                        curNetworkId = wifiInfo.getNetworkId();
                                    }
                                    LogUtils.LOGD(TAG, "("+source+")" + "[asynSaveWifiState.WIFI_STATE_ENABLED] 1 curNetworkId="
                                            + curNetworkId);
                                }
                                LogUtils.LOGD(TAG, "("+source+")" + "[asynSaveWifiState.WIFI_STATE_ENABLED] 2 curNetworkId="
                                        + curNetworkId);
                                CommonPreferencesManager.getInstance().setUserWifiNetworkId(curNetworkId);
                            }
                            break;
                        // The disabled, disabling, enabling and unknown states are all stored as
                        // off, which makes a later asyncRestoreWifiState switch Wi-Fi off.
                        default:
                            LogUtils.LOGD(TAG, "("+source+")" + "[asynSaveWifiState] wifiState=" + wifiState + " enter");
                            CommonPreferencesManager.getInstance().setUserWifiState(false);
                    }
                }
            }
        }.start();
    }

    /**
     * Reapplies the saved state: if Wi-Fi was on, it is enabled when needed and then the saved
     * network is joined, or the current connection is dropped for a negative ID; otherwise Wi-Fi
     * is switched off.
     */
    public void asyncRestoreWifiState(final String source) {
        new Thread() {
            @Override
            public void run() {
                synchronized (WifiStateManager.this) {
                    if (CommonPreferencesManager.getInstance().getUserWifiState()) {
                        LogUtils.LOGD(TAG, "("+source+")" + "[asyncRestoreWifiState] setWifiEnabled=true");
                        if (!NetWorkConnectUtil.isWifiEnabled(mContext)) {
                            NetWorkConnectUtil.setWifiEnabled(true);
                        }
                        int networkId = CommonPreferencesManager.getInstance().getUserWifiNetWorkId();
                        LogUtils.LOGD(TAG, "("+source+")" + "[asyncRestoreWifiState] networkId=" + networkId);
                        if (networkId >= 0) {
                            // Passing true asks the system to disable the other configured
                            // networks so that it attaches to this one.
                            mWifiManager.enableNetwork(networkId, true);
                        } else {
                            mWifiManager.disconnect();
                        }
                    } else {
                        LogUtils.LOGD(TAG, "("+source+")" + "[asyncRestoreWifiState] setWifiEnabled=false");
                        NetWorkConnectUtil.setWifiEnabled(false);
                    }
                }
            }
        }.start();
    }

    /**
     * Works like asyncRestoreWifiState but ignores the saved on/off flag, and always makes sure
     * Wi-Fi is on before joining or disconnecting.
     */
    public void asyncRestoreWifiConnection(final String source) {
        new Thread() {
            @Override
            public void run() {
                synchronized (WifiStateManager.this) {
                    if (!NetWorkConnectUtil.isWifiEnabled(mContext)) {
                        NetWorkConnectUtil.setWifiEnabled(true);
                    }
                    int networkId = CommonPreferencesManager.getInstance().getUserWifiNetWorkId();
                    LogUtils.LOGD(TAG, "("+source+")" + "[asyncRestoreWifiConnection] networkId=" + networkId);
                    if (networkId >= 0) {
                        mWifiManager.enableNetwork(networkId, true);
                    } else {
                        mWifiManager.disconnect();
                    }
                }
            }
        }.start();
    }

}
