package com.cmcm.orion.picks.impl;

import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;

/**
 * Stands in for the ad SDK's animated GIF drawable (not in the tree). Only its image loader makes
 * one, and the host app gives the SDK no loader (AdReporter.getBitmapLoader()).
 */
public abstract class AnimatedGifDrawable extends Drawable implements Animatable {
}
