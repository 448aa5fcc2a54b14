/*
 * Reaches the hidden android.app.ActivityThread class by name and calls its static
 * currentActivityThread through MethodUtils reflection.
 */
package com.cmcm.helper.compat;

import com.cmcm.sandbox.reflect.MethodUtils;

public class ActivityThreadAccess {

    /**
     * Throws ClassNotFoundException when the class cannot be loaded.
     */
    public static Class activityThreadClass() throws ClassNotFoundException {
        return Class.forName("android.app.ActivityThread");
    }

    /**
     * This process's ActivityThread; null before the process has one.
     */
    public static Object currentActivityThread() throws Exception {
        return MethodUtils.invokeMethod(activityThreadClass(), "currentActivityThread");
    }
}
