/*
 * Decodes AppMonitor's events into three methods: event 2 unpacks {current, previous} for
 * onPackageEnter, event 3 unpacks {previous, current} for onPackageLeave, and event 1 passes the
 * single package String to onPackageCurrent.
 */
package com.cmcm.multiaccount.monitor;

abstract public class PackageCallback implements Callback {

    @Override
    public void onEvent(int event, Object data) {
        switch (event) {
            case 2: // enter
                String[] packageNames = (String[]) data;
                // previous is an empty string for the first report after priming and equals
                // current when only the clone state changed.
                onPackageEnter(packageNames[0], packageNames[1]);
                break;
            case 3: // leave
                packageNames = (String[]) data;
                onPackageLeave(packageNames[0], packageNames[1]);
                break;
            case 1: // current
                String packageName = (String) data;
                onPackageCurrent(packageName);
            default:
                break;
        }
    }

    public abstract void onPackageEnter(String currentPackage, String prevPackage);

    public abstract void onPackageLeave(String prevPackage, String currentPACkage);

    public abstract void onPackageCurrent(String packageName);
}
