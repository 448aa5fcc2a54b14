package com.cmcm.sandbox.hook;

import android.content.Context;

/**
 * A hook on one framework object. Calls the hook catches go to the handlers of its hook handle
 * while it is enabled; it starts disabled.
 */
public abstract class BaseHook {

    protected Context hostContext;
    protected BaseHookHandle hookHandle;
    private boolean enabled = false;

    public BaseHook(Context hostContext) {
        this.hostContext = hostContext;
        hookHandle = createHookHandle();
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }

    protected abstract void installHook(ClassLoader classLoader) throws Throwable;

    protected abstract BaseHookHandle createHookHandle();
}
