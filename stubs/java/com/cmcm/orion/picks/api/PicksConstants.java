package com.cmcm.orion.picks.api;

/** Stands in for the ad SDK's constants (not in the tree). */
public class PicksConstants {
    public static final String TAG = "OrionPicks";
}
