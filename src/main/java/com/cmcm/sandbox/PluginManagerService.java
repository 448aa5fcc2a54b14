/*
 * Android service that creates and starts an IPluginManagerImpl in onCreate, returns it as the
 * binder for each bind, and stops it on destroy. Each start command's intent goes to the
 * getIntentSender hook handler.
 */
package com.cmcm.sandbox;

import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.cmcm.sandbox.hook.handle.IActivityManagerHookHandle;
import com.cmcm.sandbox.pm.IPluginManagerImpl;

public class PluginManagerService extends Service {
	private static final String TAG = PluginManagerService.class.getSimpleName();

	private IPluginManagerImpl pluginManager;

	@Override
	public void onCreate() {
		super.onCreate();
		showForegroundNotification();
		pluginManager = new IPluginManagerImpl(this);
		pluginManager.start();
	}

	private void showForegroundNotification() {
		// Failures are only printed, so the plugin manager is still created even if the service
		// cannot go foreground.
		try {
			Notification notification = new Notification();
			notification.flags |= Notification.FLAG_NO_CLEAR;
			notification.flags |= Notification.FLAG_ONGOING_EVENT;
			startForeground(0, notification);
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onDestroy() {
		// Catching here lets super.onDestroy run even when stopping fails.
		try {
			pluginManager.stop();
		} catch (Exception e) {
			e.printStackTrace();
		}
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return pluginManager;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		IActivityManagerHookHandle.getIntentSender.handleIntent(this, intent);
		return super.onStartCommand(intent, flags, startId);
	}
}
