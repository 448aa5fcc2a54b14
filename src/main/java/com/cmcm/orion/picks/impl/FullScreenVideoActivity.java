/*
 * Plays a cached ad video full screen on a TextureView and reports playback to a static
 * PlaybackTracker, which must be installed with setAdController before launch. Playback starts
 * only after both onResume and onSurfaceTextureAvailable have run: whichever runs last calls
 * startPlayback. A once-per-second handler loop then sends quartile events and updates the
 * countdown text. Pausing stores the position in the tracker so the next start seeks back to it.
 * Screen-off, unlock, volume and home-key broadcasts arrive through ScreenEventListener via
 * VastReceiver, and taps on the volume, learn-more and root views toggle mute, report a click or
 * close.
 */
package com.cmcm.orion.picks.impl;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.util.Log;
import android.view.TextureView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.cmcm.orion.adsdk.AdReporter;
import com.cmcm.orion.adsdk.AdResources;
import com.cmcm.orion.adsdk.Const;
import com.cmcm.orion.picks.AdPlaybackListener;
import com.cmcm.orion.picks.internal.loader.AdInfo;
import com.cmcm.orion.picks.impl.cache.FrameUrlBuilder;
import com.cmcm.support.NetworkUtils;

import java.io.FileInputStream;
import java.util.HashMap;
import java.util.Map;

@TargetApi(14)
public class FullScreenVideoActivity extends Activity implements TextureView.SurfaceTextureListener, View.OnClickListener
{
  /**
   * Static, so every instance shares it. onCreate finishes at once when it is null, and onDestroy
   * clears it, so it must be set again before each launch.
   */
  private static PlaybackTracker adController;
  private VideoPlayer mediaPlayer;
  private SurfaceTexture surfaceTexture;
  private AdData adData;
  /**
   * Both are in milliseconds; position is refreshed from the player on each tick, pause and volume
   * change.
   */
  private int duration;
  private int position;
  private Handler handler;
  private TextView timeText;
  private ImageView volumeImage;
  /**
   * Gate for startPlayback together with activityResumed: the surface callback and onResume can
   * arrive in either order, and each path checks what the other set.
   */
  private boolean surfaceReady = false;
  private boolean activityResumed = false;
  private boolean muted = false;
  /**
   * Read from the launching Intent's "VastSmallView" extra; when true, back and root-view taps
   * close the screen without calling dismiss on the tracker.
   */
  private boolean vastSmallView = false;
  private ScreenEventListener eventReceiver = null;
  private ImageView coverImage;


  public static void setAdController(PlaybackTracker controller)
  {
    adController = controller;
  }

  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    setContentView(AdResources.AdResourceLayouts.cm_activity_new_screen_video);
    // Without a tracker or ad data there is nothing to play, so the activity closes before wiring
    // views or registering the receiver.
    if (adController == null) {
      finish();
      return;
    }
    adData = adController.getAdData();
    if (adData == null) {
      finish();
      return;
    }

    this.vastSmallView = getIntent().getBooleanExtra("VastSmallView", false);
    this.handler = new Handler();
    this.mediaPlayer = new VideoPlayer();
    this.eventReceiver = new ScreenEventListener();
    // This registration is paired with removeListener and unregister in onDestroy.
    VastReceiver.register(this);
    VastReceiver.addListener(this.eventReceiver);
    this.mediaPlayer.setAudioStreamType(3);

    findViewById(AdResources.AdResourceIds.root_view).setOnClickListener(this);

    findViewById(AdResources.AdResourceIds.rl_wifi_tag).setVisibility(View.VISIBLE);
    findViewById(AdResources.AdResourceIds.learn_more).setOnClickListener(this);
    findViewById(AdResources.AdResourceIds.learn_more_full).setOnClickListener(this);
    // Tablets show the full-width learn-more button and phones the compact one;
    // onConfigurationChanged repeats the same choice.
    boolean isTablet = ScreenUtils.isTablet(this);
    findViewById(AdResources.AdResourceIds.learn_more).setVisibility(isTablet ? View.GONE : View.VISIBLE);
    findViewById(AdResources.AdResourceIds.learn_more_full).setVisibility(isTablet ? View.VISIBLE : View.GONE);

    VastTextureView textureView = (VastTextureView)findViewById(AdResources.AdResourceIds.vast_ad);
    textureView.setSurfaceTextureListener(this);
    textureView.setOnClickListener(this);

    volumeImage = ((ImageView)findViewById(AdResources.AdResourceIds.vast_img_volume));
    volumeImage.setVisibility(View.VISIBLE);
    volumeImage.setOnClickListener(this);

    this.timeText = ((TextView)findViewById(AdResources.AdResourceIds.vast_time_sec));

    this.coverImage = ((ImageView)findViewById(AdResources.AdResourceIds.iv_cover_image));

    if (this.adData != null) {
      // Sizes the container to the video's aspect ratio, e.g. 1280x720 gives 1.78; with no size
      // the error is reported and setAspectRatio is not called.
      AdData.AdSize size = this.adData.getAdSize(this);
      if (size != null) {
        int videoWidth = size.getWidth();
        int videoHeight = size.getHeight();
        AspectRatioRelativeLayout layout = (AspectRatioRelativeLayout) findViewById(AdResources.AdResourceIds.vast_video_view_container);
        layout.setAspectRatio((float) videoWidth / videoHeight);
      } else {
        PlaybackTracker.reportError(this.adData, 403);
      }
    }
    // On Wi-Fi the wifi tag and divider are hidden and the seconds label is shown; otherwise the
    // reverse.
    if (NetworkUtils.isWifiConnected(this)) {
      findViewById(AdResources.AdResourceIds.vast_wifi_tag).setVisibility(View.GONE);
      findViewById(AdResources.AdResourceIds.wifi_time_divider_line).setVisibility(View.GONE);
      findViewById(AdResources.AdResourceIds.vast_time_sec_tag).setVisibility(View.VISIBLE);
    } else {
      findViewById(AdResources.AdResourceIds.vast_wifi_tag).setVisibility(View.VISIBLE);
      findViewById(AdResources.AdResourceIds.wifi_time_divider_line).setVisibility(View.VISIBLE);
      findViewById(AdResources.AdResourceIds.vast_time_sec_tag).setVisibility(View.GONE);
    }
    float currentVolume = ScreenUtils.getVolume(this);
    // The initial state follows the device volume without sending a mute or unmute event; a device
    // volume of 0 starts the ad muted.
    setVolume(currentVolume, false);
  }

  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
    boolean isTablet = ScreenUtils.isTablet(this);
    findViewById(AdResources.AdResourceIds.learn_more).setVisibility(isTablet ? View.GONE : View.VISIBLE);
    findViewById(AdResources.AdResourceIds.learn_more_full).setVisibility(isTablet ? View.VISIBLE : View.GONE);
  }

  @Override
  protected void onStart() {
    super.onStart();
    if (adController != null) {
      // Returning to a completed ad closes at once; otherwise the tracker is told the screen is
      // showing, and finish clears that flag again.
      if (adController.isCompleted()) {
        finish();
      } else
        adController.setActivityShowing(true);
    }
  }

  @Override
  protected void onResume() {
    super.onResume();
    startPlayback();
  }

  private void startPlayback()
  {
    this.activityResumed = true;
    // Does nothing until surface, tracker and surface flag are all present;
    // onSurfaceTextureAvailable calls it again once the surface arrives.
    if ((this.surfaceTexture != null) && (adController != null) && (this.surfaceReady))
      try {
        // Reset lets the same player be set up again each time the activity resumes.
        this.mediaPlayer.reset();
        this.mediaPlayer.setSurfaceTexture(this.surfaceTexture);
        // The local file path is built from the ad's video URL; the finally block closes the
        // stream whether or not setDataSource succeeds.
        FileInputStream fileInputStream = new FileInputStream(FrameUrlBuilder.build(this.adData.getVideoUrl(this)));
        try {
          this.mediaPlayer.setDataSource(fileInputStream.getFD());
        } finally {
          fileInputStream.close();
        }
        this.mediaPlayer.prepare();
        this.mediaPlayer.setWakeMode(this, PowerManager.SCREEN_BRIGHT_WAKE_LOCK);
        this.mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
          @Override
          public final void onPrepared(MediaPlayer mp) {
            // Seeks to the position saved by pausePlayback, so a resume continues where playback
            // stopped.
            mediaPlayer.seekTo(adController.getPlayPosition());
            mediaPlayer.start();
            duration = mediaPlayer.getDuration();
            handler.post(new Runnable() {
              @Override
              public final void run() {
                if ((mediaPlayer == null) || (adController.isCompleted())) {
                  return;
                }
                // Worked example: duration 20000 and position 6000 give a fraction of 0.3, so
                // FIRSTQUARTILE is sent. An event goes out on every tick whose fraction falls in a
                // band, and nothing is sent below 0.25.
                position = mediaPlayer.getCurrentPosition();
                // report quartile progress of the playback
                float currentProgress = 1.0f * position / 1000;
                float videoProgress = duration * 1.0f / 1000;
                float fraction = currentProgress / videoProgress;
                if ((fraction >= 0.25F) && (fraction < 0.5F))
                  adController.trackEvent(PlaybackTracker.TrackingEvent.FIRSTQUARTILE, duration, position);
                else if ((fraction >= 0.5F) && (fraction < 0.75F))
                  adController.trackEvent(PlaybackTracker.TrackingEvent.MIDPOINT, duration, position);
                else if ((fraction >= 0.75) && (fraction <= 1.0F)) {
                  adController.trackEvent(PlaybackTracker.TrackingEvent.THIRDQUARTILE, duration, position);
                }

                if (handler != null) {
                  if (timeText != null) {
                    // Remaining whole seconds, truncated: 20000 minus 6000 shows 14.
                    int showSeconds = (duration - position) / 1000;
                    timeText.setText(String.valueOf(showSeconds));
                  }
                  // The runnable reschedules itself each second while the handler exists;
                  // pausePlayback removes it and onDestroy nulls the handler, and either ends the
                  // loop.
                  handler.postDelayed(this, 1000L);
                }
                position += 1000;
              }
            });
          }
        });
        this.mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
          @Override
          public final void onCompletion(MediaPlayer mp) {
            // Marks the tracker completed with the full duration, which makes onStart and onPause
            // skip their work afterwards.
            adController.setCompleted(true, duration, true);
            finish();

          }
        });
      } catch (Exception e) {
        Log.e("stacktrace_tag", "stackerror:", e);
        // Any setup failure, including a missing file, is logged and reported with code 405; the
        // activity stays open without playing.
        PlaybackTracker.reportError(this.adData, 405);
      }
  }

  @Override
  protected void onPause() {
    super.onPause();
    // Once the ad has completed there is nothing to pause or save.
    if ((adController != null) && (!(adController.isCompleted()))) {
      pausePlayback(true);
    }
  }

  final protected void pausePlayback(boolean trackPause)
  {
    if (this.mediaPlayer != null)
    {
      // Saved in the tracker so the next startPlayback seeks back here, for example after the app
      // returns from the background.
      this.position = this.mediaPlayer.getCurrentPosition();
      this.adController.setPlayPosition(this.position);
      if (this.handler != null) {
        // Removing all callbacks stops the progress loop, so no quartile events are sent while
        // paused.
        this.handler.removeCallbacksAndMessages(null);
      }
      // PAUSE is sent only when requested and when the tracker is not already paused; screen-off
      // passes false and pauses silently.
      if ((trackPause) && (!(this.adController.isPaused()))) {
        this.adController.trackEvent(PlaybackTracker.TrackingEvent.PAUSE, this.duration, this.position);
      }
      this.mediaPlayer.pause();
    }
  }

  @Override
  public void onClick(View v)
  {
    int viewId = v.getId();
    if (viewId == AdResources.AdResourceIds.vast_img_volume)
    {
      // Toggle: when the tracker says muted, the device volume is restored, otherwise volume 0
      // mutes. A MUTE or UNMUTE event is sent only when the device itself is not silent.
      boolean deviceSilent = ScreenUtils.getVolume(this) == 0.0F;
      float currentVolume = 0.0F;
      if (this.adController.isMuted()) {
        currentVolume = ScreenUtils.getVolume(this);
      }
      setVolume(currentVolume, !deviceSilent);
    } else if ((viewId == AdResources.AdResourceIds.learn_more) || (viewId == AdResources.AdResourceIds.learn_more_full)) {
      Const.Event reportEvent = Const.Event.CLICKED;
      // Stays empty when the ad data or its info is absent.
      String adId = "";
      Map reportExtra = new HashMap();
      reportExtra.put("from_vast_view", "2");
      if (adData != null) {
        AdInfo info = adData.getAdInfo();
        if (info != null) {
          adId = info.getAdId();
        }
      }
      // Reports the click, lets the tracker handle it and sends CLICK_TRACKING, then closes the
      // screen 500 ms later.
      AdReporter.report(reportEvent, adId, "vav", 0L, null, null);
      adController.handleClick(this);
      adController.trackEvent(PlaybackTracker.TrackingEvent.CLICK_TRACKING, duration, position);
      new Handler().postDelayed(new Runnable(){
        @Override
        public final void run() {
          finish();
        }
      }
              , 500L);
    } else if (viewId == AdResources.AdResourceIds.root_view) {
      // In small-view mode the ad is not dismissed; only this screen closes.
      if (!(vastSmallView))
        adController.dismiss(true);
      finish();
    }
  }

  @Override
  public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height)
  {
    if (this.mediaPlayer != null) {
      // If onResume already ran, playback starts now; otherwise onResume will start it.
      this.surfaceTexture = surface;
      this.surfaceReady = true;
      if (this.activityResumed)
        startPlayback();
    }
  }

  @Override
  public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height)
  {
  }

  @Override
  public boolean onSurfaceTextureDestroyed(SurfaceTexture surface)
  {
    // Returning true lets TextureView release the surface itself.
    return true;
  }

  @Override
  public void onSurfaceTextureUpdated(SurfaceTexture surface)
  {
  }

  private void setVolume(float volume, boolean investMuted)
  {
    // Any non-zero volume counts as unmuted; the state is mirrored into the tracker and the icon.
    this.muted = (volume == 0.0F);
    this.adController.setMuted(this.muted);
    if (this.volumeImage != null) {
      this.volumeImage.setImageResource(this.muted ? AdResources.AdResourceDrawables.vast_volume_off : AdResources.AdResourceDrawables.vast_volume_on
      );
    }
    this.position = this.mediaPlayer.getCurrentPosition();
    if (investMuted) {
      this.adController.trackEvent(this.muted ? PlaybackTracker.TrackingEvent.MUTE : PlaybackTracker.TrackingEvent.UNMUTE, this.duration, this.position);
    }

    // Turns the stream volume into a player gain between 0 and 1, e.g. 5 out of a maximum of 15
    // gives 0.33 on both channels.
    float newVolume = volume / ScreenUtils.getMaxVolume(this);
    this.mediaPlayer.setVolume(newVolume, newVolume);
  }

  @Override
  public void onBackPressed()
  {
    if (!(this.vastSmallView)) {
      this.adController.dismiss(true);
    }
    super.onBackPressed();
  }

  @Override
  public void finish()
  {
    super.finish();
    // The tracker is told the screen is gone, whatever path called finish.
    if (adController != null)
      adController.setActivityShowing(false);
  }

  @Override
  protected void onDestroy()
  {
    super.onDestroy();
    // Releasing and nulling the player makes a pending tick return early on its null check.
    if (this.mediaPlayer != null) {
      this.mediaPlayer.release();
      this.mediaPlayer = null;
    }

    VastReceiver.removeListener(this.eventReceiver);
    VastReceiver.unregister(this);
    this.handler = null;
    this.adData = null;
    // Clears the static tracker, so a later launch needs setAdController again.
    this.adController = null;
    this.surfaceTexture = null;
  }

  final class ScreenEventListener
          implements AdPlaybackListener
  {
    @Override
    public final void onScreenOff(Intent intent)
    {
      FullScreenVideoActivity.this.pausePlayback(false);
    }

    @Override
    public final void onUserPresent(Intent intent) {
      FullScreenVideoActivity.this.finish();
    }

    @Override
    public final void onVolumeChanged(Intent intent) {
      // Only a drop to zero from an unmuted state is reported, as MUTE; raising the volume updates
      // the gain and icon silently.
      boolean tracking = (!muted) && (ScreenUtils.getVolume(FullScreenVideoActivity.this) == 0.0F);
      setVolume(ScreenUtils.getVolume(FullScreenVideoActivity.this), tracking);
    }

    @Override
    public final void onCloseSystemDialogs(Intent intent) {
      // Only the home-key reason closes the screen; other system-dialog closes are ignored.
      if ("homekey".equals(intent.getStringExtra("reason")))
        FullScreenVideoActivity.this.finish();
    }
  }
}
