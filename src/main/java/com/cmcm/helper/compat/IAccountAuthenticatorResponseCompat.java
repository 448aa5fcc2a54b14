/*
 * Converts a binder into an IAccountAuthenticatorResponse proxy by calling the hidden
 * Stub.asInterface by reflection; lookup and invocation errors reach the caller.
 */
package com.cmcm.helper.compat;

import android.os.IBinder;

import com.cmcm.sandbox.reflect.MethodUtils;

public class IAccountAuthenticatorResponseCompat {

    public static Object wrapBinder(IBinder binder) throws Exception {
        return MethodUtils.invokeMethod(Class.forName("android.accounts.IAccountAuthenticatorResponse$Stub"), "asInterface", new Object[] { binder });
    }
}
