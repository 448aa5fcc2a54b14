/*
 * Covers the full-screen VAST video player, the incentive player and the video detail card, all
 * playing the cached 8000 ms clip. fullScreen sets the static tracker, builds the activity and
 * hands it a surface. The tests advance the main looper and check labels, mute state, reports and
 * which activity starts next. The incentive test follows the hand-off to the detail card, and the
 * detail test follows the replay back to the incentive player.
 */
package com.cmcm.orion.picks.impl;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.cmcm.multiaccount.R;
import com.cmcm.orion.adsdk.AdReporter;
import com.cmcm.orion.picks.impl.PlaybackTracker.TrackingEvent;
import com.cmcm.orion.picks.impl.cache.FrameUrlBuilder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class VastVideoScreensTest {

    @Before
    public void setUp() {
        TestAds.init();
    }

    private static FullScreenVideoActivity fullScreen(PlaybackTracker tracker) {
        FullScreenVideoActivity.setAdController(tracker);
        FullScreenVideoActivity a = Robolectric.buildActivity(FullScreenVideoActivity.class).setup().get();
        // Robolectric draws no views, so the surface callback is called directly with the ad's
        // 1280x720 size.
        a.onSurfaceTextureAvailable(new SurfaceTexture(0), 1280, 720);
        return a;
    }

    @Test
    public void fullScreenPlaysMutesAndOpensTheAd() throws Exception {
        PlaybackTracker tracker = TestAds.tracker(TestAds.adInfo(0, null));
        FullScreenVideoActivity a = fullScreen(tracker);
        TestAds.play(2500);
        // At 2500 ms, 5500 ms are left and the label shows the whole seconds, 5.
        assertEquals("5", ((TextView) a.findViewById(R.id.vast_time_sec)).getText().toString());
        assertTrue(TestAds.shows(a.findViewById(R.id.vast_img_volume), R.drawable.vast_volume_on));
        a.findViewById(R.id.vast_img_volume).performClick();
        assertTrue(tracker.isMuted());
        assertTrue(TestAds.shows(a.findViewById(R.id.vast_img_volume), R.drawable.vast_volume_off));

        a.findViewById(R.id.learn_more).performClick();
        assertEquals(TestAds.CLICK, TestAds.openedUrl());
        // The click is also recorded in the reporter's list for ad1.
        assertTrue(AdReporter.REPORTS.contains("CLICKED ad1 vav 0 0"));
        // The screen is checked as finishing once the looper has run another 500 ms after the
        // click.
        TestAds.play(500);
        assertTrue(a.isFinishing());
    }

    @Test
    public void fullScreenClosesOnUnlockTapHomeKeyOrEnd() throws Exception {
        PlaybackTracker tracker = TestAds.tracker(TestAds.adInfo(0, null));
        // Each case builds a new screen on the same tracker; unlock, a tap on the root, the home
        // key and the clip's end each finish it.
        FullScreenVideoActivity a = fullScreen(tracker);
        TestAds.broadcast(new Intent(Intent.ACTION_USER_PRESENT));
        assertTrue(a.isFinishing());

        a = fullScreen(tracker);
        a.findViewById(R.id.root_view).performClick();
        assertTrue(a.isFinishing());

        a = fullScreen(tracker);
        TestAds.broadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS).putExtra("reason", "homekey"));
        assertTrue(a.isFinishing());

        a = fullScreen(tracker);
        // Running 1000 ms past the clip's length makes sure its end is reached.
        TestAds.play(TestAds.DURATION + 1000);
        assertTrue(tracker.isCompleted());
        assertTrue(a.isFinishing());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void incentiveVideoUnlocksCloseAtAQuarterAndEndsOnTheDetailCardWithItsCover() throws Exception {
        PlaybackTracker tracker = TestAds.tracker(TestAds.adInfo(50004, null));
        // start is given an ad of type 50004, reports success and leaves its intent as the next
        // started activity.
        assertTrue(IncentiveVideoPlayActivity.start(TestAds.app(), tracker));
        Intent intent = shadowOf(TestAds.app()).getNextStartedActivity();
        ActivityController<IncentiveVideoPlayActivity> controller = Robolectric.buildActivity(IncentiveVideoPlayActivity.class, intent).setup();
        IncentiveVideoPlayActivity a = controller.get();
        a.onSurfaceTextureAvailable(new SurfaceTexture(0), 1280, 720);
        assertTrue(tracker.getTrackingData().contains(TrackingEvent.FULL_SCREEN));
        TestAds.play(1000);
        assertEquals(View.GONE, a.findViewById(R.id.vast_img_close_portrait).getVisibility());
        // At 1000 ms, under a quarter of 8000 ms (2000 ms), the close button is hidden and
        // onKeyDown returns false for back; by 3000 ms the button shows.
        assertFalse(a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        TestAds.play(2000);
        assertEquals(View.VISIBLE, a.findViewById(R.id.vast_img_close_portrait).getVisibility());
        a.findViewById(R.id.learn_more_portrait).performClick();
        assertEquals(TestAds.CLICK, TestAds.openedUrl());

        a.findViewById(R.id.vast_img_volume_portrait).performClick();
        assertTrue(tracker.getTrackingData().contains(TrackingEvent.MUTE));
        TestAds.broadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        // Screen-off pauses playback, and pausing then resuming the activity records a resume
        // event.
        assertTrue(tracker.isPaused());

        controller.pause().resume();
        assertTrue(tracker.getTrackingData().contains(TrackingEvent.RESUME));
        // With the cover gone from the cache, the detail card can only show what this screen loaded.
        assertTrue(new File(FrameUrlBuilder.build(TestAds.COVER)).delete());
        TestAds.play(TestAds.DURATION);
        // When the clip ends the player closes and starts the detail card, whose icon is the 8x6
        // cover shown below.
        assertTrue(a.isFinishing());
        Intent detail = shadowOf(TestAds.app()).getNextStartedActivity();
        assertEquals(VideoAdDetailActivity.class.getName(), detail.getComponent().getClassName());
        VideoAdDetailActivity card = Robolectric.buildActivity(VideoAdDetailActivity.class, detail).setup().get();
        assertEquals("8x6", TestAds.bitmapSize(card.findViewById(R.id.iv_icon)));
    }

    @Test
    public void videoDetailShowsTheAdReplaysAndOpensIt() throws Exception {
        PlaybackTracker tracker = TestAds.tracker(TestAds.adInfo(50004, null));
        // Muting before launch lets the replay check below show the muted state carried over.
        tracker.setMuted(true);
        assertTrue(VideoAdDetailActivity.launch(TestAds.app(), tracker, null, null));
        Intent intent = shadowOf(TestAds.app()).getNextStartedActivity();
        VideoAdDetailActivity a = Robolectric.buildActivity(VideoAdDetailActivity.class, intent).setup().get();
        assertEquals("Ad title", ((TextView) a.findViewById(R.id.tv_title)).getText().toString());
        assertNotNull(((ImageView) a.findViewById(R.id.iv_cover_image)).getDrawable());
        String downloads = ((TextView) a.findViewById(R.id.tv_download_num)).getText().toString();
        // The count is shown in parentheses with comma groups, such as (12,345,678), and matches
        // the string the tracker keeps.
        assertTrue(downloads, downloads.matches("\\(\\d{1,2},\\d{3},\\d{3}\\)"));
        assertEquals(downloads, tracker.getDownloadNum());

        a.findViewById(R.id.btn_calltoaction).performClick();
        assertEquals(TestAds.CLICK, TestAds.openedUrl());
        assertTrue(tracker.getTrackingData().contains(TrackingEvent.CLICK_TRACKING));

        // Replay closes the card, clears the tracker's events, keeps it muted and starts the
        // incentive player again.
        a.findViewById(R.id.iv_replay).performClick();
        assertTrue(a.isFinishing());
        assertTrue(tracker.getTrackingData().isEmpty());
        assertTrue(tracker.isMuted());
        assertEquals(IncentiveVideoPlayActivity.class.getName(),
                shadowOf(TestAds.app()).getNextStartedActivity().getComponent().getClassName());
    }
}
