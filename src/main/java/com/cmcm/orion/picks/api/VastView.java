/*
 * Plays a cached VAST video ad inside an inflated layout, drawing it onto a TextureView surface
 * and reporting progress, clicks, mute changes and completion to a PlaybackTracker and to
 * AdReporter. Playback starts through play(), which needs the tracker and ad data, a ready surface
 * texture and, when requireVisible is set, a shown root view. If the texture is not ready yet, the
 * surface callback calls play() again once it arrives, provided a resume was requested. playState,
 * currentPosition and duration are shared by the prepared, completion and error listeners, the
 * once-a-second progress runnable, pause() and the click handler. The end of playback always goes
 * through setEndStatus(), which stops the player and swaps in a cover showing the video's first
 * frame; watch-again resets the tracker and restarts from zero.
 */
package com.cmcm.orion.picks.api;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.TextureView;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cmcm.orion.adsdk.AdReporter;
import com.cmcm.orion.adsdk.AdResources.AdResourceDrawables;
import com.cmcm.orion.adsdk.AdResources.AdResourceIds;
import com.cmcm.orion.adsdk.AdResources.AdResourceLayouts;
import com.cmcm.orion.adsdk.Const;
import com.cmcm.orion.adsdk.InternalAdError;
import com.cmcm.orion.picks.AdPlaybackListener;
import com.cmcm.orion.picks.impl.AdData;
import com.cmcm.orion.picks.impl.AdData.AdSize;
import com.cmcm.orion.picks.impl.AspectRatioRelativeLayout;
import com.cmcm.orion.picks.impl.FullScreenVideoActivity;
import com.cmcm.orion.picks.impl.PlaybackTracker;
import com.cmcm.orion.picks.impl.ScreenUtils;
import com.cmcm.orion.picks.impl.VastTextureView;
import com.cmcm.orion.picks.impl.VideoPlayer;
import com.cmcm.orion.picks.impl.cache.FrameUrlBuilder;
import com.cmcm.orion.picks.internal.loader.AdInfo;
import com.cmcm.orion.utils.NetworkUtils2;
import com.cmcm.orion.utils.ThreadUtils;

import java.io.FileInputStream;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

/**
 * Handles clicks for every button it wires in the inflated layout, and forwards the show, click
 * and complete playback callbacks to the ViewContext listener.
 */
@TargetApi(14)
public class VastView extends AspectRatioRelativeLayout implements View.OnClickListener,
        AdPlaybackListener {
    /**
     * Stays null until getView() inflates the layout, so UI code checks it before touching views.
     */
    ViewHolder viewHolder;
    // 1 playing, 2 paused, 5 ended or failed, 6 prepared
    public int playState;
    /**
     * Bound to the main looper so the progress runnable posted from onPrepared runs on the UI
     * thread.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    private View rootView;
    private boolean clickToFullScreen;
    private Context context;
    /**
     * Position in milliseconds; used as the seek target on prepare, refreshed by the progress
     * runnable and by pause(), and set to duration on completion.
     */
    private volatile int currentPosition;
    /**
     * Taken from the prepared player, so it is zero until the first onPrepared.
     */
    private int duration;
    private VideoPlayer mediaPlayer;
    private AdData adData;
    /**
     * Stays true after the texture is destroyed, so play() also checks surfaceTexture for null.
     */
    private boolean surfaceReady;
    private SurfaceTexture surfaceTexture;
    /**
     * Cleared on each prepare so the completion listener applies the end state only once per
     * prepare.
     */
    private boolean completed;
    private PlaybackTracker tracker;
    private ViewContext listener;
    /**
     * Set by watch-again so a restart at position 0 does not report SHOW_SUCCESS again.
     */
    private boolean replaying;
    boolean muted;
    /**
     * Set by play() before its visibility and surface checks and cleared by pause(), so the
     * surface callback knows whether to start playback when a texture appears.
     */
    private boolean resumeRequested;
    /**
     * When true, play() returns early unless rootView exists and is currently shown.
     */
    private boolean requireVisible;
    /**
     * A weak reference lets the first-frame bitmap be collected; getFirstFrameOfTheVideo() decodes
     * it again if it was cleared.
     */
    private WeakReference<Bitmap> cachedFrame;

    protected VastView() {
        super(null);
    }

    /**
     * Has no effect before the layout is inflated; otherwise hides the learn-more text on the UI
     * thread.
     */
    public void setBtnHide() {
        if (viewHolder != null && viewHolder.learnMoreText != null) {
            ThreadUtils.runOnUiThread(new Runnable() {
                public void run() {
                    viewHolder.learnMoreText.setVisibility(GONE);
                }
            });
        }
    }

    /**
     * Prepares the cached file synchronously and starts it from currentPosition. startPosition is
     * only compared with duration: play(0) on a 30000 ms video starts it, while a start position
     * at or past duration leaves the player prepared but idle.
     */
    private void play(final int startPosition) {
        if (tracker == null || adData == null) {
            return;
        }
        // A finished tracker shows the end screen right away, passing false because this is not a
        // natural completion.
        if (tracker.isFinished()) {
            setEndStatus(false);
            return;
        }
        // Recorded before the visibility and surface checks so a later onSurfaceTextureAvailable
        // can resume playback.
        resumeRequested = true;
        if (requireVisible && !(rootView!=null?rootView.isShown():false)) {
            return;
        }
        if (!surfaceReady || surfaceTexture == null) {
            return;
        }
        try {
            // Re-prepares only when not already playing (1) or prepared (6); the player is reset
            // and given the surface before it gets a data source.
            if (viewHolder != null && playState != 1 && playState != 6) {
                mediaPlayer.reset();
                mediaPlayer.setSurfaceTexture(surfaceTexture);
                // Reads the locally cached copy of the video, and the stream is closed in finally
                // even if setDataSource throws.
                FileInputStream is = new FileInputStream(FrameUrlBuilder.getCachedFilePath(adData.getVideoUrl(context)));
                try {
                    mediaPlayer.setDataSource(is.getFD());
                } finally {
                    is.close();
                }
                mediaPlayer.prepare();
                playState = 6;
                mediaPlayer.setWakeMode(context, 10);
                mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    public void onPrepared(MediaPlayer mp) {
                        VastView.this.duration = mp.getDuration();
                        // Seeks to the end if the tracker finished meanwhile; otherwise resumes
                        // where the previous playback stopped.
                        if (tracker.isFinished()) {
                            mp.seekTo(duration);
                        } else {
                            mp.seekTo(currentPosition);
                        }
                        if (startPosition < duration) {
                            // Starts muted if the tracker is muted, otherwise at the device
                            // volume, without sending a MUTE or UNMUTE event.
                            setVolume(tracker.isMuted() ? 0 : ScreenUtils.getVolume(context), false);
                            mp.start();
                            playState = 1;
                            // SHOW_SUCCESS is reported only for a fresh start at position 0 and
                            // never during watch-again.
                            if (currentPosition == 0 && !replaying) {
                                reportEvent(Const.Event.SHOW_SUCCESS, currentPosition, null);
                            }
                            // Start and RESUME are tracked only outside full-screen mode, and
                            // RESUME needs more than 250 ms already played plus a recorded pause.
                            if (!tracker.isFullScreen()) {
                                if (currentPosition > 250) {
                                    if (tracker.wasPaused()) {
                                        tracker.trackEvent(PlaybackTracker.TrackingEvent.RESUME, duration, currentPosition);
                                    }
                                }
                                tracker.onPlayStart(duration, currentPosition);
                                adData.onPlayStart();
                            }
                            // Runs each second while playState is 1 and the tracker is not
                            // finished, sending the quartile event for the current range and
                            // updating the countdown.
                            handler.post(new Runnable() {
                                public void run() {
                                    if (playState != 1 || mediaPlayer == null || tracker.isFinished()) {
                                        return;
                                    }
                                    currentPosition = mediaPlayer.getCurrentPosition();
                                    // Fraction played. For example, 8000 of 30000 ms gives 0.267,
                                    // which sends FIRSTQUARTILE; 16000 gives 0.533, which sends
                                    // MIDPOINT.
                                    float playedPercent = (currentPosition * 1.0f / 1000) / (duration * 1.0f / 1000);
                                    if (playedPercent >= 0.25f && playedPercent < 0.5f) {
                                        tracker.trackEvent(PlaybackTracker.TrackingEvent.FIRSTQUARTILE, duration, currentPosition);
                                    } else if (playedPercent >= 0.5f && playedPercent < 0.75f) {
                                        tracker.trackEvent(PlaybackTracker.TrackingEvent.MIDPOINT, duration, currentPosition);
                                    } else if (playedPercent >= 0.75f && playedPercent <= 1.0f) {
                                        tracker.trackEvent(PlaybackTracker.TrackingEvent.THIRDQUARTILE, duration, currentPosition);
                                    }
                                    if (handler != null) {
                                        // Remaining whole seconds by integer division, so (30000 -
                                        // 8000) / 1000 shows 22.
                                        viewHolder.timeText.setText(String.valueOf((duration - currentPosition) / 1000));
                                        handler.postDelayed(this, 1000);
                                    }
                                    // Advances the estimate by one tick; the next tick overwrites
                                    // it from the player.
                                    currentPosition += 1000;
                                }
                            });
                        }
                    }
                });
                mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                    @Override
                    public boolean onError(MediaPlayer mp, int what, int extra) {
                        // Reports SHOW_FAIL with the player's error code and the position reached,
                        // or 0 if the player is gone.
                        reportEvent(Const.Event.SHOW_FAIL, mediaPlayer == null ? 0 : mediaPlayer.getCurrentPosition(), InternalAdError.UNKNOWN_ERROR.withMessage("MediaPlayer error:" + what));
                        return false;
                    }
                });
                this.completed = false;
                mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    public void onCompletion(MediaPlayer mp) {
                        if (!completed) {
                            // Pins the position to the end before marking completion, passing true
                            // as a natural completion.
                            currentPosition = duration;
                            setEndStatus(true);
                            completed = true;
                        }
                    }
                });
            }
        } catch (Exception e) {
            // Any failure during setup, such as a missing cached file or a failed prepare, is
            // reported and leaves playState at 5.
            Log.e("stacktrace_tag", "stackerror:", e);
            reportEvent(Const.Event.SHOW_FAIL, 0, InternalAdError.EXCEPTION_ERROR.withException(e));
            PlaybackTracker.reportError(adData, 405);
            playState = 5;
        }
    }

    /**
     * Inflates and wires the layout only on the first call, caching rootView and viewHolder; every
     * call refreshes the network tags.
     */
    private View getView() {
        if (rootView == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            rootView = inflater.inflate(AdResourceLayouts.cm_vast_ad_layout, null);
            viewHolder = new ViewHolder();
            rootView.findViewById(AdResourceIds.rl_wifi_tag).setVisibility(VISIBLE);
            viewHolder.timeText = (TextView) rootView.findViewById(AdResourceIds.vast_time_sec);
            viewHolder.videoContainer = (AspectRatioRelativeLayout) rootView.findViewById(AdResourceIds.vast_video_view_container);
            viewHolder.videoTexture = (VastTextureView) rootView.findViewById(AdResourceIds.vast_ad);
            viewHolder.volumeButton = (ImageView) rootView.findViewById(AdResourceIds.vast_img_volume);
            viewHolder.volumeButton.setVisibility(VISIBLE);
            viewHolder.volumeButton.setOnClickListener(this);
            viewHolder.videoTexture.setSurfaceTextureListener(new SurfaceCallback());
            viewHolder.rootLayout = (RelativeLayout) rootView.findViewById(AdResourceIds.vast_rootView);
            viewHolder.rootLayout.setOnClickListener(this);
            viewHolder.coverTop = (RelativeLayout) rootView.findViewById(AdResourceIds.cover_top);
            viewHolder.watchAgainButton = (LinearLayout) rootView.findViewById(AdResourceIds.vast_watch_again);
            viewHolder.watchAgainButton.setOnClickListener(this);
            viewHolder.installButton = (LinearLayout) rootView.findViewById(AdResourceIds.vast_install);
            viewHolder.installButton.setOnClickListener(this);
            viewHolder.detailText = (TextView) rootView.findViewById(AdResourceIds.vast_detail);
            viewHolder.coverImage = (ImageView) rootView.findViewById(AdResourceIds.iv_cover_image);
            viewHolder.coverContainer = (AspectRatioRelativeLayout) rootView.findViewById(AdResourceIds.cover_image_container);
            viewHolder.learnMoreText = (TextView) rootView.findViewById(AdResourceIds.learn_more_full);
            viewHolder.learnMoreText.setVisibility(VISIBLE);
            viewHolder.learnMoreText.setOnClickListener(this);
            // adData must be set before the first call for sizing to happen. For example, a
            // 1280x720 video gives both containers a ratio of about 1.78.
            if (adData != null) {
                AdSize vastVideoSize = adData.getVideoSize(context);
                if (vastVideoSize != null) {
                    int width = vastVideoSize.getWidth();
                    int height = vastVideoSize.getHeight();
                    viewHolder.videoContainer.setAspectRatio(width / (float) height);
                    viewHolder.coverContainer.setAspectRatio(width / (float) height);
                } else {
                    PlaybackTracker.reportError(adData, 403);
                }
            }
        }

        // On Wi-Fi the cellular tag and divider are hidden and the time tag is shown; otherwise
        // the reverse.
        if (NetworkUtils2.isWifiConnected(context)) {
            rootView.findViewById(AdResourceIds.vast_wifi_tag).setVisibility(View.GONE);
            rootView.findViewById(AdResourceIds.wifi_time_divider_line).setVisibility(View.GONE);
            rootView.findViewById(AdResourceIds.vast_time_sec_tag).setVisibility(View.VISIBLE);
        } else {
            rootView.findViewById(AdResourceIds.vast_wifi_tag).setVisibility(View.VISIBLE);
            rootView.findViewById(AdResourceIds.wifi_time_divider_line).setVisibility(View.VISIBLE);
            rootView.findViewById(AdResourceIds.vast_time_sec_tag).setVisibility(View.GONE);
        }

        return rootView;
    }

    /**
     * Clears resumeRequested first so the surface callback will not restart playback, and does
     * nothing more if already paused or ended. tracker must be non-null here.
     */
    private void pause(boolean trackEvent) {
        resumeRequested = false;
        if (playState == 2 || playState == 5) {
            return;
        }
        if (mediaPlayer != null) {
            mediaPlayer.pause();
            currentPosition = mediaPlayer.getCurrentPosition();
        }
        tracker.setPosition(currentPosition);
        // Full-screen mode and trackEvent == false both suppress the PAUSE event, though the
        // position is still saved.
        if (!tracker.isFullScreen() && trackEvent) {
            tracker.trackEvent(PlaybackTracker.TrackingEvent.PAUSE, duration, currentPosition);
        }
        playState = 2;
    }

    /**
     * All three playback callbacks forward to the ViewContext listener only when one is set.
     */
    @Override
    public void onAdShow() {
        if (listener != null) {
            listener.onAdShow();
        }
    }

    @Override
    public void onAdClick() {
        if (listener != null) {
            listener.onAdClick();
        }
    }

    @Override
    public void onAdComplete() {
        if (listener != null) {
            listener.onAdComplete();
        }
    }

    @Override
    public boolean performClick() {
        trackClick();
        return super.performClick();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == AdResourceIds.vast_img_volume) {
            // The volume toggles only while playing. A muted tracker restores the device volume;
            // otherwise the volume goes to 0. MUTE/UNMUTE is tracked only when the device volume
            // is non-zero.
            if (mediaPlayer.isPlaying()) {
                boolean mute = ScreenUtils.getVolume(context) != 0;
                setVolume(tracker.isMuted() ? ScreenUtils.getVolume(context) : 0.0f, mute);
            }
        } else if (id == AdResourceIds.vast_install || id == AdResourceIds.learn_more_full) {
            trackClick();
        } else if (id == AdResourceIds.vast_watch_again) {
            // Order matters: reset tracking, restore the views, flag the replay, clear completion,
            // rewind, then play. playState is 5 after the end, so play() prepares again.
            tracker.reset();
            ThreadUtils.runOnUiThread(new ResetViewsTask(this));
            replaying = true;
            tracker.setCompleted(false, duration, true);
            currentPosition = 0;
            play(0);
        } else if (id == AdResourceIds.vast_rootView) {
            // With clickToFullScreen set, a tap on the video counts as an ad click. Otherwise
            // playback pauses without a PAUSE event and the tracker is handed to
            // FullScreenVideoActivity before the activity starts.
            if (clickToFullScreen) {
                trackClick();
            } else {
                tracker.setPosition(mediaPlayer.getCurrentPosition());
                pause(false);
                if (context != null) {
                    Intent intent = new Intent(context, FullScreenVideoActivity.class);
                    // NEW_TASK allows the activity to be started from a context that is not an
                    // Activity.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    FullScreenVideoActivity.setAdController(tracker);
                    context.startActivity(intent);
                }
                tracker.trackEvent(PlaybackTracker.TrackingEvent.FULL_SCREEN, duration, currentPosition);
            }
        }
    }

    /**
     * Reports CLICKED with position 0; the tracker then handles the click and sends CLICK_TRACKING
     * with the real position.
     */
    private void trackClick() {
        reportEvent(Const.Event.CLICKED, 0L, null);
        if (tracker != null) {
            tracker.handleClick(context);
            tracker.trackEvent(PlaybackTracker.TrackingEvent.CLICK_TRACKING, duration, currentPosition);
        }
    }

    /**
     * flag is true for a natural completion and false when play() finds the tracker already
     * finished. Playback stops and the state becomes 5 before the UI switches to the cover.
     */
    private void setEndStatus(boolean flag) {
        tracker.setCompleted(true, duration, flag);
        if (mediaPlayer != null) {
            mediaPlayer.stop();
        }
        playState = 5;
        ThreadUtils.runOnUiThread(new Runnable() {
            public void run() {
                if (viewHolder == null) {
                    return;
                }
                viewHolder.rootLayout.setVisibility(View.GONE);
                viewHolder.coverTop.setVisibility(View.VISIBLE);
                viewHolder.volumeButton.setVisibility(View.GONE);
                Bitmap videoDefaultBitmap = getFirstFrameOfTheVideo();
                if (videoDefaultBitmap != null) {
                    viewHolder.coverImage.setImageBitmap(videoDefaultBitmap);
                }
            }
        });
    }

    /**
     * Decodes the first frame of the cached file only when there is no live cached bitmap, and
     * returns null without ad data.
     */
    private Bitmap getFirstFrameOfTheVideo() {
        Bitmap b;
        if (adData == null) {
            return null;
        }
        String v = FrameUrlBuilder.getCachedFilePath(adData.getVideoUrl(context));
        if (cachedFrame != null) {
            b = cachedFrame.get();
            if (b == null) {
                b = ScreenUtils.getFirstFrame(v);
                cachedFrame = new WeakReference<Bitmap>(b);
            }
        } else {
            b = ScreenUtils.getFirstFrame(v);
            cachedFrame = new WeakReference<Bitmap>(b);
        }
        return b;
    }

    /**
     * v is a device volume level, scaled to the player's 0..1 range by the maximum. For example, 7
     * of 15 gives about 0.47, and 0 counts as muted. flag decides whether MUTE or UNMUTE is
     * tracked.
     */
    private void setVolume(float v, boolean flag) {
        muted = v == 0;
        tracker.setMuted(muted);
        if (viewHolder != null && viewHolder.volumeButton != null) {
            ThreadUtils.runOnUiThread(new Runnable() {
                public void run() {
                    int drawable = muted ? AdResourceDrawables.vast_volume_off : AdResourceDrawables.vast_volume_on;
                    viewHolder.volumeButton.setImageResource(drawable);
                }
            });
        }
        if (flag) {
            tracker.trackEvent(muted ? PlaybackTracker.TrackingEvent.MUTE : PlaybackTracker.TrackingEvent.UNMUTE, duration, currentPosition);
        }
        v /= ScreenUtils.getMaxVolume(context);
        mediaPlayer.setVolume(v, v);
    }

    /**
     * Cache flags and the from_vast_view marker are attached, and the package name taken from the
     * ad info, only when the tracker holds a VAST ad.
     */
    private void reportEvent(final Const.Event event, final long pos, final InternalAdError error) {
        String pkgName = "";
        Map<String, String> extra = null;
        if (tracker != null && tracker.getVastAd() != null) {
            extra = new HashMap<String, String>();
            extra.put("xml_cached", tracker.getVastAd().isXmlCached() + "");
            extra.put("video_cached", tracker.getVastAd().isVideoCached() + "");
            extra.put("from_vast_view", "1");
            AdInfo adInfo = adData.getAdInfo();
            if (adInfo != null) {
                pkgName = adInfo.getPackageName();
            }
        }
        AdReporter.report(event, pkgName, "vav", pos, error, extra);
    }

    /**
     * Keeps surfaceTexture and surfaceReady in step with the TextureView. When a texture appears
     * it is attached to the player, and playback resumes only if requested and the tracker is not
     * full-screen, finished or stopped.
     */
    class SurfaceCallback implements TextureView.SurfaceTextureListener {
        public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
            surfaceTexture = surface;
            surfaceReady = true;
            if (mediaPlayer != null) {
                mediaPlayer.setSurfaceTexture(surfaceTexture);
                if (resumeRequested && !tracker.isFullScreen() && !tracker.isFinished() && !tracker.isStopped()) {
                    play(currentPosition);
                }
            }
        }

        public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
        }

        /**
         * Dropping the reference stops play() from using a dead texture; returning true lets the
         * TextureView release it.
         */
        public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
            surfaceTexture = null;
            return true;
        }

        public void onSurfaceTextureUpdated(SurfaceTexture surface) {
        }
    }

    /**
     * Holds view references that getView() fills during inflation; they stay null until then.
     */
    class ViewHolder {
        public RelativeLayout rootLayout;
        public VastTextureView videoTexture;
        public ImageView volumeButton;
        public LinearLayout installButton;
        public LinearLayout watchAgainButton;
        public RelativeLayout coverTop;
        public TextView timeText;
        public TextView detailText;
        public ImageView coverImage;
        public TextView learnMoreText;
        public AspectRatioRelativeLayout videoContainer;
        public AspectRatioRelativeLayout coverContainer;

        private ViewHolder() {
        }

    }
}
