/*
 * Hooks onResult on an account authenticator response. When the result Bundle carries an "intent"
 * that resolves to an activity whose package is installed in the sandbox, that intent is replaced
 * by one encoded for the sandbox's matching activity record. Default interception continues
 * afterward.
 */
package com.cmcm.sandbox.hook.handle;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.text.TextUtils;

import com.cmcm.helper.SandboxHelper;
import com.cmcm.sandbox.hook.BaseHookHandle;
import com.cmcm.sandbox.hook.HookedMethodHandler;
import com.cmcm.sandbox.pm.PluginManager;

import java.lang.reflect.Method;

public class IAccountAuthenticatorResponseHookHandle extends BaseHookHandle {

    public IAccountAuthenticatorResponseHookHandle(Context context) {
        super(context);
    }

    @Override
    protected void registerHandlers() {
        handlers.put("onResult", new OnResultMethodHandler(hostContext));
    }

    private class OnResultMethodHandler extends HookedMethodHandler {

        public OnResultMethodHandler(Context hostContext) {
            super(hostContext);
        }

        @Override
        protected Object interceptCall(Object receiver, Method method, Object[] args) throws Throwable {
            final int index = 0;
            // Only a Bundle in the first argument is examined; any other call passes through
            // unchanged.
            if (args.length > index && args[index] instanceof Bundle) {
                Bundle result = (Bundle) args[index];
                Intent intent = (Intent) result.getParcelable("intent");
                if (intent != null) {
                    Intent newIntent = null;
                    // Resolved with the host's package manager and flags 0; no match leaves the
                    // intent untouched.
                    ResolveInfo resolveInfo = hostContext.getPackageManager().resolveActivity(intent,  0 );
                    ActivityInfo activityInfo = null;
                    if (resolveInfo != null) {
                        activityInfo = resolveInfo.activityInfo;
                    }

                    if (activityInfo != null && SandboxHelper.isInstalledInSandbox(activityInfo.packageName)) {
                        // With no matching record, componentName stays null and the Bundle is not
                        // modified.
                        PluginManager.ActivityRecord info = PluginManager.getInstance().findActivity(intent);
                        ComponentName componentName = null != info ? new ComponentName(info.activityInfo.packageName, info.activityInfo.name) : null;
                        if (componentName != null) {
                            newIntent = SandboxHelper.encodeTargetIntent(intent, componentName);
                            int oldFlags = intent.getFlags();
                            // The flag is read from the record's intent, not from the caller's
                            // intent.
                            boolean ableReuse = info.intent.getBooleanExtra("com.cmcm.sandbox.task_reuse", false);
                            if (ableReuse) {
                                // Keeps the original flags, adds CLEAR_TASK and removes
                                // RESET_TASK_IF_NEEDED; e.g. NEW_TASK|RESET_TASK_IF_NEEDED becomes
                                // NEW_TASK|CLEAR_TASK.
                                int newFlags = (oldFlags | Intent.FLAG_ACTIVITY_CLEAR_TASK) & (~Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                                newIntent.setFlags(newFlags);
                            } else {
                                // setFlags replaces whatever flags encodeTargetIntent left on the
                                // new intent with the caller's original flags.
                                newIntent.setFlags(oldFlags);
                            }
                            // NEW_TASK is added only when the resolved activity's package is the
                            // host's own package.
                            if (TextUtils.equals(hostContext.getPackageName(), activityInfo.packageName)) {
                                newIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            }
                        }
                        if (newIntent != null){
                            // The same Bundle object is modified, so the rewritten intent travels
                            // on in args to the call.
                            result.putParcelable("intent",newIntent);
                        }
                    }
                }
            }
            return super.interceptCall(receiver, method, args);
        }
    }

}
