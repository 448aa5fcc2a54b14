package com.cmcm.helper.compat;

import android.os.IBinder;

import com.cmcm.sandbox.reflect.MethodUtils;

public class ServiceManagerCompat {

    public static Class getServiceManagerClass() throws ClassNotFoundException {
        return Class.forName("android.os.ServiceManager");
    }

    /**
     * The system service's binder as ServiceManager gives it; null when there is no such service.
     */
    public static IBinder getService(String name) throws Exception {
        return (IBinder) MethodUtils.invokeMethod(getServiceManagerClass(), "getService", name);
    }
}
