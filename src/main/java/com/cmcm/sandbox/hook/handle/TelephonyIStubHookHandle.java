package com.cmcm.sandbox.hook.handle;

import android.content.Context;

import com.cmcm.sandbox.hook.BaseHookHandle;

/**
 * The handle of the telephony subscription service hook. It registers no handler: every ISub call
 * goes to the real service unchanged.
 */
public class TelephonyIStubHookHandle extends BaseHookHandle {

    public TelephonyIStubHookHandle(Context hostContext) {
        super(hostContext);
    }

    @Override
    protected void registerHandlers() {
    }
}
