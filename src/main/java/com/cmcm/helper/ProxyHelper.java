package com.cmcm.helper;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

public class ProxyHelper {

    public static Object createProxy(ClassLoader loader, Class[] interfaces, InvocationHandler handler) {
        return Proxy.newProxyInstance(loader, interfaces, handler);
    }

    /**
     * True when the throwable can leave the proxied method as it is: an unchecked one, or one the
     * method declares. Anything else would reach the caller as UndeclaredThrowableException.
     */
    public static boolean shouldRethrow(Method method, Throwable t) {
        if (t instanceof RuntimeException || t instanceof Error) {
            return true;
        }
        for (Class<?> type : method.getExceptionTypes()) {
            if (type.isInstance(t)) {
                return true;
            }
        }
        return false;
    }
}
