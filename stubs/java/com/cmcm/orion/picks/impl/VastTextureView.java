package com.cmcm.orion.picks.impl;

import android.content.Context;
import android.util.AttributeSet;
import android.view.TextureView;

/** Stands in for the ad SDK's video surface (not in the tree). */
public class VastTextureView extends TextureView {
    public VastTextureView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
