/*
 * Shows an ad's detail page full screen and in portrait: the ad's web page in a WebView, plus the
 * ad image read from a local file. The caller hands over the ad and a map from image URL to local
 * file path through static setItemData before launching. onCreate ends the screen if either is
 * missing; otherwise it loads the web URL and calls showImage. showImage decodes the file as a
 * bitmap, or streams it into a GifMovieView when the URL's file type is gif, and puts the result
 * in the image container. Tapping the image only sends a CLICK tracking event, and the back view
 * closes the screen.
 */
package com.cmcm.orion.picks.impl;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.cmcm.orion.adsdk.AdResources;
import com.cmcm.orion.picks.internal.AdEventTracker;
import com.cmcm.orion.picks.internal.loader.AdInfo;
import com.cmcm.orion.utils.LogUtils;
import com.cmcm.orion.utils.NetworkUtils;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.HashMap;

public class BrandFeedDetailImageActivity extends Activity implements View.OnClickListener {

    /**
     * These static fields are filled by setItemData and read in onCreate. They are shared by every
     * instance of this activity.
     */
    private static AdInfo feedItem;
    private static HashMap<String, String> imageMap;

    private FrameLayout imageContainer;
    private WebView webView;

    /**
     * Call this before starting the activity. extras maps each image URL to the local file that
     * holds it.
     */
    public static void setItemData(final AdInfo feedItem, final HashMap<String, String>
            extras) {
        BrandFeedDetailImageActivity.feedItem = feedItem;
        BrandFeedDetailImageActivity.imageMap = extras;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Requests Features.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // Set this activity to be fullscreen
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // Set the orientation to portrait.
        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        setContentView(AdResources.AdResourceLayouts.activity_brand_detail_image);

        // This check runs after setContentView. With no data the screen closes immediately, and
        // none of the views below are looked up.
        if (feedItem == null || imageMap == null) {
            finish();
            return;
        }

        webView = (WebView) findViewById(AdResources.AdResourceIds.brand_news_webview);
        imageContainer = (FrameLayout) findViewById(AdResources.AdResourceIds.feed_item_image_view);
        imageContainer.setOnClickListener(this);

        View back = findViewById(AdResources.AdResourceIds.brand_back);
        back.setOnClickListener(this);

        // Set url to webView.
        String url = feedItem.getWebUrl();
        if (!TextUtils.isEmpty(url)) {
            WebSettings settings = webView.getSettings();

            // should support JS
            settings.setJavaScriptEnabled(true);
            settings.setSupportZoom(true);
            settings.setBuiltInZoomControls(false);
            settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
            settings.setDefaultFontSize(16);
            settings.setDomStorageEnabled(true);
            // Returning true after loadUrl keeps every link the page follows inside this WebView,
            // instead of passing it to another app.
            webView.setWebViewClient(new WebViewClient() {
                @Override
                public boolean shouldOverrideUrlLoading(final WebView view, final String url) {
                    Log.e("TAG", "url:" + url);
                    view.loadUrl(url);
                    return true;
                }
            });
            webView.loadUrl(url);
        }

        showImage(feedItem, imageMap);
    }

    /**
     * Returns true only when a view was actually added to the container. Its result is not used in
     * onCreate.
     */
    private boolean showImage(final AdInfo info, final HashMap<String, String> extras) {
        if (info == null || extras == null) {
            return false;
        }
        String url = info.getImageUrl();
        String fileName = NetworkUtils.getFileType(url);
        View view = null;
        try {
            // Anything whose URL file type is not gif (compared case-insensitively) is treated as
            // a still image.
            if (!"gif".equalsIgnoreCase(fileName)) {
                // A failed decode still produces an ImageView, with no bitmap, which is then added
                // to the container.
                Bitmap bmp = BitmapFactory.decodeFile(extras.get(url));
                ImageView laImageView = new ImageView(this);
                laImageView.setImageBitmap(bmp);
                laImageView.setScaleType(ImageView.ScaleType.FIT_XY);
                view = laImageView;
            } else {
                // If the map has no entry for the URL, or the file cannot be opened, this throws.
                // The catch below then leaves nothing shown.
                InputStream in = new FileInputStream(extras.get(url));
                try {
                GifMovieView laImageView = new GifMovieView(this);

                RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams
                        .MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                laImageView.setLayoutParams(lp);
                boolean r = laImageView.loadStream(in);
                // When loadStream reports failure, the GIF view is dropped and nothing is shown.
                view = r ? laImageView : null;
                } finally {
                    // The stream is closed whether the GIF loads or throws.
                    in.close();
                }
            }
        } catch (Throwable t) {
            // Any failure, including Errors such as running out of memory while decoding, leaves
            // the container empty.
            view = null;
        }
        boolean showed = false;
        if (view != null) {
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams
                    .MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
            // These FrameLayout parameters replace the RelativeLayout parameters set on the GIF
            // view, so either kind of view fills the container.
            imageContainer.addView(view, lp);
            showed = true;
        }
        return showed;
    }

    @Override
    public void onClick(final View v) {
        int id = v.getId();
        if (id == AdResources.AdResourceIds.brand_back) {
            finish();
        } else if (id == AdResources.AdResourceIds.feed_item_image_view) {
            // A tap on the image only logs and tracks CLICK; it opens nothing.
            LogUtils.log("Jump Image Slide Show Page");
            AdEventTracker.TrackingEvent event = AdEventTracker.TrackingEvent.CLICK;
            AdEventTracker.track(event);
        }
    }
}
