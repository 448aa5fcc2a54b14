/*
 * A video ad card that plays its creative in an Mp4Viewer, keeps playback in step with the view's
 * on-screen visibility, and reports playback events. The player drives the class through
 * onStateChanged and onProgress. These callbacks update the shared duration, currentPosition and
 * playState fields, which the click handlers, the visibility poller and the tracking code all
 * read. Progress and milestones go to both the PlaybackTracker and the static AdEventTracker.
 * Clicks open a detail activity, a full-screen activity or a landing page, and the same
 * PlaybackTracker is handed to those activities so tracking carries on from the card.
 */
package com.cmcm.orion.picks.impl;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cmcm.orion.adsdk.AdReporter;
import com.cmcm.orion.adsdk.AdResources;
import com.cmcm.orion.adsdk.Const;
import com.cmcm.orion.adsdk.InternalAdError;
import com.cmcm.orion.picks.AdPlaybackListener;
import com.cmcm.orion.picks.api.AdModel;
import com.cmcm.orion.picks.api.BrandScreenCardView;
import com.cmcm.orion.picks.down.DimenUtil;
import com.cmcm.orion.picks.impl.player.Mp4Viewer;
import com.cmcm.orion.picks.impl.vast.FrameUrlBuilder;
import com.cmcm.orion.picks.internal.AdEventTracker;
import com.cmcm.orion.picks.internal.loader.AdInfo;
import com.cmcm.orion.utils.LogUtil;
import com.cmcm.orion.utils.ThreadUtil;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Locale;

/**
 * Acts as click listener for its own controls and as the AdPlaybackListener that receives player
 * state, progress and volume callbacks.
 */
@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
public class BrandScreenCardVideoView extends BrandScreenCardView implements View.OnClickListener, AdPlaybackListener{
    private Context context;
    /**
     * Tag used by every Log.d and LogUtil call in this view.
     */
    public static String logTag = "BrandScreenCardAd";
    /**
     * Receives click, skip, error codes 141 and 148, and video start, pause and resume
     * notifications; each call site checks it for null first.
     */
    private BrandScreenCardView.ScreenCardViewListener screenCardListener;
    /**
     * Created with the no-argument Handler constructor, so it binds to the Looper of the thread
     * that builds the view and posts the visibility poller there.
     */
    private Handler handler;
    private Mp4Viewer mp4Viewer;
    private RelativeLayout coverLayout;
    private ImageView coverImage, replayView;
    private TextView skipView, sponsoredView, learnMoreView, countDownView;
    /**
     * Source for the title, description, URLs and sizes; while it is null those getters return
     * null, 0 or the resource defaults.
     */
    private AdData adInfo;
    private ImageButton muteButton;

    /**
     * True only after mute() has set the player volume to 0; unmute() clears it only when the
     * system volume is above zero.
     */
    private boolean muted;
    /**
     * When true, video, replay and learn-more clicks open the detail page instead of the
     * full-screen or landing-page paths.
     */
    private boolean playable = true;
    /**
     * Gates the landing-page action in onLearnMoreClicked and, together with playable, whether
     * learn-more shows on the cover.
     */
    private boolean clickEnabled = true;

    /**
     * These flags say which overlay controls setViewVisible may show; visibility is applied when a
     * setter runs or when the cover is toggled.
     */
    private boolean showMute = false;
    private boolean showSkip = false;
    private boolean showReplay = true;
    private boolean showLearnMore = true;
    private boolean showSponsored = true;
    private boolean showCountDown = true;

    /**
     * Interval in ms between two visibility checks.
     */
    private static final int VISIBILITY_TIMER_INTERVAL = 1000;

    public BrandScreenCardVideoView(Context context) {
        this(context, null);
    }

    public BrandScreenCardVideoView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * The stored context is later used to start the detail activity and is checked by setPlaying
     * before any playback change.
     */
    public BrandScreenCardVideoView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
        handler = new Handler();
    }

    private AdModel adModel;
    private AdInfo loadedAd;
    /**
     * Shared with the detail and full-screen activities through their configure calls, so
     * completion, position and reported events carry across screens.
     */
    private PlaybackTracker videoTracker;
    /**
     * Passed to the activities, and read by setCoverBitmap for a cover image URL.
     */
    private HashMap<String, String> extras;

    @Override
    public String getAdName() {
        // The name comes from the AdInfo wrapped by adInfo, not from loadedAd.
        if (adInfo != null) {
            AdInfo info = adInfo.getAdInfo();
            return info.getName();
        }
        return null;
    }

    @Override
    public String getAdTitle() {
        // The default is resolved on every call and returned when there is no ad data or the title
        // is empty.
        String defaultTitle = getResources().getString(AdResources.string.video_title_text);
        if (adInfo != null) {
            String title = adInfo.getTitle();
            if (!TextUtils.isEmpty(title)) return title;
        }
        return defaultTitle;
    }

    @Override
    public String getAdDescription() {
        String defaultDes = getResources().getString(AdResources.string.video_des_text);
        if (adInfo != null) {
            String des = adInfo.getDescription();
            if (!TextUtils.isEmpty(des)) return des;
        }
        return defaultDes;
    }

    @Override
    public String getAdButtonTxt() {
        return adInfo == null ? null : adInfo.getButtonText();
    }

    @Override
    public String getAdIconUrl() {
        return adInfo == null ? null : adInfo.getIconUrl();
    }

    /**
     * Intentionally does nothing for this card type.
     */
    @Override
    public void setVerticalCardLearnMoreVisibility(final boolean visible) {
    }

    @Override
    public String getBackgroundImageUrl() {
        return adInfo == null ? null : adInfo.getBackgroundImageUrl();
    }

    @Override
    public Bitmap getBackgroundImageBitMap() {
        // Decodes whatever file videoPath names as an image; returns null when the path is null or
        // the file cannot be decoded.
        return videoPath != null ? BitmapFactory.decodeFile(videoPath): null;
    }

    @Override
    public int getMtType() {
        // 0 stands for no loaded ad.
        return loadedAd != null ? loadedAd.getMtType() : 0;
    }

    @Override
    public String getLandingUrl() {
        // Prefers the page URL of the loaded ad and falls back to the redirect URL only when that
        // is null or empty, e.g. an empty page URL yields the redirect URL.
        final String url = loadedAd != null ? loadedAd.getPageUrl() : null;
        final String reDirectUrl = adInfo != null ? adInfo.getRedirectUrl() : null;
        return TextUtils.isEmpty(url) ? reDirectUrl : url;
    }

    @Override
    public AdModel getAd() {
        return adModel;
    }

    @Override
    public long getVideoSize() {
        return adInfo != null ? adInfo.getVideoSize() : 0;
    }

    @Override
    public long getVideoDuration() {
        // duration is the last value given to onProgress; anything not positive is reported as 0.
        return duration > 0 ? duration : 0;
    }

    /**
     * When the flag is true the caller's visibleValue is applied, and that value may itself be
     * GONE. This lets a caller keep a control hidden even though it is enabled; a null view is
     * ignored.
     */
    private static void setViewVisible(View v, boolean visible, int visibleValue) {
        if (v == null)
            return;
        if (visible)
            v.setVisibility(visibleValue);
        else
            v.setVisibility(View.GONE);
    }

    @Override
    public void setScreenCardViewListener(BrandScreenCardView.ScreenCardViewListener screenCardListener) {
        this.screenCardListener = screenCardListener;
    }

    /** 设置封面图片 */
    private void setCoverBitmap(final HashMap<String, String> extras) {
        // A cover URL in extras takes priority over the extracted first frame; if both give null
        // the current image is kept. extras must not be null.
        Bitmap bitmap;
        String url = extras.get("key_video_cover_bitmap");
        if(TextUtils.isEmpty(url)) {
            bitmap = getFirstFrameOfTheVideo();
        }else {
            bitmap = MediaUtils.loadBitmap(url);
        }
        if(bitmap != null) {
            coverImage.setImageBitmap(bitmap);
        }
    }

    /**
     * true switches to the idle cover state, shown after completion or reset; false switches to
     * the in-play state.
     */
    private void setCoverImgVisibility(boolean visible) {
        if (visible) {
            // On the cover the mute button is GONE whatever showMute says, because GONE is passed
            // as the visible value.
            setViewVisible(muteButton, showMute, View.GONE);
            setViewVisible(coverLayout, showReplay, View.VISIBLE);
            // Learn-more is shown on the cover only when the ad is playable or clickable;
            // otherwise its visibility is left unchanged.
            if (playable || clickEnabled) {
                setViewVisible(learnMoreView, showLearnMore, View.VISIBLE);
            }
            // The countdown is hidden and cleared so the next play does not briefly show stale
            // seconds.
            setViewVisible(countDownView, showCountDown, View.GONE);
            countDownView.setText("");
            // The cover image itself is not gated by any show flag.
            coverImage.setVisibility(View.VISIBLE);
        } else {
            setViewVisible(muteButton, showMute, View.VISIBLE);
            setViewVisible(coverLayout, showReplay, View.GONE);
            setViewVisible(learnMoreView, showLearnMore, View.GONE);
            setViewVisible(countDownView, showCountDown, View.VISIBLE);
            coverImage.setVisibility(View.GONE);
        }
    }

    private String videoPath;
    /**
     * Holds the previous player state reported to onStateChanged, -1 before the first one. The
     * code treats 3 as playing and 5 as completed, and setPlaying treats 4 and 6 as already not
     * playing.
     */
    private int playState = -1;

    /**
     * Periodically checks whether the view is visible and plays or pauses the video accordingly.
     */
    private Runnable visibilityChecker = new Runnable() {
        // Reschedules itself every VISIBILITY_TIMER_INTERVAL ms until the tracker reports
        // completion; each tick plays or pauses according to the view's current visibility.
        @Override
        public final void run() {
            if (!videoTracker.isCompleted()) {
                boolean visible = DimenUtil.isViewVisible(getContext(), BrandScreenCardVideoView.this);
                // onStateChanged reads this flag to decide whether a restart counts as a RESUME.
                visibleNow = visible;
                setPlaying(visible);
                if (handler != null) {
                    handler.postDelayed(this, VISIBILITY_TIMER_INTERVAL);
                }
            }
        }
    };

    private volatile boolean visibleNow = true;
    /**
     * Window focused.
     */
    private boolean windowFocused = true;

    @Override
    public void onWindowFocusChanged(final boolean hasWindowFocus) {
        super.onWindowFocusChanged(hasWindowFocus);
        windowFocused = hasWindowFocus;
        if (handler != null) {
            // Gaining focus before completion starts polling. Losing focus stops polling and
            // pauses, and a completed video is also stopped and returned to its cover.
            if (hasWindowFocus && !videoTracker.isCompleted()) {
                handler.post(visibilityChecker);
            } else {
                if (videoTracker.isCompleted()) {
                    if (mp4Viewer != null) {
                        mp4Viewer.stop();
                    }
                    resetToCover();
                }
                handler.removeCallbacks(visibilityChecker);
                setPlaying(false);
            }
        }
    }

    @Override
    protected void onWindowVisibilityChanged(final int visibility) {
        super.onWindowVisibilityChanged(visibility);
        // Only VISIBLE is handled here; other window visibilities leave the poller as it is.
        if (visibility == VISIBLE) {
            if (videoTracker.isCompleted()) {
                if (mp4Viewer != null) {
                    mp4Viewer.stop();
                }
                resetToCover();

                if (handler != null) {
                    handler.removeCallbacks(visibilityChecker);
                }
            } else if (handler != null && !videoTracker.isCompleted() && windowFocused) {
                handler.post(visibilityChecker);
            }
        }
    }

    /**
     * When context, adInfo or the tracker is missing, no playback change happens and error 141 is
     * sent instead; every call in that state sends it again.
     */
    private void setPlaying(boolean playing) {
        if (context == null || adInfo == null || videoTracker == null) {
            if (screenCardListener != null) {
                screenCardListener.onError(141);
            }
            return;
        }
        if (playing) {
            // play() is skipped when the previous state is already playing or the tracker reports
            // itself paused.
            if (playState != 3 && !videoTracker.isPaused()) {
                mp4Viewer.play();
            }

        } else {
            // pause() is skipped when the previous state is 4 or 6.
            if (playState != 4 && playState != 6) {
                mp4Viewer.pause();
            }

        }
    }

    private long lastClickTime = 0;
    /**
     * Makes the SKIP tracking event fire at most once per view instance.
     */
    private boolean skipReported = false;

    @Override
    public void onClick(View v) {
        // ignore clicks following the last handled one within 200 ms
        if (System.currentTimeMillis() - lastClickTime < 200) {
            return;
        }
        lastClickTime = System.currentTimeMillis();

        int id = v.getId();
        // With external landing on, video and learn-more clicks do nothing here, leaving them to
        // the host.
        if (id == AdResources.id.mp4_viewer && !externalLanding) {
            onVideoClicked();
        } else if (id == AdResources.id.brand_replay_button) {
            onReplayClicked();
        } else if (id == AdResources.id.button_learn_more && !externalLanding) {
            onLearnMoreClicked();
        } else if (id == AdResources.id.button_mute_unmute) {
            // Mute toggling works only while the player is in state 3.
            if (isPlaying()) {
                if (muted) {
                    unmute();
                } else {
                    mute();
                }
            }
        } else if (id == AdResources.id.button_skip && screenCardListener != null) {
            // Skipping stops the poller before pausing; otherwise its next tick would resume play
            // when the view is still visible.
            screenCardListener.onSkip();
            handler.removeCallbacks(visibilityChecker);
            setPlaying(false);
            if (!skipReported) {
                videoTracker.trackEvent(PlaybackTracker.TrackingEvent.SKIP, duration, currentPosition);
                skipReported = true;
            }
        }
    }

    /** State 3 is the player's playing state. */
    private boolean isPlaying() {
        return playState == 3;
    }

    @Override
    public void onVolumeChanged() {
        // The player volume follows the system stream only while playing and when the mute button
        // is enabled: a volume ratio of 0 mutes and any other value unmutes.
        if (isPlaying() && showMute) {
            float currentVolume = MediaUtils.getStreamVolume(getContext()) / MediaUtils.getMaxVolume(getContext());
            if (currentVolume == 0) {
                mute();
            } else {
                unmute();
            }
        }
    }

    /** 开始静音
     * report mute tracking
     */
    private void mute() {
        // Calling this again while muted does nothing, so MUTE is tracked once per transition on
        // both trackers.
        if (!muted) {
            mp4Viewer.setVolume(0, 0);
            muted = true;
            muteButton.setImageResource(AdResources.drawable.brand_volume_off);
            videoTracker.trackEvent(PlaybackTracker.TrackingEvent.MUTE, duration, currentPosition);
            AdEventTracker.TrackingEvent event = AdEventTracker.TrackingEvent.MUTE;
            AdEventTracker.track(event);
        }
    }
    /** 取消静音
     * report unmute tracking
     */
    private void unmute() {
        // The player volume is set to the system stream ratio. If that ratio is 0 the view stays
        // muted, the icon is kept and no UNMUTE is tracked.
        float currentVolume = MediaUtils.getStreamVolume(getContext()) / MediaUtils.getMaxVolume(getContext());
        if (!muted) {
            mp4Viewer.setVolume(currentVolume, currentVolume);
        } else {
            mp4Viewer.setVolume(currentVolume, currentVolume);
            muted = currentVolume <= 0;
            if (!muted) {
                muteButton.setImageResource(AdResources.drawable.brand_volume_on);
                videoTracker.trackEvent(PlaybackTracker.TrackingEvent.UNMUTE, duration, currentPosition);
                AdEventTracker.TrackingEvent event = AdEventTracker.TrackingEvent.UNMUTE;
                AdEventTracker.track(event);
            }
        }
    }

    private boolean externalLanding = false;

    @Override
    public void setExternalOpenLandingPage(final boolean externalLanding) {
        this.externalLanding = externalLanding;
    }


    /**
     * The listener is told of every click, but the detail or full-screen page opens only while the
     * player is in state 3.
     */
    private void onVideoClicked() {
        if (screenCardListener != null) {
            screenCardListener.onAdClick();
        }

        if (isPlaying()) {
            if (!openDetailPage()) {
                openFullScreen();
            }
        }
    }

    /** 点击重播 */
    private void onReplayClicked() {
        if (screenCardListener != null) {
            screenCardListener.onAdClick();
        }
        if (!openDetailPage()) {
            openFullScreen();
        }
    }

    /** 点击overflow */
    private void onLearnMoreClicked() {
        if (!openDetailPage()) {
            if (clickEnabled) {
                setPlaying(false);
                reportEvent(Const.Event.CLICKED, null);
                videoTracker.trackEvent(PlaybackTracker.TrackingEvent.CLICK_TRACKING, videoTracker.getDuration(), videoTracker.getDuration());
                if (!externalLanding) {
                    videoTracker.openLandingPage(getContext());
                }
            }
        }
    }

    /**
     * Returns true whenever playable, even if external landing means no activity starts, so
     * callers do not fall through to full screen. A completed tracker is rewound to position 0
     * first so the detail page plays from the start.
     */
    private boolean openDetailPage() {
        if (playable) {
            if (videoTracker.isCompleted()) {
                currentPosition = 0;
                videoTracker.reset();
                videoTracker.setCompleted(false, videoTracker.getDuration(), true);
            }
            setPlaying(false);
            reportEvent(Const.Event.CLICKED, null);
            DimenUtil.report("click", loadedAd, loadedAd.getPosId(), "");
            if (!externalLanding) {
                Intent intent = new Intent();
                // NEW_TASK is required when context is not an Activity, otherwise startActivity
                // throws.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                intent.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
                intent.setClass(context, BrandScreenDetailVideoActivity.class);
                // The activity's static configuration must be set before startActivity so the new
                // activity finds the ad, extras and shared tracker.
                BrandScreenDetailVideoActivity.configure(loadedAd, extras, videoTracker);
                context.startActivity(intent);
            }
            return true;
        }
        return false;
    }

    private boolean fullScreenOnClick = true;

    /**
     * Always returns true. By default it opens the full-screen activity and tracks FULL_SCREEN;
     * after setClickNotToFull(true) it instead prepares and plays in place and restarts the
     * poller, unless already playing.
     */
    private boolean openFullScreen() {
        if (videoTracker.isCompleted()) {
            currentPosition = 0;
            videoTracker.reset();
            videoTracker.setCompleted(false, videoTracker.getDuration(), true);
        }
        if (fullScreenOnClick) {
            Context context = getContext();
            if (context != null) {
                videoTracker.trackEvent(PlaybackTracker.TrackingEvent.FULL_SCREEN, videoTracker.getDuration(), currentPosition);
                Intent intent = new Intent(context, BrandScreenCardVideoActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                BrandScreenCardVideoActivity.configure(loadedAd, extras, videoTracker, true);
                context.startActivity(intent);
            }
        } else {
            if (!isPlaying()) {
                mp4Viewer.prepare();
                setPlaying(true);

                if (handler != null) {
                    handler.post(visibilityChecker);
                }
            }
        }
        return true;
    }

    private boolean showReported = false;

    @Override
    public final void onStateChanged(int state) {
        // playState is only overwritten at the end, so comparisons with it below refer to the
        // previous state.
        Log.d(logTag, "onStateInUiThread: state = " + state);
        // The first time state 3 is seen it reports the show, tracks the impression on a
        // background thread, and tracks CREATIVE_IMPRESSION and START. Later entries into state 3
        // with a partial position seek back to the saved position, and track RESUME only while
        // visible.
        if (state == 3) {
            // state ready and not completed
            if (!videoTracker.isCompleted()) {
                setCoverImgVisibility(false);
            }
            currentPosition = videoTracker.getCurrentPosition();
            if (!showReported) {
                Log.d(logTag, "to report show");
                showReported = true;
                reportEvent(Const.Event.SHOW_SUCCESS, null);
                ThreadUtil.post(new Runnable() {
                    @Override
                    public void run() {
                        // report
                        if (loadedAd != null) {
                            ImpressionReporter.create(getContext(), loadedAd.getPosId()).track(loadedAd);
                        }
                        adInfo.notifyShown();
                    }
                });
                AdEventTracker.TrackingEvent impressionEvent = AdEventTracker.TrackingEvent.CREATIVE_IMPRESSION;
                AdEventTracker.track(impressionEvent);
                AdEventTracker.TrackingEvent startEvent = AdEventTracker.TrackingEvent.START;
                AdEventTracker.track(startEvent);
            } else if (currentPosition > 0 && currentPosition < duration) {
                if (visibleNow) {
                    videoTracker.trackEvent(PlaybackTracker.TrackingEvent.RESUME, duration, currentPosition);
                }
                mp4Viewer.seekTo(currentPosition);
            }
        }

        if (playState == 3) {
            // Leaving state 3 for 0, 4, 6, 7 or 8 with partial progress and before completion
            // tracks PAUSE once for that transition.
            if ((state == 0 || state == 8 || state == 4 || state == 7 || state == 6) && duration != currentPosition && currentPosition > 0 && !videoTracker.isCompleted()) {
                // 播放状态变化前
                videoTracker.trackEvent(PlaybackTracker.TrackingEvent.PAUSE, duration, currentPosition);
            }
        }

        // if play completed
        if (state == 5) {
            // Error 148 is sent when the video completes after some progress without the midpoint
            // having been reported.
            if (currentPosition > 0 && !midpointReported && screenCardListener != null) {
                screenCardListener.onError(148);
            }
            videoTracker.setCompleted(true, duration, true);

            // With auto-replay the tracker is rewound and the player left running. Otherwise the
            // position is pinned to the duration, the player stopped, the cover shown and polling
            // stopped; COMPLETE is tracked in both cases.
            if (autoReplay) {
                currentPosition = 0;
                videoTracker.reset();
                videoTracker.setCompleted(false, videoTracker.getDuration(), true);
            } else {
                videoTracker.setCurrentPosition(duration);
                mp4Viewer.stop();
                resetToCover();
                if (handler != null) {
                    handler.removeCallbacks(visibilityChecker);
                }
            }
            AdEventTracker.TrackingEvent event = AdEventTracker.TrackingEvent.COMPLETE;
            AdEventTracker.track(event);
        }
        playState = state;
    }

    private boolean autoReplay = false;

    /**
     * Reset video to cover.
     */
    private void resetToCover() {
        // Marks the tracker completed, so later focus and visibility handlers treat the video as
        // finished until a click rewinds it.
        videoTracker.setCompleted(true, duration, true);
        setCoverImgVisibility(true);
    }

    /** Weakly cached first frame of the video. */
    private WeakReference<Bitmap> firstFrameRef;
    private Bitmap getFirstFrameOfTheVideo() {
        if (adInfo == null) {
            return null;
        }
        // The path is rebuilt on every call, including when the cached frame is reused.
        String path = FrameUrlBuilder.build(adInfo.getFrameUrl(context));
        Bitmap bitmap;
        if (firstFrameRef != null) {
            bitmap = firstFrameRef.get();
            if (bitmap == null) {
                bitmap = MediaUtils.getFirstFrame(path);
                firstFrameRef = new WeakReference<Bitmap>(bitmap);
            }
        }else {
            bitmap = MediaUtils.getFirstFrame(path);
            firstFrameRef = new WeakReference<Bitmap>(bitmap);
        }

        return bitmap;
    }

    /**
     * Both values are in milliseconds, as the division by 1000 for the countdown seconds shows.
     */
    private int duration, currentPosition;
    @Override
    public void onProgress(final int duration, final int currentPosition) {
        // duration is stored even when the position update below is rejected.
        this.duration = duration;

        // 防止视频出现跳动
        if (this.currentPosition != 0 && currentPosition < this.currentPosition) {
            return;
        }
        if (this.currentPosition == 0 && currentPosition > 500) {
            return;
        }

        this.currentPosition = currentPosition;

        videoTracker.setCurrentPosition(this.currentPosition);
        videoTracker.setDuration(this.duration);

        if (currentPosition > 0) {
            if (duration > 0) {
                // Dividing both values by 1000 cancels out, so percent is position / duration. For
                // example 7500 / 30000 = 0.25 falls in the first-quartile band.
                float percent = currentPosition * 1.0f / 1000 / (duration * 1.0f / 1000);
                if (percent  >= 0.25 && percent < 0.5) {
                    // PlaybackTracker gets the quartile event on every tick inside the band, while
                    // the AdEventTracker event is sent only once per band.
                    videoTracker.trackEvent(PlaybackTracker.TrackingEvent.FIRSTQUARTILE, duration, currentPosition);
                    if (!firstQuartileReported) {
                        AdEventTracker.TrackingEvent event = AdEventTracker.TrackingEvent.FIRST_QUARTILE;
                        AdEventTracker.track(event);
                        firstQuartileReported = true;
                    }

                } else  if (percent >= 0.50 && percent < 0.75) {
                    videoTracker.trackEvent(PlaybackTracker.TrackingEvent.MIDPOINT, duration, currentPosition);
                    if (!midpointReported) {
                        AdEventTracker.TrackingEvent event = AdEventTracker.TrackingEvent.MIDPOINT;
                        AdEventTracker.track(event);
                        midpointReported = true;
                    }
                } else if (percent >= 0.75 && percent <= 1) {
                    videoTracker.trackEvent(PlaybackTracker.TrackingEvent.THIRDQUARTILE, duration, currentPosition);
                    if (!thirdQuartileReported) {
                        AdEventTracker.TrackingEvent event = AdEventTracker.TrackingEvent.THIRD_QUARTILE;
                        AdEventTracker.track(event);
                        thirdQuartileReported = true;
                    }
                }
            }

            // On the first positive progress, CREATE_VIEW and VIDEO_VIEW are tracked and progress
            // 0 is recorded. The entry stored under the cache prefix plus position id is then
            // dropped from FrameUrlBuilder.
            if (!createViewReported) {
                createViewReported = true;
                videoTracker.trackEvent(PlaybackTracker.TrackingEvent.CREATE_VIEW, this.duration, 0L);
                videoTracker.trackProgress(this.duration, 0);
                AdEventTracker.TrackingEvent event = AdEventTracker.TrackingEvent.VIDEO_VIEW;
                AdEventTracker.track(event);

                if (adInfo != null) {

                    String fragment2 = adInfo.getCacheKeyPrefix() + loadedAd.getPosId();
                    LogUtil.debug(logTag, "vast:remove model,the key = " + DimenUtil.getCacheKey(fragment2));
                    FrameUrlBuilder.remove(fragment2);
                }
            }
            // Progress is forwarded only when the previous state was playing or completed.
            if (playState == 3 || playState == 5) {
                videoTracker.trackProgress(this.duration, (long) this.currentPosition);
            }
            if (currentPosition != 0) {
                // Remaining whole seconds are rounded up except at the very end. For example,
                // duration 30000 and position 12500 give 17, shown as "18s"; position equal to
                // duration shows "0s".
                int countdown = (duration - currentPosition) / 1000;
                countDownView.setText(
                        String.format(Locale.getDefault(), "%ds",
                                (duration == currentPosition) ? countdown : (countdown + 1))
                );
            }
        }
    }

    private boolean createViewReported;
    private boolean firstQuartileReported = false;
    private boolean midpointReported = false;
    private boolean thirdQuartileReported = false;

    /** 埋点上报 */
    private void reportEvent(Const.Event event, InternalAdError error) {
        // Without tracker ad info, sid stays empty and params stay null. Otherwise the cache flags
        // are sent and sid comes from the AdInfo wrapped by adInfo.
        String sid = "";
        HashMap<String, String> params = null;
        if (videoTracker != null && videoTracker.getAdInfo() != null) {
            params = new HashMap<>();
            params.put("xml_cached", videoTracker.getAdInfo().isXmlCached() + "");
            params.put("video_cached", videoTracker.getAdInfo().isVideoCached() + "");
            params.put("from_vast_view", "1");
            AdInfo info = adInfo.getAdInfo();
            if (info != null) {
                sid = info.getPosId();
            }
        }

        // report
        DimenUtil.report(event, loadedAd, sid, error == null ? 0 : error.getErrorCode(), 0L, params);
        // The same event goes to both reporters; the error code is 0 when no error is given.
        AdReporter.report(event, sid, "vav", 0L, error, params);
    }

    @Override
    public void onVideoAdStart() {
        if (screenCardListener != null) {
            // Passes the last duration from onProgress, 0 if none has arrived yet.
            screenCardListener.onVideoStart((long) duration);
        }
    }

    @Override
    public void onVideoPause() {
        if (screenCardListener != null) {
            screenCardListener.onVideoPause();
        }
    }

    @Override
    public void onVideoResume() {
        if (screenCardListener != null) {
            screenCardListener.onVideoResume();
        }
    }

    @Override
    public void setShowMuteButton(boolean b) {
        // Applied at once; setCoverImgVisibility may later override it on the cover.
        showMute = b;
        setViewVisible(muteButton, showMute, View.VISIBLE);
    }

    @Override
    public void setShowSkipButton(boolean b) {
        showSkip = b;
        setViewVisible(skipView, showSkip, View.VISIBLE);
    }

    @Override
    public void setShowCountDownView(boolean b) {
        showCountDown = b;
        setViewVisible(countDownView, showCountDown, View.VISIBLE);
    }

    @Override
    public void setShowReplayButton(boolean b) {
        // Only stored; it takes effect at the next cover toggle.
        showReplay = b;
    }

    @Override
    public void setShowLearnMoreButton(boolean b) {
        // Only stored; it takes effect at the next cover toggle.
        showLearnMore = b;
    }

    @Override
    public void setShowSponsoredView(boolean b) {
        showSponsored = b;
        setViewVisible(sponsoredView, showSponsored, View.VISIBLE);
    }

    @Override
    public void setClickNotToFull(boolean b) {
        // Passing true makes clicks play in place instead of opening the full-screen activity.
        fullScreenOnClick = !b;
    }

    @Override
    public View getSkipView() {
        return skipView;
    }

    @Override
    public View getCountDownView() {
        return countDownView;
    }

    @Override
    public View getMuteView() {
        return muteButton;
    }

    @Override
    public View getReplayView() {
        return replayView;
    }

    @Override
    public View getLearnMoreView() {
        return learnMoreView;
    }

    @Override
    public View getSponsoredView() {
        return sponsoredView;
    }

    @Override
    public void setAutoReplay(boolean b) {
        // When true, completion rewinds the tracker instead of stopping and showing the cover.
        autoReplay = b;
    }
}
