/*
 * Plays a cached video ad full screen on a TextureView, taking its ad data and saved play state
 * from a static PlaybackTracker that start() stores before launching. onCreate builds the views,
 * reports view and show events and loads cover bitmaps. Playback needs both a resume and an
 * available surface: whichever comes second runs startPlayback, which prepares the cached file and
 * seeks to the tracker's saved position. A runnable repeating every 200 ms updates the progress
 * bar, reveals the delayed close and learn-more controls and sends quartile events. Pausing saves
 * the position in the tracker, and finish() hands off to VideoAdDetailActivity for the two ad
 * types checked by isAppDownloadAd and isWebAd.
 */
package com.cmcm.orion.picks.impl;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.PowerManager;
import android.view.KeyEvent;
import android.view.TextureView;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.cmcm.orion.adsdk.AdReporter;
import com.cmcm.orion.adsdk.AdResources;
import com.cmcm.orion.adsdk.ImageCallback;
import com.cmcm.orion.picks.AdPlaybackListener;
import com.cmcm.orion.picks.api.AdCallback;
import com.cmcm.orion.picks.api.PicksConstants;
import com.cmcm.orion.picks.impl.cache.FrameUrlBuilder;
import com.cmcm.orion.picks.internal.loader.AdInfo;
import com.cmcm.orion.utils.LogUtils;

import java.io.FileInputStream;
import java.lang.ref.WeakReference;
import java.util.List;

@TargetApi(14)
public class IncentiveVideoPlayActivity extends Activity implements TextureView.SurfaceTextureListener, View.OnClickListener, AdPlaybackListener {
    /**
     * Static so start() can pass it to the instance the system creates; this activity reads ad
     * data, play position, paused and muted flags from it and reports every event through it.
     */
    private static PlaybackTracker tracker;
    /**
     * Null-checked before each use, so every listener notification is optional.
     */
    private static AdCallback adListener;
    private AdData ad;
    private ImageView closeButtonPortrait;
    private ImageView closeButtonLandscape;
    private ImageView volumeButtonPortrait;
    private ImageView volumeButtonLandscape;
    private VastTextureView textureView;
    private ProgressBar progressBar;
    private VideoPlayer mediaPlayer;
    private SurfaceTexture surfaceTexture;
    /**
     * Video length in ms, set only in onPrepared; it stays 0 before that, so events sent from
     * onCreate carry a duration of 0.
     */
    private int duration;
    /**
     * Set by startPlayback and cleared by pausePlayback; onSurfaceTextureAvailable restarts
     * playback only while it is true.
     */
    private boolean playing;
    private boolean muted = true;
    /**
     * Last player position in ms, refreshed by the progress runnable and by setVolume; the button
     * visibility checks compare it with duration.
     */
    private int position;
    /**
     * True when the current surface is not the one the player was bound to, or was destroyed;
     * onResume then does a full startPlayback instead of a plain start().
     */
    private boolean surfaceReplaced;
    private TextView learnMorePortrait;
    private TextView learnMoreLandscape;
    private WeakReference<Bitmap> frameRef;
    /**
     * Holds the bitmap from whichever cover load finished last; it is weak, so finish() may pass
     * null to the detail screen if it was collected.
     */
    private WeakReference<Bitmap> coverBitmapRef;
    /**
     * Reposts itself every 200 ms on the progress bar while the player and bar exist;
     * pausePlayback removes it from the queue.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (mediaPlayer != null && progressBar != null) {
                position = mediaPlayer.getCurrentPosition();
                progressBar.setProgress(position);
                updateCloseButtons();
                updateLearnMoreButtons();

                // Both values are divided by 1000, so the ratio equals position/duration. Example:
                // 4500 of 12000 ms gives 0.375, which falls in the first-quartile band.
                float time = position * 1.0f / 1000;
                float totalTime = duration * 1.0f / 1000;
                // Guards the division while duration is still 0 before onPrepared.
                float progress = totalTime == 0 ? 0 : time / totalTime;
                if (progress >= 0.25f && progress < 0.5f) {
                    tracker.trackEvent(PlaybackTracker.TrackingEvent.FIRSTQUARTILE, duration, position);
                } else if (progress >= 0.5f && progress < 0.75f) {
                    tracker.trackEvent(PlaybackTracker.TrackingEvent.MIDPOINT, duration, position);
                } else if (progress >= 0.75 && progress <= 1) {
                    tracker.trackEvent(PlaybackTracker.TrackingEvent.THIRDQUARTILE, duration, position);
                }

                progressBar.postDelayed(progressUpdater, 200);
            }
        }
    };

    /**
     * Returns false without launching when either argument is null. FLAG_ACTIVITY_NEW_TASK lets a
     * non-activity context start the activity.
     */
    public static boolean start(Context context,PlaybackTracker playbackTracker) {
        if(context == null || playbackTracker == null){
            return false;
        }

        tracker = playbackTracker;
        Intent intent = new Intent(context, IncentiveVideoPlayActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
        return true;
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        LogUtils.log(PicksConstants.TAG, "video activity:onCreate");
        setContentView(AdResources.AdResourceLayouts.cm_activity_incentive_video);
        // Without a tracker or its ad data there is nothing to play, so it reports "no cache ad"
        // and closes before any view is bound.
        if(tracker == null || tracker.getAdData() == null){
            if(adListener != null){
                adListener.onError("no cache ad");
            }
            finish();
            return;
        }

        ad = tracker.getAdData();
        WindowManager.LayoutParams attributes = getWindow().getAttributes();
        attributes.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
        getWindow().setAttributes(attributes);

        mediaPlayer = new VideoPlayer();
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        textureView = (VastTextureView) findViewById(AdResources.AdResourceIds.video_full_screen);
        textureView.setSurfaceTextureListener(this);
        closeButtonPortrait = (ImageView) findViewById(AdResources.AdResourceIds.vast_img_close_portrait);
        closeButtonPortrait.setOnClickListener(this);
        volumeButtonPortrait = (ImageView) findViewById(AdResources.AdResourceIds.vast_img_volume_portrait);
        volumeButtonPortrait.setOnClickListener(this);
        closeButtonLandscape = (ImageView) findViewById(AdResources.AdResourceIds.vast_img_close_landscape);
        closeButtonLandscape.setOnClickListener(this);
        volumeButtonLandscape = (ImageView) findViewById(AdResources.AdResourceIds.vast_img_volume_landscape);
        volumeButtonLandscape.setOnClickListener(this);
        progressBar = (ProgressBar) findViewById(AdResources.AdResourceIds.video_full_screen_progress);
        learnMoreLandscape = (TextView) findViewById(AdResources.AdResourceIds.learn_more_landscape);
        learnMoreLandscape.setOnClickListener(this);
        learnMorePortrait = (TextView) findViewById(AdResources.AdResourceIds.learn_more_portrait);
        learnMorePortrait.setOnClickListener(this);

        if (ad != null) {
            // The container takes the ad's width/height ratio, e.g. 1280x720 gives about 1.78; a
            // missing size reports error 403 and leaves the container's ratio unchanged.
            AdData.AdSize adSize = ad.getAdSize(this);
            if (adSize != null) {
                int width = adSize.getWidth();
                int height = adSize.getHeight();
                AspectRatioRelativeLayout videoContainer = (AspectRatioRelativeLayout) findViewById(AdResources.AdResourceIds.vast_video_view_container);
                videoContainer.setAspectRatio((float) width / (float) height);
            } else {
                PlaybackTracker.reportError(ad, 403);
            }
        }

        // duration is still 0 here, so CREATE_VIEW, FULL_SCREEN and setDuration all receive 0.
        refreshViews();
        tracker.trackEvent(PlaybackTracker.TrackingEvent.CREATE_VIEW, duration, 0);
        tracker.trackEvent(PlaybackTracker.TrackingEvent.FULL_SCREEN, duration, 0);
        tracker.setDuration(duration, 0);
        ad.markShown();
        if (adListener != null) {
            adListener.onShow();
        }
        // Restores the tracker's mute state: volume 0 if muted, otherwise the device volume; false
        // keeps this initial setting from sending MUTE or UNMUTE.
        if(tracker.isMuted()){
            setVolume(0,false);
        }else{
            setVolume(ScreenUtils.getVolume(this),false);
        }
        if(AdReporter.getBitmapLoader() != null && ad != null){
            List<AdData.AdImageInfo> images = ad.getImages();
            if(images != null && images.size() > 0){
                // pick the image whose aspect ratio is closest to 1.2
                AdData.AdImageInfo corvertImgInfo = null;
                // Images under 300x250 or without URLs are skipped, and an exact 1.2 ends the
                // search. Example: 640x480 (off by 0.133) beats 1200x628 (off by 0.711); a 600x500
                // image is taken at once.
                float lastScaleOff = Float.MAX_VALUE;
                for(AdData.AdImageInfo imgInfo : images){
                    if(imgInfo.getWidth() < 300 || imgInfo.getHeight() < 250 || imgInfo.getUrls() == null || imgInfo.getUrls().isEmpty()){
                        continue;
                    }
                    float scale = (float)imgInfo.getWidth() / (float)imgInfo.getHeight();
                    if(scale == 1.2f) {
                        corvertImgInfo = imgInfo;
                        break;
                    }
                    if(Math.abs(scale - 1.2f) < lastScaleOff){
                        corvertImgInfo = imgInfo;
                        lastScaleOff = Math.abs(scale - 1.2f);
                    }

                }
                if (corvertImgInfo != null) {
                    // The chosen image is recorded on the tracker and its first URL loaded; the
                    // bitmap only goes into coverBitmapRef, nothing here displays it.
                    tracker.setCoverImage(corvertImgInfo);
                    //cover bitmap from list
                    List<String> urls = corvertImgInfo.getUrls();
                    AdReporter.getBitmapLoader().load(urls.get(0), new ImageCallback() {
                        @Override
                        public void onImageLoaded(Bitmap bitmap) {
                            // Ignores null or zero-sized bitmaps, and any result that arrives once
                            // tracker is null.
                            if(tracker != null && bitmap != null && bitmap.getWidth() > 0 && bitmap.getHeight() > 0){
                                coverBitmapRef = new WeakReference<Bitmap>(bitmap);
                            }
                        }

                        @Override
                        public void onImageLoadFailed(Exception error) {

                        }
                    });
                }
            }
            //Cache the cover image whatever
            AdReporter.getBitmapLoader().load(ad.getCoverUrl(this), new ImageCallback() {
                @Override
                public void onImageLoaded(Bitmap bitmap) {
                    // Both loads write the same field, so the callback that completes last decides
                    // which bitmap reaches the detail screen.
                    if(tracker != null && bitmap != null && bitmap.getWidth() > 0 && bitmap.getHeight() > 0){
                        coverBitmapRef = new WeakReference<Bitmap>(bitmap);
                    }
                }

                @Override
                public void onImageLoadFailed(Exception error) {

                }
            });
        }
    }

    /**
     * Portrait and landscape controls are separate views, so each refresh shows the set for the
     * current orientation and hides the other.
     */
    private void refreshViews() {
        updateVolumeIcon();
        updateLearnMoreButtons();
        updateCloseButtons();
    }

    private void updateVolumeIcon() {
        if (ScreenUtils.isLandscape(this)) {
            volumeButtonLandscape.setVisibility(View.VISIBLE);
            volumeButtonLandscape.setImageResource(muted ? AdResources.AdResourceDrawables.vast_volume_off : AdResources.AdResourceDrawables.vast_volume_on);
            volumeButtonPortrait.setVisibility(View.GONE);
        } else {
            volumeButtonLandscape.setVisibility(View.GONE);
            volumeButtonPortrait.setVisibility(View.VISIBLE);
            volumeButtonPortrait.setImageResource(muted ? AdResources.AdResourceDrawables.vast_volume_off : AdResources.AdResourceDrawables.vast_volume_on);
        }
    }

    private void updateCloseButtons() {
        // Shown only for isWebAd ads and only past a quarter of the video. Example: with duration
        // 20000 ms the button appears once position exceeds 5000.
        if (isWebAd() && position > duration * 0.25f) {
            if (ScreenUtils.isLandscape(this)) {
                closeButtonLandscape.setVisibility(View.VISIBLE);
                closeButtonPortrait.setVisibility(View.GONE);
            } else {
                closeButtonLandscape.setVisibility(View.GONE);
                closeButtonPortrait.setVisibility(View.VISIBLE);
            }
        } else {
            closeButtonLandscape.setVisibility(View.GONE);
            closeButtonPortrait.setVisibility(View.GONE);
        }
    }

    private void updateLearnMoreButtons() {
        // Same rule as the close buttons: isWebAd and more than a quarter played.
        if (isWebAd() && position > duration * 0.25f) {
            if (ScreenUtils.isLandscape(this)) {
                learnMoreLandscape.setVisibility(View.VISIBLE);
                learnMorePortrait.setVisibility(View.GONE);
            } else {
                learnMoreLandscape.setVisibility(View.GONE);
                learnMorePortrait.setVisibility(View.VISIBLE);
            }
        } else {
            learnMoreLandscape.setVisibility(View.GONE);
            learnMorePortrait.setVisibility(View.GONE);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Rotation swaps which control set is visible.
        refreshViews();
    }

    @Override
    protected void onStart() {
        super.onStart();
        LogUtils.log(PicksConstants.TAG, "video activity:onStart");
        if (tracker != null) {
            tracker.setActivityShowing(true);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        LogUtils.log(PicksConstants.TAG, "video activity:onResume");
        // Registration pairs with the unregister in onPause, so screen-off and volume broadcasts
        // reach this activity only while it is resumed.
        VastReceiver.register(this);
        VastReceiver.addListener(this);

        if (tracker != null) {
            tracker.setSuspended(false);
            // RESUME is sent only when an earlier pausePlayback marked the tracker paused.
            if (tracker.isPaused()) {
                tracker.trackEvent(PlaybackTracker.TrackingEvent.RESUME, duration, mediaPlayer.getCurrentPosition());
                tracker.setPaused(false);
            }
            // An unchanged surface with a prepared player only needs start(); a new or missing
            // surface takes the full path. On the first resume surfaceTexture is null, so
            // startPlayback only sets playing and waits for the surface callback.
            if (mediaPlayer != null && surfaceTexture != null && !surfaceReplaced) {
                mediaPlayer.start();
                progressBar.post(progressUpdater);
            } else {
                startPlayback();
            }
        }
    }


    private void startPlayback() {
        // Set before the surface check so that onSurfaceTextureAvailable, arriving later, retries
        // playback.
        playing = true;

        if (surfaceTexture == null) {
            LogUtils.log(PicksConstants.TAG, "video activity:play mTexture is null");
            return;
        }

        try {
            // reset lets the same player take a new surface and data source on every restart.
            mediaPlayer.reset();
            mediaPlayer.setSurfaceTexture(surfaceTexture);
            // The ad's video URL is mapped to a local cache path and handed over as a file
            // descriptor; the stream is closed once setDataSource returns, as MediaPlayer allows.
            String videoCachePath = FrameUrlBuilder.build(ad.getVideoUrl(this));
            FileInputStream cacheFileStream = new FileInputStream(videoCachePath);
            try {
                mediaPlayer.setDataSource(cacheFileStream.getFD());
            } finally {
                cacheFileStream.close();
            }
            mediaPlayer.prepare();
            mediaPlayer.setWakeMode(this, PowerManager.SCREEN_BRIGHT_WAKE_LOCK);
            // onPrepared reads the real duration, sizes the progress bar and seeks to the
            // tracker's saved position, so a restart after a pause continues where it stopped.
            mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    duration = mediaPlayer.getDuration();
                    LogUtils.log(PicksConstants.TAG, "video activity:video Length:" + duration);
                    progressBar.setMax(duration);
                    mediaPlayer.seekTo(tracker.getPlayPosition());
                    LogUtils.log(PicksConstants.TAG, "video activity:seekTo:" + tracker.getPlayPosition());
                    mediaPlayer.start();
                    progressBar.post(progressUpdater);
                }
            });
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    // Marks completion on the tracker before finish(), which also keeps onPause
                    // from pausing a finished video.
                    tracker.setCompleted(true, duration, true);
                    LogUtils.log(PicksConstants.TAG, "video activity: onCompletion");
                    finish();
                }
            });
        } catch (Exception e) {
            // Any failure opening, binding or preparing the video reports error 405 and closes;
            // finish() still performs the detail-screen handoff.
            PlaybackTracker.reportError(ad, 405);
            finish();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        LogUtils.log(PicksConstants.TAG, "video activity: onPause");
        VastReceiver.removeListener(this);
        VastReceiver.unregister(this);
        if (tracker != null && !tracker.isCompleted()) {
            pausePlayback();
        }
    }

    /**
     * The isPaused guard makes a second call, such as screen-off followed by onPause, skip instead
     * of overwriting the saved position or sending PAUSE again.
     */
    private void pausePlayback() {
        playing = false;
        if (!tracker.isPaused()) {
            tracker.setSuspended(true);

            // Pause the progress updater
            progressBar.removeCallbacks(progressUpdater);
            if (mediaPlayer != null) {
                LogUtils.log(PicksConstants.TAG, "video activity:to pause,set play time =" + mediaPlayer.getCurrentPosition());
                // This saved position is where onPrepared seeks after a full restart.
                tracker.setPlayPosition(mediaPlayer.getCurrentPosition());

                tracker.trackEvent(PlaybackTracker.TrackingEvent.PAUSE, duration, tracker.getPlayPosition());

                tracker.setPaused(true);
                mediaPlayer.pause();
            }
        }
    }

    @Override
    public void onClick(View v) {
        int viewId = v.getId();
        if (viewId == AdResources.AdResourceIds.learn_more_portrait || viewId == AdResources.AdResourceIds.learn_more_landscape) {
            // Learn-more clicks go to the tracker and are tracked, and playback is left running.
            tracker.handleClick(this);
            tracker.trackEvent(PlaybackTracker.TrackingEvent.CLICK_TRACKING, duration, position);
            if (adListener != null) {
                adListener.onClick();
            }
            return;
        }

        if (viewId == AdResources.AdResourceIds.vast_img_close_portrait || viewId == AdResources.AdResourceIds.vast_img_close_landscape) {
            finish();
        } else if (viewId == AdResources.AdResourceIds.vast_img_volume_portrait || viewId == AdResources.AdResourceIds.vast_img_volume_landscape) {
            // Toggle: when muted, restore the device volume, otherwise mute. Tracking is sent only
            // if the device volume is nonzero, because unmuting at volume 0 keeps the player
            // silent and muted stays true.
            boolean shouldSendTrackingRequest = ScreenUtils.getVolume(this) != 0;
            setVolume(muted ? ScreenUtils.getVolume(this) : 0, shouldSendTrackingRequest);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LogUtils.log(PicksConstants.TAG, "video activity:onDestroy");
        if (mediaPlayer != null) {
            // Releases the native player; the field is nulled so later null checks skip it.
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // For the two handled ad types back is consumed, so the activity ends only through the
            // close button, completion or an error.
            if (isAppDownloadAd() || isWebAd()) {
                return false;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void finish() {
        LogUtils.log(PicksConstants.TAG, "video activity:finish");
        // For the two handled ad types closing passes the tracker and any cached bitmaps to
        // VideoAdDetailActivity and reports onClose; other types just end.
        if (tracker != null && (isAppDownloadAd() || isWebAd())) {
            VideoAdDetailActivity.launch(this,tracker,frameRef == null ? null : frameRef.get(),coverBitmapRef == null ? null : coverBitmapRef.get());
            if (adListener != null) {
                adListener.onClose();
            }
        }
        super.finish();
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        // An identity check detects a new SurfaceTexture; the first callback also counts as
        // replaced because the field starts null.
        surfaceReplaced = surfaceTexture != surface;
        surfaceTexture = surface;
        // Restarts only if playback was already requested, e.g. by onResume before the surface
        // existed.
        if (mediaPlayer != null && playing) {
            LogUtils.log(PicksConstants.TAG, "video activity: onSurfaceTextureAvailable -- >play");
            startPlayback();
        }
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
    }

    /**
     * Returning true lets the view release the SurfaceTexture. Marking it replaced forces a full
     * restart on the next resume.
     */
    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        surfaceReplaced = true;
        surfaceTexture = null;
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
    }

    /**
     * volumeLevel is in device stream units and is scaled to the player's 0 to 1 range. Example:
     * level 9 with maximum 15 gives 0.6 on both channels; a maximum of 0 yields 0. A level of 0
     * also sets muted.
     */
    private void setVolume(float volumeLevel, boolean shouldSendTrackingRequest) {
        muted = (volumeLevel == 0);
        tracker.setMuted(muted);
        position = mediaPlayer.getCurrentPosition();
        if (shouldSendTrackingRequest) {
            tracker.trackEvent(muted ? PlaybackTracker.TrackingEvent.MUTE : PlaybackTracker.TrackingEvent.UNMUTE, duration, position);
        }

        float maxVolume = ScreenUtils.getMaxVolume(this);
        float volume = maxVolume == 0 ? 0 : (volumeLevel / maxVolume);
        mediaPlayer.setVolume(volume, volume);
        updateVolumeIcon();
    }

    @Override
    public void onScreenOff(Intent intent) {
        // Screen-off pauses only for the two handled ad types; onPause handles the rest.
        if (isAppDownloadAd() || isWebAd()) {
            pausePlayback();
        }
    }

    @Override
    public void onUserPresent(Intent intent) {
    }

    @Override
    public void onCloseSystemDialogs(Intent intent) {

    }

    @Override
    public void onVolumeChanged(Intent intent) {
        float startingMediaVolume = ScreenUtils.getVolume(this);
        // Follows hardware volume changes; tracking fires only when an unmuted player drops to
        // volume 0, which sends MUTE, not for changes between nonzero levels.
        boolean shouldSendTrackingRequest = !muted && (startingMediaVolume == 0);
        setVolume(startingMediaVolume, shouldSendTrackingRequest);
    }

    private boolean isAppDownloadAd() {
        return getAdType() == 50007;
    }

    private boolean isWebAd() {
        return getAdType() == 50004;
    }

    /**
     * Returns -1 when the ad or its info is missing, so neither type check matches.
     */
    private int getAdType() {
        if (ad != null) {
            AdInfo adInfo = ad.getAdInfo();
            if (adInfo != null) {
                return adInfo.getType();
            }
        }
        return -1;
    }
}
