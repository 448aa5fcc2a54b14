/*
 * Robolectric test of a ProxyHook wrapped around an account authenticator response. Both packages
 * are installed on the host, but only one is then put into the plugin manager. Each package's
 * intent is sent through the hook's proxy inside a result bundle, and the test checks what reaches
 * the wrapped Response.
 */
package com.cmcm.sandbox.hook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.accounts.IAccountAuthenticatorResponse;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;

import com.cmcm.helper.SandboxHelper;
import com.cmcm.multiaccount.AppHost;
import com.cmcm.sandbox.hook.proxy.ProxyHook;
import com.cmcm.sandbox.pm.PluginManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ProxyHookTest {

    /** The account service's side of an authenticator call: keeps the result it is given. */
    public static class Response extends IAccountAuthenticatorResponse.Stub {
        /**
         * Null until onResult runs. Each proxy call in the test overwrites it, so it is read right
         * after each call.
         */
        public Bundle result;

        @Override
        public void onResult(Bundle value) {
            result = value;
        }

        @Override
        public void onRequestContinued() {
        }

        @Override
        public void onError(int errorCode, String errorMessage) {
        }
    }

    @Test
    public void onResultIntentOfACloneIsPointedIntoTheSandbox() throws Throwable {
        Application app = RuntimeEnvironment.getApplication();
        new AppHost().installApp("com.twitter.android", "Twitter").installApp("com.example.other", "Other");
        ComponentName clone = new ComponentName("com.twitter.android", "com.twitter.android.Main");
        ComponentName other = new ComponentName("com.example.other", "com.example.other.Main");
        AppHost.idle();
        // Only this package enters the plugin manager, which makes it the clone; com.example.other
        // stays a plain host app and serves as the control case.
        PluginManager.getInstance().installPackage("com.twitter.android", 0);

        Response response = new Response();
        ProxyHook hook = new ProxyHook(app, response);
        hook.installHook(null);
        // Calls on this proxy pass through the hook before they reach response, so response.result
        // shows what the hook forwarded.
        IAccountAuthenticatorResponse proxy = (IAccountAuthenticatorResponse) hook.getProxy();

        proxy.onResult(resultWithIntent(clone));
        Intent sent = response.result.getParcelable("intent");
        // The clone's intent is expected to arrive wrapped, with restoreTargetIntent giving back
        // the original component.
        assertEquals(clone, SandboxHelper.restoreTargetIntent(sent).getComponent());

        proxy.onResult(resultWithIntent(other));
        sent = response.result.getParcelable("intent");
        // An intent for a package outside the sandbox is expected to pass through unchanged: same
        // component, and no categories added.
        assertEquals(other, sent.getComponent());
        assertNull(sent.getCategories());
    }

    private static Bundle resultWithIntent(ComponentName component) {
        Bundle result = new Bundle();
        result.putParcelable("intent", new Intent().setComponent(component));
        return result;
    }
}
