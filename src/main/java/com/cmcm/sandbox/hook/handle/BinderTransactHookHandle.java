/*
 * Base class for tables that map binder transaction codes to BinderTransactMethodHandler
 * instances; subclasses fill methodHandlers in registerHandlers.
 */
package com.cmcm.sandbox.hook.handle;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public abstract class BinderTransactHookHandle {

    protected Context hostContext;

    protected Map<Integer, BinderTransactMethodHandler> methodHandlers = new HashMap<Integer, BinderTransactMethodHandler>(5);


    public BinderTransactHookHandle(Context hostContext) {
        this.hostContext = hostContext;
        // registerHandlers runs inside this constructor, before any subclass field initializers
        // run; hostContext is assigned first because handlers are built with it.
        registerHandlers();
    }

    public BinderTransactMethodHandler getMethodHandler(int methodCode) {
        // An unregistered code returns null.
        return methodHandlers.get(methodCode);
    }

    protected abstract void registerHandlers();

}
