/*
 * Full-screen, portrait-locked interstitial that shows either a prebuilt banner view or a PicksAd
 * rendered into its own layout. Its state is held in static fields, and onDestroy resets the ad,
 * banner and callback to null after reporting dismissal. Without a banner it loads the icon and
 * the cover, using an animated GIF when the cover URL's file type is gif, fills the text fields
 * and routes taps on the content through ClickHandler. The ad's own listener relays impressions
 * and clicks to the interaction callback.
 */
package com.cmcm.orion.picks.impl;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cmcm.orion.adsdk.AdReporter;
import com.cmcm.orion.adsdk.AdResources;
import com.cmcm.orion.adsdk.GifCallback;
import com.cmcm.orion.adsdk.ImageCallback;
import com.cmcm.orion.picks.ProceedCallback;
import com.cmcm.orion.picks.api.AdInteractionListener;
import com.cmcm.orion.picks.api.PicksAd;
import com.cmcm.orion.picks.down.DimenUtil;
import com.cmcm.orion.utils.NetworkUtils;
import com.cmcm.orion.utils.internal.ActivityHelper;

/**
 * 自定义的Interstitial Activity，用来展示广告
 */
public class PicksInterstitialActivity extends Activity {

    /**
     * Static and shared by every instance; null leaves only the banner path, or an immediate
     * finish.
     */
    private static PicksAd ad;
    private ClickHandler clickListener = new ClickHandler();
    //root
    private View rootView;
    private ImageView iconView;
    private TextView titleView;
    private TextView descView;
    private ImageView closeView;
    private GifImageView coverImageView;

    private View detailView;
    private Button ctaButton;
    private LinearLayout bodyLayout;
    private RelativeLayout parentLayout;
    /**
     * When set, it replaces the layout content and the PicksAd views are never filled.
     */
    private static View bannerView;
    /**
     * When true, taps on the root view also count as ad clicks.
     */
    private static boolean rootClickable = false;
    private static AdInteractionListener callback = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTheme(AdResources.AdResourceStyles.cm_interstital);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(AdResources.AdResourceLayouts.cm_activity_picks_interstitial);
        rootView = findViewById(AdResources.AdResourceIds.root_view);
        iconView = (ImageView) findViewById(AdResources.AdResourceIds.iv_icon);
        coverImageView = (GifImageView) findViewById(AdResources.AdResourceIds.iv_coverimage);
        closeView = (ImageView) findViewById(AdResources.AdResourceIds.iv_close);
        titleView = (TextView) findViewById(AdResources.AdResourceIds.tv_title);
        detailView = findViewById(AdResources.AdResourceIds.ll_ad_detail);
        descView = (TextView) findViewById(AdResources.AdResourceIds.tv_des);
        ctaButton = (Button) findViewById(AdResources.AdResourceIds.btn_calltoaction);
        bodyLayout = (LinearLayout) findViewById(AdResources.AdResourceIds.ll_ad_body_inner);
        parentLayout = (RelativeLayout) findViewById(AdResources.AdResourceIds.rl_parent);
        // A clickable root consumes taps that miss the content views even when no listener is
        // attached.
        rootView.setClickable(true);

       // 配置监听事件
        iconView.setOnClickListener(clickListener);
        titleView.setOnClickListener(clickListener);
        descView.setOnClickListener(clickListener);
        bodyLayout.setOnClickListener(clickListener);
        ctaButton.setOnClickListener(clickListener);
        // Cover width is the screen width minus 16 dp, and its height is width/1.9. Example: a
        // 1080 px screen at 3x density gives 1032 wide and 543 high.
        int padding = DimenUtil.dp2px(16, this);
        int top = DimenUtil.dp2px(10, this);
        int width = DimenUtil.getScreenWidth(this) - padding;
        int height = (int) (width / 1.9);
        LinearLayout.LayoutParams imageParams = new LinearLayout.LayoutParams(width, height);
        imageParams.setMargins(0, top, 0, 0);
        coverImageView.setLayoutParams(imageParams);
        // Tapping the detail area or the close icon dismisses the interstitial instead of clicking
        // the ad.
        detailView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        closeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        if (rootClickable) {
            rootView.setOnClickListener(clickListener);
        }

        //填充资源到view里
        if (bannerView != null) {
            parentLayout.removeAllViews();
            // The banner is shown at a fixed 320x480 dp; removing the existing children drops the
            // default ad layout.
            parentLayout.addView(bannerView, new ViewGroup.LayoutParams(DimenUtil.dp2px(320, this), DimenUtil.dp2px(480, this)));
            registerAdListener();
        } else if (ad == null || AdReporter.getBitmapLoader() == null) {
            finish();
            return;
        } else {
            AdReporter.getBitmapLoader().load(ad.getIconUrl(), new ImageCallback() {
                @Override
                public void onImageLoaded(Bitmap bitmap) {
                    if (bitmap != null) {
                        iconView.setImageBitmap(bitmap);
                    }

                }

                @Override
                public void onImageLoadFailed(Exception error) {


                }
            });

            // GIF covers need the GIF callback so the animated drawable can be started once
            // loaded.
            if ("gif".equalsIgnoreCase(NetworkUtils.getFileType(ad.getCoverUrl()))) {
                AdReporter.getBitmapLoader().load(ad.getCoverUrl(), new GifCallback() {
                    @Override
                    public void onGifLoaded(AnimatedGifDrawable bm) {
                        if (bm != null) {
                            coverImageView.setImageDrawable(bm);
                            bm.start();
                        }
                    }

                    @Override
                    public void onGifLoadFailed(Exception error) {

                    }
                });
            } else {
                AdReporter.getBitmapLoader().load(ad.getCoverUrl(), new ImageCallback() {
                    @Override
                    public void onImageLoaded(Bitmap bitmap) {
                        if (bitmap != null) {
                            coverImageView.setImageBitmap(bitmap);
                        }
                    }

                    @Override
                    public void onImageLoadFailed(Exception e) {

                    }
                });
            }

            titleView.setText(ad.getTitle());
            descView.setText(ad.getDescription());
            String text = ad.getCtaText();
            // Falls back to the default button text when the ad supplies an empty or null label.
            ctaButton.setText(TextUtils.isEmpty(text) ? getString(AdResources.AdResourceStrings.interstitial_default_button_text) : text);
            registerAdListener();
        }
    }


    /**
     * Binds the body layout to the ad and forwards impression and click events to the static
     * callback; does nothing when ad is null, e.g. in banner mode without an ad.
     */
    private void registerAdListener() {
        if (ad != null) {
            ad.attachView(bodyLayout);
            ad.setListener(new PicksAd.Listener() {
                @Override
                public void onImpression() {
                    if (callback != null) {
                        callback.onAdImpression();
                    }
                }

                @Override
                public void onClick() {
                    if (callback != null) {
                        callback.onAdClicked();
                    }
                }
            });
        }
    }

    /**
     * Takes effect only for an activity created afterwards; onDestroy resets it to null, so each
     * launch needs it set again.
     */
    public static void setBannerView(View view){
        bannerView = view;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Requests portrait on every resume, so the orientation stays locked.
        if (getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        if (ad != null) {
            // The ad's resume and pause follow the activity lifecycle.
            ad.resume();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (ad != null) {
            ad.pause();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (callback != null) {
            // Dismissal is reported before the statics are cleared, while the callback is still
            // set.
            callback.onAdDismissed();
        }
        bannerView = null;
        ad = null;
        callback = null;
    }

    /**
     * Notifies the callback first, then performs the click. For ad type 8 the click waits for
     * onProceed from the ActivityHelper prompt, and cancelling does nothing.
     */
    final class ClickHandler implements View.OnClickListener {
        @Override
        public void onClick(final View v) {
            //先回调用户的onClick
            if (callback != null) {
                callback.onAdClicked();
            }

            if (ad != null) {
                if (ad.getAdType() == 8) {
                    ActivityHelper.showWithCallback(PicksInterstitialActivity.this, new ProceedCallback() {
                        @Override
                        public void onProceed() {
                            ad.performClick();
                        }

                        @Override
                        public void onCancel() {

                        }
                    });
                } else {
                    ad.performClick();
                }
            }
        }
    }
}
