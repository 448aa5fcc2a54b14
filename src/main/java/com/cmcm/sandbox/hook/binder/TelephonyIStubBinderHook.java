/*
 * Hooks the "isub" service. It builds its interface by wrapping the real binder recorded in
 * ServiceBinderRegistry under "isub", and its handlers come from TelephonyIStubHookHandle.
 */
package com.cmcm.sandbox.hook.binder;

import android.content.Context;
import android.os.IBinder;

import com.cmcm.helper.compat.ISubCompat;
import com.cmcm.sandbox.hook.BaseHookHandle;
import com.cmcm.sandbox.hook.handle.TelephonyIStubHookHandle;

public class TelephonyIStubBinderHook extends BinderHook {

    public TelephonyIStubBinderHook(Context hostContext) {
        super(hostContext);
    }

    @Override
    public Object createHookedInterface() throws Exception {
        // The registry holds this binder only after a ServiceBinderProxyHandler for "isub" has
        // been installed; before that, null is passed to wrapBinder.
        IBinder iBinder = ServiceBinderRegistry.getServiceBinder("isub");
        return ISubCompat.wrapBinder(iBinder);
    }

    @Override
    public String getServiceName() {
        // Must match the key read in createHookedInterface.
        return "isub";
    }

    @Override
    protected BaseHookHandle createHookHandle() {
        return new TelephonyIStubHookHandle(hostContext);
    }
}
