package com.cmcm.sandbox.hook;

import android.content.Context;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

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

    /**
     * A caught call on the hooked object: its handler takes it while the hook is enabled, else the
     * target answers it.
     */
    protected Object dispatch(Object target, Method method, Object[] args) throws Throwable {
        try {
            HookedMethodHandler handler = isEnabled() ? hookHandle.getHandler(method) : null;
            if (handler != null) {
                return handler.invokeHook(target, method, args);
            }
            return method.invoke(target, args);
        } catch (InvocationTargetException e) {
            throw e.getTargetException();
        }
    }

    protected abstract void installHook(ClassLoader classLoader) throws Throwable;

    protected abstract BaseHookHandle createHookHandle();
}
