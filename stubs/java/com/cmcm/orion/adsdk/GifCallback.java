package com.cmcm.orion.adsdk;

import com.cmcm.orion.picks.impl.AnimatedGifDrawable;

/** Stands in for the ad SDK's GIF load callback (not in the tree). */
public interface GifCallback {
    void onGifLoaded(AnimatedGifDrawable drawable);

    void onGifLoadFailed(Exception error);
}
