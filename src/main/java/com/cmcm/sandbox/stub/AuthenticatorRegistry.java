/*
 * Builds, caches and hands out plugin account authenticators keyed by auth token type, from one
 * process-wide instance. getAuthenticator maps the type to a fixed component and resolves it
 * through the plugin package manager. It creates the service once through the activity thread's
 * internal handleCreateService, then starts and binds it and wraps the returned binder. Services
 * and wrapped authenticators are cached per type. The private helpers are reached only from
 * getAuthenticator, which is synchronized, so they run under the instance lock.
 */
package com.cmcm.sandbox.stub;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;

import com.cmcm.helper.Logger;
import com.cmcm.helper.compat.ActivityThreadAccess;
import com.cmcm.helper.compat.BinderWrapper;
import com.cmcm.helper.compat.CompatInfoAccess;
import com.cmcm.helper.compat.PendingWork;
import com.cmcm.sandbox.plugin.PluginLoader;
import com.cmcm.sandbox.pm.PluginPackageManager;
import com.cmcm.sandbox.reflect.FieldUtils;
import com.cmcm.sandbox.reflect.MethodUtils;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

public class AuthenticatorRegistry {

	private static AuthenticatorRegistry instance;
	
	/**
	 * Created services keyed by the TokenBinder handed to handleCreateService; this class only
	 * writes to it.
	 */
	private Map<Object, Service> serviceByToken = new HashMap<Object, Service>();
	/**
	 * Created service per auth token type; an entry here makes getAuthenticator skip createService
	 * on later calls.
	 */
	private Map<String, Service> serviceByType = new HashMap<String, Service>();
	/**
	 * Wrapped binder per type, and a hit returns at once. It is filled only when onBind returns
	 * non-null, so after a null bind each call starts and binds again.
	 */
	private Map<String, Object> authenticatorByType = new HashMap<String, Object>();
	/**
	 * The only types getAuthenticator will serve; filled once in the constructor, so any other
	 * type yields null.
	 */
	private Map<String, ComponentName> componentByType = new HashMap<String, ComponentName>();
	
	public static AuthenticatorRegistry getInstance() {
		synchronized (AuthenticatorRegistry.class) {
			if (instance == null) {
				instance = new AuthenticatorRegistry();
			}
		}
		return instance;
	}
	
	private AuthenticatorRegistry() {
		// Three fixed type-to-component pairs; each component becomes the explicit target of the
		// authenticator intent.
		componentByType.put("com.twitter.android.auth.login", new ComponentName("com.twitter.android", "com.twitter.android.platform.TwitterAuthenticationService"));
		componentByType.put("com.facebook.auth.login", new ComponentName("com.facebook.katana", "com.facebook.katana.platform.FacebookAuthenticationService"));
		componentByType.put("com.google", new ComponentName("com.google.android.gms", "com.google.android.gms.auth.GoogleAccountAuthenticatorService"));
	}
	
	/**
	 * Asks the activity thread for the plugin's loaded package and returns its class loader, or
	 * null when there is no current activity thread. From API 11 getPackageInfoNoCheck also takes
	 * a compatibility info, hence the branch.
	 */
	private ClassLoader getPluginClassLoader(final ApplicationInfo pluginApplicationInfo) throws Exception {
		Object activityThread = ActivityThreadAccess.currentActivityThread();
		ClassLoader pluginClassloader = null;
		if (activityThread != null) {
			Object loadedApk = null;
			if (Build.VERSION.SDK_INT >= 11) {
				loadedApk = MethodUtils.invokeMethod(activityThread, "getPackageInfoNoCheck", pluginApplicationInfo, CompatInfoAccess.getDefaultCompatInfo());
			} else {
				loadedApk = MethodUtils.invokeMethod(activityThread, "getPackageInfoNoCheck", pluginApplicationInfo);
			}
			pluginClassloader = (ClassLoader) MethodUtils.invokeMethod(loadedApk, "getClassLoader");
		}
		return pluginClassloader;
	}
	
	// Creates the plugin's authenticator service through ActivityThread.handleCreateService under a private token
	@SuppressWarnings({ "rawtypes", "unchecked" })
	private void createService(Context context, String authTokenType, ServiceInfo info) throws Exception {
		// The plugin is loaded for this service info before the activity thread is asked to create
		// the service.
		PluginLoader.load(context, info);
		Object activityThread = ActivityThreadAccess.currentActivityThread();
		// A fresh token names this service in the activity thread's mServices map, so it can be
		// read back after creation.
		IBinder token = new TokenBinder();

		// CreateServiceData is the activity thread's nested record; it is built through its no-arg
		// constructor and filled with token, info and, from API 11, compatInfo.
		Class cls = Class.forName(ActivityThreadAccess.activityThreadClass().getName() + "$CreateServiceData");
        Constructor constructor = cls.getDeclaredConstructor();
        if (!constructor.isAccessible()) {
            constructor.setAccessible(true);
        }
        Object data = constructor.newInstance();
        FieldUtils.writeField(data, "token", token);
        FieldUtils.writeField(data, "info", info);
        if (Build.VERSION.SDK_INT >= 11) {
            FieldUtils.writeField(data, "compatInfo", CompatInfoAccess.getDefaultCompatInfo());
		}
        
        Method handleCreateService = activityThread.getClass().getDeclaredMethod("handleCreateService", cls);
        if (!handleCreateService.isAccessible()) {
        	handleCreateService.setAccessible(true);
        }
        handleCreateService.invoke(activityThread, data);
        
        // handleCreateService stores the new service in mServices under the token; it is read back
        // and then removed there, leaving the registry's two maps to hold it.
        Object mService = FieldUtils.readField(activityThread, "mServices");
        Service service = (Service) MethodUtils.invokeMethod(mService, "get", token);
        MethodUtils.invokeMethod(mService, "remove", token);
        
        serviceByToken.put(token, service);
        serviceByType.put(authTokenType, service);
	}
	
	/**
	 * Passes the intent to the cached service's onStartCommand, and does nothing if the intent
	 * does not resolve or no service is cached for the type. The extras class loader is set to the
	 * plugin's loader so plugin classes in the extras can be unparceled.
	 */
	private void startService(String authTokenType, Intent intent, int flags, int startId) throws Exception {
		ServiceInfo info = PluginPackageManager.getInstance().resolveServiceInfo(intent, 0);
		if (info == null) {
			return;
		}
		Service service = serviceByType.get(authTokenType);
		if (service == null) {
			return;
		}
		
		ClassLoader loader = getPluginClassLoader(info.applicationInfo);
		intent.setExtrasClassLoader(loader);
		service.onStartCommand(intent, flags, startId);
		PendingWork.flush();
	}
	
	/**
	 * Same lookups as startService, but returns the service's onBind binder, or null when either
	 * lookup fails.
	 */
	private IBinder bindService(String authTokenType, Intent intent) throws Exception {
		ServiceInfo info = PluginPackageManager.getInstance().resolveServiceInfo(intent, 0);
		if (info == null) {
			return null;
		}
		Service service = serviceByType.get(authTokenType);
		if (service == null) {
			return null;
		}
		
		ClassLoader loader = getPluginClassLoader(info.applicationInfo);
		intent.setExtrasClassLoader(loader);
		IBinder binder = service.onBind(intent);
		return binder;
	}
	
	/**
	 * Returns null for a null or unlisted type, when the component does not resolve, or when
	 * onBind returns null. Example: the first call with a listed type creates, starts and binds
	 * the service and caches the wrapper; a second call returns that wrapper from the cache check.
	 */
	public synchronized Object getAuthenticator(Context context, String authTokenType) throws Exception {
		Logger.log("xxx", "get authenticator: " + authTokenType + " mTypes: " + authenticatorByType);
		if (authTokenType == null) {
			return null;
		}
		
		Object authenticator = authenticatorByType.get(authTokenType);
		if (authenticator != null) {
			return authenticator;
		}
		
		ComponentName cn = componentByType.get(authTokenType);
		Logger.log("xxx", "cn: " + cn);
		if (cn == null) {
			return null;
		}
		
		Intent intent = new Intent();
		// The standard authenticator action plus an explicit component, the same shape used to
		// bind authenticator services.
		intent.setAction("android.accounts.AccountAuthenticator");
		intent.setComponent(cn);

        Intent targetIntent = intent;
        if (targetIntent != null) {
        	ServiceInfo info = PluginPackageManager.getInstance().resolveServiceInfo(targetIntent, 0);
        	Logger.log("xxx", "target info: " + info);
	        if (info != null) {
	        	// The service is created once per type; start and bind run again on every miss of
	        	// the authenticator cache.
	        	Service service = serviceByType.get(authTokenType);
	        	if (service == null) {
	        		createService(context, authTokenType, info);
	        	}
	            startService(authTokenType, targetIntent, 0, 0);
	            IBinder binder = bindService(authTokenType, targetIntent);
	            if (binder != null) {
	            	authenticator = BinderWrapper.wrap(binder);
	            	authenticatorByType.put(authTokenType, authenticator);
	            }
	        }
        }

        // Read back from the map, so a failed bind returns null.
        return authenticatorByType.get(authTokenType);
	}
	
}
