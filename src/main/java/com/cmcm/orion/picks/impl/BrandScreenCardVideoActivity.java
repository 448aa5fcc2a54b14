/*
 * Plays a brand video ad full screen and reports its playback events. Before launch, configure
 * stores the ad info, cached parameters, a PlaybackTracker and the layout choice in static fields,
 * and onCreate reads them to find the ad, build the views, prepare the video muted and load a
 * cover bitmap. Lifecycle callbacks, player state changes and progress ticks feed the shared
 * PlaybackTracker (controller) and AdEventTracker with start, quartile, pause, resume, mute,
 * complete, replay and click events. Once the tracker reports completion, the end screen with
 * cover, replay and optional action button replaces the countdown and mute control.
 */
package com.cmcm.orion.picks.impl;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyCharacterMap;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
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

import java.util.HashMap;
import java.util.Map;

/**
 * Listens for clicks on its own buttons and for player, volume and screen events through
 * AdPlaybackListener, registering itself with VastReceiver in onCreate and removing itself in
 * onDestroy.
 */
public class BrandScreenCardVideoActivity extends Activity implements View.OnClickListener, AdPlaybackListener {
    /**
     * These four statics are written only by configure and read by every instance, so configure
     * must run before the activity starts; without a controller onCreate finishes at once.
     */
    static AdInfo loader;
    private static HashMap<String, String> cacheParams;
    static PlaybackTracker controller;
    private static boolean horizontalLayout;
    AdData ad;
    private Mp4Viewer videoView;
    public ImageView coverImage;
    private RelativeLayout replayLayout;
    private RelativeLayout secondsLayout;
    private TextView learnMoreButton;
    private ImageView muteButton;
    private TextView secondsText;
    public RelativeLayout rootLayout;
    /**
     * Last known playback position in milliseconds, taken from progress ticks or the controller
     * and sent with every tracked event.
     */
    private int position;
    private String videoUrl;
    private int duration;
    /**
     * Last state passed to onPlayerStateChanged, starting at -1 so onPause skips saving the
     * position before the player has reported any state.
     */
    private int playerState = -1;
    boolean systemUiEnabled = true;
    private boolean muted;
    /**
     * Set to false by onResume before each start; onPlayerStateChanged only reports the initial
     * mute when this is still true and the device volume is not zero.
     */
    private boolean unmuteAllowed = true;
    /**
     * Lets animateNavigationBar ignore the first hide event, because the countdown was never moved
     * up before it.
     */
    private boolean navigationShown = false;
    /**
     * Must be called before the activity is launched, since onCreate reads these values instead of
     * Intent extras.
     */
    public static void configure(AdInfo loader, HashMap<String, String> cacheParams, PlaybackTracker playbackTracker, boolean horizontal) {
        BrandScreenCardVideoActivity.loader = loader;
        BrandScreenCardVideoActivity.cacheParams = cacheParams;
        controller = playbackTracker;
        horizontalLayout = horizontal;
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features have to be requested before setContentView, which is why the full-screen
        // setup comes ahead of super.onCreate and the layout.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        ScreenUtils.setupWindow(getWindow());
        super.onCreate(savedInstanceState);
        // The horizontal flag picks the layout and also stops animateNavigationBar from moving the
        // countdown.
        if (horizontalLayout) {
        	setContentView(AdResources.AdResourceLayouts.brand_stream_horizontal_video);
        } else {
        	setContentView(AdResources.AdResourceLayouts.activity_brand_feeditem_video_s);
        }
        // A missing controller or missing ad data ends the activity before any view is looked up,
        // so the rest of onCreate can assume both exist.
        if (controller == null) {
            finish();
        } else {
            ad = controller.getAdData();
            if (ad == null) {
                finish();
            } else {
                VastReceiver.register(this);
                VastReceiver.addListener(this);

            	videoView = (Mp4Viewer) findViewById(AdResources.AdResourceIds.mp4_viewer);
                findViewById(AdResources.AdResourceIds.brand_back).setOnClickListener(this);
                replayLayout = (RelativeLayout) findViewById(AdResources.AdResourceIds.brand_replay_layout);
                learnMoreButton = (TextView) findViewById(AdResources.AdResourceIds.button_learn_more);
                replayLayout.setOnClickListener(this);
                rootLayout = (RelativeLayout) findViewById(AdResources.AdResourceIds.root_view);
                coverImage = (ImageView) findViewById(AdResources.AdResourceIds.iv_cover_image);
                secondsText = (TextView) findViewById(AdResources.AdResourceIds.button_seconds);
                secondsLayout = (RelativeLayout) findViewById(AdResources.AdResourceIds.sponsored_seconds_layout);
                muteButton = (ImageView) findViewById(AdResources.AdResourceIds.button_mute_unmute);
                muteButton.setOnClickListener(this);
                learnMoreButton.setOnClickListener(this);
                if (ad != null) {
                    videoUrl = ad.getVideoUrl(this);
                    // A video the tracker already marks as completed is not prepared again;
                    // onStart and onResume show the end screen instead.
                    if (!controller.isCompleted()) {
                        prepareVideo(videoUrl);
                    }
                }
                videoView.setOnSystemVolumeChangedListener(this);
                videoView.setMp4ErrorListener(
                        new MediaPlayer.OnErrorListener() {

                            @Override
                            public final boolean onError(MediaPlayer player, int what, int extraCode) {
                                 // Any player error reports code 405 for the ad and then sends the
                                 // playback error event twice, once through DimenUtil and once
                                 // through AdReporter, with the MediaPlayer what code as the
                                 // message.
                                 PlaybackTracker.reportError(ad, 405);
                                 InternalAdError error = InternalAdError.UNKNOWN_ERROR.withMessage(String.valueOf(what));
                                 String ad_id = "";
                                 Map<String,String> extra = null;
                                 // The cache flags are attached only when the controller and its
                                 // ad data exist; otherwise extra stays null and the ad id stays
                                 // empty.
                                 if(controller != null && controller.getAdData()!= null) {
                                     extra = new HashMap<String,String>();
                                     extra.put("xml_cached", controller.getAdData().isXmlCached() + "");
                                     extra.put("video_cached", controller.getAdData().isVideoCached() + "");
                                     extra.put("from_vast_view", "1");
                                     AdInfo tmpAdInfo = ad.getAdInfo();
                                     if(tmpAdInfo != null)   {
                                         ad_id = tmpAdInfo.getAdId();
                                     }
                                 }
                                 DimenUtil.report(Const.Event.MEDIA_PLAYBACK_ERROR,loader,ad_id,error!=null ? error.getErrorCode() : 0,
                                         0,extra);
                                 AdReporter.report(Const.Event.MEDIA_PLAYBACK_ERROR,ad_id,"vav",0,
                                             error,extra);
                                 // Returning false tells MediaPlayer the error was not handled, so
                                 // it goes on to call its completion listener.
                                 return false;
                            }

                        }
                );
                replayLayout.setVisibility(View.GONE);
                learnMoreButton.setVisibility(View.GONE);
                // The cover comes from the cached key_video_cover_bitmap entry if present, or else
                // from a frame URL built from the video URL; every failure here, including a null
                // cacheParams map, is caught and leaves the cover unset.
                HashMap<String, String> aliveParams = cacheParams;
                Bitmap bitmap = null;
                try {
                    String key = aliveParams.get("key_video_cover_bitmap");
                    if (TextUtils.isEmpty(key)) {
                        if (ad == null) {
                            bitmap = null;
                        } else {
                            bitmap = ScreenUtils.loadBitmap(FrameUrlBuilder.build(ad
                                    .getVideoUrl(this)));
                        }
                    } else {
                        bitmap = ScreenUtils.loadBitmap(key);
                    }
                    if (bitmap != null) {
                        coverImage.setImageBitmap(bitmap);
                    }
                } catch (Throwable t) {

                }
                // Only on devices with on-screen navigation does the activity make the navigation
                // bar translucent and hide it, then re-hide it on each touch.
                if (hasNoHardwareKeys()) {
                    Window w = getWindow();
                    if (w != null) {
                        w.setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION,WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
                    }
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                        rootLayout.setOnTouchListener(new View.OnTouchListener() {
                            @Override
                            public final boolean onTouch(View v, MotionEvent event) {
                                // Action 0 is MotionEvent.ACTION_DOWN, so the bar is hidden again
                                // on each new touch while systemUiEnabled is true.
                                if (event.getAction() == 0 && systemUiEnabled) {
                                    hideSystemUi();
                                }
                                // Returning true consumes every touch on the root layout, so its
                                // children underneath do not see touches that reach it.
                                return true;
                            }

                        });
                        rootLayout.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
                            @Override
                            public final void onSystemUiVisibilityChange(int visibility) {
                                // keep the countdown clear of the navigation bar while it is shown
                                animateNavigationBar((visibility & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) == 0);
                            }

                        });
                    }
                    if (systemUiEnabled) {
                        hideSystemUi();
                    }
                }
            }
        }
    }

    /**
     * Hides the navigation bar and lets the layout extend under it; the immersive flag keeps it
     * hidden until the user swipes it back.
     */
    protected final void hideSystemUi() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            rootLayout.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE);
        }
    }

    /**
     * System UI flags captured when the window attaches, put back on the root layout when it
     * detaches.
     */
    private int savedSystemUiVisibility;
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            this.savedSystemUiVisibility = this.rootLayout.getSystemUiVisibility();
        }
        hasNoHardwareKeys();
    }
    /**
     * Restores the flags saved in onAttachedToWindow, so the hidden navigation state is undone
     * when the window goes away.
     */
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            this.rootLayout.setSystemUiVisibility(this.savedSystemUiVisibility);
        }
    }

    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    protected final void animateNavigationBar(boolean up) {
        int navBarHeight = getNavigationBarHeight();
        if (up) {
            if (!horizontalLayout) {
                secondsLayout.animate().translationYBy((float) (-navBarHeight)).setDuration(200).start();
            }
        } else if (!this.navigationShown) {
            // the first hide happens before the layout was ever moved up
            this.navigationShown = true;
        } else if (!horizontalLayout) {
            this.secondsLayout.animate().translationYBy((float) navBarHeight).setDuration(200).start();
        }
    }

    /**
     * Reads the platform navigation_bar_height dimension by name; if the lookup fails or yields 0,
     * it falls back to 46 dp.
     */
    private int getNavigationBarHeight() {
        int height = 0;
        try {
            Resources resources = getResources();
            height = resources.getDimensionPixelSize(resources.getIdentifier("navigation_bar_height", "dimen", "android"));
        } catch (Throwable e) {
            e.printStackTrace();
        }
        // Example: with a density of 2.0 the fallback is 46 times 2, giving 92 pixels.
        if (height == 0) {
            height = (int) (46.0f * DimenUtil.getDensity(this));
        }
        return height;
    }

    // true when the device has neither a menu key nor a back key, i.e. uses on-screen navigation
    private boolean hasNoHardwareKeys() {
        boolean hasMenuKey;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            hasMenuKey = ViewConfiguration.get(this).hasPermanentMenuKey();
        } else {
            hasMenuKey = false;
        }
        // Key code 4 is KeyEvent.KEYCODE_BACK; before Ice Cream Sandwich the menu key check is
        // skipped and counts as absent.
        return !hasMenuKey && !KeyCharacterMap.deviceHasKey(4);
    }

    /**
     * Points the viewer at the frame-URL form of the video and registers this activity for state
     * and progress callbacks. Playback always starts at zero volume, and sound only returns
     * through setMuted.
     */
    private void prepareVideo(String uri) {
        String videoPath = FrameUrlBuilder.build(uri);
        videoView.setVideoPath(videoPath);
        videoView.setDuration((int) ad.getDuration());
        videoView.setVolume(0.0f, 0.0f);
        videoView.setMp4StateListener(this);
        videoView.setMp4ProgressListener(this);
    }

    /**
     * Every start marks the tracker as full screen, and a video already completed goes straight to
     * the end screen.
     */
    protected void onStart() {
        super.onStart();
        if (controller != null) {
            if (controller.isCompleted()) {
                showEndState();
            }
            controller.setFullScreen(true);
        }
    }

    /**
     * A completed video stays paused on the end screen. Otherwise the volume listener is
     * re-attached, since onPause removes it, and the video is started unless the last state was 3.
     */
    protected void onResume() {
        super.onResume();
        if (controller != null && controller.isCompleted()) {
            videoView.pause();
            showEndState();
        } else if (playerState != 3) {
            unmuteAllowed = false;
            videoView.setOnSystemVolumeChangedListener(this);
            videoView.start();
        }
    }
    protected void onPause() {
        super.onPause();
        if (controller == null || !controller.isCompleted()) {
            // The position is saved and the player paused only once a state other than -1 or 4 has
            // been seen and a controller exists.
            if (!(playerState == -1 || playerState == 4 || controller == null)) {
                controller.setPlayPosition(position);
                videoView.setOnSystemVolumeChangedListener(null);
                videoView.pause();
            }
        } else {
            showEndState();
        }
    }

    @Override
    public final void onPlayerStateChanged(int state) {
        boolean reportMuteState = false;
        if (state == 3) {
            position = controller.getPlayPosition();
            if (position == 0) {
                AdEventTracker.TrackingEvent event = AdEventTracker.TrackingEvent.START;
                AdEventTracker.track(event);
            } else {
                controller.trackEvent(PlaybackTracker.TrackingEvent.RESUME, controller.getDuration(), position);
                videoView.seekTo(position);
            }
            boolean hasCardVolume;
            // The initial mute counts as a reportable change only when the device volume is not
            // zero, unmute is allowed and the user has not replayed. The player itself is muted on
            // every entry to state 3.
            if (ScreenUtils.getVolume(this) == 0.0f || !unmuteAllowed) {
                hasCardVolume = false;
            } else {
                hasCardVolume = true;
            }
            BrandScreenCardVideoActivity brandScreenCardVideoActivity = this;
            if (!replayed) {
                reportMuteState = hasCardVolume;
            }
            brandScreenCardVideoActivity.setMuted(true, reportMuteState);
        }
        // Completion first stores the duration as the play position, so a later resume would not
        // restart mid-video, and then fires COMPLETE.
        if (state == 5) {
            controller.setPlayPosition(duration);
            videoView.pause();
            showEndState();
            AdEventTracker.TrackingEvent event = AdEventTracker.TrackingEvent.COMPLETE;
            AdEventTracker.track(event);
        }
        // PAUSE is tracked only when leaving state 3 for one of these five states, and not when
        // position equals duration, so reaching the end does not also count as a pause.
        if (playerState == 3 && (state == 0 || state == 8 || state == 4 || state == 7 || state == 6) && duration != position) {
            controller.trackEvent(PlaybackTracker.TrackingEvent.PAUSE, controller.getDuration(), position);
        }
        playerState = state;
    }

    /**
     * Marks the tracker completed with the full duration before switching the views, so later
     * onStart and onResume calls see isCompleted and stay on the end screen.
     */
    private void showEndState() {
        controller.setCompleted(true, controller.getDuration(), true);
        setEndState(true);
    }

    /**
     * With true, this shows the cover, the replay control and, if there is a click URL, the action
     * button, while hiding the mute button and countdown; with false, it does the reverse for
     * playback.
     */
    private void setEndState(boolean endState) {
        if (endState) {
            muteButton.setVisibility(View.GONE);
            replayLayout.setVisibility(View.VISIBLE);
            // The action button appears only when the ad has a click URL, labelled with the ad's
            // button text or the built-in learn-more string.
            if (TextUtils.isEmpty(ad.getClickUrl())) {
                learnMoreButton.setVisibility(View.GONE);
            } else {
                String brand_action_button;
                brand_action_button = ad.getButtonText();
                if (TextUtils.isEmpty(brand_action_button)) {
                    brand_action_button = getString(AdResources.AdResourceStrings.brand_learn_more_text);
                }
                learnMoreButton.setVisibility(View.VISIBLE);
                learnMoreButton.setText(brand_action_button);
            }
            coverImage.setVisibility(View.VISIBLE);
            secondsText.setVisibility(View.GONE);
            return;
        }
        secondsText.setVisibility(View.VISIBLE);
        coverImage.setVisibility(View.GONE);
        muteButton.setVisibility(View.VISIBLE);
        replayLayout.setVisibility(View.GONE);
        learnMoreButton.setVisibility(View.GONE);
    }

    @Override
    public final void onSystemVolumeChanged() {
        boolean shouldReport = true;
        float currentVolume = ScreenUtils.getVolume(this);
        BrandScreenCardVideoActivity brandScreenCardVideoActivity = this;
        if (muted) {
            shouldReport = currentVolume != 0.0f;
        } else if (currentVolume != 0.0f) {
            shouldReport = false;
        }
        brandScreenCardVideoActivity.setMuted(currentVolume == 0.0f, shouldReport);
    }

    /**
     * Updates the icon and player volume, and only when shouldReport is true sends the MUTE or
     * UNMUTE event to both the controller and AdEventTracker.
     */
    private void setMuted(boolean mute, boolean shouldReport) {
        muted = mute;
        int image = muted ? AdResources.AdResourceDrawables.brand_volume_off : AdResources.AdResourceDrawables.brand_volume_on;
        muteButton.setImageResource(image);
        if (mute) {
            videoView.setVolume(0.0f, 0.0f);
            if (shouldReport) {
                controller.trackEvent(PlaybackTracker.TrackingEvent.MUTE, controller.getDuration(), position);
                AdEventTracker.TrackingEvent event = AdEventTracker.TrackingEvent.MUTE;
                AdEventTracker.track(event);
                return;
            }
            return;
        }
        // Player volume is the system stream volume scaled to the 0 to 1 range. Example: volume 6
        // with a maximum of 15 gives 0.4 on both channels.
        float volume = ScreenUtils.getVolume(this) / ScreenUtils.getMaxVolume(this);
        videoView.setVolume(volume, volume);
        if (shouldReport) {
            controller.trackEvent(PlaybackTracker.TrackingEvent.UNMUTE, controller.getDuration(), position);
            AdEventTracker.TrackingEvent event = AdEventTracker.TrackingEvent.UNMUTE;
            AdEventTracker.track(event);
        }
    }

    /**
     * These flags let each quartile event reach AdEventTracker once per activity, even though the
     * controller receives a quartile event on every progress tick in that band.
     */
    private boolean firstQuartileReached = false;
    private boolean midpointReached = false;
    private boolean thirdQuartileReached = false;

    @Override
    public void onProgress(int duration,int position) {
        this.duration = duration;
        this.position = position;
        controller.setPlayPosition(this.position);
        if (this.duration > 0 && position > 0) {
            // Both values are turned into seconds before dividing, which gives the same ratio.
            // Example: position 6000 of 20000 gives 0.3, which falls in the first-quartile band of
            // 0.25 up to 0.5.
            float pos = ((float) position) * 1.0f / 1000.0f;
            float percent = pos / (((float) this.duration) * 1.0f / 1000.0f);
            if (percent >= 0.25f && percent < 0.5f) {
                controller.trackEvent(PlaybackTracker.TrackingEvent.FIRSTQUARTILE, this.duration, position);
                if (!this.firstQuartileReached) {
                    AdEventTracker.TrackingEvent event = AdEventTracker.TrackingEvent.FIRST_QUARTILE;
                    AdEventTracker.track(event);
                    this.firstQuartileReached = true;
                }
            } else if (percent >= 0.5f && percent < 0.75f) {
                controller.trackEvent(PlaybackTracker.TrackingEvent.MIDPOINT, this.duration, position);
                if (!this.midpointReached) {
                    AdEventTracker.TrackingEvent event = AdEventTracker.TrackingEvent.MIDPOINT;
                    AdEventTracker.track(event);
                    this.midpointReached = true;
                }
            } else if (percent >= 0.75f && percent <= 1.0f) {
                controller.trackEvent(PlaybackTracker.TrackingEvent.THIRDQUARTILE, this.duration, position);
                if (!this.thirdQuartileReached) {
                    AdEventTracker.TrackingEvent event = AdEventTracker.TrackingEvent.THIRD_QUARTILE;
                    AdEventTracker.track(event);
                    this.thirdQuartileReached = true;
                }
            }
        }
        // Progress goes to the controller only while the last state is 3 or 5.
        if (playerState == 3 || playerState == 5) {
            controller.reportProgress(controller.getDuration(), (long) this.position);
        }
        if (playerState == 3) {
            // Integer division rounds down. Example: 20000 minus 6000 gives "14s", while 900 ms
            // remaining gives 0 and hides the countdown.
            int secondsRemaining = (duration - position) / 1000;
            if (secondsRemaining > 0) {
                if (secondsText != null) {
                    secondsText.setText(String.format("%ds", new Object[]{Integer.valueOf(secondsRemaining)}));
                    secondsText.setVisibility(View.VISIBLE);
                }
            } else {
                secondsText.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Clicks within 200 ms of the last accepted click are ignored, and only accepted clicks move
     * lastClickTime forward.
     */
    public void onClick(View view) {
        boolean mute = false;
        if (System.currentTimeMillis() - lastClickTime >= 200) {
            lastClickTime = System.currentTimeMillis();
            int viewId = view.getId();
            // The mute button flips the current muted flag and always reports the change.
            if (viewId == AdResources.AdResourceIds.button_mute_unmute) {
                if (!muted) {
                    mute = true;
                }
                setMuted(mute, true);
            } else if (viewId == AdResources.AdResourceIds.brand_replay_layout) {
                // Replay rewinds the position, marks the run as replayed so the initial mute is
                // not reported again, then resets the tracker and clears its completed flag before
                // restarting.
                position = 0;
                replayed = true;
                controller.reset();
                controller.setCompleted(false, controller.getDuration(), true);
                // Without a stored video URL, replay cannot prepare a source, so the activity
                // closes instead.
                if (TextUtils.isEmpty(videoUrl)) {
                    finish();
                    return;
                }
                prepareVideo(videoUrl);
                // Stopping before starting makes playback begin again from the newly set path.
                videoView.stop();
                videoView.start();
                setEndState(false);
                AdEventTracker.TrackingEvent event = AdEventTracker.TrackingEvent.REPLAY;
                AdEventTracker.track(event);
            } else if (viewId == AdResources.AdResourceIds.button_learn_more) {
                // The click is tracked before the controller handles it, and any open
                // BrandScreenDetailVideoActivity is closed along with this one.
                controller.trackEvent(PlaybackTracker.TrackingEvent.CLICK_TRACKING, controller.getDuration(), position);
                controller.handleClick(AdReporter.getContext());
                AdEventTracker.TrackingEvent event = AdEventTracker.TrackingEvent.CLICK;
                AdEventTracker.track(event);
                if (BrandScreenDetailVideoActivity.currentActivity != null) {
                    BrandScreenDetailVideoActivity.currentActivity.finish();
                }
                finish();
            } else if (viewId == AdResources.AdResourceIds.brand_back) {
                finish();
            }
        }
    }

    private boolean replayed = false;
    private long lastClickTime = 0;

    /**
     * Leaving before completion reports EXIT_FULL_SCREEN with the current position, and every exit
     * clears the tracker's full-screen flag, stops the player and releases it.
     */
    public void finish() {
        super.finish();
        if (controller != null) {
            if (!controller.isCompleted()) {
                controller.trackEvent(PlaybackTracker.TrackingEvent.EXIT_FULL_SCREEN, controller.getDuration(), position);
            }
            controller.setFullScreen(false);
        }
        if (videoView != null) {
            videoView.stop();
            videoView.release();
            videoView.setOnSystemVolumeChangedListener(null);
        }
    }
    @Override
    public void onScreenOff(Intent intent) {
        finish();
    }
    @Override
    public void onScreenOn(Intent intent) {
    }
    @Override
    public void onUserPresent(Intent intent) {
    }
    /**
     * Only a system dialog close with reason homekey, meaning the Home key was pressed, ends the
     * activity.
     */
    @Override
    public void onCloseSystemDialogs(Intent intent) {
        if ("homekey".equals(intent.getStringExtra("reason"))) {
            finish();
        }
    }

    /**
     * finish does not null the viewer, so it can be released here a second time; the VastReceiver
     * listener added in onCreate is removed before unregistering.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (videoView != null) {
            videoView.release();
            videoView = null;
        }

        /* remove the vast listener */
        VastReceiver.removeListener(this);
        VastReceiver.unregister(this);
    }
}
