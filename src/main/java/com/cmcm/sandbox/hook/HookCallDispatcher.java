package com.cmcm.sandbox.hook;

import com.cmcm.sandbox.reflect.MethodUtils;

/**
 * The name the splash screen calls methods by; the work is MethodUtils'.
 */
public class HookCallDispatcher {

    public static Object invokeMethod(Object target, String methodName, Object... args) throws Exception {
        return MethodUtils.invokeMethod(target, methodName, args);
    }
}
