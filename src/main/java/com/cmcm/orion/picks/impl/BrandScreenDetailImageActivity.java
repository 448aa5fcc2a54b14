/*
 * A full-screen, portrait-only activity that shows an ad's cached image on top of a web page
 * opened at the ad's click or landing URL. The ad and a map from image URL to local file path
 * arrive through the static setData, which must run before the activity starts; otherwise onCreate
 * finishes at once. onCreate loads the web page, listens to VastReceiver broadcasts, then builds
 * either a GIF view or a bitmap view from the cached file and adds it to the image container.
 * Screen-off and home-key broadcasts close the activity, and onDestroy destroys the web view and
 * drops the broadcast listener.
 */
package com.cmcm.orion.picks.impl;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.cmcm.orion.adsdk.AdResources.AdResourceIds;
import com.cmcm.orion.adsdk.AdResources.AdResourceLayouts;
import com.cmcm.orion.picks.AdPlaybackListener;
import com.cmcm.orion.picks.internal.AdEventTracker;
import com.cmcm.orion.picks.internal.AdEventTracker.TrackingEvent;
import com.cmcm.orion.picks.internal.loader.AdInfo;
import com.cmcm.orion.picks.webview.BaseWebView;
import com.cmcm.orion.utils.LogUtils;

import java.io.FileInputStream;
import java.util.HashMap;

public class BrandScreenDetailImageActivity extends Activity implements OnClickListener ,AdPlaybackListener
{
    private BaseWebView webView;
    private FrameLayout imageContainer;
    /**
     * Set only by setData and shared by every instance, so the next onCreate reads whatever was
     * stored last; nothing in this class clears it.
     */
    private static AdInfo adData;
    /**
     * Maps an image URL to the local file path of its cached copy; loadImage looks up the entry
     * keyed by the ad's getImageUrl().
     */
    private static HashMap<String, String> imagePaths; 
    /**
     * Time in milliseconds of the last accepted click, used by onClick to drop clicks that come
     * within 200 ms of it.
     */
    private long lastClickTime = 0;
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // Window features have to be requested before any content is set, so this comes before
        // setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        ScreenUtils.setupWindow(getWindow());
        
        super.onCreate(savedInstanceState);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(AdResourceLayouts.activity_brand_detail_image_s);

        // Both static values come only from setData; if it was not called first, the activity
        // closes before touching any view.
        if(adData==null || imagePaths==null){
            finish();
            return;
        }
        webView = (BaseWebView) findViewById(AdResourceIds.brand_news_webview);
        imageContainer = (FrameLayout) findViewById(AdResourceIds.feed_item_image_view);
        imageContainer.setOnClickListener(this);
        findViewById(AdResourceIds.button_seconds).setVisibility(View.GONE);
        findViewById(AdResourceIds.brand_back).setOnClickListener(this);
        

        String clickUrl = adData.getClickUrl();
        String landPageUrl = adData.getLandingPageUrl();
        // The click URL wins over the landing page URL; if both are empty the web view is left
        // blank.
        if (!TextUtils.isEmpty(clickUrl)) {
            loadWebPage(clickUrl);

        } else if (!TextUtils.isEmpty(landPageUrl)) {
            loadWebPage(landPageUrl);
         }
        VastReceiver.register(this);
        VastReceiver.addListener(this);
        // The boolean result is not checked here; if loading fails the container simply stays
        // empty.
        loadImage(adData,imagePaths);
        
    }
    
    //放大动画
    public void startAnimation(View v){
        // Grows the view from half size to full size around its own center over 200 ms; fill-after
        // keeps the final full-size state once the animation ends.
        ScaleAnimation animation = new ScaleAnimation(0.5f, 1.0f, 0.5f, 1.0f,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF,
                0.5f);
        animation.setDuration(200);
        animation.setFillAfter(true);
        v.startAnimation(animation);
    }
    /**
     * Stores the ad and its path map for the next onCreate; call this before starting the
     * activity.
     */
    public static void setData(AdInfo adInfo, HashMap<String, String> paths){
        adData = adInfo;
        imagePaths = paths;
    }
    
    /**
     * Picks the view type from the text after the last dot of the image URL, trimmed: "banner.GIF"
     * gives "GIF", which matches case-insensitively and selects GifMovieView. A URL with no dot
     * yields itself as the suffix and falls into the bitmap branch. Any Throwable leaves no view,
     * and false is returned. BitmapFactory.decodeFile returns null for an unreadable file, which
     * still yields an empty ImageView and a true result.
     */
    private boolean loadImage(AdInfo adData, HashMap<String, String> paths){
        boolean result = false;
        View imageView = null;
        if(adData!=null &&paths!=null){
            String feedsImage = adData.getImageUrl();
            String fileSuffix = "";
            if( !TextUtils.isEmpty(feedsImage) ) {
                String[] dd = feedsImage.split("\\.");
                if( dd.length > 0 ) {
                    fileSuffix = dd[dd.length-1];
                }
                fileSuffix = fileSuffix.trim();
            }
            
            try {
                if( "gif".equalsIgnoreCase(fileSuffix) ) {
                    // The stream is closed in the finally block whether or not loadStream
                    // succeeds; a false result from loadStream leaves no view to add.
                    FileInputStream fis = new FileInputStream(paths.get(feedsImage));
                    try {
                    GifMovieView gifMovieView = new GifMovieView(this);
                    gifMovieView.setLayoutParams(new RelativeLayout.LayoutParams(
                            RelativeLayout.LayoutParams.MATCH_PARENT,
                            RelativeLayout.LayoutParams.WRAP_CONTENT));
                    boolean ret = gifMovieView.loadStream(fis);
                    if( ret ) {
                        imageView = gifMovieView;
                    }
                    } finally {
                        fis.close();
                    }
                } else { // 静态图片
                    Bitmap feedsBitmap = BitmapFactory.decodeFile(paths.get(feedsImage));
                    ImageView iv = new ImageView(this);
                    iv.setImageBitmap(feedsBitmap);
                    iv.setScaleType(ImageView.ScaleType.FIT_XY);
                    imageView = iv; 
                }
            } catch(Throwable ignore) {
                imageView = null;
            }

            //加载图片成功，则显示图片，否则从这里退出
            if( imageView != null ){
                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams  
                        (FrameLayout.LayoutParams.MATCH_PARENT, //宽度
                         FrameLayout.LayoutParams.MATCH_PARENT );//高度
                imageContainer.addView(imageView, params);
                result = true;
            }
        }
        return result;
    }
    
    private void loadWebPage(String url) {
        // 设置支持javaScript脚本
        webView.getSettings().setJavaScriptEnabled(true);
        // 设置可以支持缩放
        webView.getSettings().setSupportZoom(true);
        // 不显示缩放工具
        webView.getSettings().setBuiltInZoomControls(false);
        WebSettings webSettings = webView.getSettings();
        webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        webSettings.setDefaultFontSize(16);
        webSettings.setDomStorageEnabled(true);

        // Links starting with http: or https: are loaded into this same web view. Any other scheme
        // returns true, so the WebView does not load it and nothing opens.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Log.e("TAG", "url:" + url);
                if (url.startsWith("http:") || url.startsWith("https:")) {
                    view.loadUrl(url);
                    return false;
                }
                return true;
            }

        });
        webView.loadUrl(url);
    }

    @Override
    public void onClick(View v)
    {
        // Debounce: if the last accepted click was at 1000 ms, a click at 1150 ms (150 < 200) is
        // dropped and a click at 1250 ms is accepted.
        long time = System.currentTimeMillis();
        if( time - lastClickTime < 200 ){  
             return;  
        }  
        lastClickTime = time;   
        if(v.getId() == AdResourceIds.brand_back){
            finish();
        }else if(v.getId() == AdResourceIds.feed_item_image_view){
            // Tapping the image only logs and records a CLICK event; it does not navigate
            // anywhere.
            LogUtils.log("Jump Image Slide Show Page");
            TrackingEvent event = TrackingEvent.CLICK;
            AdEventTracker.track(event);
        }
    }

    @Override
    public void onScreenOff(Intent intent)
    {
        finish();
    }

    @Override
    public void onScreenOn(Intent intent)
    {

    }

    @Override
    public void onUserPresent(Intent intent)
    {

    }

    @Override
    public void onCloseSystemDialogs(Intent intent)
    {
        String reason = intent.getStringExtra("reason");
        // Only the home-key reason closes the activity; any other reason leaves it open.
        if ("homekey".equals(reason))
        {
            finish();
        }
    }
    
    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // webView is still null when onCreate returned early, so the check avoids a
        // NullPointerException.
        if (webView != null)
        {
            webView.destroy();
        }
        
        VastReceiver.removeListener(this);
        VastReceiver.unregister(this);
    }
}
