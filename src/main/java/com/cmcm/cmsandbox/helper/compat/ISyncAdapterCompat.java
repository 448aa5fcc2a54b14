/*
 * Reflective access to the hidden ISyncAdapter binder interface, turning a raw IBinder into its
 * proxy through Stub.asInterface.
 */
package com.cmcm.cmsandbox.helper.compat;

import android.os.IBinder;

import com.cmcm.sandbox.reflect.MethodUtils;

import java.lang.reflect.InvocationTargetException;

public class ISyncAdapterCompat {
    private static Class sClass;

    public static Class Class() throws ClassNotFoundException {
        // Cached after the first lookup; a ClassNotFoundException leaves the field null so the
        // next call retries.
        if (sClass == null) {
            sClass = Class.forName("android.content.ISyncAdapter");
        }
        return sClass;
    }

    public static Object asInterface(IBinder binder) throws ClassNotFoundException, NoSuchMethodException, IllegalAccessException, InvocationTargetException {
        return MethodUtils.invokeMethod(Class.forName("android.content.ISyncAdapter$Stub"), "asInterface", new Object[] { binder });
    }

}
