/*
 * Static entry points to the native cmxbox library, plus Java-side rules for a shared-uid group of
 * Google packages. init records the plugin package, finds its shared-user group, loads the library
 * and registers the root redirect. The native methods need that load first. Callers from other
 * processes sharing this uid are judged by their first package. In a GMS-group process only
 * packages of the same group are friendly, and getCallingUid maps unfriendly callers to
 * STRANGER_UID.
 */
package com.cmcm.sandbox;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Binder;
import android.os.RemoteException;
import android.text.TextUtils;

import com.cmcm.sandbox.pm.PluginManager;

import java.io.File;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class SandboxJNI {
	private static final String mHijackRootPath = "/cmxbox";
	private static HashMap<String, Set> mSharedUidPackages = new HashMap<String, Set>();
	private static String mPluginPackageName;
	public static void init(final String pluginPackageName) {

		// The group map must be filled before getSharedUserName runs below. Otherwise the lookup
		// finds nothing and the process is not treated as GMS.
		HashSet<String> packages = new HashSet<String>();
		packages.add("com.google.android.gsf");
		packages.add("com.google.android.gsf.login");
		packages.add("com.google.android.gms");
		packages.add("com.google.android.backuptransport");
		mSharedUidPackages.put("com.google.uid.shared", packages);
		
		mPluginPackageName = pluginPackageName;
		mSharedUidName = getSharedUserName(mPluginPackageName);

		System.loadLibrary("cmxbox");
		addRedirectPath(mHijackRootPath, "/");
	}

	public static boolean isInited() {
		return mPluginPackageName != null;
	}

	public static final int STRANGER_UID = 99999;

	public static String getModulePath(Context hostContext) {
		String path = null;
		final ApplicationInfo appInfo = hostContext.getApplicationInfo();
		if (appInfo != null) {
			String libDir = appInfo.nativeLibraryDir;
			if (libDir == null) {
				libDir = new File(appInfo.dataDir, "lib").toString();
			}
			path = new File(libDir, "libcmxbox.so").toString();
		}
		return path;
	}

	/**
	 * The native result only decides whether to add the prefix. An unchanged path is returned as
	 * is, while null or a different path gives mHijackRootPath plus the original, so "/data/x"
	 * becomes "/cmxbox/data/x".
	 */
	public static String redirectAccessGrantedPath(String origin_path) {
		String re_path = redirectPath(origin_path);
    	if (re_path == null) {
    		origin_path = mHijackRootPath + origin_path;
    	} else if (TextUtils.equals(re_path, origin_path)) {
    	} else {
    		origin_path = mHijackRootPath + origin_path;
    	}
    	return origin_path;
	}
	
	/**
	 * These are powers of two, so they combine by OR into compatibleFlags; SNAPCHAT | GMS is 6.
	 */
	public static final int COMPATIBLE_FLAG_HAVE_LIBDEXHELPER_SO = 1;
	public static final int COMPATIBLE_FLAG_SNAPCHAT = 2;
	public static final int COMPATIBLE_FLAG_GMS = 4;
	private static String mSharedUidName;
	public static native boolean start(String path, String disablePlugins,
                                       String enablePlugins, int compatibleFlags, int apiVersion);

	public static native boolean stop();

	public static native boolean startCrashHandler(String libPath);

	public static native boolean addRedirectPath(String path1, String path2);

	public static native String redirectPath(String origin_path);

	public static native String reverseRedirectPath(String origin_path);

	public static native boolean addWhitePath(String origin_path);

	public static native boolean addBlackPath(String origin_path);
	
	public static boolean isGmsProcess() {
		return isGmsSharedUidName(mSharedUidName);
	}
	
	public static boolean isSystemSignatureProcess() {
		return isGmsProcess() || "com.android.vending".equals(mPluginPackageName);
	}
	
	public static String getSharedUserName(String pkgName) {
		
		for (String uid : mSharedUidPackages.keySet()) {
			if (mSharedUidPackages.get(uid).contains(pkgName)) {
				return uid;
			}
		}
		
		return null;
	}

	public static boolean isGmsSharedUidName(String name) {
		return "com.google.uid.shared".equals(name);
	}
	
	public static boolean isFriendlyPackage(String pkgName) {
		if (!isGmsProcess()) {
			return true;
		}
		Set ic = mSharedUidPackages.get(mSharedUidName);
		return ic.contains(pkgName);
	}

	/**
	 * A pid with no known packages, or a failed lookup, counts as friendly. Only the first
	 * returned package is checked.
	 */
	public static boolean isFriendlyProcess(int pid) {
		if (isGmsProcess()) {
			try {
				List<String> pkgs = PluginManager.getInstance().getPackagesForPid(pid);
				if (pkgs == null || pkgs.size() == 0) {
					return true;
				}
				if (isFriendlyPackage(pkgs.get(0))) {
					return true;
				} else {
					return false;
				}
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
		return true;
	}

	/**
	 * Only a call from another process running under this same uid is rewritten. Outside a binder
	 * transaction Binder.getCallingPid returns this process's own pid, so nothing changes.
	 */
	public static int getCallingUid(int originCallingUid) {
		final int curUid = android.os.Process.myUid();
		if (curUid == originCallingUid) {
			final int pid = Binder.getCallingPid();
			if (pid != android.os.Process.myPid()) {
				if (!isFriendlyProcess(pid)) {
					return STRANGER_UID;
				}
			}
		}
		return originCallingUid;
	}
}
