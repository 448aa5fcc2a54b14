package com.cmcm.sandbox.hook.handle;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;

import com.cmcm.helper.Logger;
import com.cmcm.helper.SandboxHelper;

public class IActivityManagerHookHandle {

    public static final GetIntentSender getIntentSender = new GetIntentSender();

    /**
     * The pending intents of the sandbox's apps are sent to PluginManagerService with their target
     * encoded (SandboxHelper.encodeTargetIntent, the sender type as an EXTRA_TYPE category);
     * handleIntent restores the target and starts it as an activity, broadcast or service.
     */
    public static class GetIntentSender {

        /**
         * An intent without an encoded target is left alone.
         */
        public void handleIntent(Context context, Intent intent) {
            if (intent == null) {
                return;
            }
            int type = SandboxHelper.consumeExtraType(intent);
            Intent target = SandboxHelper.restoreTargetIntent(intent);
            if (target == null) {
                return;
            }
            try {
                if (type == ActivityManager.INTENT_SENDER_ACTIVITY) {
                    target.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(target);
                } else if (type == ActivityManager.INTENT_SENDER_BROADCAST) {
                    context.sendBroadcast(target);
                } else if (type == ActivityManager.INTENT_SENDER_SERVICE) {
                    context.startService(target);
                }
            } catch (Exception e) {
                Logger.logError("IActivityManagerHookHandle", "send intent " + target, e);
            }
        }
    }
}
