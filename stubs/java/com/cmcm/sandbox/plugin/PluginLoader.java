package com.cmcm.sandbox.plugin;

import android.content.Context;
import android.content.pm.ServiceInfo;

/**
 * Stand-in for the sandbox engine's loader of a cloned app's code into this process (with its
 * native redirections). A clone here is the installed package: ActivityThread loads its classes
 * from the installed APK when one of its components is created, so nothing is loaded ahead.
 */
public class PluginLoader {

    public static void load(Context context, ServiceInfo info) {
    }
}
