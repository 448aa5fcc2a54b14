package com.cmcm.helper.compat;

import android.os.IBinder;

import com.cmcm.sandbox.reflect.MethodUtils;

public class ISubCompat {

    /**
     * The telephony subscription interface (ISub) over the binder, through its Stub.asInterface.
     */
    public static Object wrapBinder(IBinder binder) throws Exception {
        return MethodUtils.invokeMethod(Class.forName("com.android.internal.telephony.ISub$Stub"), "asInterface", new Object[] { binder });
    }
}
