/*
 * Intercepts transaction codes 1 and 3 on an account authenticator binder. Each handler reads the
 * arguments from the parcel in wire order and wraps the response binder in a ProxyHook. It then
 * calls addAccount or getAuthToken on the receiver reflectively, passing the proxied response.
 */
package com.cmcm.sandbox.hook.handle;

import android.accounts.Account;
import android.content.Context;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;

import com.cmcm.helper.compat.IAccountAuthenticatorResponseCompat;
import com.cmcm.sandbox.hook.proxy.ProxyHook;
import com.cmcm.sandbox.reflect.MethodUtils;

public class IAccountAuthenticatorHookHandle extends BinderTransactHookHandle {


    public IAccountAuthenticatorHookHandle(Context hostContext) {
        super(hostContext);
    }

    @Override
    protected void registerHandlers() {
        // Code 1 routes to addAccount and code 3 to getAuthToken; other codes have no handler.
        methodHandlers.put(1, new AddAccountTransactHandler(hostContext));
        methodHandlers.put(3, new AuthTokenTransactHandler(hostContext));
    }

    private class AddAccountTransactHandler extends BinderTransactMethodHandler {

        public AddAccountTransactHandler(Context hostContext) {
            super(hostContext);
        }

        @Override
        public boolean handleTransact(final Object receiver, Parcel data, Parcel reply, int flags) throws Throwable {
            // Checks the interface token and moves past it; this must come first because every
            // later read depends on position.
            data.enforceInterface("android.accounts.IAccountAuthenticator");

            Object authenticatorResponse = null ;
            try {
                IBinder response = data.readStrongBinder();
                // If reading or wrapping fails, the response stays null and the ProxyHook below is
                // built around null.
                Object obj = IAccountAuthenticatorResponseCompat.wrapBinder(response);
                authenticatorResponse = obj;
            } catch (Throwable e) {
                e.printStackTrace();
            }

            // If installing fails or getProxy returns null, the unproxied response is passed on.
            ProxyHook proxyHook = new ProxyHook(hostContext, authenticatorResponse);
            try {
                proxyHook.installHook(null);
                Object proxy = proxyHook.getProxy();
                if (proxy != null) {
                    authenticatorResponse = proxy;
                }
            }catch (Throwable t){
                t.printStackTrace();
            }

            // Read order must match the sender: response binder, account type, token type, feature
            // array, then a presence int followed by the Bundle.
            String accountType = data.readString();
            String authTokenType = data.readString();
            String[] requiredFeatures = data.createStringArray();
            Bundle options = null;

            // A non-zero int means a Bundle follows; zero leaves options null.
            if (data.readInt() != 0) {
                options = (Bundle) Bundle.CREATOR.createFromParcel(data);
            }

            MethodUtils.invokeMethod(receiver, "addAccount", authenticatorResponse, accountType, authTokenType, requiredFeatures, options);

            // Returning true stops the base class from also calling the receiver's onTransact;
            // nothing is written to reply here.
            return true;
        }
    }


    private class AuthTokenTransactHandler extends BinderTransactMethodHandler {

        public AuthTokenTransactHandler(Context hostContext) {
            super(hostContext);
        }

        @Override
        public boolean handleTransact(Object receiver, Parcel data, Parcel reply, int flags) throws Throwable {
            data.enforceInterface("android.accounts.IAccountAuthenticator");
            Object authenticatorResponse = null;
            try {
                IBinder response = data.readStrongBinder();
                authenticatorResponse = IAccountAuthenticatorResponseCompat.wrapBinder(response);
            } catch (Throwable e) {
                e.printStackTrace();
            }
            ProxyHook proxyHook = new ProxyHook(hostContext, authenticatorResponse);
            try {
                proxyHook.installHook(null);
                Object proxy = proxyHook.getProxy();
                if (proxy != null) {
                    authenticatorResponse = proxy;
                }
            }catch (Throwable t){
                t.printStackTrace();
            }

            // The Account is preceded by the same non-zero presence int.
            Account account = null;
            if (data.readInt() != 0) {
                account = (Account) Account.CREATOR.createFromParcel(data);
            }

            String authTokenType = data.readString();
            Bundle options = null;
            if (data.readInt() != 0) {
                options = (Bundle) Bundle.CREATOR.createFromParcel(data);
            }
            MethodUtils.invokeMethod(receiver, "getAuthToken", authenticatorResponse, account, authTokenType, options);

            // Handled entirely here, so the receiver's onTransact is not called.
            return true;
        }
    }


}
