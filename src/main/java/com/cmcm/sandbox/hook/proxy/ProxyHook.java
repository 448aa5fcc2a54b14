package com.cmcm.sandbox.hook.proxy;

import android.content.Context;

import com.cmcm.helper.ProxyHelper;
import com.cmcm.sandbox.hook.BaseHook;
import com.cmcm.sandbox.hook.BaseHookHandle;
import com.cmcm.sandbox.hook.handle.IAccountAuthenticatorResponseHookHandle;
import com.cmcm.sandbox.reflect.ClassHelper;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.util.List;

/**
 * Puts a dynamic proxy in front of an account authenticator response, so that its calls pass
 * through IAccountAuthenticatorResponseHookHandle before they reach it.
 */
public class ProxyHook extends BaseHook implements InvocationHandler {

    private final Object target;
    private Object proxy;

    public ProxyHook(Context hostContext, Object target) {
        super(hostContext);
        this.target = target;
        setEnabled(true);
    }

    /**
     * Makes no proxy for a null target; getProxy then stays null.
     */
    @Override
    public void installHook(ClassLoader classLoader) throws Throwable {
        if (target == null) {
            return;
        }
        List<Class<?>> interfaces = ClassHelper.getAllInterfaces(target.getClass());
        proxy = ProxyHelper.createProxy(target.getClass().getClassLoader(), interfaces.toArray(new Class[interfaces.size()]), this);
    }

    public Object getProxy() {
        return proxy;
    }

    @Override
    protected BaseHookHandle createHookHandle() {
        return new IAccountAuthenticatorResponseHookHandle(hostContext);
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        return dispatch(target, method, args);
    }
}
