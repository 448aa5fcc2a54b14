package com.cmcm.ad.base;

/** Stands in for the ad SDK's native ad base class (not in the tree): its main image. */
public abstract class NativeAd {
    public abstract String getImageUrl();
}
