package com.cmcm.orion.adsdk;

import android.graphics.Bitmap;

/** Stands in for the ad SDK's image load callback (not in the tree). */
public interface ImageCallback {
    void onImageLoaded(Bitmap bitmap);

    void onImageLoadFailed(Exception error);
}
