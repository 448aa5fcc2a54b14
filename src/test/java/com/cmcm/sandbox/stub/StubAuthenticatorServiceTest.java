package com.cmcm.sandbox.stub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.accounts.IAccountAuthenticator;
import android.accounts.IAccountAuthenticatorResponse;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;

import com.cmcm.sandbox.hook.ProxyHookTest.Response;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Robolectric's AccountManager keeps accounts itself and calls no authenticator, so the stub
 * authenticator is reached by binding its service the way the system's account service does.
 */
@RunWith(RobolectricTestRunner.class)
public class StubAuthenticatorServiceTest {

    @Test
    public void theBoundAuthenticatorAnswersThroughItsHookedBinder() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions("android.permission.ACCOUNT_MANAGER");
        final IBinder[] bound = new IBinder[1];
        Intent intent = new Intent("android.accounts.AccountAuthenticator").setPackage(app.getPackageName());
        app.bindService(intent, new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                bound[0] = service;
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        }, Context.BIND_AUTO_CREATE);
        shadowOf(Looper.getMainLooper()).idle();

        assertNull(bound[0].queryLocalInterface("android.accounts.IAccountAuthenticator"));
        IAccountAuthenticator authenticator = IAccountAuthenticator.Stub.asInterface(bound[0]);

        Response response = new Response();
        authenticator.getAuthTokenLabel(response, "oauth");
        assertEquals("oauth(plugin)", response.result.getString(AccountManager.KEY_AUTH_TOKEN_LABEL));

        // addAccount goes through its transaction handler to the stub, which has no authenticator
        // of an uncloned app to forward to and answers nothing.
        response = new Response();
        authenticator.addAccount(response, "com.cmcm.sandbox.auth", "alice|com.twitter.android.auth.login", null, null);
        assertNull(response.result);
    }
}
