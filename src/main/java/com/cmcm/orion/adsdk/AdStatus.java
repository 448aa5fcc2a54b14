/*
 * Maps each ad status to a fixed integer code held in mValue.
 */
package com.cmcm.orion.adsdk;

public enum AdStatus {
    NORMAL(0),
    ABANDON(1);

    public int mValue;

    AdStatus(int v) {
        mValue = v;
    }
}
