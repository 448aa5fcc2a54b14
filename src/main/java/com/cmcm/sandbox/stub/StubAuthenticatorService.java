/*
 * Binds each caller to a new StubAuthenticator. It returns the binder from BinderProxyHook when
 * install succeeds and yields one. Otherwise it returns the authenticator's own binder, and any
 * throwable from the hook is printed.
 */
package com.cmcm.sandbox.stub;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.cmcm.helper.Logger;
import com.cmcm.sandbox.hook.proxy.BinderProxyHook;

public class StubAuthenticatorService extends Service {

	private String tag = StubAuthenticatorService.class.getSimpleName();
	
	@Override
	public IBinder onBind(Intent intent) {
		Logger.log(tag, "on binder: " + intent);
		StubAuthenticator authenticator = new StubAuthenticator(this);
		IBinder raw = authenticator.getIBinder();
		IBinder wrapper = raw;
		BinderProxyHook proxy = new BinderProxyHook(getApplication(), raw);
		try {
			proxy.install(null);
			IBinder proxyBinder = proxy.getProxyBinder();
			if (proxyBinder != null) {
				wrapper = proxyBinder;
			}
		} catch (Throwable e) {
			e.printStackTrace();
		}
		
		return wrapper;
	}
	
}
