package com.cmcm.orion.picks.api;

/** Stands in for the ad SDK's rewarded video callback (not in the tree). */
public interface AdCallback {
    void onError(String error);

    void onShow();

    void onClick();

    void onClose();
}
