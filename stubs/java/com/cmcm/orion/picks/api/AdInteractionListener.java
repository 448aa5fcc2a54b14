package com.cmcm.orion.picks.api;

/** Stands in for the ad SDK's interstitial callback (not in the tree). */
public interface AdInteractionListener {
    void onAdImpression();

    void onAdClicked();

    void onAdDismissed();
}
