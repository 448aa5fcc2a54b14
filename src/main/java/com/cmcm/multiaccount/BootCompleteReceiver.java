/*
 * Starts SecondaryAccountService for every broadcast it receives, without checking the action, and
 * catches any failure to start it so the receiver logs an error rather than throwing.
 */
package com.cmcm.multiaccount;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.cmcm.multiaccount.service.SecondaryAccountService;

public class BootCompleteReceiver extends BroadcastReceiver {
    /**
     * Never changed in this class; it only gates the debug log line.
     */
    private static boolean logEnabled = true;

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            if (logEnabled) {
                Log.d("BootCompleteReceiver", "Received boot complete");
            }
            Intent showIntent = new Intent(context, SecondaryAccountService.class);
            context.startService(showIntent);
        } catch (Exception e) {
            Log.e("BootCompleteReceiver", "Failed to start service");
        }
    }
}
