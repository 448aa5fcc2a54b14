package com.cmcm.orion.picks.impl;

import android.content.Context;
import android.content.Intent;

/**
 * Stands in for the ad SDK's notification handler (not in the tree): a tap on one of the SDK's
 * notifications opens NotiActivity, which hands its intent here, and the handler passes the
 * intent's action and extras on as a broadcast to the SDK's receivers.
 */
public class NotiHandler {
    public static void handleIntent(Context context, Intent intent) {
        if (intent != null && intent.getAction() != null) {
            context.sendBroadcast(new Intent(intent).setComponent(null));
        }
    }
}
