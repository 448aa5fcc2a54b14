/*
 * Listens for package install and removal broadcasts and takes the package name from the intent's
 * data string. An added package is registered with AppListManager and announced through a
 * CMX_ACTION_PACKAGE_ADDED broadcast, while a removed package is only logged.
 */
package com.cmcm.multiaccount.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.cmcm.multiaccount.application.AppListManager;
import com.cmcm.multiaccount.utils.LogUtils;

public class PackageBroadcastReceiver extends BroadcastReceiver {
	private static final String logTag = LogUtils.buildClassTag(PackageBroadcastReceiver.class);

    @Override  
    public void onReceive(Context context, Intent intent) { 
        String action = intent.getAction();
        String pkgName = intent.getDataString();
        if(action == null || pkgName == null)
        {
            return;
        }
        // Drops everything up to the first ':', so "package:com.example.app" becomes
        // "com.example.app"; with no ':' the index is -1 and the whole string is kept.
        pkgName = pkgName.substring(pkgName.indexOf(':') + 1,pkgName.length());
        if (action.equals("android.intent.action.PACKAGE_ADDED")) {   
        	LogUtils.debug(logTag, "added package " + pkgName);
            AppListManager.getInstance().addPackageConfig(pkgName);

           // Sent only after addPackageConfig returns, so the broadcast follows the registration.
           Intent i = new Intent("CMX_ACTION_PACKAGE_ADDED");
           context.sendBroadcast(i);
        }  
        else if (action.equals("android.intent.action.PACKAGE_REMOVED")) { 
        	LogUtils.debug(logTag, "removed package " + pkgName);
        }  
    }

}
