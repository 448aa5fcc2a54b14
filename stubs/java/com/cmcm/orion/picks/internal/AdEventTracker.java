package com.cmcm.orion.picks.internal;

import java.util.ArrayList;
import java.util.List;

/**
 * Stands in for the ad SDK's event tracker (not in the tree). The screens hand it the event they
 * name, and it keeps the events in the order they came.
 */
public class AdEventTracker {

    public enum TrackingEvent {
        CLICK, COMPLETE, FIRST_QUARTILE, MIDPOINT, MUTE, REPLAY, START, THIRD_QUARTILE, UNMUTE
    }

    public static final List<TrackingEvent> tracked = new ArrayList<TrackingEvent>();

    public static synchronized void track(TrackingEvent event) {
        tracked.add(event);
    }
}
