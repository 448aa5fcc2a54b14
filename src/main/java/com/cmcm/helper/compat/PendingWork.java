package com.cmcm.helper.compat;

import com.cmcm.sandbox.reflect.MethodUtils;

public class PendingWork {

    /**
     * Waits for the queued shared-preference writes (QueuedWork), as the system does after a
     * service command.
     */
    public static void flush() throws Exception {
        MethodUtils.invokeMethod(Class.forName("android.app.QueuedWork"), "waitToFinish");
    }
}
