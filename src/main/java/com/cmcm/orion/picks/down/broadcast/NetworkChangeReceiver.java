/*
 * Records the current network type on the shared download manager for each broadcast, and relays
 * connectivity changes under the download module's own network-change action.
 */
package com.cmcm.orion.picks.down.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Build;

import com.cmcm.orion.picks.down.control.DownloadController;
import com.cmcm.orion.picks.down.logic.action.DownloadActions;
import com.cmcm.support.NetworkUtils;

public class NetworkChangeReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        int currentNetwork = NetworkUtils.getNetworkType(context);
        // Done before the action check, so any broadcast reaching this receiver refreshes the
        // stored type.
        DownloadController.getInstance().getDownloadManager().setNetworkType(currentNetwork);
        if (ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
                Intent networkChange = new Intent();
                networkChange.setAction(DownloadActions.ACTION_NETWORK_CHANGE);
                // FLAG_INCLUDE_STOPPED_PACKAGES exists from API level 12 and lets the relayed
                // broadcast reach receivers in stopped packages.
                if (Build.VERSION.SDK_INT >= 12) {
                    networkChange.setFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
                }
                context.sendBroadcast(networkChange);
        }
    }
}
