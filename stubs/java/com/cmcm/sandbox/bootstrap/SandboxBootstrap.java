package com.cmcm.sandbox.bootstrap;

import android.content.Context;

import com.cmcm.helper.compat.ActivityThreadAccess;
import com.cmcm.sandbox.hook.binder.TelephonyIStubBinderHook;
import com.cmcm.sandbox.pm.PluginManager;
import com.cmcm.sandbox.reflect.MethodUtils;

/**
 * Stand-in for the sandbox engine's start-up: it connects the plugin manager to its service and
 * installs the engine's binder hook on the telephony subscription service ("isub").
 */
public class SandboxBootstrap {

    public static void start() {
        PluginManager.getInstance().prepare();
        try {
            Context app = (Context) MethodUtils.invokeMethod(ActivityThreadAccess.currentActivityThread(), "getApplication");
            new TelephonyIStubBinderHook(app).installHook(null);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }
}
