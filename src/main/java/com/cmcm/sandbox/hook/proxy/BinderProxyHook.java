package com.cmcm.sandbox.hook.proxy;

import android.content.Context;
import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import com.cmcm.sandbox.hook.handle.BinderTransactMethodHandler;
import com.cmcm.sandbox.hook.handle.IAccountAuthenticatorHookHandle;

/**
 * Serves a binder in place of an account authenticator's binder: transactions that
 * IAccountAuthenticatorHookHandle has a handler for go to that handler, all others to the original
 * binder.
 */
public class BinderProxyHook {

    private final Context hostContext;
    private final IBinder rawBinder;
    private IAccountAuthenticatorHookHandle hookHandle;
    private Binder proxyBinder;

    public BinderProxyHook(Context hostContext, IBinder rawBinder) {
        this.hostContext = hostContext;
        this.rawBinder = rawBinder;
    }

    public void install(ClassLoader classLoader) throws Throwable {
        hookHandle = new IAccountAuthenticatorHookHandle(hostContext);
        proxyBinder = new Binder() {
            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
                BinderTransactMethodHandler handler = hookHandle.getMethodHandler(code);
                if (handler != null) {
                    return handler.onTransact(rawBinder, code, data, reply, flags);
                }
                return rawBinder.transact(code, data, reply, flags);
            }
        };
    }

    /**
     * Null until install has run.
     */
    public IBinder getProxyBinder() {
        return proxyBinder;
    }
}
