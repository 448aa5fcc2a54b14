/*
 * Full-screen, portrait detail screen for a video ad: Mp4Viewer plays the ad's video above a
 * WebView with the ad's web page. Playback state is shared with other screens through a static
 * PlaybackTracker that setData must supply before launch. onCreate sizes the player to the ad's
 * aspect ratio and starts it silent, then loads a cover and a background bitmap. Player callbacks
 * drive everything after that: onPlayerStateChanged records playState and reports start, resume,
 * pause and completion, while onProgress saves the position, sends quartile events and updates the
 * progress bar and remaining time. Once the tracker is completed, an end card with replay and
 * learn-more replaces the controls. The lifecycle methods pause or restart playback based on that
 * same tracker state.
 */
package com.cmcm.orion.picks.impl;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.cmcm.orion.adsdk.AdReporter;
import com.cmcm.orion.adsdk.AdResources;
import com.cmcm.orion.adsdk.Const;
import com.cmcm.orion.adsdk.InternalAdError;
import com.cmcm.orion.picks.AdPlaybackListener;
import com.cmcm.orion.picks.down.DimenUtil;
import com.cmcm.orion.picks.impl.cache.FrameUrlBuilder;
import com.cmcm.orion.picks.impl.player.Mp4Viewer;
import com.cmcm.orion.picks.internal.AdEventTracker;
import com.cmcm.orion.picks.internal.loader.AdInfo;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
public class BrandFeedDetailVideoActivity extends Activity implements
        View.OnClickListener, AdPlaybackListener {

    /**
     * Filled by setData and read in onCreate. They are also passed on to
     * BrandFeedItemVideoActivity when the player is expanded.
     */
    private static AdInfo feedItem;
    private static HashMap<String, String> extras;
    /**
     * Package-visible and static, so the expanded video screen works on the same tracker. The
     * tracker holds the play position, the completed flag and the muted flag between the two
     * screens.
     */
    static PlaybackTracker videoTracker;
    /**
     * Taken from the tracker in onCreate. The screen closes if the tracker has no ad data.
     */
    AdData videoAd;
    private Mp4Viewer mp4Viewer;
    private WebView webView;
    private AspectRatioRelativeLayout playerContainer;
    private ImageView replayButton;
    private LinearLayout completeCover;
    public ImageView coverImage;
    private ImageView expandButton;
    private ImageView volumeButton;
    private ImageView backgroundImage;
    private TextView learnMoreButton;
    private TextView learnMoreFullButton;
    private ProgressBar progressBar;
    private TextView timeText;

    // last state code reported by the player, -1 before the first report
    private int playState = -1;
    /**
     * Read from the chosen ad size and forwarded unchanged to the expanded screen.
     */
    private boolean fullScreenEnabled;
    private boolean manuallyPaused = false;
    /**
     * Cleared when onPause actually pauses playback. After that, the mute state applied on the
     * next state-3 report is not sent as a mute or unmute event.
     */
    private boolean audioAllowed = true;
    /**
     * Duration and position in milliseconds, as last reported to onProgress.
     */
    private int duration;
    private int progress;
    /**
     * Posted to the progress bar from onProgress. Once progress reaches the duration, it pins the
     * bar at the duration and removes any pending runs of itself.
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public void run() {
            if (progressBar != null) {
                progressBar.setProgress(progress);
                if (progress >= duration) {
                    progressBar.setProgress(duration);
                    progressBar.removeCallbacks(progressUpdater);
                }
            }
        }
    };
    /**
     * Weak reference to the cover bitmap loaded from the ad's cover URL, so the image can be
     * reclaimed under memory pressure.
     */
    private WeakReference<Bitmap> coverBitmapRef;
    /**
     * The mute state the screen shows. onSystemVolumeChanged compares against it to decide whether
     * a change is worth reporting.
     */
    private boolean muted = false;

    /**
     * Must be called before starting the activity; onCreate closes the screen if any of the three
     * values is null.
     */
    public static void setData(final AdInfo feedItem,
                               final HashMap<String, String> extras, final PlaybackTracker videoTracker) {
        BrandFeedDetailVideoActivity.feedItem = feedItem;
        BrandFeedDetailVideoActivity.extras = extras;
        BrandFeedDetailVideoActivity.videoTracker = videoTracker;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Requests Features.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // Set this activity to be fullscreen
        getWindow()
                .setFlags(
                        WindowManager.LayoutParams.FLAG_FULLSCREEN,
                        WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // Set the orientation to portrait.
        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        setContentView(AdResources.AdResourceLayouts.activity_brand_detail_video);

        if (feedItem == null || extras == null || videoTracker == null) {
            finish();
            return;
        }

        // The video data comes from the tracker, not from feedItem.
        videoAd = videoTracker.getAdData();
        if (videoAd == null) {
            finish();
            return;
        }

        mp4Viewer = (Mp4Viewer) findViewById(AdResources.AdResourceIds.mp4_viewer);

        webView = (WebView) findViewById(AdResources.AdResourceIds.brand_news_webview);

        playerContainer = (AspectRatioRelativeLayout) findViewById(AdResources.AdResourceIds
                .mp4player_container);

        replayButton = (ImageView) findViewById(AdResources.AdResourceIds.video_detail_replay);
        replayButton.setOnClickListener(this);

        coverImage = (ImageView) findViewById(AdResources.AdResourceIds.iv_cover_image);
        completeCover = (LinearLayout) findViewById(AdResources.AdResourceIds.ll_complete_cover);

        progressBar = (ProgressBar) findViewById(AdResources.AdResourceIds
                .media_controller_progress);
        expandButton = (ImageView) findViewById(AdResources.AdResourceIds.brand_expand_normal);
        expandButton.setOnClickListener(this);
        timeText = (TextView) findViewById(AdResources.AdResourceIds.brand_time_normal);
        backgroundImage = (ImageView) findViewById(AdResources.AdResourceIds
                .background_image_view);

        learnMoreButton = (TextView) findViewById(AdResources.AdResourceIds.learn_more_normal);
        learnMoreFullButton = (TextView) findViewById(AdResources.AdResourceIds.learn_more_full);

        learnMoreButton.setOnClickListener(this);

        View back = findViewById(AdResources.AdResourceIds.brand_back);
        back.setOnClickListener(this);

        volumeButton = (ImageView) findViewById(AdResources.AdResourceIds.brand_volume_normal);
        volumeButton.setOnClickListener(this);

        if (videoAd != null) {
            // getAdSize picks the size variant for this context. If it returns null, error 403
            // goes to the tracker and the player gets no video path.
            AdData.AdSize maxSize = videoAd.getAdSize(this);
            if (maxSize != null) {
                int width = maxSize.getWidth();
                int height = maxSize.getHeight();
                String url = maxSize.getUrl();
                // Converts to float so the ratio keeps its fraction. For example, 1280x720 gives
                // about 1.78 rather than 1.
                playerContainer.setAspectRatio((float) width / (float) height);
                fullScreenEnabled = maxSize.isFullScreenEnabled();

                String playUrl = FrameUrlBuilder.build(url);
                mp4Viewer.setVideoPath(playUrl);
                // The player starts silent. setMuteState sets the real volume once the player
                // reports state 3.
                mp4Viewer.setSupportAudio(false);
                mp4Viewer.setDuration((int) videoAd.getDuration());
                mp4Viewer.setVolume(0.0F, 0.0F);
                mp4Viewer.setMp4StateListener(this);
                mp4Viewer.setMp4ProgressListener(this);

                if (null != extras) {
                    String bitmapPath = extras.get("key_video_background_bitmap");
                    // The background image is decoded only when its cached file exists; otherwise
                    // the layout's default is kept.
                    if (DimenUtil.fileExists(bitmapPath)) {
                        Bitmap bitmap = BitmapFactory.decodeFile(bitmapPath);
                        backgroundImage.setImageBitmap(bitmap);
                    }
                }
            } else {
                PlaybackTracker.reportError(videoAd, 403);
            }
        }

        mp4Viewer.setOnSystemVolumeChangedListener(this);
        mp4Viewer.setMp4ErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(final MediaPlayer mp, final int what, final int extra) {
                // Error 405 goes to the tracker first. The wider error report carries the cache
                // flags and the ad id only when the tracker has ad data; otherwise the slot id
                // stays empty and params stays null.
                PlaybackTracker.reportError(videoAd, 405);
                String slotId = "";
                Map<String, String> params = null;
                if (videoTracker != null && videoTracker.getAdData() != null) {
                    params = new HashMap<String, String>();
                    params.put("xml_cached", ""
                            + videoTracker.getAdData().isXmlCached());
                    params.put("video_cached", ""
                            + videoTracker.getAdData().isVideoCached());
                    params.put("from_vast_view", "1");
                    AdInfo adInfo = videoAd.getAdInfo();
                    if (adInfo != null) {
                        slotId = adInfo.getAdId();
                    }
                }

                AdReporter.report(Const.Event.MEDIA_PLAYBACK_ERROR, slotId, "vav", 0L,
                        InternalAdError.UNKNOWN_ERROR.withMessage(String.valueOf(what)), params);
                // Returning false tells MediaPlayer that this listener did not handle the error.
                return false;
            }
        });

        Bitmap bmp = null;
        String coverBmpPath = extras.get("key_video_cover_bitmap");
        // A cached cover file listed in extras takes priority. Without one, the cover is loaded
        // from the ad's cover URL, built through FrameUrlBuilder.
        if (TextUtils.isEmpty(coverBmpPath)) {
            if (videoAd == null) {
                bmp = null;
            } else {
                String coverUrl = FrameUrlBuilder.build(videoAd.getCoverUrl(this));
                if (coverBitmapRef != null) {
                    bmp = coverBitmapRef.get();
                    if (bmp == null) {
                        bmp = ScreenUtils.loadBitmap(coverUrl);
                        coverBitmapRef = new WeakReference<Bitmap>(bmp);
                    }
                } else {
                    bmp = ScreenUtils.loadBitmap(coverUrl);
                    coverBitmapRef = new WeakReference<Bitmap>(bmp);
                }
            }
        } else {
            bmp = ScreenUtils.loadBitmap(coverBmpPath);
        }

        // If no cover bitmap loads, the cover view keeps whatever the layout gave it.
        if (bmp != null) {
            coverImage.setImageBitmap(bmp);
        }


        // Set url to webView.
        String url = feedItem.getWebUrl();
        if (!TextUtils.isEmpty(url)) {
            WebSettings settings = webView.getSettings();

            // should support JS
            settings.setJavaScriptEnabled(true);
            settings.setSupportZoom(true);
            settings.setBuiltInZoomControls(false);
            settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
            settings.setDefaultFontSize(16);
            settings.setDomStorageEnabled(true);
            webView.setWebViewClient(new WebViewClient() {
                @Override
                public boolean shouldOverrideUrlLoading(final WebView view, final String url) {
                    Log.e("TAG", "url:" + url);
                    view.loadUrl(url);
                    return true;
                }
            });
            // Same WebView setup as the image detail screen: every link stays inside this WebView.
            webView.loadUrl(url);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (videoTracker != null) {
            // If playback already completed, for example on the expanded screen, the end card
            // shows immediately on return.
            if (videoTracker.isCompleted()) {
                showEndCard();
            }
            videoTracker.setActivityShowing(true);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A completed video stays paused behind the end card. Otherwise playback restarts, unless
        // the player's last reported state is already 3 or playback was marked as manually paused.
        if (videoTracker != null && videoTracker.isCompleted()) {
            mp4Viewer.pause();
            showEndCard();
        } else {
            if (!manuallyPaused && playState != 3) {
                setEndCardVisible(false);
                mp4Viewer.setOnSystemVolumeChangedListener(this);
                mp4Viewer.start();
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (videoTracker != null && videoTracker.isCompleted()) {
            showEndCard();
        } else {
            // Pausing is skipped before the player has reported any state (-1) and when its last
            // state is 4.
            if (playState != -1 && playState != 4) {
                audioAllowed = false;
                mp4Viewer.setOnSystemVolumeChangedListener(null);
                mp4Viewer.pause();
            }
        }
    }

    /**
     * The PAUSE check below compares against the previous playState, so playState must be
     * overwritten last.
     */
    @Override
    public void onPlayerStateChanged(final int what) {
        if (what == 3) {
            // The position comes from the shared tracker. Zero means a fresh start, which tracks
            // START. Any other value, such as 12000 ms saved by the expanded screen, tracks RESUME
            // and seeks the player back to it.
            progress = videoTracker.getPlayPosition();
            if (progress == 0) {
                AdEventTracker.TrackingEvent event = AdEventTracker.TrackingEvent.START;
                AdEventTracker.track(event);
            } else {
                videoTracker.trackEvent(PlaybackTracker.TrackingEvent.RESUME,
                        videoTracker.getDuration(), progress);
                mp4Viewer.seekTo(progress);
            }
            boolean muted = videoTracker.isMuted();
            boolean notify = ScreenUtils.getVolume(this) != 0.0F && audioAllowed;

            // After a replay, the mute state is applied without reporting an event. It is also not
            // reported when the system volume is zero or audioAllowed was cleared.
            setMuteState(muted, !replayed ? notify : false);
        }

        if (what == 5) {
            // Storing the full duration as the position lets other screens that read the tracker
            // see the video as played to the end.
            videoTracker.setPlayPosition(duration);
            mp4Viewer.pause();
            showEndCard();
            AdEventTracker.TrackingEvent event = AdEventTracker.TrackingEvent.COMPLETE;
            AdEventTracker.track(event);
        }

        // Leaving state 3 for state 0, 4, 6, 7 or 8 counts as a pause, unless progress already
        // equals the duration.
        if (playState == 3
                && (what == 0
                || what == 8
                || what == 4
                || what == 7
                || what == 6)) {
            if (duration != progress) {
                videoTracker.trackEvent(PlaybackTracker.TrackingEvent.PAUSE,
                        videoTracker.getDuration(), progress);
            }
        }

        playState = what;
    }

    /**
     * Marks the tracker completed at the full duration before the end card is shown. It can run
     * several times, from onStart, onResume, onPause and the state-5 report.
     */
    private void showEndCard() {
        videoTracker.setCompleted(true, videoTracker.getDuration(), true);
        setEndCardVisible(true);
    }

    private void setEndCardVisible(final boolean visible) {
        if (visible) {
            progressBar.setVisibility(View.INVISIBLE);
            timeText.setVisibility(View.INVISIBLE);
            volumeButton.setVisibility(View.INVISIBLE);

            replayButton.setVisibility(View.VISIBLE);
            completeCover.setVisibility(View.VISIBLE);
            // The learn-more button is filled in and shown only when the ad has a click URL. Its
            // text falls back to the string resource when the ad gives none.
            String clickUrl = videoAd.getClickUrl();
            if (!TextUtils.isEmpty(clickUrl)) {
                String learnMore = videoAd.getButtonText();
                if (TextUtils.isEmpty(learnMore)) {
                    learnMore = getString(AdResources.AdResourceStrings.brand_learn_more_text);
                }
                learnMoreButton.setVisibility(View.VISIBLE);
                learnMoreFullButton.setVisibility(View.GONE);
                learnMoreButton.setText(learnMore);
            }
            coverImage.setVisibility(View.VISIBLE);
        } else {
            coverImage.setVisibility(View.GONE);

            progressBar.setVisibility(View.VISIBLE);
            timeText.setVisibility(View.VISIBLE);
            volumeButton.setVisibility(View.VISIBLE);

            replayButton.setVisibility(View.INVISIBLE);
            completeCover.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * These flags make each AdEventTracker quartile event fire only once per activity instance.
     * The PlaybackTracker, by contrast, gets the quartile event on every progress tick that falls
     * inside the band.
     */
    private boolean firstQuartileSent = false, midpointSent = false, thirdQuartileSent = false;


    @Override
    public void onProgress(final int duration, final int progress) {
        this.duration = duration;
        this.progress = progress;

        videoTracker.setPlayPosition(this.progress);

        // Both values must be positive, so the ratio below never divides by zero.
        if (this.duration > 0 && progress > 0) {
            float cp = progress * 1.0f / 1000;
            float dt = this.duration * 1.0f / 1000;
            // Dividing both values by 1000 cancels out, so percent is just progress over duration.
            // For example, 15000 of 30000 ms gives 0.5, which falls in the MIDPOINT band.
            float percent = cp / dt;
            if (percent >= 0.25f && percent <0.5f) {
                videoTracker.trackEvent(PlaybackTracker.TrackingEvent.FIRSTQUARTILE,
                        duration, progress);
                if (!firstQuartileSent) {
                    AdEventTracker.TrackingEvent event = AdEventTracker.TrackingEvent.FIRST_QUARTILE;
                    AdEventTracker.track(event);
                    firstQuartileSent = true;
                }
            } else if (percent >= 0.5f && percent <0.75f) {
                videoTracker.trackEvent(PlaybackTracker.TrackingEvent.MIDPOINT,
                        duration, progress);
                if (!midpointSent) {
                    AdEventTracker.TrackingEvent event = AdEventTracker.TrackingEvent.MIDPOINT;
                    AdEventTracker.track(event);
                    midpointSent = true;
                }
            } else if (percent >=0.75f && percent <= 1f) {
                videoTracker.trackEvent(PlaybackTracker.TrackingEvent.THIRDQUARTILE,
                    duration, progress);
                if (!thirdQuartileSent) {
                    AdEventTracker.TrackingEvent event = AdEventTracker.TrackingEvent.THIRD_QUARTILE;
                    AdEventTracker.track(event);
                    thirdQuartileSent = true;
                }
            }
        }

        // Progress is reported to the tracker only in state 3 or 5.
        if (playState == 3 || playState == 5) {
            videoTracker.reportProgress(videoTracker.getDuration(), (long) progress);
        }
        if (playState == 3) {
            progressBar.setMax(videoTracker.getDuration());
            progressBar.post(progressUpdater);

            // Remaining milliseconds, shown as minutes and seconds. For example, 95000 ms shows
            // "01:35". When nothing remains, the text is left unchanged.
            int last = duration - progress;

            if (last > 0 && timeText != null) {
                String ret = "00:00";
                if (last > 0) {
                    // the remaining time is a duration, so format it without a time zone offset
                    SimpleDateFormat format = new SimpleDateFormat("mm:ss");
                    format.setTimeZone(TimeZone.getTimeZone("UTC"));
                    ret = format.format(last);
                } else {
                    ret = "00:00";
                }

                timeText.setText(ret);
            }
        }
    }

    /**
     * Set by replay. It stops mute and unmute events from being reported when playback restarts
     * afterwards.
     */
    private boolean replayed = false;

    @Override
    public void onClick(final View v) {
        int id = v.getId();
        if (id == AdResources.AdResourceIds.brand_volume_normal) {
            // A tap on the volume button flips the mute state and always reports the change.
            setMuteState(!this.muted, true);
        } else if (id == AdResources.AdResourceIds.video_detail_replay) {
            // Replay order: clear the local position, reset the tracker and mark it not completed,
            // restart the player, hide the end card, then track REPLAY.
            progress = 0;
            replayed = true;

            videoTracker.reset();
            videoTracker.setCompleted(false, videoTracker.getDuration(), true);
            mp4Viewer.stop();
            mp4Viewer.start();
            setEndCardVisible(false);
            AdEventTracker.TrackingEvent event = AdEventTracker.TrackingEvent.REPLAY;
            AdEventTracker.track(event);
        } else if (id == AdResources.AdResourceIds.learn_more_normal) {
            // The tracker handles the click. CLICK_TRACKING carries the current progress, and a
            // separate CLICK event goes to AdEventTracker.
            videoTracker.handleClick(this);
            videoTracker.trackEvent(PlaybackTracker.TrackingEvent.CLICK_TRACKING,
                    videoTracker.getDuration(), progress);

            AdEventTracker.TrackingEvent event = AdEventTracker.TrackingEvent.CLICK;
            AdEventTracker.track(event);
        } else if (id == AdResources.AdResourceIds.brand_expand_normal) {
            if (videoTracker != null) {
                // The expanded screen shares this tracker through prepare. FULL_SCREEN is tracked
                // only while the video is not yet completed, and the screen starts in a new task.
                videoTracker.setActivityShowing(true);
                Intent intent = new Intent(this, BrandFeedItemVideoActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                BrandFeedItemVideoActivity.prepare(feedItem, extras, videoTracker, fullScreenEnabled);
                if (!videoTracker.isCompleted()) {
                    videoTracker.trackEvent(PlaybackTracker.TrackingEvent.FULL_SCREEN,
                            videoTracker.getDuration(), progress);
                }

                startActivity(intent);
            }
        } else if (id == AdResources.AdResourceIds.brand_back) {
            finish();
        }
    }

    @Override
    public void onSystemVolumeChanged() {
        float volumeRatio = ScreenUtils.getVolume(this);
        // A system volume of zero counts as muted. Only a change in the mute state is reported:
        // for example, turning the volume down from 5 to 3 while unmuted sends no event.
        boolean mute = (volumeRatio == 0);
        setMuteState(mute, muted != mute);
    }

    /**
     * Updates the icon and the tracker's muted flag, then sets the player volume. Unmuted volume
     * is the current system volume over its maximum; for example, 6 of 15 gives 0.4. notifySystem
     * decides whether MUTE or UNMUTE is tracked.
     */
    private void setMuteState(final boolean muted, final boolean notifySystem) {
        this.muted = muted;

        volumeButton.setImageResource(this.muted ? AdResources.AdResourceDrawables.orion_news_volume_off
                : AdResources.AdResourceDrawables.orion_news_volume_on);
        videoTracker.setMuted(muted);
        if (muted) {
            mp4Viewer.setVolume(0.0F, 0.0F);
            if (notifySystem) {
                videoTracker.trackEvent(PlaybackTracker.TrackingEvent.MUTE,
                        videoTracker.getDuration(), progress);
                AdEventTracker.TrackingEvent event = AdEventTracker.TrackingEvent.MUTE;
                AdEventTracker.track(event);
            }
        } else {
            float volumeRatio = ScreenUtils.getVolume(this)
                    / ScreenUtils.getMaxVolume(this);
            mp4Viewer.setVolume(volumeRatio, volumeRatio);
            if (notifySystem) {
                videoTracker.trackEvent(PlaybackTracker.TrackingEvent.UNMUTE,
                        videoTracker.getDuration(), progress);
                AdEventTracker.TrackingEvent event = AdEventTracker.TrackingEvent.UNMUTE;
                AdEventTracker.track(event);
            }
        }
    }

    @Override
    public boolean onKeyDown(final int keyCode, final KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Back in landscape requests portrait, then the default key handling still runs.
            if (ScreenUtils.isLandscape(this)) {
                this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void finish() {
        // Each step checks for null, because finish can run from onCreate before the tracker or
        // the player is set up. The player is stopped and released, and the tracker is told this
        // screen is no longer showing.
        super.finish();
        if (videoTracker != null) {
            videoTracker.setActivityShowing(false);
        }
        if (mp4Viewer != null) {
            mp4Viewer.stop();
            mp4Viewer.release();
            mp4Viewer.setOnSystemVolumeChangedListener(null);
        }
    }
}
