package com.cmcm.orion.picks.internal;

/**
 * Stands in for the ad SDK's event tracker (not in the tree). The screens name an event and then
 * call track() without it, so the tracker only counts the calls.
 */
public class AdEventTracker {

    public enum TrackingEvent {
        CLICK, COMPLETE, FIRST_QUARTILE, MIDPOINT, MUTE, REPLAY, START, THIRD_QUARTILE, UNMUTE
    }

    public static int trackCount;

    public static void track() {
        trackCount++;
    }
}
