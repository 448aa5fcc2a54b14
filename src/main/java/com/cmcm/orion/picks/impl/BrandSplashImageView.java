/*
 * Shows a static brand splash image with a countdown and reports its impression, skip and click.
 * Visibility drives the countdown: a VISIBLE window starts a Timer that ticks once a second on a
 * background thread and posts each tick to the UI thread. Any other visibility, or any button
 * click, stops it. remainingSeconds, set by setShowTime, is the shared counter; reaching zero
 * stops the timer and calls onAdFinished. Impression reporting happens only on the first visible
 * window.
 */
package com.cmcm.orion.picks.impl;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cmcm.orion.adsdk.AdResources.AdResourceIds;
import com.cmcm.orion.adsdk.AdResources.AdResourceLayouts;
import com.cmcm.orion.adsdk.Const;
import com.cmcm.orion.picks.api.SplashAd;
import com.cmcm.orion.picks.click.AdClickHandler;
import com.cmcm.orion.picks.down.DimenUtil;
import com.cmcm.orion.picks.internal.loader.AdInfo;
import com.cmcm.orion.picks.internal.loader.AdLoadReporter;
import com.cmcm.orion.utils.ThreadUtils;

import java.util.Timer;
import java.util.TimerTask;

public class BrandSplashImageView extends BrandSplashViewBase implements View.OnClickListener {
    private static final String TAG3 = SplashAd.class.getSimpleName() + ":" + BrandSplashImageView.class.getSimpleName();
    private FrameLayout mainContainer;
    private TextView learnMoreButton;
    private TextView skipButton;
    private TextView countdownView;
    private RelativeLayout secondsLayout;
    private TextView sponsoredView;
    private SplashAd splashAd;
    private AdInfo adInfo;
    private SplashAd.SplashAdListener listener;
    private Timer countdownTimer;
    /**
     * Seconds left to show. The countdown starts only when this is positive, and the value is kept
     * when the timer stops, so a later start continues from it.
     */
    private int remainingSeconds;
    /**
     * Keeps the impression reports to the first VISIBLE window.
     */
    private boolean impressionSent;
    private String placementId;

    public BrandSplashImageView(Context context) {
        this(context, null);
    }

    public BrandSplashImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BrandSplashImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        LayoutInflater.from(context).inflate(AdResourceLayouts.brand_splash_image, this);
        mainContainer = (FrameLayout) findViewById(AdResourceIds.main_container);
        skipButton = (TextView) findViewById(AdResourceIds.button_skip);
        countdownView = (TextView) findViewById(AdResourceIds.button_seconds);
        learnMoreButton = (TextView) findViewById(AdResourceIds.button_learn_more);
        secondsLayout = (RelativeLayout) findViewById(AdResourceIds.sponsored_seconds_layout);
        sponsoredView = (TextView) findViewById(AdResourceIds.sponsored_view);
        learnMoreButton.setOnClickListener(this);
        skipButton.setOnClickListener(this);
        // Swallow touches on the main container
        mainContainer.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public final boolean onTouch(View view2, MotionEvent event) {
                event.getAction();
                // Returning true consumes every touch on the container, so touches do not reach
                // views behind it.
                return true;
            }
        });
    }

    @Override
    public Activity getActivity() {
        return splashAd != null ? splashAd.getActivity() : null;
    }

    @Override
    public SplashAd getSplashAd() {
        return splashAd;
    }

    public void setListener(SplashAd.SplashAdListener listener) {
        this.listener = listener;
    }

    /**
     * Needs a positive value before the window becomes visible; otherwise startCountdown does
     * nothing.
     */
    public void setShowTime(int showTime) {
        this.remainingSeconds = showTime;
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        // Any click stops the timer, so no further ticks are scheduled after a skip or a
        // learn-more tap.
        stopCountdown();
        if (id == AdResourceIds.button_skip) {
            if (this.listener != null) {
                this.listener.onAdSkipped();
            }
            AdLoadReporter.reportSkip(this.placementId, adInfo.getAdId(), System.currentTimeMillis());
            this.splashAd.reportEvent(Const.Event.BS_SKIP, 0, 0L, 0L, null, String.valueOf(this.adInfo.getAdType()));
        } else if (id == AdResourceIds.button_learn_more) {
            if (this.listener != null) {
                this.listener.onAdClicked();
            }
            this.splashAd.reportEvent(Const.Event.CLICKED, 0, 0L, 0L, null, String.valueOf(this.adInfo.getAdType()));
            // Hands the click to AdClickHandler with this view's placement and ad info.
            AdClickHandler.handleClick(getContext(), this.placementId, this.adInfo, "", null);
        }
    }

    /**
     * Synchronized with stopCountdown, and the null check keeps repeated visibility changes from
     * creating a second timer. For example, a show time of 3 shows "3s" at once, then "2s", "1s"
     * and "0s" after 1, 2 and 3 seconds. At 0 the timer stops and onAdFinished fires.
     */
    private synchronized void startCountdown() {
        if (this.remainingSeconds > 0 && this.countdownTimer == null) {
            this.countdownTimer = new Timer("Splash time count", false);
            this.countdownTimer.scheduleAtFixedRate(new TimerTask() {
                @Override
                public final void run() {
                    ThreadUtils.runOnUiThread(new Runnable() {
                        @Override
                        public final void run() {
                            // The decrement runs on the UI thread, so the counter and its text
                            // change on the same thread as clicks and visibility callbacks.
                            remainingSeconds--;
                            if (countdownView != null) {
                                countdownView.setVisibility(View.VISIBLE);
                                Log.d(TAG3, "run: current time = " + System.currentTimeMillis());
                                countdownView.setText(String.format("%ds", new Object[]{Integer.valueOf(remainingSeconds)}));
                            }
                            if (remainingSeconds <= 0) {
                                stopCountdown();
                                if (listener != null) {
                                    listener.onAdFinished();
                                }
                            }
                        }
                    });
                }
            }, 1000L, 1000L);
            if (this.countdownView != null) {
                this.countdownView.setVisibility(View.VISIBLE);
                this.countdownView.setText(String.format("%ds", new Object[]{Integer.valueOf(this.remainingSeconds)}));
            }
        }
    }

    private synchronized void stopCountdown() {
        // purge drops cancelled tasks and cancel ends the timer thread. Nulling the field lets
        // startCountdown create a new timer, for example after the window is hidden and shown
        // again.
        if (this.countdownTimer != null) {
            this.countdownTimer.purge();
            this.countdownTimer.cancel();
            this.countdownTimer = null;
        }
    }

    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        Log.d(TAG3, "onWindowVisibilityChanged: visibility = " + visibility);
        // 0 is View.VISIBLE. The countdown starts or resumes on every visible transition, while
        // the impression is sent only once through impressionSent. Any other visibility stops the
        // countdown.
        if (visibility == 0) {
            startCountdown();
            if (!this.impressionSent) {
                this.impressionSent = true;
                this.splashAd.reportEvent(Const.Event.GET_VIEW, 0, 0L, 0L, null, String.valueOf(this.adInfo.getAdType()));
                // Alongside the SplashAd event, the view is reported through DimenUtil, and
                // AdLoadReporter receives the show time.
                DimenUtil.reportAdEvent("view", adInfo, this.placementId, "");
                AdLoadReporter.reportShow(this.placementId, adInfo.getAdId(), System.currentTimeMillis());
                if (this.listener != null) {
                    this.listener.onAdImpression();
                    return;
                }
                return;
            }
            return;
        }
        stopCountdown();
    }
}
