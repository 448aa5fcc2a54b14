/*
 * Listens for connectivity-change broadcasts and, each time one arrives while a network is
 * available, hands the listener this trigger's name and its task action list. startListener and
 * stopListener pair up on mReceiver, which is non-null only while the receiver is registered.
 */
package com.cmcm.multiaccount.upgrade.cloud;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

import com.cmcm.multiaccount.upgrade.util.NetWorkConnectUtil;

/**
 * Fires when a network connects, so the registered tasks whose alarm came while offline run then.
 */
public class NetConnectionTimingTrigger extends BaseTimingTrigger {
    private BroadcastReceiver mReceiver;

    public NetConnectionTimingTrigger(Context context, String name) {
        super(context, name);
    }

    @Override
    protected void startListener() {
        // A second start would register a second receiver and fire the listener twice per change.
        if (mReceiver != null) {
            return;
        }
        mReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Connectivity broadcasts also come on disconnect; the availability check drops
                // those.
                if (mOnTimingTriggerListener != null && NetWorkConnectUtil.isNetworkAvailable(context)) {
                    mOnTimingTriggerListener.onTrigger(getName(), mTaskActionList);
                }
            }
        };
        mContext.registerReceiver(mReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    @Override
    protected void stopListener() {
        if (mReceiver != null) {
            mContext.unregisterReceiver(mReceiver);
            // Cleared so a later startListener registers again.
            mReceiver = null;
        }
    }

    @Override
    protected String getSaveMarkPrefix() {
        return getName() + "_";
    }

    @Override
    protected String getSaveMarkPostfix() {
        return "_need_execute";
    }
}
