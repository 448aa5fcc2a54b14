package com.cmcm.sandbox.bootstrap;

import com.cmcm.sandbox.pm.PluginManager;

/**
 * Stand-in for the sandbox engine's start-up: it connects the plugin manager to its service.
 */
public class SandboxBootstrap {

    public static void start() {
        PluginManager.getInstance().prepare();
    }
}
