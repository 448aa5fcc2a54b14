/*
 * Process-wide static maps keyed by service name hold the real binders, the proxy binders and
 * substitute interface objects. Entries are never removed, and putting the same name again
 * replaces the earlier value.
 */
package com.cmcm.sandbox.hook.binder;

import android.os.IBinder;

import java.util.HashMap;
import java.util.Map;

public class ServiceBinderRegistry {

    private static Map<String, IBinder> serviceBinders = new HashMap<String, IBinder>(1);
    private static Map<String, IBinder> proxyBinders = new HashMap<String, IBinder>(1);
    /**
     * Objects returned in place of a null queryLocalInterface result by the proxy handler.
     */
    private static Map<String, Object> serviceObjects = new HashMap<String, Object>(1);

    static IBinder getServiceBinder(String serviceName) {
        return serviceBinders.get(serviceName);
    }

    public static void putServiceBinder(String serviceName, IBinder service) {
        serviceBinders.put(serviceName, service);
    }

    static void putProxyBinder(String serviceName, IBinder proxyService) {
        proxyBinders.put(serviceName, proxyService);
    }

    static Object getServiceObject(String servicename) {
        return serviceObjects.get(servicename);
    }

    static void putServiceObject(String servicename, Object obj) {
        serviceObjects.put(servicename, obj);
    }

}
