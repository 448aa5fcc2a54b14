/*
 * A full-screen activity that plays a brand feed ad video. Launchers must call the static
 * prepare() first, and onCreate finishes at once if the session or its ad data is missing.
 * Mp4Viewer callbacks drive the screen. State changes restore position, set mute and track start,
 * pause and completion. Progress ticks update the bar and remaining time and fire quartile events.
 * The PlaybackTracker session holds play position, completed and muted flags across pause, resume
 * and replay. Completion swaps in an end cover with replay and learn-more. On devices with soft
 * keys the system bars are hidden and some controls slide by the navigation bar height.
 */
package com.cmcm.orion.picks.impl;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cmcm.orion.adsdk.AdReporter;
import com.cmcm.orion.adsdk.AdResources.AdResourceDrawables;
import com.cmcm.orion.adsdk.AdResources.AdResourceIds;
import com.cmcm.orion.adsdk.AdResources.AdResourceLayouts;
import com.cmcm.orion.adsdk.AdResources.AdResourceStrings;
import com.cmcm.orion.adsdk.Const;
import com.cmcm.orion.adsdk.InternalAdError;
import com.cmcm.orion.picks.AdPlaybackListener;
import com.cmcm.orion.picks.impl.cache.FrameUrlBuilder;
import com.cmcm.orion.picks.impl.player.Mp4Viewer;
import com.cmcm.orion.picks.internal.AdEventTracker;
import com.cmcm.orion.picks.internal.loader.AdInfo;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

/**
 * Activity to play full screen video.
 */
public class BrandFeedItemVideoActivity extends Activity implements View.OnClickListener, AdPlaybackListener {

    /**
     * Static and set only through prepare(), so its position, completed and muted flags outlive
     * any single activity instance.
     */
    static PlaybackTracker session;
    private static AdInfo adData;

    /**
     * Looked up in onCreate for the key_video_cover_bitmap entry that picks the cover image
     * source.
     */
    private static HashMap<String, String> extras;
    /**
     * Chooses landscape or portrait: which replay and learn-more views are used, which control set
     * is shown, and the requested orientation.
     */
    private static boolean fullScreen;
    /**
     * Taken from the session in onCreate; the activity finishes when it is null.
     */
    AdData videoAd;
    public ImageView coverImage;
    private Mp4Viewer videoViewer;
    /**
     * Stays -1 until the first state callback; afterwards it holds the previous state code passed
     * to onPlayerStateChanged.
     */
    private int playerState = -1;
    private ImageView replayButton;

    private LinearLayout completeCoverLandscape;
    private LinearLayout completeCoverPortrait;
    private TextView learnMoreText;

    private ProgressBar progressBar;
    private ImageView volumePortrait;
    private ImageView volumeLandscape;
    private TextView timePortrait;
    private TextView timeLandscape;
    private ImageView expandPortrait;
    private ImageView expandLandscape;
    /**
     * Both are set from onProgress; formatTime treats their difference as milliseconds.
     */
    private int duration;
    private int position;

    /**
     * When true, the touch listener and the soft-key setup in onCreate hide the system UI.
     */
    boolean autoHideUi = true;
    private String videoUrl;

    /**
     * Cleared in onResume before playback starts; once false, the detail-URL branch of
     * onPlayerStateChanged no longer reports the mute state it applies.
     */
    private boolean resumePlayable = true;
    private boolean muted = false;
    public RelativeLayout rootView;
    private int savedUiVisibility;
    /**
     * True while the controls are pushed outward by the navigation bar height, which
     * animateControls(false) does.
     */
    private boolean controlsShifted;

    /**
     * Posted on the progress bar from onProgress; once position reaches duration it pins the bar
     * at duration and drops any pending posts of itself.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (progressBar != null) {
                progressBar.setProgress(position);
                if (position >= duration) {
                    progressBar.setProgress(duration);
                    progressBar.removeCallbacks(this);
                }
            }
        }
    };
    /**
     * Set by the replay button so the following state-3 callback applies the session mute without
     * reporting it.
     */
    private boolean replayed = false;
    /**
     * Weakly held so the bitmap can be reclaimed; getCoverBitmap reloads it when the reference is
     * empty.
     */
    private WeakReference<Bitmap> coverBitmapRef;

    /**
     * One-shot flags for the AdEventTracker quartile events, while session.trackEvent runs on
     * every progress tick within each range.
     */
    private boolean firstQuartileSent = false;
    private boolean midpointSent = false;
    private boolean thirdQuartileSent = false;

    /**
     * Must run before the activity starts: onCreate reads these statics, and they keep their
     * values until the next prepare call.
     */
    public static void prepare(AdInfo adInfo, HashMap<String, String> extras,
            PlaybackTracker session, boolean isFull) {
        BrandFeedItemVideoActivity.adData = adInfo;
        BrandFeedItemVideoActivity.extras = extras;
        BrandFeedItemVideoActivity.session = session;
        BrandFeedItemVideoActivity.fullScreen = isFull;
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The window feature is requested before setContentView, as Android requires features to
        // be set before content is added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(AdResourceLayouts.activity_brand_feeditem_video);
        // Without a session there is nothing to play, so the activity closes before any views are
        // wired.
        if (session == null) {
            finish();
            return;
        }
        videoAd = session.getAdData();
        if (videoAd == null) {
            finish();
            return;
        }
        videoViewer = (Mp4Viewer) findViewById(AdResourceIds.mp4_viewer);

        findViewById(AdResourceIds.brand_back).setOnClickListener(this);

        // Only one replay button and one learn-more view get click listeners, chosen by
        // orientation.
        if (fullScreen) {
            replayButton = (ImageView) findViewById(AdResourceIds.video_detail_replay_l);
            learnMoreText = (TextView) findViewById(AdResourceIds.learn_more_full);
        } else {
            replayButton = (ImageView) findViewById(AdResourceIds.video_detail_replay_p);
            learnMoreText = (TextView) findViewById(AdResourceIds.learn_more_normal);
        }
        replayButton.setOnClickListener(this);
        rootView = (RelativeLayout) findViewById(AdResourceIds.root_view);
        coverImage = (ImageView) findViewById(AdResourceIds.iv_cover_image);
        completeCoverLandscape = (LinearLayout) findViewById(AdResourceIds.ll_complete_cover_l);
        completeCoverPortrait = (LinearLayout) findViewById(AdResourceIds.ll_complete_cover_p);
        progressBar = (ProgressBar) findViewById(AdResourceIds.media_controller_progress);
        timePortrait = (TextView) findViewById(AdResourceIds.brand_time_p);
        timeLandscape = (TextView) findViewById(AdResourceIds.brand_time_normal);
        expandPortrait = (ImageView) findViewById(AdResourceIds.brand_expand_p);
        expandLandscape = (ImageView) findViewById(AdResourceIds.brand_expand_l);
        volumePortrait = (ImageView) findViewById(AdResourceIds.brand_volume_normal);
        volumeLandscape = (ImageView) findViewById(AdResourceIds.brand_volume_l);
        expandPortrait.setOnClickListener(this);
        expandLandscape.setOnClickListener(this);
        volumePortrait.setOnClickListener(this);
        volumeLandscape.setOnClickListener(this);
        learnMoreText.setOnClickListener(this);

        if (videoAd != null) {
            videoUrl = videoAd.getVideoUrl(this);
            // A completed session skips player setup; onStart and onResume show the end cover
            // instead.
            if (!session.isCompleted()) {
                setupVideo(videoUrl);
            }
        }

        videoViewer.setOnSystemVolumeChangedListener(this);

        videoViewer.setMp4ErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mediaPlayer, int i, int i1) {
                // Reports to the session with error code 405 and to AdReporter with the player's
                // first error code as the message.
                PlaybackTracker.reportError(videoAd, 405);
                // This local map shadows the static extras; it stays null and the ad id stays
                // empty when the session has no ad data.
                Map<String, String> extras = null;
                String instlId = "";
                if (session != null && session.getAdData() != null) {
                    extras = new HashMap<>();
                    extras.put("xml_cached", "" + session.getAdData().isXmlCached());
                    extras.put("video_cached", "" + session.getAdData().isVideoCached());
                    extras.put("from_vast_view", "1");
                    AdInfo adInfo = videoAd.getAdInfo();
                    if (adInfo != null) {
                        instlId = adInfo.getAdId();
                    }
                }
                AdReporter.report(Const.Event.MEDIA_PLAYBACK_ERROR, instlId,
                        "vav",
                        0L, InternalAdError.UNKNOWN_ERROR.withMessage(String.valueOf(i)),
                        extras);
                return false;
            }
        });
        // An extras key loads the cover through ScreenUtils; without one the cover comes from the
        // frame URL that FrameUrlBuilder derives from the video URL.
        String picksCoverKey = extras.get("key_video_cover_bitmap");
        Bitmap coverBitmap;
        if (TextUtils.isEmpty(picksCoverKey)) {
            coverBitmap = getCoverBitmap(videoAd);
        } else {
            coverBitmap = ScreenUtils.loadBitmap(picksCoverKey);
        }
        if (coverBitmap != null) {
            coverImage.setImageBitmap(coverBitmap);
        }

        final boolean isFullScreenMode = fullScreen;
        // The session is flagged full screen whatever fullScreen holds. Both expand icons show the
        // shrink drawable because tapping them closes this activity.
        session.setFullScreen(true);
        expandPortrait.setImageResource(AdResourceDrawables.orion_news_shrink);
        expandLandscape.setImageResource(AdResourceDrawables.orion_news_shrink);

        // Exactly one of each portrait/landscape pair is visible, selected by fullScreen.
        expandPortrait.setVisibility(isFullScreenMode ? View.GONE : View.VISIBLE);
        expandLandscape.setVisibility(isFullScreenMode ? View.VISIBLE : View.GONE);
        volumePortrait.setVisibility(isFullScreenMode ? View.GONE : View.VISIBLE);
        volumeLandscape.setVisibility(isFullScreenMode ? View.VISIBLE : View.GONE);
        timePortrait.setVisibility(isFullScreenMode ? View.GONE : View.VISIBLE);
        timeLandscape.setVisibility(isFullScreenMode ? View.VISIBLE : View.GONE);

        // The orientation request is wrapped so a thrown error is only printed and setup
        // continues.
        try {
            if (isFullScreenMode) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            } else {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
        } catch (Throwable ex) {
            ex.printStackTrace();
        }
        // Without soft keys the controls are shifted right away. With soft keys the navigation bar
        // turns translucent, touches hide the bars and a visibility listener keeps the controls in
        // step.
        if (!hasSoftKeys()) {
            animateControls(false);
        } else {
            final Window window = getWindow();
            if (window != null) {
                window.setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION,
                        WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                rootView.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View view, MotionEvent motionEvent) {
                        if (motionEvent.getAction() == MotionEvent.ACTION_DOWN && autoHideUi) {
                            hideSystemUi();
                        }
                        // Returns true, so the root view consumes every touch event it receives.
                        return true;
                    }
                });
                rootView.setOnSystemUiVisibilityChangeListener(
                        new View.OnSystemUiVisibilityChangeListener() {
                            @Override
                            public void onSystemUiVisibilityChange(int visibility) {
                                // Cleared fullscreen flag means the bars came back, so the
                                // controls slide in and the navigation bar is hidden again if it
                                // also showed. A set flag slides the controls out.
                                if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
                                    animateControls(true);
                                    if ((visibility & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) == 0) {
                                        hideSystemUi();
                                    }
                                } else {
                                    animateControls(false);
                                }
                            }
                        });
            }

            // change the flags of things we care about
            if (autoHideUi) {
                hideSystemUi();
            }
        }
    }

    /**
     * Requests immersive full-screen mode with the navigation bar hidden on the root view.
     */
    protected final void hideSystemUi() {
        if (Build.VERSION.SDK_INT >= 11) {
            rootView.setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_IMMERSIVE | View.SYSTEM_UI_FLAG_FULLSCREEN |
                            View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        }
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (Build.VERSION.SDK_INT >= 11) {
            // Saves the root view's UI visibility so onDetachedFromWindow can put it back.
            savedUiVisibility = rootView.getSystemUiVisibility();
        }
        if (!hasSoftKeys()) {
            animateControls(false);
        }
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (Build.VERSION.SDK_INT >= 11) {
            rootView.setSystemUiVisibility(savedUiVisibility);
        }
    }

    /**
     * Translations are relative ("By"), so a call that repeats the current state is ignored and
     * the offsets do not pile up. For example, with a 126 px bar two hide calls in a row shift the
     * controls 126 px.
     */
    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    protected final void animateControls(boolean appear) {
        if (appear != controlsShifted) {
            return;
        }
        controlsShifted = !appear;
        final int navbarHeight = getNavigationBarHeight();
        final int SLIDE_TIME = 200;

        // Appearing moves the controls back by minus the bar height and hiding moves them by plus
        // the bar height. Landscape volume and expand move along X; portrait time and expand move
        // along Y.
        if (appear) {
            if (fullScreen) {
                volumeLandscape.animate()
                        .translationXBy(-1 * navbarHeight)
                        .setDuration(SLIDE_TIME)
                        .start();
                expandLandscape.animate()
                        .translationXBy(-1 * navbarHeight)
                        .setDuration(SLIDE_TIME)
                        .start();
            } else {
                timePortrait.animate()
                        .translationYBy(-1 * navbarHeight)
                        .setDuration(SLIDE_TIME)
                        .start();
                expandPortrait.animate()
                        .translationYBy(-1 * navbarHeight)
                        .setDuration(SLIDE_TIME)
                        .start();
            }
        } else {
            if (fullScreen) {
                volumeLandscape.animate()
                        .translationXBy(navbarHeight)
                        .setDuration(SLIDE_TIME)
                        .start();
                expandLandscape.animate()
                        .translationXBy(navbarHeight)
                        .setDuration(SLIDE_TIME)
                        .start();
            } else {
                timePortrait.animate()
                        .translationYBy(navbarHeight)
                        .setDuration(SLIDE_TIME)
                        .start();
                expandPortrait.animate()
                        .translationYBy(navbarHeight)
                        .setDuration(SLIDE_TIME)
                        .start();
            }
        }
    }

    /**
     * Reads the platform navigation_bar_height dimen; any failure leaves 0, so the control
     * animations then move nothing.
     */
    private int getNavigationBarHeight() {
        int navbarHeight = 0;
        try {
            Resources res = getResources();
            navbarHeight = res.getDimensionPixelSize(
                    res.getIdentifier("navigation_bar_height", "dimen", "android"));
        } catch (Throwable ex) {
            ex.printStackTrace();
        }
        return navbarHeight;
    }

    /**
     * True only when the device reports neither a permanent menu key (checked from Ice Cream
     * Sandwich on) nor a hardware back key.
     */
    private boolean hasSoftKeys() {
        boolean hasMenuKey = Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH
                ? ViewConfiguration.get(this).hasPermanentMenuKey() : false;
        boolean hasBackKey = KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_BACK);
        return !hasMenuKey && !hasBackKey;
    }

    /**
     * Playback always starts silent, with audio support off and volume 0, until setMuted applies
     * the real volume. This activity is registered for state and progress callbacks.
     */
    private void setupVideo(String videoUrl) {
        videoUrl = FrameUrlBuilder.build(videoUrl);
        videoViewer.setVideoPath(videoUrl);
        videoViewer.setDuration((int) videoAd.getDuration());
        videoViewer.setSupportAudio(false);
        videoViewer.setVolume(0f, 0f);
        videoViewer.setMp4StateListener(this);
        videoViewer.setMp4ProgressListener(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (session != null) {
            // A session finished in an earlier instance goes straight to the end cover each time
            // the activity becomes visible.
            if (session.isCompleted()) {
                showEndCover();
            }
            session.setFullScreen(true);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (session != null && session.isCompleted()) {
            videoViewer.pause();
            showEndCover();
            return;
        }

        // Starts the player unless the last state seen was 3; it also starts while playerState is
        // still -1.
        if (playerState != 3) {
            resumePlayable = false;
            videoViewer.setOnSystemVolumeChangedListener(this);
            videoViewer.start();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (session != null && session.isCompleted()) {
            showEndCover();
            return;
        }
        // Nothing is saved before the first state callback or when the last state was 4.
        if (playerState == -1 ||
                playerState == 4
                ) {
            return;
        }

        // Saves the position so the next state-3 callback can seek back to it. For example,
        // pausing at 12000 makes resume seek to 12000.
        session.setPlayPosition(position);
        videoViewer.setOnSystemVolumeChangedListener(null);
        videoViewer.pause();
    }

    @Override
    public final void onPlayerStateChanged(int state) {
        // State 3 restores position from the session. Position 0 tracks START, and any other value
        // tracks RESUME and seeks there.
        if (state == 3) {
            position = session.getPlayPosition();
            if (position == 0) {
                AdEventTracker.TrackingEvent event = AdEventTracker.TrackingEvent.START;
                AdEventTracker.track(event);
            } else {
                session.trackEvent(PlaybackTracker.TrackingEvent.RESUME, session.getDuration(), position);
                videoViewer.seekTo(position);
            }

            // With a detail URL, mute follows the session flag and is reported only on a first
            // play with nonzero system volume and resumePlayable set. Otherwise audio is unmuted
            // and reported when the system volume is nonzero.
            if (!TextUtils.isEmpty(adData.getDetailUrl())) {
                boolean shouldPlayAuto = session.isMuted();
                boolean canPlayAuto = (ScreenUtils.getVolume(this) != 0.0F) && resumePlayable;
                setMuted(shouldPlayAuto, !replayed && canPlayAuto);
            } else {
                setMuted(false, ScreenUtils.getVolume(this) != 0.0F);
            }
        }
        // State 5 pins the saved position to the duration, pauses the player and shows the end
        // cover before tracking COMPLETE.
        if (state == 5) {
            session.setPlayPosition(duration);
            videoViewer.pause();
            showEndCover();

            AdEventTracker.TrackingEvent event = AdEventTracker.TrackingEvent.COMPLETE;
            AdEventTracker.track(event);
        }
        // playerState still holds the previous state here. PAUSE is tracked only when leaving
        // state 3 for 0, 4, 6, 7 or 8 before the end of the video.
        if (playerState == 3) {
            switch (state) {
                case 0:
                case 4:
                case 6:
                case 7:
                case 8:
                    if (duration != position) {
                        session.trackEvent(PlaybackTracker.TrackingEvent.PAUSE,
                                session.getDuration(), position);
                    }
            }
        }
        // Assigned last so the checks above compare against the previous state.
        playerState = state;
    }

    /**
     * Marks the session completed at its full duration and swaps in the end-cover layout.
     */
    private void showEndCover() {
        session.setCompleted(true, session.getDuration(), true);
        setCompleteState(true);
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == AdResourceIds.brand_volume_normal ||
                id == AdResourceIds.brand_volume_l) {
            // Toggles mute and always reports the change.
            setMuted(!muted, true);

        } else if (id == AdResourceIds.video_detail_replay_l
                || id == AdResourceIds.video_detail_replay_p) {
            // Replay clears the position and session, then rebuilds the player, stops and restarts
            // it. Without a video URL the activity closes instead.
            position = 0;
            replayed = true;
            session.reset();
            session.setCompleted(false, session.getDuration(), true);
            if (!TextUtils.isEmpty(videoUrl)) {
                setupVideo(videoUrl);
                videoViewer.stop();
                videoViewer.start();
                setCompleteState(false);

                AdEventTracker.TrackingEvent event = AdEventTracker.TrackingEvent.REPLAY;
                AdEventTracker.track(event);
            } else {
                finish();
            }

        } else if (id == AdResourceIds.learn_more_normal
                || id == AdResourceIds.learn_more_full) {
            // The session handles the learn-more click, then CLICK_TRACKING is sent at the current
            // position along with an AdEventTracker CLICK.
            session.handleClick(this);
            session.trackEvent(PlaybackTracker.TrackingEvent.CLICK_TRACKING, session.getDuration(), position);
            AdEventTracker.TrackingEvent event = AdEventTracker.TrackingEvent.CLICK;
            AdEventTracker.track(event);
        } else if (id == AdResourceIds.brand_expand_p
                || id == AdResourceIds.brand_expand_l) {
            // The shrink buttons and the back button both just close the activity.
            finish();
        } else if (id == AdResourceIds.brand_back) {
            finish();
        }
    }

    @Override
    public void finish() {
        // EXIT_FULL_SCREEN is tracked only for an unfinished video. The viewer is then stopped and
        // released, so nothing plays after finish.
        super.finish();
        if (session != null) {
            if (!session.isCompleted()) {
                session.trackEvent(PlaybackTracker.TrackingEvent.EXIT_FULL_SCREEN, session.getDuration(), position);
            }
            session.setFullScreen(false);
        }
        if (videoViewer != null) {
            videoViewer.stop();
            videoViewer.release();
            videoViewer.setOnSystemVolumeChangedListener(null);
        }
    }

    private void setCompleteState(boolean complete) {
        // The end state hides progress, time and volume and shows replay and the cover for the
        // current orientation. Learn-more appears only with a non-empty click URL, using the
        // button text or the default string.
        if (complete) {
            progressBar.setVisibility(View.INVISIBLE);
            timePortrait.setVisibility(View.INVISIBLE);
            timeLandscape.setVisibility(View.INVISIBLE);
            volumePortrait.setVisibility(View.INVISIBLE);
            volumeLandscape.setVisibility(View.INVISIBLE);
            replayButton.setVisibility(View.VISIBLE);
            completeCoverLandscape.setVisibility(fullScreen ? View.VISIBLE : View.GONE);
            completeCoverPortrait.setVisibility(!fullScreen ? View.VISIBLE : View.GONE);
            String learnMoreUrl = videoAd.getClickUrl();

            if (!TextUtils.isEmpty(learnMoreUrl)) {
                String learnMoreText = videoAd.getButtonText();
                if (TextUtils.isEmpty(learnMoreText)) {
                    learnMoreText = getString(AdResourceStrings.brand_learn_more_text);
                }
                this.learnMoreText.setVisibility(View.VISIBLE);
                this.learnMoreText.setText(learnMoreText);
            }
            coverImage.setVisibility(View.VISIBLE);
        } else {
            // The playback state restores the orientation-specific time and volume controls and
            // hides the replay button and end covers.
            timePortrait.setVisibility(fullScreen ? View.GONE : View.VISIBLE);
            timeLandscape.setVisibility(fullScreen ? View.VISIBLE : View.GONE);
            coverImage.setVisibility(View.GONE);
            progressBar.setVisibility(View.VISIBLE);
            volumeLandscape.setVisibility(fullScreen ? View.VISIBLE : View.GONE);
            volumePortrait.setVisibility(fullScreen ? View.GONE : View.VISIBLE);
            replayButton.setVisibility(View.INVISIBLE);
            completeCoverLandscape.setVisibility(View.INVISIBLE);
            completeCoverPortrait.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public final void onSystemVolumeChanged() {
        float volume = ScreenUtils.getVolume(this);
        // Mute follows a zero system volume, and only a flip is reported. For example, muted with
        // volume rising to 5 calls setMuted(false, true), while unmuted with volume falling from 5
        // to 3 calls setMuted(false, false).
        setMuted(volume == 0.0F, muted ? volume != 0.0F : volume == 0.0F);
    }

    /**
     * Updates both icons and the session flag, then sets player volume. When muted the volume is
     * 0; otherwise it is the system volume over its maximum, so 6 of 15 gives 0.4 on both
     * channels.
     */
    private void setMuted(boolean mute, boolean notify) {
        muted = mute;
        volumePortrait.setImageResource(muted ? AdResourceDrawables.orion_news_volume_off
                : AdResourceDrawables.orion_news_volume_on);
        volumeLandscape.setImageResource(muted ? AdResourceDrawables.orion_news_volume_off
                : AdResourceDrawables.orion_news_volume_on);
        session.setMuted(mute);
        if (mute) {
            videoViewer.setVolume(0f, 0f);
            if (notify) {
                session.trackEvent(PlaybackTracker.TrackingEvent.MUTE, session.getDuration(), position);
                AdEventTracker.TrackingEvent event = AdEventTracker.TrackingEvent.MUTE;
                AdEventTracker.track(event);
            }
        } else {
            float volume = ScreenUtils.getVolume(this) / ScreenUtils.getMaxVolume(this);
            videoViewer.setVolume(volume, volume);
            if (notify) {
                session.trackEvent(PlaybackTracker.TrackingEvent.UNMUTE, session.getDuration(), position);
                AdEventTracker.TrackingEvent event = AdEventTracker.TrackingEvent.UNMUTE;
                AdEventTracker.track(event);
            }
        }
    }

    @Override
    public final void onProgress(int total, int progress) {
        // Every tick saves the position to the session, so pause and resume pick up the latest
        // value.
        duration = total;
        position = progress;
        session.setPlayPosition(position);

        if (duration > 0 && progress > 0) {
            // The two divisions by 1000 cancel, so percent is progress over duration; for example,
            // 6000 of 20000 gives 0.3 and falls in the first-quartile range.
            float percent = progress * 1.0f / 1000f / (duration * 1.0f / 1000f);
            if (percent >= 0.25f && percent < 0.50f) {
                session.trackEvent(PlaybackTracker.TrackingEvent.FIRSTQUARTILE, total, progress);

                if (!firstQuartileSent) {
                    AdEventTracker.TrackingEvent event = AdEventTracker.TrackingEvent.FIRST_QUARTILE;
                    AdEventTracker.track(event);
                    firstQuartileSent = true;
                }
            } else if (percent >= 0.50f && percent < 0.75f) {
                session.trackEvent(PlaybackTracker.TrackingEvent.MIDPOINT, total, progress);

                if (!midpointSent) {
                    AdEventTracker.TrackingEvent event = AdEventTracker.TrackingEvent.MIDPOINT;
                    AdEventTracker.track(event);
                    midpointSent = true;

                }
            } else if (percent >= 0.75f && percent <= 1.0f) {
                session.trackEvent(PlaybackTracker.TrackingEvent.THIRDQUARTILE, total, progress);

                if (!thirdQuartileSent) {
                    AdEventTracker.TrackingEvent event = AdEventTracker.TrackingEvent.THIRD_QUARTILE;
                    AdEventTracker.track(event);
                    thirdQuartileSent = true;
                }
            }
        }
        // Progress is reported to the session only while the last state is 3 or 5.
        if (playerState == 3 ||
                playerState == 5) {
            session.reportProgress(session.getDuration(), (long) position);
        }

        // The progress bar and remaining time update only while the last state is 3.
        if (playerState != 3) {
            return;
        }
        progressBar.setMax(duration);
        progressBar.post(progressUpdater);

        // For example, total 65000 and progress 5000 leave 60000, shown as "01:00"; zero remaining
        // time leaves the last text in place.
        int remainingTime = total - progress;
        if (remainingTime > 0) {
            String text = formatTime(remainingTime);
            if (timePortrait != null) {
                timePortrait.setText(text);
            }
            if (timeLandscape != null) {
                timeLandscape.setText(text);
            }
        }
    }

    /**
     * format time to string   05 : 10
     */
    private static String formatTime(int millis) {
        // A non-positive input gives "00:00". The time left is a duration, so no zone offset applies.
        SimpleDateFormat format = new SimpleDateFormat("mm:ss");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        // DateFormat.format accepts a Number as epoch milliseconds, so the remaining time is
        // formatted as a UTC clock time.
        return millis > 0 ? format.format(Integer.valueOf(millis)) : "00:00";
    }


    /**
     * Returns null for null data; otherwise it reuses the weakly held bitmap or loads a new one
     * from the same frame URL used for playback.
     */
    private Bitmap getCoverBitmap(AdData adData) {
        if (adData == null) {
            return null;
        }
        String coverUrl = FrameUrlBuilder.build(adData.getVideoUrl(this));
        Bitmap coverBitmap;
        if (coverBitmapRef == null) {
            coverBitmap = ScreenUtils.loadBitmap(coverUrl);
            coverBitmapRef = new WeakReference<>(coverBitmap);
        } else {
            coverBitmap = coverBitmapRef.get();
            if (coverBitmap == null) {
                coverBitmap = ScreenUtils.loadBitmap(coverUrl);
                coverBitmapRef = new WeakReference<>(coverBitmap);
            }
        }
        return coverBitmap;
    }

}
