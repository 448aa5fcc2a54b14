/*
 * Checks the three image-ad screens. setUp writes an 8x6 PNG into the local cache and maps the
 * image URL to the cached path, and the detail screens receive that map with the ad data. The
 * interstitial is handed a ready-made view instead. Native graphics mode lets the decoded bitmap
 * keep its real 8x6 size.
 */
package com.cmcm.orion.picks.impl;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.cmcm.multiaccount.R;
import com.cmcm.orion.picks.internal.AdEventTracker;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.HashMap;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageScreensTest {
    /**
     * Serves as the cache key for the PNG written in setUp.
     */
    static final String IMAGE = "http://127.0.0.1/ad/image.png";

    private HashMap<String, String> images;

    @Before
    public void setUp() throws Exception {
        TestAds.init();
        images = new HashMap<String, String>();
        // cache returns the path of the written file, so the map goes from image URL to local
        // file.
        images.put(IMAGE, TestAds.cache(IMAGE, TestAds.png()));
    }

    @Test
    public void feedDetailImageShowsTheImageOverThePage() throws Exception {
        BrandFeedDetailImageActivity.setItemData(TestAds.adInfo(0, IMAGE), images);
        BrandFeedDetailImageActivity a = Robolectric.buildActivity(BrandFeedDetailImageActivity.class).setup().get();
        ViewGroup image = a.findViewById(R.id.feed_item_image_view);
        // The image view's first child shows the cached PNG at 8x6, while the web view loads the
        // web URL.
        assertEquals("8x6", TestAds.bitmapSize(image.getChildAt(0)));
        assertEquals(TestAds.WEB, shadowOf((WebView) a.findViewById(R.id.brand_news_webview)).getLastLoadedUrl());
        image.performClick();
        // TestAds.init cleared the shared list, so matching a one-element list shows the tap adds
        // exactly one click event.
        assertEquals(List.of(AdEventTracker.TrackingEvent.CLICK), AdEventTracker.tracked);
        a.findViewById(R.id.brand_back).performClick();
        assertTrue(a.isFinishing());
    }

    @Test
    public void screenDetailImageShowsTheClickPageAndClosesOnScreenOff() throws Exception {
        BrandScreenDetailImageActivity.setData(TestAds.adInfo(0, IMAGE), images);
        BrandScreenDetailImageActivity a = Robolectric.buildActivity(BrandScreenDetailImageActivity.class).setup().get();
        // Unlike the feed screen, this one loads the click URL into its web view.
        assertEquals(TestAds.CLICK, shadowOf((WebView) a.findViewById(R.id.brand_news_webview)).getLastLoadedUrl());
        assertEquals(1, ((ViewGroup) a.findViewById(R.id.feed_item_image_view)).getChildCount());
        TestAds.broadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        assertTrue(a.isFinishing());

        // With null ad data the screen finishes straight away during setup.
        BrandScreenDetailImageActivity.setData(null, images);
        assertTrue(Robolectric.buildActivity(BrandScreenDetailImageActivity.class).setup().get().isFinishing());
    }

    @Test
    public void interstitialShowsTheBannerUntilClosed() {
        TextView banner = new TextView(TestAds.app());
        PicksInterstitialActivity.setBannerView(banner);
        PicksInterstitialActivity a = Robolectric.buildActivity(PicksInterstitialActivity.class).setup().get();
        // The interstitial places the very banner instance passed in as the first child of
        // rl_parent.
        assertSame(banner, ((ViewGroup) a.findViewById(R.id.rl_parent)).getChildAt(0));
        a.findViewById(R.id.iv_close).performClick();
        assertTrue(a.isFinishing());
    }
}
