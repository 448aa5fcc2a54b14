/*
 * Hands out one shared monitor per type code: 1 gives AppMonitor, 2 AccountMonitor, 3
 * ScreenMonitor, each created on first request and cached in a static map; any other code returns
 * null. Since the instances are shared, targets and callbacks added by one caller are seen by all.
 */
package com.cmcm.multiaccount.monitor;

import java.util.HashMap;

public class MonitorFactory {
    private static HashMap<Integer, Monitor> monitors = new HashMap<>();

    public static Monitor getMonitor(int type) {
        switch (type) {
            case 1: // app
                if (monitors.get(type) == null) {
                    // Creating AppMonitor queries the foreground package at once, so the first
                    // request for type 1 does that work.
                    AppMonitor monitor = new AppMonitor();
                    monitors.put(type, monitor);
                }
                return monitors.get(type);
            case 2: // account
                if (monitors.get(type) == null) {
                    AccountMonitor monitor = new AccountMonitor();
                    monitors.put(type, monitor);
                }
                return monitors.get(type);
            case 3: // screen
                if (monitors.get(type) == null) {
                    ScreenMonitor monitor = new ScreenMonitor();
                    monitors.put(type, monitor);
                }
                return monitors.get(type);
            default:
                break;
        }
        return null;
    }
}
