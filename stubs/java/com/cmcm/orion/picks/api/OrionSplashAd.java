package com.cmcm.orion.picks.api;

/** Stands in for the ad SDK's splash ad (not in the tree): only its listener is named. */
public class OrionSplashAd {
    public interface SplashListener {
        void onAdClick();

        void onSpreadSignClick();

        void onFinish();

        void onShow();
    }
}
