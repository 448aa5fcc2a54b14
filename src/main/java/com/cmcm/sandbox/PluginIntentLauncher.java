/*
 * Process-wide singleton that starts activities through a stored context and defers them while
 * PluginManager is not ready. A deferred intent is parked while a main-thread Handler polls every
 * 300 ms, then it is started once ready or dropped after 5 s. setContext must come first, since
 * both paths call context.startActivity.
 */
package com.cmcm.sandbox;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.cmcm.sandbox.pm.PluginManager;

public class PluginIntentLauncher {

	private static PluginIntentLauncher instance = new PluginIntentLauncher();
	private Context context;
	private Intent pendingIntent;
	private Handler handler;
	private Runnable launchRunnable;
	private long lastLaunchTime = 0;
	
	public static PluginIntentLauncher getInstance() {
		return instance;
	}
	
	public void setContext(Context context) {
		this.context = context;
	}
	
	/**
	 * Returns false only when the manager is not ready and the intent names a component in a
	 * package other than the context's. A null intent, an implicit intent or an unset context
	 * gives true.
	 */
	public boolean isLocalIntent(Intent intent) {
		if (intent != null && !PluginManager.getInstance().isReady()) {
			ComponentName component = intent.getComponent();
			if (component != null && context != null && !component.getPackageName().equals(context.getPackageName()))
				return false;
		}
		return true;
	}
	
	public boolean startPluginActivity(Intent intent) {
		if (intent == null)
			return false;
		if (PluginManager.getInstance().isReady()) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(intent);
		} 
		else {
			// Only one pending intent is kept: a later call before launch replaces it, restarts
			// the 5 s window and restarts the retry.
			PluginManager.getInstance().prepare();
			ensureHandler();
			pendingIntent = intent;
			lastLaunchTime = System.currentTimeMillis();
			handler.removeCallbacks(launchRunnable);
			handler.postDelayed(launchRunnable, 300);
		}
		return true;
	}
	
	// Retries every 300 ms until the plugin manager is ready, giving up after 5 s.
	private void launchPendingIntent() {
		if (PluginManager.getInstance().isReady()) {
			pendingIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(pendingIntent);
		}
		else {
			long current = System.currentTimeMillis();
			// The window is measured from the latest startPluginActivity call. A check at 4.8 s
			// reposts, but one at 5.1 s stops, and the parked intent is never started.
			boolean running = (current - lastLaunchTime) < 5000;
			if (running)
				handler.postDelayed(launchRunnable, 300);
		}
		
	}
	
	/**
	 * Created lazily, once, on the main looper, so every retry runs on the main thread.
	 */
	private void ensureHandler() {
		if (handler == null) {
			handler = new Handler(Looper.getMainLooper());
		}
		if (launchRunnable == null) {
			launchRunnable = new Runnable() {
				@Override
				public void run() {
					launchPendingIntent();
				}};
		}
	}
}
