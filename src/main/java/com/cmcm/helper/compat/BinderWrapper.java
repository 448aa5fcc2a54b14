/*
 * Converts a raw binder into an account authenticator proxy by calling the hidden Stub.asInterface
 * reflectively; failures reach the caller.
 */
package com.cmcm.helper.compat;

import android.os.IBinder;

import com.cmcm.sandbox.reflect.MethodUtils;

public class BinderWrapper {

    /**
     * The account authenticator interface (IAccountAuthenticator) over the binder.
     */
    public static Object wrap(IBinder binder) throws Exception {
        return MethodUtils.invokeMethod(Class.forName("android.accounts.IAccountAuthenticator$Stub"), "asInterface", new Object[] { binder });
    }
}
