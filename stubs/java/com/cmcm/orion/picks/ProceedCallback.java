package com.cmcm.orion.picks;

/** Stands in for the ad SDK's confirm callback (not in the tree). */
public interface ProceedCallback {
    void onProceed();

    void onCancel();
}
