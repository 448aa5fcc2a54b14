/*
 * A feed-item ad view that plays a video and turns player callbacks into reporting: numeric play
 * states and progress ticks toggle the cover image, feed a PlaybackTracker and fire one-shot
 * AdEventTracker events. playState, duration and currentPosition are shared by onPlayStateChanged,
 * onProgressChanged, handleVideoToggle and onClick, so each callback sees what the others last
 * stored. A click rewinds a finished video, pauses playback and hands the ad data, extras and the
 * same PlaybackTracker to a full-screen activity. The callbacks use videoController, videoViewer
 * and the cover views without null checks, so these must be set before playback events arrive.
 */
package com.cmcm.orion.picks.impl;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.cmcm.orion.adsdk.AdReporter;
import com.cmcm.orion.adsdk.Const;
import com.cmcm.orion.adsdk.InternalAdError;
import com.cmcm.orion.picks.AdPlaybackListener;
import com.cmcm.orion.picks.api.BrandFeedItemView;
import com.cmcm.orion.picks.down.DimenUtil;
import com.cmcm.orion.picks.impl.video.FrameUrlBuilder;
import com.cmcm.orion.picks.impl.player.Mp4Viewer;
import com.cmcm.orion.picks.internal.AdEventTracker;
import com.cmcm.orion.picks.internal.loader.AdInfo;
import com.cmcm.orion.utils.NetworkUtils;
import com.cmcm.orion.utils.ThreadUtil;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

@TargetApi(14)
public class BrandFeedItemVideoView extends BrandFeedItemView implements View.OnClickListener, AdPlaybackListener {
    public static String logTag = "BrandFeedItemAd";
    private Context context;
    private AdData adData;
    private FeedItemViewListener feedItemListener;

    private int duration;
    private int currentPosition;
    /**
     * Last state code received from the player, or -1 before any; 3 is handled as playing and 5 as
     * finished in onPlayStateChanged.
     */
    private int playState = -1;

    private HashMap<String, String> extras;
    private AdInfo adInfo;

    private boolean enabled = true;

    private boolean paused = false;
    /**
     * Weak, so the decoded first frame can be reclaimed; getFirstFrameOfTheVideo decodes it again
     * when the reference is cleared.
     */
    private WeakReference<Bitmap> cachedFirstFrame;
    private AspectRatioRelativeLayout coverLayout;
    private ImageView coverImage;
    private ImageView backgroundImage;
    private ImageView foregroundImage;
    private PlaybackTracker videoController;
    private RelativeLayout clickableLayout;
    private boolean viewCreated;
    private boolean autoPlay;

    private AspectRatioRelativeLayout videoContainer;
    private Mp4Viewer videoViewer;
    /**
     * These flags make each event fire once per view instance; once set they stay true, so a
     * replay reports nothing again.
     */
    private boolean startReported = false;
    private boolean firstQuartileReported = false;
    private boolean midpointReported = false;
    private boolean thirdQuartileReported = false;
    private boolean showReported = false;

    public BrandFeedItemVideoView(Context context) {
        this(context, null);
    }

    public BrandFeedItemVideoView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BrandFeedItemVideoView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
    }


    @Override
    public String getAdName() {
        return adData != null ? adData.getAdInfo().getName() : null;
    }

    @Override
    public String getAdTitle() {
        return adData != null ? adData.getTitle() : null;
    }

    @Override
    public String getAdDescription() {
        return adData != null ? adData.getDescription() : null;
    }

    @Override
    public String getAdButtonTxt() {
        return adData != null ? adData.getButtonText() : null;
    }

    @Override
    public String getAdIconUrl() {
        return adData != null ? adData.getIconUrl() : null;
    }

    public void onFirstPlay() {

    }

    @Override
    public void setFeedItemViewListener(FeedItemViewListener listener) {
        this.feedItemListener = listener;
    }

    /**
     * Uses the image file named under the cover key in extras, else the video's first frame; a
     * null decode leaves the current image in place. extras must not be null.
     */
    private void setCoverBitmap(HashMap<String, String> extras) {
        Bitmap coverBitmap;
        String coverPath = extras.get("key_video_cover_bitmap");
        if (TextUtils.isEmpty(coverPath)) {
            coverBitmap = getFirstFrameOfTheVideo();
        } else {
            coverBitmap = BitmapLoader.decodeFile(coverPath);
        }
        if (coverBitmap != null) {
            coverImage.setImageBitmap(coverBitmap);
        }
    }

    private void setBlurryBitmap(HashMap<String, String> extras) {
        String blurryImagePath = extras.get("key_video_background_bitmap");
        // Decodes only when the file exists, so a missing background leaves the image view
        // unchanged.
        if (DimenUtil.isFileExist(blurryImagePath)) {
            Bitmap blurryBitmap = BitmapLoader.decodeFile(blurryImagePath);
            if (blurryBitmap != null) {
                backgroundImage.setImageBitmap(blurryBitmap);
            }
        }
    }

    private void setCoverImgVisibility(boolean show) {
        if (show) {
            foregroundImage.setVisibility(VISIBLE);
            backgroundImage.setVisibility(VISIBLE);
            coverLayout.setVisibility(VISIBLE);
        } else {
            // backgroundImage stays visible when hiding, so it remains behind the playing video.
            coverLayout.setVisibility(GONE);
            foregroundImage.setVisibility(GONE);
        }
    }

    /**
     * A finished video shows the end card and a locked controller ignores the toggle; otherwise
     * true starts playback unless already in state 3 and false pauses unless already in state 4.
     * Without context, ad data or controller the listener gets state 141 instead. Example: a tap
     * while playing (state 3) calls this with false, so the video pauses.
     */
    private void handleVideoToggle(boolean videoDone) {
        if (context != null && adData != null && videoController != null) {
            if (videoController.isCompleted()) {
                showEndCard();
                return;
            } else if (videoController.isLocked()) {
                return;
            }
            if (videoDone) {
                if (playState != 3) {
                    videoViewer.start();
                }
            } else {
                if (playState != 4) {
                    videoViewer.pause();
                }
            }
        } else {
            if (feedItemListener != null) {
                feedItemListener.onStateChanged(141);
            }
        }
    }


    @Override
    public void onClick(View v) {
        int id = v.getId();
        // Taps on the video container and on the clickable layout both pause playback before the
        // full-screen launch below.
        if (videoContainer != null && id == videoContainer.getId()) {
            handleVideoToggle(false);
        }
        if (clickableLayout != null && id == clickableLayout.getId()) {
            handleVideoToggle(false);
        }

        if (videoController == null) {
            return;
        }
        // A finished video is rewound before opening the full screen page
        if (videoController.isCompleted()) {
            currentPosition = 0;
            videoController.reset();
            // Clears the completed flag while keeping the last position, so the full-screen player
            // does not start at the end card.
            videoController.setCompleted(false, videoController.getLastPosition(), true);
        }

        reportEvent(Const.Event.CLICKED, null);
        // Example: ad data whose AdInfo has a non-empty detail URL opens the detail activity; null
        // ad data or an empty URL opens the item video activity.
        boolean isVast = !(adData == null || TextUtils.isEmpty(adData.getAdInfo().getDetailUrl()));
        Intent baseActivity = new Intent();
        // Needed because startActivity is called on a Context that may not be an Activity.
        baseActivity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if(isVast){
            baseActivity.setClass(context, BrandFeedDetailVideoActivity.class);
            videoController.setActive(false);
            // The static setter runs before startActivity so the new activity finds the data and
            // the shared controller when it starts; the controller is marked inactive first.
            BrandFeedDetailVideoActivity.setData(this.adInfo, this.extras, this.videoController);
            DimenUtil.reportStats("click", adInfo, adInfo.getPosId(), "");
        }else{
            baseActivity.setClass(context, BrandFeedItemVideoActivity.class);
            videoController.setActive(false);
            BrandFeedItemVideoActivity.prepare(this.adInfo, this.extras, this.videoController,this.autoPlay);
            this.videoController.trackEvent(PlaybackTracker.TrackingEvent.FULL_SCREEN,duration,currentPosition);
            DimenUtil.reportStats("click", adInfo, adInfo.getPosId(), "");
        }
        context.startActivity(baseActivity);
        // The listener's onShow is called after the full-screen page has been launched.
        if(feedItemListener != null){
            feedItemListener.onShow();
        }
    }

    @Override
    public final void onPlayStateChanged(int state) {
        // Entering state 3 hides the cover and calls the onFirstPlay hook only on the first start.
        if (state == 3) {
            setCoverImgVisibility(false);
            if (!startReported) {
                startReported = true;
                onFirstPlay();
            }
            currentPosition = videoController.getCurrentPosition();
            // Position 0 counts as a fresh start; any other value is a resume, and the player
            // seeks there. Example: returning with the controller at 12000 seeks to 12000 and
            // tracks RESUME.
            if (currentPosition == 0) {
                AdEventTracker.TrackingEvent trackingEvent = AdEventTracker.TrackingEvent.START;
                AdEventTracker.track(trackingEvent);
            } else {
                this.videoController.trackEvent(PlaybackTracker.TrackingEvent.RESUME, duration, currentPosition);
                videoViewer.seekTo(currentPosition);
            }
        }

        // Leaving the playing state before the end counts as a pause
        if (playState == 3 &&
                (state == 0 || state == 8
                        || state == 4
                        || state == 7
                        || state == 6)) {
            // Skipped at the very end, so a video stopping with position equal to duration does
            // not count as a pause.
            if(duration != currentPosition){
                this.videoController.trackEvent(PlaybackTracker.TrackingEvent.PAUSE,duration,currentPosition);
            }
        }

        if (state == 5) {
            // The position is pinned to the duration before the end card, so a later click sees a
            // completed video at its end.
            this.videoController.setPosition(duration);
            videoViewer.pause();
            showEndCard();

            AdEventTracker.TrackingEvent trackingEvent = AdEventTracker.TrackingEvent.COMPLETE;
            AdEventTracker.track(trackingEvent);
        }
        // Stored last so the checks above compare the previous state with the new one.
        playState = state;
    }

    private void showEndCard() {
        // Marks the controller completed, which makes later toggles show the end card instead of
        // resuming.
        this.videoController.setCompleted(true, duration, true);
        setCoverImgVisibility(true);
    }

    private Bitmap getFirstFrameOfTheVideo() {
        Bitmap resultBitmap;
        if (adData == null) {
            resultBitmap = null;
        } else {
            String adWhere = adData.getVideoUrl(context);
            // The frame file path is derived from the video URL, so the cached frame belongs to
            // this ad's video.
            String framePath = FrameUrlBuilder.getFramePath(adWhere);
            if (cachedFirstFrame != null) {
                resultBitmap = cachedFirstFrame.get();
                if (resultBitmap == null) {
                    resultBitmap = BitmapLoader.decodeFrame(framePath);
                    cachedFirstFrame = new WeakReference<>(resultBitmap);
                }
            } else {
                resultBitmap = BitmapLoader.decodeFrame(framePath);
                cachedFirstFrame = new WeakReference<>(resultBitmap);
            }
        }
        return resultBitmap;
    }

    @Override
    public final void onProgressChanged(int duration, int position) {
        // Fields and controller are updated before the quartile checks, which read the same
        // values.
        this.duration = duration;
        this.currentPosition = position;
        this.videoController.setPosition(currentPosition);
        this.videoController.setDuration(this.duration);

        // Each quartile is reported to the tracker once
        if(this.duration > 0 && position > 0){
            // The two divisions by 1000 cancel, leaving position/duration. Example: duration
            // 30000, position 8000 gives about 0.27, the first-quartile band. PlaybackTracker gets
            // the band's event on every tick inside it, AdEventTracker only once; a ratio above
            // 1.0 fires nothing.
            float radio = (position * 1.0f / 1000 / (this.duration * 1.0f / 1000));
            if (radio >= 0.25f && radio < 0.5f) {
                this.videoController.trackEvent(PlaybackTracker.TrackingEvent.FIRSTQUARTILE, this.duration, position);
                if (!firstQuartileReported) {
                    AdEventTracker.TrackingEvent trackingEvent = AdEventTracker.TrackingEvent.FIRST_QUARTILE;
                    AdEventTracker.track(trackingEvent);
                    firstQuartileReported = true;
                }
            } else if (radio >= 0.5f && radio < 0.75f) {
                this.videoController.trackEvent(PlaybackTracker.TrackingEvent.MIDPOINT, this.duration, position);
                if (!midpointReported) {
                    AdEventTracker.TrackingEvent trackingEvent = AdEventTracker.TrackingEvent.MIDPOINT;
                    AdEventTracker.track(trackingEvent);
                    midpointReported = true;
                }
            } else if (radio >= 0.75f && radio <= 1.0f) {
                this.videoController.trackEvent(PlaybackTracker.TrackingEvent.THIRDQUARTILE, this.duration, position);
                if (!thirdQuartileReported) {
                    AdEventTracker.TrackingEvent trackingEvent = AdEventTracker.TrackingEvent.THIRD_QUARTILE;
                    AdEventTracker.track(trackingEvent);
                    thirdQuartileReported = true;
                }
            }
        }

        // On the first progress tick only, the view creation is tracked and the controller's
        // progress starts at 0 with the known duration.
        if (!viewCreated){
            viewCreated = true;
            this.videoController.trackEvent(PlaybackTracker.TrackingEvent.CREATE_VIEW,this.duration,0L);
            this.videoController.initProgress(this.duration,0);
            AdEventTracker.TrackingEvent trackingEvent = AdEventTracker.TrackingEvent.VIDEO_VIEW;
            AdEventTracker.track(trackingEvent);
        }

        // Progress goes to the controller only in states 3 and 5, so ticks in other states do not
        // move it.
        if (playState == 3 || playState == 5) {
            this.videoController.updateProgress(this.duration,(long) this.currentPosition);
        }

    }

    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        // Any value but 0 (VISIBLE) means the window is hidden, so nothing is reported.
        if (visibility != 0) {
            return;
        }
        // SHOW_SUCCESS and the impression URLs are reported once; the ad data impression and
        // CREATIVE_IMPRESSION below run each time the window becomes visible.
        if (!showReported) {
            Log.d(logTag, "to report show");
            reportEvent(Const.Event.SHOW_SUCCESS, null);
            showReported = true;
            if (adInfo != null && NetworkUtils.isValid(adInfo.getImpressionUrls())) {
                AdImpressionTracker.getInstance(AdReporter.getContext(), adInfo.getPosId()).report(adInfo);
            }
        }
        // The ad data impression report runs on a background thread, not on the UI thread that
        // delivers this callback.
        ThreadUtil.runInBackground(new Runnable() {
            public final void run() {
                if (adData != null) {
                    adData.reportImpression();
                }
            }
        });
        AdEventTracker.TrackingEvent trackingEvent = AdEventTracker.TrackingEvent.CREATIVE_IMPRESSION;
        AdEventTracker.track(trackingEvent);
    }

    private void reportEvent(Const.Event event, InternalAdError error) {
        String posId = "";
        Map<String, String> data = null;
        // Cache flags and the placement id are added only when the controller holds a VAST ad;
        // otherwise posId stays empty and data stays null.
        if (this.videoController != null && this.videoController.getVastAd() != null) {
            data = new HashMap<>();
            data.put("xml_cached", "" + this.videoController.getVastAd().isXmlCached());
            data.put("video_cached", "" + this.videoController.getVastAd().isVideoCached());
            data.put("from_vast_view", "1");
            AdInfo adInfo = adData.getAdInfo();
            if (adInfo != null) {
                posId = adInfo.getPosId();
            }
        }
        AdReporter.report(event, posId, "vav", 0L, error, data);
    }

    @Override
    public void onPlayerClick() {
        // These player callbacks only forward to the feed listener and do nothing when none is
        // set.
        if (feedItemListener != null) {
            feedItemListener.onClick();
        }
    }

    @Override
    public void onPlayerClose() {
        if (feedItemListener != null) {
            feedItemListener.onClose();
        }
    }

    @Override
    public void onPlayerSkip() {
        if (feedItemListener != null) {
            feedItemListener.onSkip();
        }
    }
}
