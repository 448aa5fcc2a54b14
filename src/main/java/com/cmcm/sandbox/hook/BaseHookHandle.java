package com.cmcm.sandbox.hook;

import android.content.Context;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

/**
 * The handlers of one hook, keyed by method name.
 */
public abstract class BaseHookHandle {

    protected Context hostContext;
    protected Map<String, HookedMethodHandler> handlers = new HashMap<String, HookedMethodHandler>();

    public BaseHookHandle(Context hostContext) {
        this.hostContext = hostContext;
        registerHandlers();
    }

    protected abstract void registerHandlers();

    /**
     * Null when no handler is registered under the method's name.
     */
    public HookedMethodHandler getHandler(Method method) {
        return method != null ? handlers.get(method.getName()) : null;
    }
}
