package com.cmcm.multiaccount.upgrade.cloud;

/**
 * The cloud feature config. A missing key reads as 0.
 */
public class FeatureConfigBean {
    private int runServiceInForeground;

    public int getRunServiceInForeground() {
        return runServiceInForeground;
    }
}
