package com.cmcm.orion.picks.impl;

import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;

/**
 * Stands in for the ad SDK's animated GIF drawable (not in the tree). Only its image loader makes
 * one, and the loader stand-in (AdReporter.getBitmapLoader()) decodes no GIF.
 */
public abstract class AnimatedGifDrawable extends Drawable implements Animatable {
}
