/*
 * Lifecycle every monitor implements: start and stop, callbacks registered per package name, and
 * targets that each implementation interprets and lists through getMonitorTargets.
 */
package com.cmcm.multiaccount.monitor;

import java.util.List;

public interface Monitor {

    void start();

    void stop();

    void registerCallback(String packageName, Callback callback);

    void unregisterCallback(String packageName, Callback callback);

    void addTarget(Object target);

    void removeTarget(Object target);

    List<String> getMonitorTargets();

    boolean isStarted();

}
