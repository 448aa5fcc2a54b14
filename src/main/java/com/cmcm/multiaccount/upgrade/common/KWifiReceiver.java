/*
 * Singleton that registers a dynamic broadcast receiver when it is constructed. It keeps a derived
 * Wi-Fi state code, the connected Wi-Fi network id and the mobile NetworkInfo.State. Each
 * broadcast refreshes mobile state first and then Wi-Fi, and listeners are called only when a
 * tracked value changes. Each listener list is guarded by synchronizing on itself. Wi-Fi listeners
 * also receive the current state as soon as they register. A Wi-Fi change while another package is
 * in the foreground also asks WifiStateManager to save the Wi-Fi state.
 */
package com.cmcm.multiaccount.upgrade.common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.NetworkInfo.DetailedState;
import android.net.NetworkInfo.State;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.text.TextUtils;

import com.cmcm.multiaccount.utils.AppUtils;

import java.util.ArrayList;

public class KWifiReceiver {

    public static final int KWIFI_STATE_DISABLED = 1;
    public static final int KWIFI_STATE_ENABLING = 2;
    public static final int KWIFI_STATE_ENABLED_NOT_CONNECTED = 3;
    public static final int KWIFI_STATE_CONNECTED = 4;
    public static final int KWIFI_STATE_CONNECTING = 5;

    private static KWifiReceiver mInstance = null;

    private WifiManager mWifiManager;
    private Context mContext = null;
    /**
     * Stays KWIFI_STATE_DISABLED until the first broadcast is processed.
     */
    private int mCurrentState = KWIFI_STATE_DISABLED;

    private ConnectivityManager mNetworkMgr;
    /**
     * Starts at UNKNOWN, so the first real mobile state always counts as a change.
     */
    private State mCureentMobileState = NetworkInfo.State.UNKNOWN;

    private ArrayList<Listener> mListenerList = null;
    /**
     * Set to -1 whenever there is no connected Wi-Fi network.
     */
    private int mCurrentNetworkId = -1;
    private ArrayList<MobileListener> mMobileListenerList = null;

    public interface Listener {
        void onStateChange(int state);
    }

    public interface MobileListener {
        void onMobileStateChange(NetworkInfo.State state);
    }

    public static synchronized KWifiReceiver getInstance() {
        if (null == mInstance) {
            mInstance = new KWifiReceiver();
        }
        return mInstance;
    }

    /**
     * Field initializers, including mReceiver, run before this body, so the receiver that
     * initReceiver registers is already built. Both lists exist before registration, so an early
     * broadcast finds them.
     */
    private KWifiReceiver() {
        mContext = AppUtils.getContext();
        if (null != mContext) {
            mWifiManager = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
            mNetworkMgr = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        }

        mListenerList = new ArrayList<KWifiReceiver.Listener>();
        mMobileListenerList = new ArrayList<KWifiReceiver.MobileListener>();

        initReceiver();
    }

    /**
     * There is no duplicate check, so a listener registered twice is called twice; remove drops
     * only one occurrence.
     */
    public void registerMobileListener(MobileListener listener) {
        if (null != listener) {
            synchronized (mMobileListenerList) {
                mMobileListenerList.add(listener);
            }
        }
    }

    public void unRegisterMobileListener(MobileListener listener) {
        if (null != listener) {
            synchronized (mMobileListenerList) {
                mMobileListenerList.remove(listener);
            }
        }
    }

    /**
     * The listener gets the current state before it is added and outside the lock, so it may see
     * the same state again if a change is being dispatched concurrently.
     */
    public void registerListener(Listener listener) {
        if (listener != null) {
            listener.onStateChange(mCurrentState);
            synchronized (mListenerList) {

                mListenerList.add(listener);
            }
        }
    }

    public void unRegisterListener(Listener listener) {
        if (null != listener) {
            synchronized (mListenerList) {
                mListenerList.remove(listener);
            }
        }
    }

    public int getCurrentState() {
        return mCurrentState;
    }

    /**
     * Callbacks run while holding the list lock, so register and unregister calls from other
     * threads wait until dispatch finishes.
     */
    private void onStateChange(int state) {
        synchronized (mListenerList) {
            for (Listener listener : mListenerList) {
                listener.onStateChange(state);
            }
        }
    }

    private void onMobileStateChange(NetworkInfo.State state) {
        synchronized (mMobileListenerList) {
            for (MobileListener listener : mMobileListenerList) {
                listener.onMobileStateChange(state);
            }
        }
    }

    private void initReceiver() {
        //将接受者注册到系统
        //监听wifi的打开与关闭，wifi的连接无线网络
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        // This is the string value of ConnectivityManager.CONNECTIVITY_ACTION.
        intentFilter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
        intentFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        //注册广播
        mContext.registerReceiver(mReceiver, intentFilter);
    }

    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String strAction = intent.getAction();

            // Any non-empty action refreshes both mobile and Wi-Fi state, whichever broadcast
            // arrived.
            if (!TextUtils.isEmpty(strAction)) {
                broadMobileInfo();
                broadWifiInfo(context);
            }
        }

        // Resets to DISABLED and -1, then recomputes from the Wi-Fi manager. When Wi-Fi is
        // enabled, a network id of at least 0 with a CONNECTED Wi-Fi NetworkInfo gives CONNECTED.
        // A supplicant state mapping to authenticating, obtaining an IP address or connecting
        // gives CONNECTING. Otherwise the state stays ENABLED_NOT_CONNECTED. Unlisted Wi-Fi states
        // give DISABLED.
        private void broadWifiInfo(Context context) {
            int preState = mCurrentState;
            int preNetworkId = mCurrentNetworkId;
            mCurrentState = KWIFI_STATE_DISABLED;
            mCurrentNetworkId = -1;
            switch (mWifiManager.getWifiState()) {
                case WifiManager.WIFI_STATE_DISABLED:
                    mCurrentState = KWIFI_STATE_DISABLED;
                    break;
                case WifiManager.WIFI_STATE_DISABLING:
                    mCurrentState = KWIFI_STATE_DISABLED;
                    break;
                case WifiManager.WIFI_STATE_ENABLING:
                    mCurrentState = KWIFI_STATE_ENABLING;
                    break;
                case WifiManager.WIFI_STATE_ENABLED:
                    mCurrentState = KWIFI_STATE_ENABLED_NOT_CONNECTED;
                    WifiInfo wifiInfo = null;
                    try {
                        // can cause exceptions, from platform, unpredictable ones
                        wifiInfo = mWifiManager.getConnectionInfo();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    NetworkInfo netInfo = mNetworkMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                    if (null != wifiInfo && wifiInfo.getNetworkId() >= 0) {
                        if (netInfo.getDetailedState() == NetworkInfo.DetailedState.CONNECTED) {
                            mCurrentNetworkId = wifiInfo.getNetworkId();
                            mCurrentState = KWIFI_STATE_CONNECTED;
                        } else {
                            DetailedState state = WifiInfo.getDetailedStateOf(wifiInfo.getSupplicantState());
                            if (state == DetailedState.AUTHENTICATING
                                    || state == DetailedState.OBTAINING_IPADDR
                                    || state == DetailedState.CONNECTING) {
                                mCurrentState = KWIFI_STATE_CONNECTING;
                            }

                        }
                    }
                    break;
                default:
                    break;
            }

            // A change in the network id alone also notifies listeners. For example, moving from
            // network 3 to network 5 reports CONNECTED again.
            if (preState != mCurrentState || preNetworkId != mCurrentNetworkId) {
                onStateChange(mCurrentState);
                // The save runs only when the foreground app is known and is not this package.
                String foregroundApp = AppUtils.getForegroundApp();
                if (null != foregroundApp && !foregroundApp.equals(mContext.getPackageName())) {
                    WifiStateManager.getInstance().asynSaveWifiState("KWifiReceiver.broadWifiInfo");
                }
            }
        }

        // NoSuchMethodError is caught separately because it is an Error, not an Exception.
        // Listeners are called only when the state differs from the last one recorded.
        private void broadMobileInfo() {
            if (null != mNetworkMgr) {
                NetworkInfo netInfo = null;
                try {
                    netInfo = mNetworkMgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);

                } catch (Exception e) {
                    e.printStackTrace();
                } catch (NoSuchMethodError e) {
                    e.printStackTrace();
                }
                if (null != netInfo) {
                    NetworkInfo.State nState = netInfo.getState();
                    if (nState != mCureentMobileState) {
                        mCureentMobileState = nState;
                        onMobileStateChange(nState);
                    }
                }
            }
        }
    };

}
