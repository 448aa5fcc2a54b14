/*
 * Walks two feed video screens through playback on Robolectric's main looper, each playing the
 * cached 8000 ms clip. Static ad data is set before each activity is built. The test then advances
 * time, taps controls and checks labels, drawables, tracker state and started activities. The
 * detail screen goes through mute, end, click-through, replay and expansion; the item screen goes
 * through full-screen controls, mute, end, click-through and closing.
 */
package com.cmcm.orion.picks.impl;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.cmcm.multiaccount.R;
import com.cmcm.orion.picks.impl.PlaybackTracker.TrackingEvent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class BrandFeedVideoScreensTest {

    @Before
    public void setUp() {
        // Resets the SDK's shared report, error and event lists so earlier tests leave nothing
        // behind.
        TestAds.init();
    }


    @Test
    public void detailVideoPlaysMutesEndsReplaysAndExpands() throws Exception {
        PlaybackTracker tracker = TestAds.tracker(TestAds.adInfo(0, null));
        // setData is static, so it has to run before buildActivity for the new screen to find the
        // ad.
        BrandFeedDetailVideoActivity.setData(TestAds.adInfo(0, null), TestAds.extras(), tracker);
        BrandFeedDetailVideoActivity a = Robolectric.buildActivity(BrandFeedDetailVideoActivity.class).setup().get();
        TestAds.play(3000);
        // After 3000 ms of the 8000 ms clip the label reads 00:05, the 5000 ms left.
        assertEquals("00:05", ((TextView) a.findViewById(R.id.brand_time_normal)).getText().toString());
        assertTrue(TestAds.shows(a.findViewById(R.id.brand_volume_normal), R.drawable.orion_news_volume_on));

        a.findViewById(R.id.brand_volume_normal).performClick();
        assertTrue(tracker.isMuted());
        assertTrue(TestAds.shows(a.findViewById(R.id.brand_volume_normal), R.drawable.orion_news_volume_off));

        TestAds.play(TestAds.DURATION);
        assertTrue(tracker.isCompleted());
        assertEquals(View.VISIBLE, a.findViewById(R.id.video_detail_replay).getVisibility());
        TextView learnMore = a.findViewById(R.id.learn_more_normal);
        assertEquals("Get it", learnMore.getText().toString());
        // The click-through opens the ad's click URL as the next started activity.
        learnMore.performClick();
        assertEquals(TestAds.CLICK, TestAds.openedUrl());

        // Replay clears the completed state and hides the cover again, and another second of play
        // moves the position past 0.
        a.findViewById(R.id.video_detail_replay).performClick();
        assertFalse(tracker.isCompleted());
        assertEquals(View.GONE, a.findViewById(R.id.iv_cover_image).getVisibility());
        TestAds.play(1000);
        assertTrue(tracker.getPlayPosition() > 0);

        // Expanding starts the item screen and records a full-screen event on the shared tracker.
        a.findViewById(R.id.brand_expand_normal).performClick();
        assertEquals(BrandFeedItemVideoActivity.class.getName(),
                shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        assertTrue(tracker.getTrackingData().contains(TrackingEvent.FULL_SCREEN));
        a.findViewById(R.id.brand_back).performClick();
        assertTrue(a.isFinishing());
    }

    @Test
    public void itemVideoCountsDownPlaysFullScreenAndEnds() throws Exception {
        PlaybackTracker tracker = TestAds.tracker(TestAds.adInfo(0, null));
        // With the last argument true, the checks below expect the full-screen (_l) volume control
        // shown and the normal one gone.
        BrandFeedItemVideoActivity.prepare(TestAds.adInfo(0, null), TestAds.extras(), tracker, true);
        BrandFeedItemVideoActivity a = Robolectric.buildActivity(BrandFeedItemVideoActivity.class).setup().get();
        TimeZone zone = TimeZone.getDefault();
        // The time zone is pinned to one with a half-hour offset while playback runs, and the
        // finally block restores the old default so later tests are unaffected.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"));
        try {
            TestAds.play(1000);
        } finally {
            TimeZone.setDefault(zone);
        }
        assertEquals("00:06", ((TextView) a.findViewById(R.id.brand_time_normal)).getText().toString());
        assertEquals(View.VISIBLE, a.findViewById(R.id.brand_volume_l).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.brand_volume_normal).getVisibility());
        a.findViewById(R.id.brand_volume_l).performClick();
        assertTrue(TestAds.shows(a.findViewById(R.id.brand_volume_l), R.drawable.orion_news_volume_off));
        assertTrue(tracker.getTrackingData().contains(TrackingEvent.MUTE));

        TestAds.play(TestAds.DURATION);
        assertEquals(View.VISIBLE, a.findViewById(R.id.ll_complete_cover_l).getVisibility());
        a.findViewById(R.id.learn_more_full).performClick();
        assertEquals(TestAds.CLICK, TestAds.openedUrl());
        // On this screen the full-screen expand control closes it instead of starting another.
        a.findViewById(R.id.brand_expand_l).performClick();
        assertTrue(a.isFinishing());
        assertTrue(tracker.isCompleted());
    }
}
