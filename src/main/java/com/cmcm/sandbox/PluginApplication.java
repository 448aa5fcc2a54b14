/*
 * Application subclass that hands its base context to the SandboxManager singleton before the
 * framework attaches it. On creation it initializes that manager and starts the sandbox bootstrap.
 */
package com.cmcm.sandbox;

import android.app.Application;
import android.content.Context;

import com.cmcm.sandbox.bootstrap.SandboxBootstrap;

public class PluginApplication extends Application {
	private static final String TAG = PluginApplication.class.getSimpleName();

	@Override
	public void onCreate() {
		super.onCreate();
		SandboxManager.getInstance().init(getBaseContext());
		SandboxBootstrap.start();
	}

	@Override
	protected void attachBaseContext(Context base) {
		SandboxManager.getInstance().attachBaseContext(base);
		super.attachBaseContext(base);
	}

}
