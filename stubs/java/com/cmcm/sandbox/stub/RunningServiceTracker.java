package com.cmcm.sandbox.stub;

/**
 * Stand-in for the sandbox engine's tracker of the cloned apps' services running in this process:
 * here, the services ServiceBridge holds bound.
 */
public class RunningServiceTracker {

    private static RunningServiceTracker instance;

    public static synchronized RunningServiceTracker getInstance() {
        if (instance == null) {
            instance = new RunningServiceTracker();
        }
        return instance;
    }

    public boolean hasRunningService() {
        ServiceBridge bridge = ServiceBridge.getInstance();
        synchronized (bridge) {
            for (ServiceBridge.Connection connection : bridge.connections.values()) {
                if (connection.binder != null) {
                    return true;
                }
            }
        }
        return false;
    }
}
