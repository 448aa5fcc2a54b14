package com.cmcm.sandbox.hook.binder;

import android.content.Context;

import com.cmcm.helper.ProxyHelper;
import com.cmcm.sandbox.hook.BaseHook;
import com.cmcm.sandbox.reflect.ClassHelper;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.util.List;

/**
 * Hooks a system service: its cached binder is replaced by a proxy (ServiceBinderProxyHandler)
 * whose queryLocalInterface answers with a proxy of the service interface, whose calls go through
 * this hook's handle before they reach the real service.
 */
public abstract class BinderHook extends BaseHook implements InvocationHandler {

    private Object serviceInterface;

    public BinderHook(Context hostContext) {
        super(hostContext);
        setEnabled(true);
    }

    /**
     * The real service interface over the binder that ServiceBinderRegistry holds for the service.
     */
    public abstract Object createHookedInterface() throws Exception;

    public abstract String getServiceName();

    @Override
    public void installHook(ClassLoader classLoader) throws Throwable {
        new ServiceBinderProxyHandler(hostContext, getServiceName()).installHook(classLoader);
        serviceInterface = createHookedInterface();
        if (serviceInterface == null) {
            return;
        }
        List<Class<?>> interfaces = ClassHelper.getAllInterfaces(serviceInterface.getClass());
        Object proxy = ProxyHelper.createProxy(serviceInterface.getClass().getClassLoader(), interfaces.toArray(new Class[interfaces.size()]), this);
        ServiceBinderRegistry.putServiceObject(getServiceName(), proxy);
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        return dispatch(serviceInterface, method, args);
    }
}
