package com.cmcm.sandbox.hook;

import android.content.Context;

import java.lang.reflect.Method;

/**
 * Handles one hooked method: interceptCall makes (or replaces) the call, postProcess may change its
 * result. By default the call goes to the receiver unchanged.
 */
public class HookedMethodHandler {

    protected final Context hostContext;

    public HookedMethodHandler(Context hostContext) {
        this.hostContext = hostContext;
    }

    public Object invokeHook(Object receiver, Method method, Object[] args) throws Throwable {
        Object result = interceptCall(receiver, method, args);
        return postProcess(receiver, method, args, result);
    }

    /**
     * Throws what the method throws as InvocationTargetException.
     */
    protected Object interceptCall(Object receiver, Method method, Object[] args) throws Throwable {
        return method.invoke(receiver, args);
    }

    protected Object postProcess(Object receiver, Method method, Object[] args, Object invokeResult) throws Throwable {
        return invokeResult;
    }
}
