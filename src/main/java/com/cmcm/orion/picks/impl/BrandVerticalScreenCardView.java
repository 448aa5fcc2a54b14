/*
 * A vertical brand video ad card that shows ad text and images, drives an Mp4Viewer, and reports
 * playback and click events. Ad text and URLs come from one of two sources, cardData or nativeAd;
 * most getters prefer cardData when it is non-null, while getLandingUrl and the card-only controls
 * follow the useCardData flag instead. The player calls back into onPlayStateChanged and
 * onProgress, which update playState, playPosition and duration and pass them to the
 * PlaybackTracker (adPlayer) and to AdEventTracker. Clicks are debounced and routed by view id,
 * and window focus and visibility changes post or remove progressTask on the handler.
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
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cmcm.orion.adsdk.AdReporter;
import com.cmcm.orion.adsdk.AdResources;
import com.cmcm.orion.adsdk.Const;
import com.cmcm.orion.adsdk.InternalAdError;
import com.cmcm.orion.picks.AdPlaybackListener;
import com.cmcm.orion.picks.api.AdModel;
import com.cmcm.orion.picks.api.BrandScreenCardView;
import com.cmcm.orion.picks.click.AdClickHandler;
import com.cmcm.orion.picks.down.DimenUtil;
import com.cmcm.orion.picks.impl.cache.FrameUrlBuilder;
import com.cmcm.orion.picks.impl.player.Mp4Viewer;
import com.cmcm.orion.picks.internal.AdEventTracker;
import com.cmcm.orion.picks.internal.MarketContext;
import com.cmcm.orion.picks.internal.loader.AdInfo;
import com.cmcm.orion.utils.Logger;
import com.cmcm.orion.utils.ThreadUtil;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
public class BrandVerticalScreenCardView extends BrandScreenCardView implements View.OnClickListener,
        AdPlaybackListener {
    public static String LOG_TAG = "BrandScreenCardAd";

    /**
     * Checked in controlPlayback; when it is null, playback is not controlled and the listener
     * gets a state code instead.
     */
    private Context hostContext;

    private AdModel ad;
    /**
     * Preferred source for title, description, button text, icon and background URL whenever
     * non-null, regardless of useCardData.
     */
    private AdData cardData;
    private boolean windowFocused;

    /**
     * Gates RESUME tracking in onPlayStateChanged. It is volatile, so a write from another thread
     * is seen by the UI thread.
     */
    private volatile boolean resumable;
    private int duration;
    /**
     * Last accepted position in milliseconds; onProgress only lets it move forward, and
     * onPlayStateChanged seeks back to it on resume.
     */
    private int playPosition;
    /**
     * Previous player state. onPlayStateChanged compares it with the incoming state before
     * overwriting it on its last line; the value 3 is what isVideoPlaying treats as playing.
     */
    private int playState;

    private AdInfo nativeAd;
    private ScreenCardViewListener listener;
    private HashMap<String, String> extras;

    private Runnable progressTask;
    private boolean clickNotToFull;

    private boolean autoReplay;

    private View coverView;

    private PlaybackTracker adPlayer;
    private Handler handler;
    private Mp4Viewer videoViewer;
    private boolean muted;

    private boolean showMuteButton;
    private boolean showSkipButton;
    private boolean showCountDownView;
    private boolean showReplayButton;
    private boolean showLearnMoreButton;
    private boolean showSponsoredView;
    /**
     * Chooses card mode: it selects the landing URL source, enables pausing on focus loss, and
     * decides whether the cover and replay views are toggled.
     */
    private boolean useCardData;

    private RelativeLayout replayLayout;
    private TextView learnMoreView;
    private ImageButton muteButton;
    private TextView skipButton;
    private TextView countDownText;
    private TextView sponsoredView;
    private boolean externalOpenLandingPage;
    private boolean learnMoreVisible;
    /**
     * These three flags only stop repeated AdEventTracker calls; adPlayer.track still receives
     * every progress tick that falls inside a quartile band.
     */
    private boolean firstQuartileReported;
    private boolean midpointReported;
    private boolean thirdQuartileReported;
    /**
     * Set once the skip button is first handled, so SKIP is sent to adPlayer at most once per
     * instance.
     */
    private boolean skipReported;
    /**
     * Set on the first progress past zero; besides guarding CREATE_VIEW, it stops
     * onPlayStateChanged from showing the cover on pause.
     */
    private boolean createViewReported;
    private boolean showReported;

    /**
     * Time of the last accepted click; onClick ignores clicks that come sooner than 200 ms after
     * it.
     */
    private long lastClickTime;

    private String backgroundImagePath;

    @Override
    public String getAdName() {
        if (nativeAd != null) {
            return nativeAd.getName();
        } else {
            return null;
        }
    }

    @Override
    public String getAdTitle() {
        // Resource text is the fallback. When cardData is non-null, nativeAd is never consulted,
        // even if the card title is empty.
        String titleTxt = getResources().getString(AdResources.Strings.video_title_text);
        if (cardData != null) {
            String title = cardData.getTitle();
            if (!TextUtils.isEmpty(title)) {
                titleTxt = title;
            }
        } else if (nativeAd != null) {
            String title = nativeAd.getTitle();
            if (!TextUtils.isEmpty(title)) {
                titleTxt = title;
            }
        }

        return titleTxt;
    }

    @Override
    public String getAdDescription() {
        // Same precedence as getAdTitle: a non-null cardData with an empty description yields the
        // resource text, not the native one.
        String descriptionTxt = getResources().getString(AdResources.Strings.video_des_text);
        if (cardData != null) {
            String description = cardData.getDescription();
            if (!TextUtils.isEmpty(description)) {
                descriptionTxt = description;
            }
        } else if (nativeAd != null) {
            String description = nativeAd.getDescription();
            if (!TextUtils.isEmpty(description)) {
                descriptionTxt = description;
            }
        }

        return descriptionTxt;
    }

    @Override
    public String getAdButtonTxt() {
        if (cardData != null) {
            return cardData.getButtonText();
        } else if (nativeAd != null) {
            return nativeAd.getButtonText();
        }
        return null;
    }

    @Override
    public String getAdIconUrl() {
        if (cardData != null) {
            return cardData.getIconUrl();
        } else if (nativeAd != null) {
            return null;
        }
        return null;
    }

    @Override
    public String getBackgroundImageUrl() {
        if (cardData != null) {
            return cardData.getBackgroundImageUrl();
        } else if (nativeAd != null) {
            return nativeAd.getBackgroundImageUrl();
        }
        return null;
    }

    /**
     * Decodes the file again on every call without caching; the result is null when no path is set
     * or when BitmapFactory cannot decode the file.
     */
    @Override
    public Bitmap getBackgroundImageBitMap() {
        Bitmap bitmap = null;
        if (backgroundImagePath != null) {
            bitmap = BitmapFactory.decodeFile(backgroundImagePath);
        }

        return bitmap;
    }

    @Override
    public int getMtType() {
        if (nativeAd != null) {
            return nativeAd.getMtType();
        } else {
            return 0;
        }
    }

    @Override
    public String getLandingUrl() {
        // Chooses by useCardData rather than by null checks, so the object for the selected mode
        // must already be set.
        if (useCardData) {
            return cardData.getLandingUrl();
        } else {
            return nativeAd.getLandingUrl();
        }
    }

    @Override
    public AdModel getAd() {
        return ad;
    }

    @Override
    public long getVideoSize() {
        return cardData != null ? cardData.getVideoSize() : 0L;
    }

    /**
     * Duration comes from the last onProgress call, in milliseconds; zero or negative values
     * report 0.
     */
    @Override
    public long getVideoDuration() {
        return duration > 0 ? duration : 0L;
    }

    private void mute() {
        // Does nothing when already muted or when the mute button is disabled. Otherwise it
        // silences the viewer, updates the tracker and icon, and reports to both trackers.
        if (!muted && showMuteButton) {
            videoViewer.setVolume(0.0F, 0.0F);
            muted = true;
            adPlayer.setMuted(true);
            muteButton.setImageResource(AdResources.Drawables.brand_volume_off);
            adPlayer.track(PlaybackTracker.TrackingEvent.MUTE, duration, playPosition);
            AdEventTracker.TrackingEvent trackingEvent = AdEventTracker.TrackingEvent.MUTE;
            AdEventTracker.track(trackingEvent);
        }
    }

    private void unmute() {
        // With the mute button disabled, volume is never touched here.
        if (!showMuteButton) {
            return;
        }

        // When not muted, the system volume ratio is just reapplied, and no state or tracking
        // changes.
        if (!muted) {
            float screenRatio = ScreenUtils.getCurrentVolume(getContext())
                    / ScreenUtils.getMaxVolume(getContext());
            videoViewer.setVolume(screenRatio, screenRatio);

        } else {
            float screenRatio = ScreenUtils.getCurrentVolume(getContext())
                    / ScreenUtils.getMaxVolume(getContext());
            videoViewer.setVolume(screenRatio, screenRatio);

            // A zero ratio leaves the view muted. For example, a current system volume of 0 keeps
            // muted true, so the icon and trackers stay unchanged.
            muted = screenRatio > 0 ? false : true;
            if (!muted) {
                adPlayer.setMuted(false);
                muteButton.setImageResource(AdResources.Drawables.brand_volume_on);
                adPlayer.track(PlaybackTracker.TrackingEvent.UNMUTE, duration, playPosition);
                AdEventTracker.TrackingEvent trackingEvent = AdEventTracker.TrackingEvent.UNMUTE;
                AdEventTracker.track(trackingEvent);
            }
        }
    }

    @Override
    public void setScreenCardViewListener(ScreenCardViewListener listener) {
        this.listener = listener;
    }

    @Override
    public void onWindowFocusChanged(boolean isFocused) {
        super.onWindowFocusChanged(isFocused);

        windowFocused = isFocused;

        // Without a handler, focus changes have no effect beyond recording windowFocused.
        if (handler != null) {
            // Regaining focus restarts progress polling only while the tracker has not finished.
            if (isFocused && adPlayer != null && !adPlayer.isFinished()) {
                handler.post(progressTask);
            } else {
                // On focus loss, or on focus when finished, a finished video is stopped and the
                // cover restored before polling is removed.
                if (adPlayer != null && adPlayer.isFinished()) {
                    if (videoViewer != null) {
                        videoViewer.stop();
                    }
                    resetToCover();
                }
                handler.removeCallbacks(progressTask);

                // Only card mode pauses the video when focus goes away.
                if (useCardData) {
                    controlPlayback(false);
                }
            }
        }
    }

    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);

        // Only the VISIBLE transition is handled; hiding the window does not touch playback here.
        if (visibility == View.VISIBLE) {
            // In native mode, becoming visible always restarts polling, without checking focus or
            // whether playback finished.
            if (!useCardData) {
                if (handler != null) {
                    handler.post(progressTask);
                }
                return;
            }

            // Despite its name, this local is true when the tracker reports playback as finished.
            boolean isPlaying = adPlayer != null && adPlayer.isFinished();
            if (isPlaying) {
                if (videoViewer != null) {
                    videoViewer.stop();
                }
                resetToCover();
                if (handler != null) {
                    handler.removeCallbacks(progressTask);
                }
            } else {
                // Polling resumes only if the window also has focus, matching
                // onWindowFocusChanged.
                if (handler != null && !adPlayer.isFinished() && windowFocused) {
                    handler.post(progressTask);
                }
            }
        }
    }

    private void controlPlayback(boolean isPlaying) {
        // Missing context, card data or tracker aborts and reports state 141 to the listener
        // instead of touching the viewer.
        if (hostContext == null || cardData == null || adPlayer == null) {
            if (listener != null) {
                listener.onStateChanged(141);
            }
            return;
        }

        if (isPlaying) {
            // Start is skipped when already in state 3 or when the tracker reports paused.
            if (playState != 3 && !adPlayer.isPaused()) {
                videoViewer.start();
            }
        } else {
            // Pause is skipped for states 4 and 6.
            if (playState != 4 &&
                    playState != 6) {
                videoViewer.pause();
            }
        }
    }

    @Override
    public void onClick(View v) {
        // Debounce example: clicks at 1000, 1150 and 1250 ms leave the 1150 click ignored and
        // accept the 1250 click, since 1250 - 1000 = 250 and lastClickTime only moves on accepted
        // clicks.
        if ((System.currentTimeMillis() - lastClickTime) < 200) {
            return;
        }
        lastClickTime = System.currentTimeMillis();

        int id = v.getId();

        if (id == AdResources.AdResourceIds.mp4_viewer) {
            onVideoClick();
        } else if (id == AdResources.AdResourceIds.brand_replay_layout) {
            onReplayClick();
        } else if (id == AdResources.AdResourceIds.button_learn_more) {
            // Learn-more clicks only act in card mode and only when a landing URL exists. The
            // video is paused, then the click is reported and tracked at the full duration.
            if (useCardData) {
                if (!hasLandingUrl()) {
                    return;
                }
                controlPlayback(false);
                reportEvent(Const.Event.CLICKED, null);
                adPlayer.track(PlaybackTracker.TrackingEvent.CLICK_TRACKING,
                        adPlayer.getDuration(), adPlayer.getDuration());
                if (!externalOpenLandingPage) {
                    adPlayer.openLandingPage(getContext());
                }
            }
        } else if (id == AdResources.AdResourceIds.button_mute_unmute) {
            // Mute toggling is ignored unless the player is in state 3.
            if (isVideoPlaying()) {
                if (muted) {
                    unmute();
                } else {
                    mute();
                }
            }
        } else if (id == AdResources.AdResourceIds.button_skip) {
            if (!showSkipButton) {
                return;
            }

            // The listener is told before tracking and before the viewer is stopped.
            if (listener != null) {
                listener.onSkip();
            }

            if (!skipReported) {
                adPlayer.track(PlaybackTracker.TrackingEvent.SKIP, duration, playPosition);
                skipReported = true;
            }

            if (handler != null) {
                handler.removeCallbacks(progressTask);
            }

            Log.d(LOG_TAG, "stopMp4: ");
            if (videoViewer != null) {
                videoViewer.stop();
            }
        } else if (id == AdResources.AdResourceIds.vertical_image_container) {
            if (!externalOpenLandingPage) {
                clickThrough();
            }
        }
    }

    /**
     * The listener hears every video tap, but full screen opens only while the video is playing.
     */
    private void onVideoClick() {
        if (listener != null) {
            listener.onClick();
        }

        if (!isVideoPlaying()) {
            return;
        }

        if (!externalOpenLandingPage) {
            openFullScreen();
        }
    }

    /**
     * Unlike onVideoClick, a replay tap goes to openFullScreen without a playing check, so a
     * finished video can restart.
     */
    private void onReplayClick() {
        if (listener != null) {
            listener.onClick();
        }

        if (!externalOpenLandingPage) {
            openFullScreen();
        }
    }

    private void openFullScreen() {
        // A finished tracker is rewound to position 0 and reset, so the full-screen or inline
        // replay starts from the beginning.
        if (adPlayer.isFinished()) {
            playPosition = 0;
            adPlayer.reset();
            adPlayer.updateState(false, adPlayer.getDuration(), true);
        }

        if (!clickNotToFull) {
            // Full-screen mode is set before the context check, so it stays set even when no
            // launch happens.
            adPlayer.setFullScreen(true);
            Context context = getContext();
            if (context == null) {
                return;
            }
            adPlayer.track(PlaybackTracker.TrackingEvent.FULL_SCREEN,
                    adPlayer.getDuration(), playPosition);
            Intent intent = new Intent(context, BrandScreenCardVideoActivity.class);
            // NEW_TASK is needed because getContext() may not be an Activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
            intent.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
            // The ad, extras and shared tracker are handed over statically before startActivity,
            // so they are in place when the launch is issued.
            BrandScreenCardVideoActivity.configure(nativeAd, extras, adPlayer, false);
            context.startActivity(intent);
        } else {
            // Inline replay happens only when not already playing. The viewer restarts, start is
            // requested, and progress polling resumes.
            if (!isVideoPlaying()) {
                videoViewer.replay();
                controlPlayback(true);
                if (handler != null) {
                    handler.post(progressTask);
                }
            }
        }
    }

    private boolean clickThrough() {
        boolean isClickEvent = false;

        if (listener != null) {
            listener.onClick();
        }

        // A click counts, and true is returned, only when nativeAd has a landing URL; nativeAd
        // must be non-null here.
        if (!TextUtils.isEmpty(nativeAd.getLandingUrl())) {
            isClickEvent = true;
            AdEventTracker.TrackingEvent trackingEvent = AdEventTracker.TrackingEvent.CLICK;
            AdEventTracker.track(trackingEvent);
            ad.notifyEvent(Const.Event.CLICKED);
            // With external handling, only a click action is reported and navigation is left to
            // the host.
            if (!externalOpenLandingPage) {
                final String clickUrl = nativeAd.getLandingUrl();
                new MarketContext(getContext());
                Logger.log("ORIONADSDK", "vast:click through url =" + clickUrl.trim());
                AdClickHandler.handleClick(getContext(),
                        nativeAd.getPosId()
                        , nativeAd, "", null);
            } else {
                DimenUtil.reportAction("click", nativeAd, nativeAd.getPosId(), "");
            }
        }

        return isClickEvent;
    }

    private boolean hasLandingUrl() {
        return !TextUtils.isEmpty(cardData.getLandingUrl());
    }

    private boolean isVideoPlaying() {
        return playState == 3;
    }

    @Override
    public void setExternalOpenLandingPage(boolean open) {
        externalOpenLandingPage = open;
    }

    /**
     * The parameter shadows the field: inside this method, this.playState is still the previous
     * state until the final assignment.
     */
    @Override
    public final void onPlayStateChanged(int playState) {
        if (playState == 3) {
            if (!adPlayer.isFinished()) {
                // The cover is hidden on play unless playback has already finished.
                setCoverImgVisibility(false);
            }

            playPosition = adPlayer.getCurrentPosition();
            // The show is reported only once per instance. The worker task notifies cardData only
            // when it is set.
            if (!showReported) {
                Log.d(LOG_TAG, "to report show");

                showReported = true;
                reportEvent(Const.Event.SHOW_SUCCESS, null);
                // Impression recording and cardData.onShown run on a worker thread; the show event
                // and tracker impressions are sent synchronously.
                ThreadUtil.runOnWorker(new Runnable() {
                    @Override
                    public void run() {
                        if (nativeAd != null) {
                            ImpressionRecorder.getInstance(getContext(), nativeAd.getPosId()).record(nativeAd);
                        }
                        if (cardData != null) {
                            cardData.onShown();
                        }
                    }
                });

                AdEventTracker.TrackingEvent impressionEvent = AdEventTracker.TrackingEvent.CREATIVE_IMPRESSION;
                AdEventTracker.track(impressionEvent);
                AdEventTracker.TrackingEvent startEvent = AdEventTracker.TrackingEvent.START;
                AdEventTracker.track(startEvent);
            } else {
                // Later entries into state 3 are treated as resumes. RESUME is tracked only past
                // position 0, before the end and when resumable is set, and the viewer always
                // seeks back to the stored position.
                if (playPosition > 0 && !adPlayer.isFinished() && resumable) {
                    adPlayer.track(PlaybackTracker.TrackingEvent.RESUME, duration, playPosition);
                }
                videoViewer.seekTo(playPosition);
            }
        }

        // Leaving state 3 for state 0, 4, 6, 7 or 8 counts as a pause, unless playback sits
        // exactly at the end (playPosition equals duration).
        if (this.playState == 3
                && (playState == 0
                || playState == 8
                || playState == 4
                || playState == 7
                || playState == 6)
                && duration != playPosition) {
            if (coverView != null) {
                if (!createViewReported) {
                    coverView.setVisibility(View.VISIBLE);
                }

            }

            if (playPosition > 0 && !adPlayer.isFinished()) {
                adPlayer.track(PlaybackTracker.TrackingEvent.PAUSE, duration, playPosition);
            }
        }

        // State 5 marks the tracker complete. With autoReplay the tracker is rewound to 0;
        // otherwise the position is pinned to the duration, the viewer stopped, the cover restored
        // and polling removed.
        if (playState == 5) {
            adPlayer.updateState(true, duration, true);

            if (autoReplay) {
                playPosition = 0;
                adPlayer.reset();
                adPlayer.updateState(false, adPlayer.getDuration(), true);
            } else {
                adPlayer.setPosition(duration);
                videoViewer.stop();
                resetToCover();
                if (handler != null) {
                    handler.removeCallbacks(progressTask);
                }
            }
            AdEventTracker.TrackingEvent trackingEvent = AdEventTracker.TrackingEvent.COMPLETE;
            AdEventTracker.track(trackingEvent);
        }

        this.playState = playState;
    }

    /**
     * Marks the tracker state with the current duration before showing the cover and hiding the
     * controls.
     */
    private void resetToCover() {
        if (adPlayer != null) {
            adPlayer.updateState(true, duration, true);
        }

        setCoverImgVisibility(true);
    }

    /**
     * true shows the cover and replay area and hides mute, skip and countdown; false does the
     * reverse. Each control is touched only when its show flag is set.
     */
    private void setCoverImgVisibility(boolean visibility) {
        if (useCardData) {
            coverView.setVisibility(visibility ? View.VISIBLE : View.GONE);
            replayLayout.
                    setVisibility(visibility && showReplayButton
                            ? View.VISIBLE : View.GONE);
        }

        if (showMuteButton) {
            muteButton.setVisibility(visibility ? View.GONE : View.VISIBLE);
        }

        if (showSkipButton) {
            skipButton.setVisibility(visibility ? View.GONE : View.VISIBLE);
        }

        if (showCountDownView) {
            countDownText.setVisibility(visibility ? View.GONE : View.VISIBLE);
            // The countdown text is cleared on every toggle, so a restart does not show a stale
            // value until onProgress runs.
            countDownText.setText("");
        }

        if (learnMoreVisible) {
            // In card mode, learn-more needs a landing URL. In native mode it is toggled only when
            // cardData is null.
            if (useCardData && cardData != null && hasLandingUrl()) {
                learnMoreView.setVisibility(visibility && showLearnMoreButton
                        ? View.VISIBLE : View.GONE);
            } else if (!useCardData && cardData == null) {
                learnMoreView.setVisibility(visibility && showLearnMoreButton
                        ? View.VISIBLE : View.GONE);
            }
        }
    }

    /***
     * @param duration in milliseconds, 1000 * seconds
     * @param currentPosition in milliseconds, 1 second, 1000 milliseconds
     */
    @Override
    public final void onProgress(int duration, int currentPosition) {
        this.duration = duration;

        // ignore positions that go backwards and a first position beyond 500 ms
        if (this.playPosition == 0 || currentPosition >= this.playPosition) {
            if (this.playPosition != 0 || currentPosition <= 500) {
                playPosition = currentPosition;
            } else {
                return;
            }
        } else {
            return;
        }

        // video progress & player
        adPlayer.setPosition(playPosition);
        adPlayer.setDuration(duration);

        if (playPosition > 0) {
            if (duration > 0 && playPosition > 0) {
                // Both sides are divided by 1000, so this is just position over duration. For
                // example, 8000 over 15000 gives 0.533, which falls in the midpoint band.
                float percent = ((float) currentPosition * 1.0f / 1000)
                        / ((float) duration * 1.0f / 1000);
                if (percent >= 0.25f && percent < 0.5f) {
                    adPlayer.track(PlaybackTracker.TrackingEvent.FIRSTQUARTILE,
                            duration, currentPosition);
                    if (!firstQuartileReported) {
                        AdEventTracker.TrackingEvent trackingEvent = AdEventTracker.TrackingEvent.FIRST_QUARTILE;
                        AdEventTracker.track(trackingEvent);
                        firstQuartileReported = true;
                    }
                } else if (percent >= 0.5f && percent < 0.75f) {
                    adPlayer.track(PlaybackTracker.TrackingEvent.MIDPOINT,
                            duration, currentPosition);
                    if (!midpointReported) {
                        AdEventTracker.TrackingEvent trackingEvent = AdEventTracker.TrackingEvent.MIDPOINT;
                        AdEventTracker.track(trackingEvent);
                        midpointReported = true;
                    }
                } else if (percent >= 0.75f && percent <= 1.0f) {
                    adPlayer.track(PlaybackTracker.TrackingEvent.THIRDQUARTILE,
                            duration, currentPosition);
                    if (!thirdQuartileReported) {
                        AdEventTracker.TrackingEvent trackingEvent = AdEventTracker.TrackingEvent.THIRD_QUARTILE;
                        AdEventTracker.track(trackingEvent);
                        thirdQuartileReported = true;
                    }
                }
            }

            if (!createViewReported) { // add view report
                createViewReported = true;
                // The first positive progress counts as the view being created; after that, the
                // frame URL cached under cardData's key prefix plus the native position id is
                // removed.
                adPlayer.track(PlaybackTracker.TrackingEvent.CREATE_VIEW, this.duration
                        , 0L);
                adPlayer.markViewCreated(this.duration, 0);
                AdEventTracker.TrackingEvent trackingEvent = AdEventTracker.TrackingEvent.VIDEO_VIEW;
                AdEventTracker.track(trackingEvent);

                if (cardData != null) {
                    String key;
                    key = cardData.getKeyPrefix() + nativeAd.getPosId();
                    Logger.debug(LOG_TAG, "vast:remove model,the key = " + DimenUtil.encodeKey(key));
                    FrameUrlBuilder.remove(key);
                }
            }

            // Progress is tracked only in state 3 or state 5, using the previous state stored by
            // onPlayStateChanged.
            if (playState == 3
                    || playState == 5) {
                adPlayer.trackProgress(this.duration, (long) playPosition);
            }
        }

        if (currentPosition != 0) {
            // Integer seconds left, rounded up except at the exact end. For example, 15000 and
            // 4200 give 10800 / 1000 = 10, then 11, shown as "11s"; at 15000 and 15000 it shows
            // "0s".
            int countDown = (int) (duration - currentPosition) / 1000;
            if (duration != currentPosition) {
                countDown++;
            }

            countDownText.setText(String.format(Locale.getDefault(),
                    "%ds", countDown));
        }
    }

    /**
     * VAST cache flags and the position id are attached only when the tracker has a VAST model;
     * otherwise the key stays empty and the extras stay null. The same event goes to both
     * reporters, with error code 0 when there is no error.
     */
    private void reportEvent(Const.Event event, InternalAdError error) {
        String key = "";
        Map<String, String> localExts = null;

        if (adPlayer != null && adPlayer.getVastModel() != null) {
            localExts = new HashMap<String, String>();
            localExts.put("xml_cached", adPlayer.getVastModel().isXmlCached() + "");
            localExts.put("video_cached", adPlayer.getVastModel().isVideoCached() + "");
            localExts.put("from_vast_view", "1");
            // cardData must be non-null whenever the tracker has a VAST model.
            AdInfo info = cardData.getAdInfo();
            if (info != null) {
                key = info.getPosId();
            }
        }

        DimenUtil.reportEvent(event, nativeAd, key, error != null ? error.getErrorCode() : 0, 0L,
                localExts);
        AdReporter.report(event, key, "vav", 0L, error, localExts);
    }

    @Override
    public void setVerticalCardLearnMoreVisibility(boolean visibility) {
        // In card mode the stored flag takes effect only on the next setCoverImgVisibility call;
        // in native mode it is applied at once if the view exists.
        learnMoreVisible = visibility;
        if (!useCardData && learnMoreView != null) {
            learnMoreView.setVisibility(visibility && showLearnMoreButton
                    ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void onProgressUpdate() {
        if(listener != null){
            // Forwards the last accepted position, not a fresh reading from the player.
            listener.onProgress((long) playPosition);
        }
    }

    @Override
    public void onPlaybackClose() {
        if (listener != null) {
            listener.onClose();
        }
    }

    @Override
    public void onPlaybackSkip() {
        if (listener != null) {
            listener.onSkip();
        }
    }

    /**
     * Each show setter stores its flag, so later cover toggles respect it, and also updates the
     * view if it already exists.
     */
    @Override
    public void setShowMuteButton(boolean enable) {
        showMuteButton = enable;
        if (muteButton != null) {
            muteButton.setVisibility(enable ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void setShowSkipButton(boolean enable) {
        showSkipButton = enable;
        if (skipButton != null) {
            skipButton.setVisibility(enable ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void setShowCountDownView(boolean enable) {
        showCountDownView = enable;
        if (countDownText != null) {
            countDownText.setVisibility(enable ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void setShowReplayButton(boolean enable) {
        // Stored only; it takes effect on the next cover toggle in setCoverImgVisibility.
        showReplayButton = enable;
    }

    @Override
    public void setShowLearnMoreButton(boolean enable) {
        showLearnMoreButton = enable;
    }

    @Override
    public void setShowSponsoredView(boolean enable) {
        showSponsoredView = enable;
        if (sponsoredView != null) {
            sponsoredView.setVisibility(enable ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void setClickNotToFull(boolean disable) {
        clickNotToFull = disable;
    }

    @Override
    public View getSkipView() {
        return skipButton;
    }

    @Override
    public View getCountDownView() {
        return countDownText;
    }

    @Override
    public View getMuteView() {
        return muteButton;
    }

    @Override
    public View getReplayView() {
        return replayLayout;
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
    public void setAutoReplay(boolean auto) {
        this.autoReplay = auto;
    }

    /**
     * Protected no-argument constructor that passes a null context to the superclass.
     */
    protected BrandVerticalScreenCardView() {
        super(null);
    }
}
