/*
 * Plays a brand splash video over a background image and turns player callbacks into ad tracking.
 * The constructor inflates the layout and wires the buttons, the system-volume listener and the
 * error listener. After that the player drives onStateInUiThread and onProgressInUiThread, which
 * share position, duration and playerState to report start, pause, resume, quartiles and
 * completion through PlaybackTracker and AdEventTracker. Skip, learn-more and completion set
 * adFinished and may notify the SplashAdListener and call setOrientation(true). The first visible
 * window sends the impression once.
 */
package com.cmcm.orion.picks.impl;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.media.MediaPlayer;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cmcm.orion.adsdk.AdResources.AdResourceDrawables;
import com.cmcm.orion.adsdk.AdResources.AdResourceIds;
import com.cmcm.orion.adsdk.AdResources.AdResourceLayouts;
import com.cmcm.orion.adsdk.Const;
import com.cmcm.orion.picks.AdPlaybackListener;
import com.cmcm.orion.picks.api.SplashAd;
import com.cmcm.orion.picks.down.DimenUtil;
import com.cmcm.orion.picks.impl.player.Mp4Viewer;
import com.cmcm.orion.picks.internal.AdEventTracker;
import com.cmcm.orion.picks.internal.loader.AdInfo;
import com.cmcm.orion.picks.internal.loader.AdLoadReporter;

public class BrandSplashImageVideoView extends BrandSplashViewBase implements View.OnClickListener, AdPlaybackListener
{
    private static final String TAG2 = SplashAd.class.getSimpleName() + " : " + BrandSplashVideoView.class.getSimpleName();

    private ImageView backgroundImage;
    private FrameLayout overlay;
    private AspectRatioRelativeLayout videoContainer;
    private Mp4Viewer videoPlayer;
    private ImageButton muteButton;
    private TextView skipButton;
    private TextView countdownView;
    private TextView learnMoreButton;
    private RelativeLayout secondsLayout;
    private TextView sponsoredView;
    private boolean adFinished;
    /**
     * Furthest playback position in milliseconds seen by onProgressInUiThread. It only grows, and
     * it is both the seek target on resume and the position sent with skip, click, mute and pause
     * reports.
     */
    private int position;
    /**
     * Total length in milliseconds, taken from the latest progress callback.
     */
    private int duration;
    /**
     * Player state from the previous onStateInUiThread call. It is overwritten only at the end of
     * that method, so checks inside the method see the old state.
     */
    private int playerState;
    private SplashAd.SplashAdListener listener;
    private PlaybackTracker tracker;
    /**
     * True while a resume is pending, which is state 3 with a saved position but a player not
     * targeting state 3. While it is set, pause reporting is suppressed.
     */
    private boolean waiting;
    /**
     * Makes skip reporting happen once even if the skip button is tapped repeatedly.
     */
    private boolean skipped;
    private boolean muted;
    private boolean viewCreated;
    private boolean userInteracted;
    /**
     * These three flags make each AdEventTracker quartile event fire once. The PlaybackTracker
     * quartile call still repeats on every progress update inside its band.
     */
    private boolean firstQuartileReported = false;
    private boolean midpointReported = false;
    private boolean thirdQuartileReported = false;
    private SplashAd splashAd;
    private AdData viewListener;
    /**
     * Cleared on the first VISIBLE window so that the impression is sent once.
     */
    private boolean firstVisible = true;
    private String placementId;
    private AdInfo adInfo;

    public BrandSplashImageVideoView(Context context)
    {
        this(context, null);
    }

    public BrandSplashImageVideoView(Context context, AttributeSet attrs)
    {
        this(context, attrs, 0);
    }

    public BrandSplashImageVideoView(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        LayoutInflater.from(context).inflate(AdResourceLayouts.brand_splash_image_video, this);
        backgroundImage = (ImageView) findViewById(AdResourceIds.background_image_view);
        overlay = (FrameLayout) findViewById(AdResourceIds.background_image_overlay);
        videoContainer = (AspectRatioRelativeLayout) findViewById(AdResourceIds.video_container);
        videoPlayer = (Mp4Viewer) findViewById(AdResourceIds.mp4_viewer);
        muteButton = (ImageButton) findViewById(AdResourceIds.button_mute_unmute);
        skipButton = (TextView) findViewById(AdResourceIds.button_skip);
        countdownView = (TextView) findViewById(AdResourceIds.button_seconds);
        learnMoreButton = (TextView) findViewById(AdResourceIds.button_learn_more);
        secondsLayout = (RelativeLayout) findViewById(AdResourceIds.sponsored_seconds_layout);
        sponsoredView = (TextView) findViewById(AdResourceIds.sponsored_view);

        skipButton.setOnClickListener(this);
        muteButton.setOnClickListener(this);
        learnMoreButton.setOnClickListener(this);
        // Swallow touches on the background image
        backgroundImage.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public final boolean onTouch(View view, MotionEvent event) {
                // Consuming the event keeps taps on the image from reaching views behind it.
                return true;
            }
        });
        videoPlayer.setOnSystemVolumeChangedListener(new AdPlaybackListener() {
            @Override
            public final void onSystemVolumeChanged() {
                // Current system volume divided by its maximum. A result of 0 mutes the player;
                // any other value restores the volume and counts as a user action.
                float systemVolume = ScreenUtils.getCurrentVolume(getContext()) / ScreenUtils.getMaxVolume(getContext());
                if (systemVolume == 0.0f) {
                    mute();
                } else {
                    unmute();
                    userInteracted = true;
                }
            }
        });
        videoPlayer.setMp4ErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public final boolean onError(MediaPlayer mp, int what, int extra) {
                // Reports the player's what code with the playback-error event when a SplashAd is
                // attached. Returning false leaves the error unhandled by this listener.
                if (splashAd != null) {
                    splashAd.reportSimpleEvent(Const.Event.BS_PLAYBACK_ERROR, what, 0L);
                }
                return false;
            }
        });
    }

    @Override
    public Activity getActivity()
    {
        // Null until a SplashAd is attached.
        return splashAd != null ? splashAd.getActivity() : null;
    }

    @Override
    public SplashAd getSplashAd() {
        return splashAd;
    }

    public void setListener(SplashAd.SplashAdListener listener) {
        this.listener = listener;
    }

    private boolean hasLearnMoreText() {
        // False when there is no AdData, or when its learn-more text is null or empty.
        return viewListener != null && !TextUtils.isEmpty(viewListener.getLearnMoreText());
    }

    private void pausePlayer() {
        if (videoPlayer != null) {
            videoPlayer.pausePlayback();
        }
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == AdResourceIds.button_skip) {
            // Playback is paused first so that no more progress arrives. Setting adFinished keeps
            // a later state-5 callback from calling onAdFinished a second time.
            pausePlayer();
            if (listener != null) {
                listener.onAdSkipped();
                setOrientation(true);
            }
            adFinished = true;
            // The skip is reported once and only when adInfo, tracker and splashAd are all
            // present. It carries the furthest position and the duration, for example 4200 of
            // 15000 ms.
            if (!skipped && adInfo != null && tracker != null && splashAd != null) {
                AdLoadReporter.reportSkip(placementId, adInfo.getAdId(), System.currentTimeMillis());
                tracker.trackEvent(PlaybackTracker.TrackingEvent.SKIP, duration, position);
                splashAd.reportEvent(Const.Event.BS_SKIP, 0, position, duration, null, String.valueOf(adInfo.getAdType()));
                skipped = true;
            }
        } else if (id == AdResourceIds.button_learn_more) {
            // The listener call, the click handling and the click reports all depend on a tracker
            // being present. The AdEventTracker CLICK below is tracked regardless.
            pausePlayer();
            if (tracker != null) {
                if (listener != null) {
                    listener.onAdClicked();
                    setOrientation(true);
                }
                tracker.handleClick(getContext());
                tracker.trackEvent(PlaybackTracker.TrackingEvent.CLICK_TRACKING, duration, position);
                splashAd.reportEvent(Const.Event.CLICKED, 0, position, duration, null, String.valueOf(adInfo.getAdType()));
            }
            adFinished = true;
            AdEventTracker.TrackingEvent trackingEvent = AdEventTracker.TrackingEvent.CLICK;
            AdEventTracker.track(trackingEvent);
        } else if (id == AdResourceIds.button_mute_unmute) {
            // Mute toggling is ignored unless the last reported player state is 3.
            if (playerState == 3) {
                userInteracted = true;
                if (muted) {
                    unmute();
                    AdEventTracker.TrackingEvent trackingEvent = AdEventTracker.TrackingEvent.UNMUTE;
                    AdEventTracker.track(trackingEvent);
                } else {
                    mute();
                    AdEventTracker.TrackingEvent trackingEvent = AdEventTracker.TrackingEvent.MUTE;
                    AdEventTracker.track(trackingEvent);
                }
            }
        }
    }

    /**
     * Does nothing if already muted. Otherwise it silences the player, switches the icon and
     * reports MUTE at the current position.
     */
    private void mute() {
        if (!muted) {
            videoPlayer.setVolume(0.0f, 0.0f);
            muted = true;
            muteButton.setImageResource(AdResourceDrawables.brand_volume_off);
            tracker.trackEvent(PlaybackTracker.TrackingEvent.MUTE, duration, position);
        }
    }

    /**
     * When not muted, this only reapplies the system volume ratio. When muted, it applies the
     * ratio and stays muted only if the ratio is 0, so a silent system keeps the off icon and
     * sends no UNMUTE. Any positive ratio switches to the on icon and reports UNMUTE.
     */
    private void unmute() {
        if (!muted) {
            float systemVolume = ScreenUtils.getCurrentVolume(getContext()) / ScreenUtils.getMaxVolume(getContext());
            videoPlayer.setVolume(systemVolume, systemVolume);
        } else {
            float systemVolume = ScreenUtils.getCurrentVolume(getContext()) / ScreenUtils.getMaxVolume(getContext());
            videoPlayer.setVolume(systemVolume, systemVolume);
            muted = !(systemVolume > 0.0f);
            if (!muted) {
                muteButton.setImageResource(AdResourceDrawables.brand_volume_on);
                tracker.trackEvent(PlaybackTracker.TrackingEvent.UNMUTE, duration, position);
            }
        }
    }

    @Override
    public final void onStateInUiThread(final int state) {
        // Set to 1 for states 4, 6, 7 and 8, which are the states treated as a pause below.
        int i = 0;
        Log.d(TAG2, "onStateInUiThread: state = " + state);
        // On state 3 with nothing played yet, START is tracked. With a saved position, the player
        // seeks back to it after 100 ms, but only if it still targets state 3 and playerState is 3
        // when the delay ends.
        if (state == 3) {
            if (position == 0) {
                AdEventTracker.TrackingEvent trackingEvent = AdEventTracker.TrackingEvent.START;
                AdEventTracker.track(trackingEvent);
                waiting = false;
            } else {
                if (videoPlayer.getTargetState() == 3) {
                    // Resume from the last reached position once the player is ready
                    postDelayed(new Runnable() {
                        @Override
                        public final void run() {
                            if (playerState == 3) {
                                tracker.trackEvent(PlaybackTracker.TrackingEvent.RESUME, duration, position);
                                Log.d(TAG2, "onStateInUiThread: seekTo = " + position);
                                videoPlayer.seekTo(position);
                                waiting = false;
                            }
                        }
                    }, 100L);
                } else {
                    // The player is not aiming at state 3, so the resume waits. While waiting
                    // stays true, pause reports below are blocked.
                    waiting = true;
                }
            }
        }
        // Compares against the previous state. A pause is reported only when leaving state 3 for
        // 4, 6, 7 or 8, with no resume pending and with position not yet equal to duration.
        if (playerState == 3 && !waiting) {
            switch (state) {
                case 8:
                    i = 1;
                    break;
                case 4:
                    i = 1;
                    break;
                case 7:
                    i = 1;
                    break;
                case 6:
                    i = 1;
                    break;
            }
            if (i != 0 && duration != this.position) {
                tracker.trackEvent(PlaybackTracker.TrackingEvent.PAUSE, duration, position);
            }
        }
        // trackComplete and COMPLETE are tracked on every state-5 callback. onAdFinished and
        // setOrientation run only if skip or click has not already set adFinished.
        if (state == 5) {
            tracker.trackComplete(true, duration, true);
            AdEventTracker.TrackingEvent trackingEvent = AdEventTracker.TrackingEvent.COMPLETE;
            AdEventTracker.track(trackingEvent);
            if (listener != null && !adFinished) {
                adFinished = true;
                listener.onAdFinished();
                setOrientation(true);
            }
        }
        // Stored last so that the checks above compare against the previous state.
        playerState = state;
    }

    @Override
    public final void onProgressInUiThread(int totalLength, int currentPosition) {
        Log.d(TAG2, "onProgressInUiThread: totalLength = " + totalLength + "; currentPosition = " + currentPosition);
        float totalLength2;
        float currentPosition2;
        float rate;

        duration = totalLength;
        // Once some position has been recorded, callbacks at position 0 are ignored. This keeps
        // them from resetting position, the quartiles or the countdown.
        if (position == 0 || currentPosition != 0) {
            if (position < currentPosition) {
                position = currentPosition;
            }
            if (duration > 0 && currentPosition > 0) {
                // The rate is currentPosition divided by duration, both in seconds. For example,
                // 4000 of 15000 ms gives 0.27, in the first-quartile band [0.25, 0.5). 8000 gives
                // 0.53, the midpoint, and 12000 gives 0.8, the third quartile. Below 0.25 nothing
                // is reported.
                totalLength2 = (((float) currentPosition) * 1.0f) / 1000.0f;
                currentPosition2 = (((float) duration) * 1.0f) / 1000.0f;
                rate = totalLength2 / currentPosition2;
                if (rate >= 0.25f && rate < 0.5f) {
                    tracker.trackEvent(PlaybackTracker.TrackingEvent.FIRSTQUARTILE, duration, currentPosition);
                    if (!firstQuartileReported) {
                        AdEventTracker.TrackingEvent trackingEvent = AdEventTracker.TrackingEvent.FIRST_QUARTILE;
                        AdEventTracker.track(trackingEvent);
                        firstQuartileReported = true;
                    }
                } else if (rate >= 0.5f && rate < 0.75f) {
                    tracker.trackEvent(PlaybackTracker.TrackingEvent.MIDPOINT, duration, currentPosition);
                    if (!midpointReported) {
                        AdEventTracker.TrackingEvent trackingEvent = AdEventTracker.TrackingEvent.MIDPOINT;
                        AdEventTracker.track(trackingEvent);
                        midpointReported = true;
                    }
                } else if (rate >= 0.75f && rate <= 1.0f) {
                    tracker.trackEvent(PlaybackTracker.TrackingEvent.THIRDQUARTILE, duration, currentPosition);
                    if (!thirdQuartileReported) {
                        AdEventTracker.TrackingEvent trackingEvent = AdEventTracker.TrackingEvent.THIRD_QUARTILE;
                        AdEventTracker.track(trackingEvent);
                        thirdQuartileReported = true;
                    }
                }
            }
            // Report the view creation once, on the first progress update
            if (!viewCreated) {
                viewCreated = true;
                // viewCreated is already set before this tracker check, so CREATE_VIEW and the
                // zero progress are not retried on a later update.
                if (tracker != null) {
                    tracker.trackEvent(PlaybackTracker.TrackingEvent.CREATE_VIEW, duration, 0L);
                    tracker.trackProgress(duration, 0);
                }
                AdEventTracker.TrackingEvent trackingEvent = AdEventTracker.TrackingEvent.VIDEO_VIEW;
                AdEventTracker.track(trackingEvent);
                if (adInfo != null) {
                    AdLoadReporter.reportShow(placementId, adInfo.getAdId(), System.currentTimeMillis());
                }
            }
            // Progress is forwarded only while the previous state is 3 or 5.
            if (tracker != null && (playerState == 3 || playerState == 5)) {
                tracker.trackProgress(totalLength, (long) currentPosition);
            }
            if (currentPosition != 0) {
                // Remaining seconds, rounded up. A 15000 ms video at 4200 gives 10800/1000 = 10,
                // plus 1 because it is not at the end, shown as "11s". At the exact end it shows
                // "0s".
                int seconds = (totalLength - currentPosition) / 1000;
                if (totalLength != currentPosition) {
                    seconds++;
                }
                countdownView.setText(String.format("%ds", new Object[]{Integer.valueOf(seconds)}));
            }
        }
    }

    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        Log.d(TAG2, "onWindowVisibilityChanged: visibility = " + visibility);
        // 0 is View.VISIBLE. Each impression report runs only if its receiver is present.
        if (visibility == 0 && firstVisible) {
            firstVisible = false;
            AdEventTracker.TrackingEvent trackingEvent = AdEventTracker.TrackingEvent.CREATIVE_IMPRESSION;
            AdEventTracker.track(trackingEvent);
            if (splashAd != null && adInfo != null) {
                splashAd.reportEvent(Const.Event.GET_VIEW, 0, 0L, 0L, null, String.valueOf(adInfo.getAdType()));
            }
            if (viewListener != null) {
                viewListener.onImpression();
            }
            if (listener != null) {
                listener.onAdImpression();
            }
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Calls setOrientation(true) whenever the view leaves the window, as the skip, click and
        // finish paths also do.
        setOrientation(true);
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Log.d(TAG2, "onConfigurationChanged: ");
        // The learn-more button shows only when AdData supplies non-empty text. The sponsored
        // label and the mute button are always shown.
        if (hasLearnMoreText()) {
            learnMoreButton.setVisibility(View.VISIBLE);
        } else {
            learnMoreButton.setVisibility(View.GONE);
        }
        sponsoredView.setVisibility(View.VISIBLE);
        muteButton.setVisibility(View.VISIBLE);
        // Reuses the existing params when present; otherwise it creates match-parent width (-1)
        // and wrap-content height (-2). The container is then pinned to the parent top (rule 10,
        // ALIGN_PARENT_TOP) with a 111 dp top margin converted to pixels.
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) videoContainer.getLayoutParams();
        if (lp == null) {
            lp = new RelativeLayout.LayoutParams(-1, -2);
        }
        lp.setMargins(0, DimenUtil.dpToPx(111.0f, getContext()), 0, 0);
        lp.addRule(10);
        videoContainer.setLayoutParams(lp);
    }
}
