/*
 * Plays a video ad in a full-screen portrait activity and reports its playback to two trackers:
 * the shared PlaybackTracker and the static AdEventTracker. A caller hands the ad, extras, tracker
 * and full-screen flag to setPlaybackData in static fields before the activity starts, and
 * onCreate reads them back. Player callbacks (state changes, progress, volume changes) update the
 * saved position and fire start, quartile, pause, mute and completion events. Lifecycle methods
 * pause or restart the player and keep the end cover in step. When playback ends, an end cover
 * offers replay and a learn-more click, and finish releases the player.
 */
package com.cmcm.orion.picks.impl;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyCharacterMap;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cmcm.orion.adsdk.AdReporter;
import com.cmcm.orion.adsdk.AdResources;
import com.cmcm.orion.adsdk.Const;
import com.cmcm.orion.adsdk.InternalAdError;
import com.cmcm.orion.picks.AdPlaybackListener;
import com.cmcm.orion.picks.down.DimenUtil;
import com.cmcm.orion.picks.impl.player.Mp4Viewer;
import com.cmcm.orion.picks.impl.cache.FrameUrlBuilder;
import com.cmcm.orion.picks.internal.AdEventTracker;
import com.cmcm.orion.picks.internal.loader.AdInfo;

import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

/**
 * Receives player state, progress and volume callbacks through AdPlaybackListener and handles
 * clicks on the back, replay, volume and learn-more views.
 */
public class BrandPGVideoActivity extends Activity implements View.OnClickListener, AdPlaybackListener {
    /**
     * Static fields written by setPlaybackData and read by every later instance; they hold only
     * the values from the last call.
     */
    private static AdInfo sharedAdInfo;
    private static HashMap<String, String> extras;
    static PlaybackTracker playbackTracker;
    private static boolean fullScreen;

    private static final String LOG_TAG = BrandPGVideoActivity.class.getSimpleName();

    public RelativeLayout rootLayout;
    public ImageView coverImage;
    AdData adInfo;
    private Mp4Viewer mp4Viewer;
    private AspectRatioRelativeLayout aspectRatioLayout;
    private ImageView replayButton;
    private LinearLayout completeCover;
    private TextView learnMoreText;
    private ImageView volumeButton;
    private TextView timeText;
    private String videoUrl;
    /**
     * Last state reported to onPlayerStateChanged; -1 means no state has arrived yet, and onPause
     * then skips saving the position.
     */
    private int playState = -1;
    /**
     * Duration taken from the latest onProgress call; it stays 0 until the first progress report.
     */
    private int videoDuration;
    private int playPosition;
    boolean uiVisible = true;
    private boolean pendingResume = true;
    private boolean muted = false;
    private int savedUiVisibility;
    private boolean replayed = false;
    /**
     * Each flag makes its AdEventTracker quartile event fire once per instance, although the
     * PlaybackTracker call repeats on every matching progress tick.
     */
    private boolean firstQuartileSent = false;
    private boolean midpointSent = false;
    private boolean thirdQuartileSent = false;

    /**
     * Builds the cache flags only when the tracker holds ad data; otherwise params stays null and
     * the placement id stays empty when the report is sent.
     */
    private void sendMediaErrorEvent(Const.Event event, InternalAdError error) {
        String placementId = "";
        Map<String, String> params = null;
        if (playbackTracker != null && playbackTracker.getAdData() != null) {
            params = new HashMap<>();
            params.put("xml_cached", "" + playbackTracker.getAdData().isXmlCached());
            params.put("video_cached", "" + playbackTracker.getAdData().isVideoCached());
            params.put("from_vast_view", "1");
            AdInfo info = adInfo.getAdInfo();
            if (info != null) {
                placementId = info.getAdId();
            }
        }
        AdReporter.report(event, placementId, "vav", 0L, error, params);
    }

    /**
     * Must run before the activity is launched, because onCreate finishes at once when no tracker
     * is stored.
     */
    public static void setPlaybackData(AdInfo adInfo, HashMap<String, String> extras,
                                       PlaybackTracker playbackTracker, boolean fullScreen) {
        BrandPGVideoActivity.sharedAdInfo = adInfo;
        BrandPGVideoActivity.extras = extras;
        BrandPGVideoActivity.playbackTracker = playbackTracker;
        BrandPGVideoActivity.fullScreen = fullScreen;
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(AdResources.AdResourceLayouts.activity_brand_pg_video);
        // Without a tracker or its ad data, nothing can be played or reported, so the activity
        // closes before any view is wired.
        if (playbackTracker == null) {
            finish();
            return;
        }
        adInfo = playbackTracker.getAdData();
        if (adInfo == null) {
            finish();
            return;
        }
        aspectRatioLayout = ((AspectRatioRelativeLayout) findViewById(AdResources.AdResourceIds.mp4_viewer_container));
        mp4Viewer = ((Mp4Viewer) findViewById(AdResources.AdResourceIds.mp4_viewer));
        findViewById(AdResources.AdResourceIds.brand_back).setOnClickListener(this);
        replayButton = ((ImageView) findViewById(AdResources.AdResourceIds.video_detail_replay_p));
        learnMoreText = ((TextView) findViewById(AdResources.AdResourceIds.learn_more_normal));
        replayButton.setOnClickListener(this);
        rootLayout = ((RelativeLayout) findViewById(AdResources.AdResourceIds.root_view));
        coverImage = ((ImageView) findViewById(AdResources.AdResourceIds.iv_cover_image));
        completeCover = ((LinearLayout) findViewById(AdResources.AdResourceIds.ll_complete_cover_p));
        timeText = ((TextView) findViewById(AdResources.AdResourceIds.brand_time_p));
        volumeButton = ((ImageView) findViewById(AdResources.AdResourceIds.brand_volume_normal));
        volumeButton.setOnClickListener(this);
        learnMoreText.setOnClickListener(this);
        if (adInfo != null) {
            videoUrl = adInfo.getVideoUrl(this);
            // A finished ad gets no player setup here; onStart and onResume then show the end
            // cover instead.
            if (!playbackTracker.isCompleted()) {
                setupVideo(videoUrl);
            }
        }
        mp4Viewer.setOnSystemVolumeChangedListener(this);
        mp4Viewer.setMp4ErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public final boolean onError(MediaPlayer mp, int what, int extra) {
                // Returning false lets MediaPlayer go on with its own error handling after the
                // error is reported.
                PlaybackTracker.reportError(adInfo, 405);
                sendMediaErrorEvent(Const.Event.MEDIA_PLAYBACK_ERROR,
                        InternalAdError.UNKNOWN_ERROR.withMessage(String.valueOf(what)));
                return false;
            }
        });
        hideSystemUi();
        // Starts muted when the system volume is already zero, and tracks that state only if the
        // tracker asks for volume tracking.
        setMuted(ScreenUtils.getVolume(this) == 0.0f, playbackTracker.shouldTrackVolume());
        HashMap<String, String> map = extras;
        // Uses the cover bitmap file if it exists, else the background bitmap file; any failure,
        // including a null extras map, is swallowed and the cover stays as laid out.
        try {
            Bitmap bitmap;
            String path = map.get("key_video_cover_bitmap");
            if (DimenUtil.fileExists(path)) {
                bitmap = BitmapFactory.decodeFile(path);
            } else {
                path = map.get("key_video_background_bitmap");
                bitmap = DimenUtil.fileExists(path) ? BitmapFactory.decodeFile(path) : null;
            }
            if (bitmap != null) {
                coverImage.setImageBitmap(bitmap);
            }
        } catch (Throwable th) {
        }
        playbackTracker.setActivityShowing(true);
        volumeButton.setVisibility(View.VISIBLE);
        timeText.setVisibility(View.VISIBLE);
        try {
            // Failures here are only logged.
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } catch (Throwable th) {
            Log.d(LOG_TAG, "onCreate: " + th.getMessage());
        }
        // Devices with a menu or back key only have the time label shifted; the other branch goes
        // translucent-navigation and immersive and follows system UI changes.
        if (!hasNoHardwareKeys()) {
            slideControls(false);
        } else {
            Window window = getWindow();
            if (window != null) {
                window.setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION, WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
            }
            if (Build.VERSION.SDK_INT >= 11) {
                rootLayout.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public final boolean onTouch(View view, MotionEvent motionEvent) {
                        // Action 0 is ACTION_DOWN, so one touch re-hides the system bars while the
                        // controls count as visible; returning true consumes every touch on the
                        // root.
                        if (motionEvent.getAction() == 0 && uiVisible) {
                            hideSystemUi();
                        }
                        return true;
                    }
                });
                rootLayout.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
                    @Override
                    public final void onSystemUiVisibilityChange(int visibility) {
                        // Bit 2 matches SYSTEM_UI_FLAG_HIDE_NAVIGATION: when it is set the label
                        // slides down once, and when it clears it slides back up, with uiVisible
                        // blocking repeated slides.
                        if ((visibility & 2) != 0) {
                            if (uiVisible) {
                                uiVisible = false;
                                slideControls(uiVisible);
                                return;
                            }
                            return;
                        }
                        if (!uiVisible) {
                            uiVisible = true;
                            slideControls(uiVisible);
                        }
                    }
                });
            }
            if (uiVisible) {
                hideSystemUi();
            }
        }
    }

    protected final void hideSystemUi() {
        if (Build.VERSION.SDK_INT >= 11) {
            // These flags hide navigation in immersive mode, laid out behind it. The value saved
            // in onAttachedToWindow is restored on detach.
            rootLayout.setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        }
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (Build.VERSION.SDK_INT >= 11) {
            // Stores the visibility at attach time so onDetachedFromWindow can put it back.
            savedUiVisibility = rootLayout.getSystemUiVisibility();
        }
        if (!hasNoHardwareKeys()) {
            slideControls(false);
        }
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (Build.VERSION.SDK_INT >= 11) {
            rootLayout.setSystemUiVisibility(savedUiVisibility);
        }
    }

    @TargetApi(14)
    protected final void slideControls(boolean up) {
        // Moves the time label by the navigation bar height over 200 ms, up when up is true and
        // down otherwise; translationYBy is relative, so paired calls cancel out.
        final int navigationBarHeight = getNavigationBarHeight();
        if (up) {
            timeText.animate().translationYBy(-navigationBarHeight).setDuration(200).start();
        } else {
            timeText.animate().translationYBy(navigationBarHeight).setDuration(200).start();
        }
    }

    private int getNavigationBarHeight() {
        int height = 0;
        try {
            Resources resources = getResources();
            // Reads the platform's own navigation_bar_height dimension; any lookup failure leaves
            // the height at 0, so the label then does not move.
            height = resources.getDimensionPixelSize(resources.getIdentifier("navigation_bar_height", "dimen", "android"));
        } catch (Throwable th) {
            th.printStackTrace();
        }
        return height;
    }

    // True when the device has neither a permanent menu key nor a hardware back key.
    private boolean hasNoHardwareKeys() {
        boolean hasMenuKey;
        if (Build.VERSION.SDK_INT >= 14) {
            hasMenuKey = ViewConfiguration.get(this).hasPermanentMenuKey();
        } else {
            hasMenuKey = false;
        }
        boolean hasBackKey = KeyCharacterMap.deviceHasKey(4);
        return !hasMenuKey && !hasBackKey;
    }

    /**
     * Also runs again on replay, which re-attaches the state and progress listeners and resets the
     * layout and remaining-time label.
     */
    private void setupVideo(String url) {
        String videoPath = FrameUrlBuilder.build(url);
        mp4Viewer.setVideoPath(videoPath);
        mp4Viewer.setSupportAudio(true);
        mp4Viewer.setDuration((int) adInfo.getDuration());
        mp4Viewer.setMp4StateListener(this);
        mp4Viewer.setMp4ProgressListener(this);
        // 1.7777778 is 16/9; in full screen the container also gets a top margin of 200 dp,
        // keeping existing layout params when there are any.
        aspectRatioLayout.setAspectRatio(fullScreen ? 1.7777778f : 0.0f);
        if (fullScreen) {
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) aspectRatioLayout.getLayoutParams();
            if (layoutParams == null) {
                layoutParams = new RelativeLayout.LayoutParams(-1, -1);
            }
            layoutParams.setMargins(0, DimenUtil.dp2px(200.0f, this), 0, 0);
            aspectRatioLayout.setLayoutParams(layoutParams);
        }
        // The duration value is multiplied by 1000 before the saved position is subtracted; for 30
        // and a saved position of 12000 the label shows 00:18, and a result of zero or less hides
        // it.
        int remaining = (ScreenUtils.getVideoDuration(videoPath) * 1000) - BrandPGVideoActivity.playbackTracker.getPlayPosition();
        if (remaining > 0) {
            timeText.setVisibility(View.VISIBLE);
            timeText.setText(formatPlayTime(remaining));
            return;
        }
        timeText.setVisibility(View.INVISIBLE);
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (playbackTracker != null) {
            if (playbackTracker.isCompleted()) {
                showEndCover();
            }
            playbackTracker.setActivityShowing(true);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A finished ad stays paused on the end cover; otherwise the player starts unless the last
        // state was already 3, and volume callbacks are re-attached.
        if (playbackTracker != null && playbackTracker.isCompleted()) {
            mp4Viewer.pause();
            showEndCover();
        } else if (playState != 3) {
            pendingResume = false;
            mp4Viewer.setOnSystemVolumeChangedListener(this);
            mp4Viewer.start();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (playbackTracker != null && playbackTracker.isCompleted()) {
            showEndCover();
        } else if (playState != -1 && playState != 4) {
            playbackTracker.setPlayPosition(playPosition);
            mp4Viewer.setOnSystemVolumeChangedListener(null);
            mp4Viewer.pause();
        }
    }

    @Override
    public final void onPlayerStateChanged(int state) {
        // On state 3 a saved position of 0 counts as a fresh start, while any other value is
        // reported as a resume and the player seeks there.
        if (state == 3) {
            playPosition = playbackTracker.getPlayPosition();
            if (playPosition == 0) {
                AdEventTracker.TrackingEvent event = AdEventTracker.TrackingEvent.START;
                AdEventTracker.track(event);
            } else {
                playbackTracker.trackEvent(PlaybackTracker.TrackingEvent.RESUME, playbackTracker.getDuration(), playPosition);
                mp4Viewer.seekTo(playPosition);
            }
        }
        if (state == 5) {
            // At the end, the saved position is the full duration. A later resume or
            // onProgress then treats playback as finished.
            playbackTracker.setPlayPosition(videoDuration);
            mp4Viewer.pause();
            showEndCover();
            AdEventTracker.TrackingEvent event = AdEventTracker.TrackingEvent.COMPLETE;
            AdEventTracker.track(event);
        }
        // A pause is reported only when leaving state 3 for one of these states and the position
        // is not already at the end, so completion is not also counted as a pause.
        if (playState == 3 && (state == 0 || state == 8 || state == 4 || state == 7 || state == 6) && videoDuration != playPosition) {
            playbackTracker.trackEvent(PlaybackTracker.TrackingEvent.PAUSE, playbackTracker.getDuration(), playPosition);
        }
        // Saved after the checks above so they can compare the previous state with the new one.
        playState = state;
    }

    private void showEndCover() {
        // Marks the tracker completed each time the cover is shown, so onStart, onResume and
        // onPause all keep showing it.
        playbackTracker.setCompleted(true, playbackTracker.getDuration(), true);
        setCoverVisible(true);
    }

    private void setCoverVisible(boolean visible) {
        if (visible) {
            timeText.setVisibility(View.INVISIBLE);
            volumeButton.setVisibility(View.INVISIBLE);
            replayButton.setVisibility(View.VISIBLE);
            completeCover.setVisibility(View.VISIBLE);
            // The learn-more button appears only when the ad has a click URL; the ad's button text
            // is used, or the default string when that text is empty.
            if (!TextUtils.isEmpty(adInfo.getClickUrl())) {
                String buttonText;
                buttonText = adInfo.getButtonText();
                if (TextUtils.isEmpty(buttonText)) {
                    buttonText = getString(AdResources.AdResourceStrings.brand_learn_more_text);
                }
                learnMoreText.setVisibility(View.VISIBLE);
                learnMoreText.setText(buttonText);
            }
            coverImage.setVisibility(View.VISIBLE);
            return;
        }
        timeText.setVisibility(View.VISIBLE);
        volumeButton.setVisibility(View.VISIBLE);
        coverImage.setVisibility(View.GONE);
        replayButton.setVisibility(View.INVISIBLE);
        completeCover.setVisibility(View.INVISIBLE);
    }

    @Override
    public final void onSystemVolumeChanged() {
        float systemVolume = ScreenUtils.getVolume(this);
        // Tracks only a change of mute state: while muted, a nonzero volume is tracked as unmute;
        // while unmuted, a zero volume is tracked as mute.
        setMuted(systemVolume == 0.0f, muted ? systemVolume != 0.0f : systemVolume == 0.0f);
    }

    /**
     * Updates the icon and the tracker's mute flag every time, then sets player volume and sends
     * events only when shouldTrack and the volume conditions allow.
     */
    private void setMuted(boolean mute, boolean shouldTrack) {
        boolean wasMuted = muted;
        muted = mute;
        volumeButton.setImageResource(muted ? AdResources.AdResourceDrawables.brand_pg_volume_off : AdResources.AdResourceDrawables.brand_pg_volume_on);
        playbackTracker.setMuted(muted);
        float systemVolume;
        if (muted) {
            systemVolume = ScreenUtils.getVolume(this);
            mp4Viewer.setVolume(0.0f, 0.0f);
            // Mute is reported when the system volume is nonzero (a user mute) or when the
            // previous state was unmuted.
            if (shouldTrack && (systemVolume != 0.0f || !wasMuted)) {
                playbackTracker.trackEvent(PlaybackTracker.TrackingEvent.MUTE, playbackTracker.getDuration(), playPosition);
                AdEventTracker.TrackingEvent event = AdEventTracker.TrackingEvent.MUTE;
                AdEventTracker.track(event);
                return;
            }
            return;
        }
        systemVolume = ScreenUtils.getVolume(this);
        // Player volume is the system level as a fraction of its maximum, for example 6 of 15
        // gives 0.4 on both channels.
        float playerVolume = systemVolume / ScreenUtils.getMaxVolume(this);
        mp4Viewer.setVolume(playerVolume, playerVolume);
        if (shouldTrack && systemVolume > 0.0f) {
            playbackTracker.trackEvent(PlaybackTracker.TrackingEvent.UNMUTE, playbackTracker.getDuration(), playPosition);
            AdEventTracker.TrackingEvent event = AdEventTracker.TrackingEvent.UNMUTE;
            AdEventTracker.track(event);
        }
    }

    @Override
    public final void onProgress(int duration, int position) {
        videoDuration = duration;
        int millis = playbackTracker.getPlayPosition();
        // Progress is accepted only when it is not behind the saved position, or when the saved
        // position is already at or past the end; after a resume this skips ticks reported before
        // the seek lands.
        if (millis <= position || millis >= videoDuration) {
            playPosition = position;
            playbackTracker.setPlayPosition(playPosition);
            if (videoDuration > 0 && position > 0) {
                float positionSeconds = (position * 1.0f) / 1000.0f;
                float durationSeconds = (videoDuration * 1.0f) / 1000.0f;
                // Quartile bands are half-open on a seconds ratio; for a 20000 duration, position
                // 6000 gives 0.3 (first quartile) and 16000 gives 0.8 (third quartile).
                if (positionSeconds / durationSeconds >= 0.25f && positionSeconds / durationSeconds < 0.5f) {
                    playbackTracker.trackEvent(PlaybackTracker.TrackingEvent.FIRSTQUARTILE, videoDuration, position);
                    if (!firstQuartileSent) {
                        AdEventTracker.TrackingEvent event = AdEventTracker.TrackingEvent.FIRST_QUARTILE;
                        AdEventTracker.track(event);
                        firstQuartileSent = true;
                    }
                } else if (positionSeconds / durationSeconds >= 0.5f && positionSeconds / durationSeconds < 0.75f) {
                    playbackTracker.trackEvent(PlaybackTracker.TrackingEvent.MIDPOINT, videoDuration, position);
                    if (!midpointSent) {
                        AdEventTracker.TrackingEvent event = AdEventTracker.TrackingEvent.MIDPOINT;
                        AdEventTracker.track(event);
                        midpointSent = true;
                    }
                } else if (positionSeconds / durationSeconds >= 0.75f && positionSeconds / durationSeconds <= 1.0f) {
                    playbackTracker.trackEvent(PlaybackTracker.TrackingEvent.THIRDQUARTILE, videoDuration, position);
                    if (!thirdQuartileSent) {
                        AdEventTracker.TrackingEvent event = AdEventTracker.TrackingEvent.THIRD_QUARTILE;
                        AdEventTracker.track(event);
                        thirdQuartileSent = true;
                    }
                }
            }
            // Progress goes to the tracker only in states 3 and 5, and the countdown label changes
            // only in state 3.
            if (playState == 3 || playState == 5) {
                playbackTracker.reportProgress(playbackTracker.getDuration(), (long) playPosition);
            }
            if (playState == 3) {
                millis = videoDuration - position;
                if (millis > 0 && timeText != null) {
                    timeText.setVisibility(View.VISIBLE);
                    timeText.setText(formatPlayTime(millis));
                }
            }
        }
    }

    /**
     * Formats a millisecond count as a date offset, so 75000 shows 01:15; the mm field is minute
     * of the hour, so only minutes within the hour appear.
     */
    private static String formatPlayTime(int playTime) {
        Log.d(LOG_TAG, "getPlayTime: playSecond = " + playTime);
        String text = "00:00";
        if (playTime > 0) {
            SimpleDateFormat format = new SimpleDateFormat("mm:ss");
            // A duration is formatted, so no local time zone offset may apply.
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            text = format.format(Integer.valueOf(playTime));
        }
        Log.d(LOG_TAG, "getPlayTime: " + text);
        return text;
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == AdResources.AdResourceIds.brand_volume_normal) {
            // Stays muted while the system volume is zero; otherwise each click flips the mute
            // state, always with tracking.
            setMuted(ScreenUtils.getVolume(this) == 0.0f || !muted, true);
        } else if (id == AdResources.AdResourceIds.video_detail_replay_p) {
            // Replay clears the local position and the tracker's completion before setting up the
            // video again; with no URL the activity closes instead.
            playPosition = 0;
            replayed = true;
            playbackTracker.reset();
            playbackTracker.setCompleted(false, playbackTracker.getDuration(), true);
            String url = videoUrl;
            if (!TextUtils.isEmpty(url)) {
                setupVideo(url);
                // Stopping before starting makes the player begin from the newly set path instead
                // of carrying on from where it ended.
                mp4Viewer.stop();
                mp4Viewer.start();
                setCoverVisible(false);
                AdEventTracker.TrackingEvent event = AdEventTracker.TrackingEvent.REPLAY;
                AdEventTracker.track(event);
            } else {
                finish();
            }
        } else if (id == AdResources.AdResourceIds.learn_more_normal) {
            playbackTracker.handleClick(this);
            playbackTracker.trackEvent(PlaybackTracker.TrackingEvent.CLICK_TRACKING, playbackTracker.getDuration(), playPosition);
            AdEventTracker.TrackingEvent event = AdEventTracker.TrackingEvent.CLICK;
            AdEventTracker.track(event);
        } else if (id == AdResources.AdResourceIds.brand_back) {
            finish();
        }
    }

    @Override
    public void finish() {
        super.finish();
        if (playbackTracker != null) {
            // Exit is reported only for unfinished playback; the tracker is then told the activity
            // is gone, and the player is stopped, released and detached from volume callbacks.
            if (!playbackTracker.isCompleted()) {
                playbackTracker.trackEvent(PlaybackTracker.TrackingEvent.EXIT_FULL_SCREEN, playbackTracker.getDuration(), playPosition);
            }
            playbackTracker.setActivityShowing(false);
        }
        if (mp4Viewer != null) {
            mp4Viewer.stop();
            mp4Viewer.release();
            mp4Viewer.setOnSystemVolumeChangedListener(null);
        }
    }
}
