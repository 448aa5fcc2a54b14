package com.cmcm.orion.utils;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/** Stands in for the ad SDK's background thread helper (not in the tree). */
public class ThreadUtil {
    private static final Executor EXECUTOR = Executors.newSingleThreadExecutor();

    public static void execute(Runnable task) {
        EXECUTOR.execute(task);
    }
}
