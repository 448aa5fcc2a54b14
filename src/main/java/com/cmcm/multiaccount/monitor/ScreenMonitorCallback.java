package com.cmcm.multiaccount.monitor;

/**
 * Turns ScreenMonitor events into typed calls: 1 is screen on, 2 is screen off and 3 is unlock
 * (user present). Other codes are ignored.
 */
abstract public class ScreenMonitorCallback implements Callback {

    @Override
    public void onEvent(int event, Object data) {
        switch (event) {
            case 1: // screen on
                onScreenOn();
                break;
            case 2: // screen off
                onScreenOff();
                break;
            case 3: // user present
                onUnlock();
                break;
            default:
                break;
        }
    }

    public abstract void onScreenOn();

    public abstract void onScreenOff();

    public abstract void onUnlock();
}
