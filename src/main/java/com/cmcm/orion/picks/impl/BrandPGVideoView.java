/*
 * An inline video ad view that feeds player callbacks into a PlaybackTracker and into the
 * AdEventTracker funnel, and switches to BrandPGVideoActivity when tapped. The player reports
 * state changes through onStateChanged, which records playState and swaps between the cover images
 * and the volume button. It reports progress through onProgress, which stores durationMs and
 * positionMs, fires quartile events and pushes progress into the tracker. A tap pauses inline
 * playback and hands loaderAd, extras, the tracker and autoPlay to the activity before starting
 * it. Most entry points check ad or tracker for null first.
 */
package com.cmcm.orion.picks.impl;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.cmcm.orion.adsdk.AdReporter;
import com.cmcm.orion.adsdk.AdResources.AdResourceDrawables;
import com.cmcm.orion.adsdk.AdResources.AdResourceIds;
import com.cmcm.orion.adsdk.AdStatus;
import com.cmcm.orion.adsdk.Const;
import com.cmcm.orion.adsdk.InternalAdError;
import com.cmcm.orion.picks.AdPlaybackListener;
import com.cmcm.orion.picks.api.BrandPGView;
import com.cmcm.orion.picks.down.DimenUtil;
import com.cmcm.orion.picks.impl.player.Mp4Viewer;
import com.cmcm.orion.picks.internal.AdEventTracker;
import com.cmcm.orion.picks.internal.loader.AdInfo;
import com.cmcm.orion.utils.ThreadUtil;

import java.util.HashMap;
import java.util.Map;

@TargetApi(14)
public class BrandPGVideoView extends BrandPGView implements View.OnClickListener, AdPlaybackListener {
    public static String LOG_TAG = "BrandPGVideoView";
    /**
     * Shared with BrandPGVideoActivity through setPlaybackData on click, so the inline and
     * full-screen views record position, duration and completion into the same tracker.
     */
    private PlaybackTracker tracker;
    /**
     * Holds file paths under "key_video_cover_bitmap" and "key_video_background_bitmap" for the
     * image setters; the same map is passed on to the full-screen activity.
     */
    private HashMap<String, String> extras;
    /**
     * Stored only by the three-argument constructor; updatePlayback treats a null context as not
     * ready and notifies the listener instead.
     */
    private Context context;
    private PGViewListener feedItemListener;
    private AdData ad;
    private AdInfo loaderAd;
    private boolean autoPlay;

    private Mp4Viewer player;
    private AspectRatioRelativeLayout aspectRatioLayout;
    private ImageButton volumeButton;
    private ImageView coverImage, posterImage, blurredImage;
    // player state: 3 = playing, 4 = paused, 5 = completed
    private int playState = -1;
    private boolean replayEnabled = true;
    private boolean reportPending = false;
    /**
     * Set on the first onProgress call that is not dropped as a backward jump, so CREATE_VIEW and
     * VIDEO_VIEW are sent once per view instance.
     */
    private boolean startReported;
    /**
     * Starts true; onClick toggles between mute and unmute only while playState is 3.
     */
    private boolean muted = true;
    /**
     * funnel report control data
     */
    private boolean firstQuartileReported = false;
    /**
     * These flags, with firstQuartileReported, limit each AdEventTracker quartile event to one
     * send, while tracker.trackEvent runs on every progress tick inside the band; the rewind in
     * onClick does not clear them.
     */
    private boolean midpointReported = false;
    private boolean thirdQuartileReported = false;
    /**
     * Guards the one-time SHOW_SUCCESS report and the background onShown work in
     * onWindowVisibilityChanged.
     */
    private boolean showReported = false;


    /**
     * 视频播放总时长
     */
    private int durationMs;
    /**
     * 播放到视频秒速
     */
    private int positionMs;

    /**
     * 构造函数
     *
     * @param context
     * @param attrs
     * @param defStyle
     */
    public BrandPGVideoView(Context context, AttributeSet attrs, int defStyle) {
        // The other two constructors chain here, so this is the only place context is stored.
        super(context, attrs, defStyle);
        this.context = context;
    }

    public BrandPGVideoView(Context context) {
        this(context, null);
    }

    public BrandPGVideoView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    @Override
    public int getAppShowType() {
        // Returns 0 while no ad is bound.
        if (ad != null) {
            return ad.getAdInfo().getAppShowType();
        }
        return 0;
    }

    @Override
    public String getAdName() {
        if (ad != null) {
            return ad.getAdInfo().getAdName();
        }
        return null;
    }

    @Override
    public String getAdTitle() {
        if (ad != null) {
            return ad.getTitle();
        }
        return null;
    }

    @Override
    public String getAdDescription() {
        if (ad != null) {
            return ad.getDescription();
        }
        return null;
    }

    @Override
    public String getAdButtonTxt() {
        if (ad != null) {
            return ad.getButtonText();
        }
        return null;
    }

    @Override
    public String getAdIconUrl() {
        if (ad != null) {
            return ad.getIconUrl();
        }
        return null;
    }

    @Override
    public void setFeedItemViewListener(PGViewListener listener) {
        this.feedItemListener = listener;
    }

    /**
     * Uses the cover file if it exists, and otherwise falls back to the background file. If
     * neither exists or decoding fails, coverImage keeps its current image. Any Throwable,
     * including an OutOfMemoryError from decodeFile, is swallowed.
     */
    private void setCoverBitmap(HashMap<String, String> extras) {
        try {
            Bitmap cover = null;
            String coverBitmapPath = extras.get("key_video_cover_bitmap");
            if (DimenUtil.fileExists(coverBitmapPath)) {
                cover = BitmapFactory.decodeFile(coverBitmapPath);
            } else {
                String backgroundBitmapPath = extras.get("key_video_background_bitmap");
                if (DimenUtil.fileExists(backgroundBitmapPath)) {
                    cover = BitmapFactory.decodeFile(backgroundBitmapPath);
                }
            }
            if (cover != null) {
                coverImage.setImageBitmap(cover);
            }
        } catch (Throwable ignore) {
        }
    }

    /**
     * Reads only the background path, and sets blurredImage only when the file exists and
     * ScreenUtils returns a non-null bitmap.
     */
    private void setBlurryBitmap(HashMap<String, String> extras) {
        String backgroundBitmapPath = extras.get("key_video_background_bitmap");
        if (DimenUtil.fileExists(backgroundBitmapPath)) {
            Bitmap original = ScreenUtils.createBlurredBitmap(backgroundBitmapPath);
            if (original != null) {
                blurredImage.setImageBitmap(original);
            }
        }
    }

    /**
     * Hiding leaves blurredImage visible behind the player; showing turns all three back on.
     * coverImage is never touched here.
     */
    private void setCoverImgVisibility(boolean visible) {
        if (visible) {
            posterImage.setVisibility(VISIBLE);
            blurredImage.setVisibility(VISIBLE);
            aspectRatioLayout.setVisibility(VISIBLE);
        } else {
            aspectRatioLayout.setVisibility(GONE);
            posterImage.setVisibility(GONE);
        }
    }

    /**
     * With true it makes sure the player is playing, and with false that it is paused, skipping
     * the call when playState already matches. A completed tracker shows the end cover instead,
     * and a locked tracker blocks both. When context, ad or tracker is missing, the listener only
     * receives state 141.
     */
    private void updatePlayback(boolean autoController) {
        if (context != null && ad != null && tracker != null) {
            if (tracker.isCompleted()) {
                showEndCover();
            } else if (!tracker.isPlaybackLocked()) {
                if (autoController) {
                    boolean isPlaying = playState == 3;
                    if (!isPlaying) {
                        player.play();
                    }
                } else {
                    boolean isPause = playState == 4;
                    if (!isPause) {
                        player.pause();
                    }
                }
            }
        } else if (feedItemListener != null) {
            feedItemListener.onStateChanged(141);
        }
    }

    @Override
    public void onClick(View v) {
        int vId = v.getId();
        if (vId == AdResourceIds.brand_volume_normal) {
            // Volume taps are ignored unless the player is playing.
            boolean isPlaying = playState == 3;
            if (isPlaying) {
                if (muted) {
                    unmute();
                } else {
                    mute();
                }
            }
        } else if (vId == AdResourceIds.video_rootview || vId == AdResourceIds.news_list_play || vId == AdResourceIds.mp4_viewer) {
            // Inline playback is paused and CLICKED is reported before the handoff, even when
            // tracker or loaderAd is null and no activity is started.
            updatePlayback(false);
            reportEvent(Const.Event.CLICKED, null);
            if (tracker != null && loaderAd != null) {
                Intent intent = new Intent();
                // Android requires FLAG_ACTIVITY_NEW_TASK when startActivity is called from a
                // Context that is not an Activity.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.setClass(context, BrandPGVideoActivity.class);
                // The tracker is marked as no longer inline and the playback data is handed over
                // through a static setter, all before startActivity.
                tracker.setPlayingInline(false);
                BrandPGVideoActivity.setPlaybackData(loaderAd, extras, tracker, autoPlay);
                tracker.trackEvent(PlaybackTracker.TrackingEvent.FULL_SCREEN, durationMs, positionMs);
                DimenUtil.reportAction("click", loaderAd, loaderAd.getSlotId(), "");
                context.startActivity(intent);
                if (feedItemListener != null) {
                    feedItemListener.onShow();
                }
            }
        }
        // After any click, a completed tracker is rewound so the next play starts over. For
        // example, a tap on the end cover after a 15000 ms video sets positionMs to 0, and the
        // tracker keeps duration 15000 but is no longer completed.
        if (tracker != null && tracker.isCompleted()) {
            positionMs = 0;
            tracker.reset();
            tracker.setCompleted(false, tracker.getDuration(), true);
        }
    }

    private void mute() {
        // Guarded so repeated calls do not send duplicate MUTE events.
        if (!muted) {
            player.setVolume(0, 0);
            muted = true;
            volumeButton.setImageResource(AdResourceDrawables.brand_pg_volume_off);
            tracker.trackEvent(PlaybackTracker.TrackingEvent.MUTE, durationMs, positionMs);
            AdEventTracker.TrackingEvent event = AdEventTracker.TrackingEvent.MUTE;
            AdEventTracker.track(event);
        }
    }

    /**
     * When already unmuted, this only reapplies the current system volume ratio. When muted, it
     * unmutes only if that ratio is above 0; at zero system volume, muted stays true and neither
     * the icon nor any UNMUTE event changes.
     */
    private void unmute() {
        if (!muted) {
            float v = ScreenUtils.getCurrentVolume(getContext()) / ScreenUtils.getMaxVolume(getContext());
            player.setVolume(v, v);
        } else {
            float v = ScreenUtils.getCurrentVolume(getContext()) / ScreenUtils.getMaxVolume(getContext());
            player.setVolume(v, v);
            muted = v > 0 ? false : true;
            if (!muted) {
                volumeButton.setImageResource(AdResourceDrawables.brand_pg_volume_on);
                tracker.trackEvent(PlaybackTracker.TrackingEvent.UNMUTE, durationMs, positionMs);
                AdEventTracker.TrackingEvent event = AdEventTracker.TrackingEvent.UNMUTE;
                AdEventTracker.track(event);
            }
        }
    }

    @Override
    public final void onStateChanged(int state) {
        // Entering the playing state hides the cover. Position 0 means a fresh start and sends
        // START. Otherwise, if the player is auto-resuming toward state 3, the saved position is
        // sought 100 ms later, but only if still playing, and RESUME is tracked then.
        if (state == 3) {
            volumeButton.setVisibility(VISIBLE);
            setCoverImgVisibility(false);
            positionMs = tracker.getPosition();
            if (positionMs == 0) {
                AdEventTracker.TrackingEvent event = AdEventTracker.TrackingEvent.START;
                AdEventTracker.track(event);
            } else if (player.getTargetState() == 3) { // seek if auto resume
                postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (playState == 3) {
                            tracker.trackEvent(PlaybackTracker.TrackingEvent.RESUME, durationMs, positionMs);
                            Log.d(LOG_TAG, "onStateInUiThread: seekTo = " + positionMs);
                            player.seekTo(positionMs);
                        }
                    }
                }, 100);
            }
        }
        // Leaving the playing state for any of states 0, 8, 4, 7 or 6 counts as a pause. It is
        // skipped when the position equals the duration, since that is the end of the video rather
        // than a pause.
        if (playState == 3 && (state == 0
                || state == 8
                || state == 4
                || state == 7
                || state == 6)) {
            if (durationMs != positionMs) {
                tracker.trackEvent(PlaybackTracker.TrackingEvent.PAUSE, durationMs, positionMs);
            }
        }
        // On completion the tracker position is pinned to the full duration before the end cover
        // marks it completed.
        if (state == 5) {
            tracker.setPosition(durationMs);
            player.pause();
            showEndCover();
            AdEventTracker.TrackingEvent event = AdEventTracker.TrackingEvent.COMPLETE;
            AdEventTracker.track(event);
        }
        // playState is assigned last, so every check above compares against the previous state.
        playState = state;
    }

    /**
     * Marks the tracker completed, which makes updatePlayback show this cover instead of
     * restarting playback.
     */
    private void showEndCover() {
        tracker.setCompleted(true, durationMs, true);
        setCoverImgVisibility(true);
        volumeButton.setVisibility(INVISIBLE);
    }

    @Override
    public final void onProgress(int durationMs, int positionMs) {
        this.durationMs = durationMs;
        int lastPositionMs = tracker.getPosition();
        if (lastPositionMs > positionMs && lastPositionMs < this.durationMs) {
            return;
        }
        this.positionMs = positionMs;
        tracker.setPosition(this.positionMs);
        tracker.setDuration(this.durationMs);
        // Both values are divided by 1000, so the ratio is the same as with milliseconds.
        if (this.durationMs > 0 && positionMs > 0) { // unit: s
            float currentPosition = ((float) positionMs * 1f / 1000f);
            float totalDurationMs = ((float) this.durationMs * 1f / 1000f);
            float percent = currentPosition / totalDurationMs;
            if (percent >= 0.25f && percent < 0.5f) {
                tracker.trackEvent(PlaybackTracker.TrackingEvent.FIRSTQUARTILE, this.durationMs, positionMs);
                if (!firstQuartileReported) {
                    //VIDEO_FIRST_QUARTILE
                    AdEventTracker.TrackingEvent event = AdEventTracker.TrackingEvent.FIRST_QUARTILE;
                    AdEventTracker.track(event);
                    firstQuartileReported = true;
                }
            }
            if (percent >= 0.5f && percent < 0.75f) {
                tracker.trackEvent(PlaybackTracker.TrackingEvent.MIDPOINT, this.durationMs, positionMs);
                if (!midpointReported) {
                    //VIDEO_MIDPOINT
                    AdEventTracker.TrackingEvent event = AdEventTracker.TrackingEvent.MIDPOINT;
                    AdEventTracker.track(event);
                    midpointReported = true;
                }
            }
            if (percent >= 0.75f && percent <= 1f) {
                tracker.trackEvent(PlaybackTracker.TrackingEvent.THIRDQUARTILE, this.durationMs, positionMs);
                if (!thirdQuartileReported) {
                    //VIDEO_THIRD_QUARTILE
                    AdEventTracker.TrackingEvent event = AdEventTracker.TrackingEvent.THIRD_QUARTILE;
                    AdEventTracker.track(event);
                    thirdQuartileReported = true;
                }
            }
        }

        if (!startReported) {
            startReported = true;
            tracker.trackEvent(PlaybackTracker.TrackingEvent.CREATE_VIEW, this.durationMs, 0);
            tracker.updateProgress(this.durationMs, 0);
            //VIDEO_VIEW
            AdEventTracker.TrackingEvent event = AdEventTracker.TrackingEvent.VIDEO_VIEW;
            AdEventTracker.track(event);
        }
        // Progress is pushed into the tracker only while playing or completed.
        if (playState == 3 || playState == 5) {
            tracker.updateProgress(this.durationMs, this.positionMs);
        }
    }

    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        if (visibility == VISIBLE) {
            if (!showReported) {
                Log.d(LOG_TAG, "to report show");
                reportEvent(Const.Event.SHOW_SUCCESS, null);
                showReported = true;
                // ad.onShown and the status report run off the UI thread; ad is checked again
                // because this runs later.
                ThreadUtil.execute(new Runnable() {
                    @Override
                    public void run() {
                        if (ad == null) {
                            return;
                        }
                        ad.onShown();
                        AdInfo loaderAd = ad.getAdInfo();
                        if (loaderAd != null && loaderAd.getAppType() == 1) { // 只有appType 为广告才上报此数据
                            DimenUtil.reportStatus(loaderAd.getSlotId(), loaderAd, AdStatus.ABANDON);
                        }
                    }
                });
            }
            //VIDEO_IMPRESSION
            AdEventTracker.TrackingEvent event = AdEventTracker.TrackingEvent.CREATIVE_IMPRESSION;
            AdEventTracker.track(event);
        }
    }

    /**
     * adId stays empty and extras stays null unless the tracker holds a VAST model, in which case
     * cache flags and the slot id are added.
     */
    private void reportEvent(Const.Event event, InternalAdError error) {
        String adId = "";
        Map<String, String> extras = null;
        if (tracker != null && tracker.getVastModel() != null) {
            extras = new HashMap<String, String>();
            extras.put("xml_cached", "" + tracker.getVastModel().getXmlCached());
            extras.put("video_cached", "" + tracker.getVastModel().getVideoCached());
            extras.put("from_vast_view", "1");
            AdInfo loaderAd = ad.getAdInfo();
            if (loaderAd != null) {
                adId = loaderAd.getSlotId();
            }
        }
        AdReporter.reportEvent(event, adId, "vav", 0L, error, extras);
    }

    @Override
    public void onAdClicked() {
        if (feedItemListener != null) {
            feedItemListener.onClick();
        }
    }

    @Override
    public void onAdClosed() {
        if (feedItemListener != null) {
            feedItemListener.onClose();
        }
    }

    @Override
    public void onAdSkipped() {
        if (feedItemListener != null) {
            feedItemListener.onSkip();
        }
    }

}
