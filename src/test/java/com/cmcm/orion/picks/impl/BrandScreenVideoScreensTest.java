/*
 * Exercises three screen video activities that play a cached 8000 ms clip: the PG player, the
 * screen card and the screen detail page. Each test sets the static ad data, builds the activity
 * and advances the main looper. It then checks labels, mute drawables, tracker events and the ad
 * event list kept by AdEventTracker. The card and detail tests also show that taps are throttled
 * by wall-clock time, and that a screen-off broadcast finishes a freshly built screen. For the
 * card, a home-key broadcast does the same.
 */
package com.cmcm.orion.picks.impl;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.cmcm.multiaccount.R;
import com.cmcm.orion.picks.impl.PlaybackTracker.TrackingEvent;
import com.cmcm.orion.picks.internal.AdEventTracker;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BrandScreenVideoScreensTest {

    @Before
    public void setUp() {
        TestAds.init();
    }

    @Test
    public void pgVideoPlaysMutesEndsAndReplays() throws Exception {
        PlaybackTracker tracker = TestAds.tracker(TestAds.adInfo(0, null));
        BrandPGVideoActivity.setPlaybackData(TestAds.adInfo(0, null), TestAds.extras(), tracker, false);
        BrandPGVideoActivity a = Robolectric.buildActivity(BrandPGVideoActivity.class).setup().get();
        TestAds.play(3000);
        assertEquals("00:04", ((TextView) a.findViewById(R.id.brand_time_p)).getText().toString());
        a.findViewById(R.id.brand_volume_normal).performClick();
        assertTrue(TestAds.shows(a.findViewById(R.id.brand_volume_normal), R.drawable.brand_pg_volume_off));
        assertTrue(tracker.getTrackingData().contains(TrackingEvent.MUTE));

        TestAds.play(TestAds.DURATION);
        // Once the clip ends the completion cover shows; replay below sets it to INVISIBLE, not
        // GONE.
        assertEquals(View.VISIBLE, a.findViewById(R.id.ll_complete_cover_p).getVisibility());
        a.findViewById(R.id.learn_more_normal).performClick();
        assertEquals(TestAds.CLICK, TestAds.openedUrl());
        a.findViewById(R.id.video_detail_replay_p).performClick();
        assertFalse(tracker.isCompleted());
        assertEquals(View.INVISIBLE, a.findViewById(R.id.ll_complete_cover_p).getVisibility());
        a.findViewById(R.id.brand_back).performClick();
        assertTrue(a.isFinishing());
        // Leaving with the back button records that full screen was exited.
        assertTrue(tracker.getTrackingData().contains(TrackingEvent.EXIT_FULL_SCREEN));
    }

    @Test
    public void screenCardVideoStartsMutedEndsReplaysAndClosesOnScreenOffOrHome() throws Exception {
        PlaybackTracker tracker = TestAds.tracker(TestAds.adInfo(0, null));
        // configure is static, and the activities b and c built later read the same data without
        // another call.
        BrandScreenCardVideoActivity.configure(TestAds.adInfo(0, null), TestAds.extras(), tracker, false);
        BrandScreenCardVideoActivity a = Robolectric.buildActivity(BrandScreenCardVideoActivity.class).setup().get();
        TestAds.play(3000);
        // 3000 ms into the 8000 ms clip the countdown reads 5s.
        assertEquals("5s", ((TextView) a.findViewById(R.id.button_seconds)).getText().toString());
        // This screen starts muted, showing the volume-off drawable, and one tap switches it to
        // volume on.
        assertTrue(TestAds.shows(a.findViewById(R.id.button_mute_unmute), R.drawable.brand_volume_off));
        a.findViewById(R.id.button_mute_unmute).performClick();
        assertTrue(TestAds.shows(a.findViewById(R.id.button_mute_unmute), R.drawable.brand_volume_on));
        // By 3000 ms, past a quarter of 8000 ms (2000 ms), the shared list holds start and first
        // quartile, and the tap adds unmute.
        assertTrue(AdEventTracker.tracked.containsAll(List.of(AdEventTracker.TrackingEvent.START,
                AdEventTracker.TrackingEvent.FIRST_QUARTILE, AdEventTracker.TrackingEvent.UNMUTE)));

        TestAds.play(TestAds.DURATION);
        assertEquals(View.VISIBLE, a.findViewById(R.id.brand_replay_layout).getVisibility());
        Thread.sleep(250); // the screen ignores a tap within 200 ms (wall clock) of the last one
        a.findViewById(R.id.brand_replay_layout).performClick();
        // Replay clears the completed state and hides the learn-more button until the clip ends
        // again.
        assertFalse(tracker.isCompleted());
        assertEquals(View.GONE, a.findViewById(R.id.button_learn_more).getVisibility());
        TestAds.play(TestAds.DURATION);
        TextView learnMore = a.findViewById(R.id.button_learn_more);
        assertEquals("Get it", learnMore.getText().toString());
        // A second wait is needed because the replay tap restarts the 200 ms window.
        Thread.sleep(250);
        learnMore.performClick();
        // This immediate second tap falls inside that window, so exactly one click-tracking event
        // is recorded.
        learnMore.performClick();
        assertEquals(1, Collections.frequency(tracker.getTrackingData(), TrackingEvent.CLICK_TRACKING));
        assertEquals(TestAds.CLICK, TestAds.openedUrl());
        assertTrue(a.isFinishing());

        // The tracker is reset before two more screens are built from the configured data, each
        // closed by a system broadcast that TestAds.broadcast delivers at once.
        tracker.reset();
        BrandScreenCardVideoActivity b = Robolectric.buildActivity(BrandScreenCardVideoActivity.class).setup().get();
        TestAds.broadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        assertTrue(b.isFinishing());
        BrandScreenCardVideoActivity c = Robolectric.buildActivity(BrandScreenCardVideoActivity.class).setup().get();
        // With the reason homekey, the close-dialogs broadcast finishes the card just as
        // screen-off does.
        TestAds.broadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS).putExtra("reason", "homekey"));
        assertTrue(c.isFinishing());
    }

    @Test
    public void screenDetailVideoShowsPageFollowsVolumeEndsAndClosesOnScreenOff() throws Exception {
        PlaybackTracker tracker = TestAds.tracker(TestAds.adInfo(0, null));
        BrandScreenDetailVideoActivity.setData(TestAds.adInfo(0, null), TestAds.extras(), tracker);
        BrandScreenDetailVideoActivity a = Robolectric.buildActivity(BrandScreenDetailVideoActivity.class).setup().get();
        // The detail screen loads the click URL into its web view during creation, before any
        // playback.
        assertEquals(TestAds.CLICK, shadowOf((WebView) a.findViewById(R.id.brand_news_webview)).getLastLoadedUrl());
        TestAds.play(3000);
        assertEquals("5s", ((TextView) a.findViewById(R.id.button_seconds)).getText().toString());
        a.findViewById(R.id.button_mute_unmute).performClick();
        // Unmuting is recorded both on the tracker and in the shared ad event list.
        assertTrue(tracker.getTrackingData().contains(TrackingEvent.UNMUTE));
        assertTrue(AdEventTracker.tracked.containsAll(List.of(AdEventTracker.TrackingEvent.START,
                AdEventTracker.TrackingEvent.FIRST_QUARTILE, AdEventTracker.TrackingEvent.UNMUTE)));
        assertTrue(TestAds.shows(a.findViewById(R.id.button_mute_unmute), R.drawable.brand_volume_on));

        // Setting music volume to 0, sending the volume-changed broadcast and running the looper
        // 100 ms to deliver it mutes the tracker and swaps the drawable back to off.
        TestAds.setVolume(0);
        TestAds.app().sendBroadcast(new Intent("android.media.VOLUME_CHANGED_ACTION"));
        TestAds.play(100);
        assertTrue(tracker.isMuted());
        assertTrue(TestAds.shows(a.findViewById(R.id.button_mute_unmute), R.drawable.brand_volume_off));

        TestAds.play(TestAds.DURATION);
        assertEquals(View.VISIBLE, a.findViewById(R.id.brand_replay_layout).getVisibility());
        Thread.sleep(250); // the screen ignores a tap within 200 ms (wall clock) of the last one
        // Here replay is triggered by its button, and the whole replay layout goes away.
        a.findViewById(R.id.brand_replay_button).performClick();
        assertFalse(tracker.isCompleted());
        assertEquals(View.GONE, a.findViewById(R.id.brand_replay_layout).getVisibility());
        TestAds.play(TestAds.DURATION);
        TextView learnMore = a.findViewById(R.id.button_learn_more);
        assertEquals("Get it", learnMore.getText().toString());
        Thread.sleep(250);
        learnMore.performClick();
        assertEquals(TestAds.CLICK, TestAds.openedUrl());
        assertTrue(a.isFinishing());

        // A fresh screen built from the same static data finishes on screen-off.
        BrandScreenDetailVideoActivity b = Robolectric.buildActivity(BrandScreenDetailVideoActivity.class).setup().get();
        TestAds.broadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        assertTrue(b.isFinishing());
    }
}
