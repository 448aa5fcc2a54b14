/*
 * Shows a splash-screen video ad and turns player callbacks, button taps and visibility changes
 * into tracking calls and listener callbacks. Playback state arrives through onStateInUiThread and
 * progress through onProgressInUiThread. Both update shared fields (playerState, position,
 * duration, the quartile flags) that the click handlers and the mute logic read when they report
 * events. The ad, the tracker and the ad data must be in place before playback callbacks arrive,
 * because the progress and state handlers use them directly. Skip, learn-more and completion each
 * set finished, and the first visible window change reports the impression.
 */
package com.cmcm.orion.picks.impl;

import android.app.Activity;
import android.content.Context;
import android.media.MediaPlayer;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cmcm.orion.adsdk.AdResources;
import com.cmcm.orion.adsdk.Const;
import com.cmcm.orion.picks.AdPlaybackListener;
import com.cmcm.orion.picks.api.SplashAd;
import com.cmcm.orion.picks.impl.player.Mp4Viewer;
import com.cmcm.orion.picks.internal.AdEventTracker;
import com.cmcm.orion.picks.internal.loader.AdInfo;
import com.cmcm.orion.picks.internal.loader.AdLoadReporter;

import java.util.Locale;

public class BrandSplashVideoView extends BrandSplashViewBase implements View.OnClickListener, AdPlaybackListener {
    private static final String TAG4 = SplashAd.class.getSimpleName() + " : " + BrandSplashVideoView.class.getSimpleName();
    /**
     * Set once playback ends by skip, learn-more or completion; it keeps onVideoCompleted from
     * firing after one of the taps or a second time.
     */
    private boolean finished;
    /**
     * Records whether the player volume has been forced to zero; mute and unmute use it so that
     * MUTE and UNMUTE are sent only on a real change.
     */
    private boolean muted;
    private SplashAd.SplashAdListener listener;
    private Mp4Viewer mp4Viewer;
    private ImageView backgroundImageView;
    private TextView skipButton;
    private TextView secondsText;
    private TextView learnMoreButton;
    private TextView sponsoredText;
    private ImageButton muteButton;
    private SplashAd splashAd;
    private PlaybackTracker eventTracker;
    /**
     * These flags make each AdEventTracker quartile event fire once, while the PlaybackTracker
     * call for the same range runs on every progress callback that falls inside it.
     */
    private boolean firstQuartileReached = false;
    private boolean midpointReached = false;
    private boolean thirdQuartileReached = false;
    /**
     * True when state 3 arrived with a saved position but the viewer's target state was not 3;
     * while it is set, leaving state 3 is not reported as a pause.
     */
    private boolean stateChangePending;
    /**
     * Duration and position are in milliseconds. Position only grows, so it holds the furthest
     * point reached and is the value seeked back to on resume.
     */
    private int duration;
    /**
     * Starts true and is cleared on the first visible window change, so impression reporting
     * happens once per view instance.
     */
    private boolean visibilityHandled = true;
    /**
     * Last state passed to onStateInUiThread; mute toggling acts only in state 3, and progress
     * tracking only in state 3 or 5.
     */
    private int playerState;
    private int position;
    /**
     * Guards the one-time create-view, full-screen and play-start reports sent from the first
     * progress callback.
     */
    private boolean createViewSent;
    /**
     * Keeps repeated skip taps from sending the skip reports more than once.
     */
    private boolean skipSent;
    private String adId;
    private AdInfo adData;
    private AdData impressionListener;
    private RelativeLayout secondsLayout;

    public BrandSplashVideoView(Context context) {
        this(context, null);
    }

    public BrandSplashVideoView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BrandSplashVideoView(Context context, AttributeSet attrs, int defStyleAttr) {
        // The base constructor runs first and calls setOrientation through getActivity while
        // splashAd is still null.
        super(context, attrs, defStyleAttr);
        LayoutInflater.from(context).inflate(AdResources.AdResourceLayouts.brand_splash_video, this);
        this.backgroundImageView = (ImageView)this.findViewById(AdResources.AdResourceIds.background_image_view);
        this.mp4Viewer = (Mp4Viewer)this.findViewById(AdResources.AdResourceIds.mp4_viewer);
        this.skipButton = (TextView)this.findViewById(AdResources.AdResourceIds.button_skip);
        this.secondsText = (TextView)this.findViewById(AdResources.AdResourceIds.button_seconds);
        this.learnMoreButton = (TextView)this.findViewById(AdResources.AdResourceIds.button_learn_more);
        this.secondsLayout = (RelativeLayout)this.findViewById(AdResources.AdResourceIds.sponsored_seconds_layout);
        this.sponsoredText = (TextView)this.findViewById(AdResources.AdResourceIds.sponsored_view);
        this.muteButton = (ImageButton)this.findViewById(AdResources.AdResourceIds.button_mute_unmute);
        // All three buttons route to onClick, so the ids it compares against must match the
        // inflated layout.
        this.learnMoreButton.setOnClickListener(this);
        this.muteButton.setOnClickListener(this);
        this.skipButton.setOnClickListener(this);
        // 这里拦截了mp4表层所有的上的点击事件 不知道为什么
        this.mp4Viewer.setOnTouchListener(new OnTouchListener() {
            @Override
            public final boolean onTouch(View view, MotionEvent motionEvent) {
                return true;
            }
        });
        // Follows the system volume: a zero current-to-max ratio mutes the player, and any other
        // ratio unmutes it, which also re-applies that ratio as the player volume.
        this.mp4Viewer.setOnSystemVolumeChangedListener(new AdPlaybackListener() {
            @Override
            public final void onSystemVolumeChanged() {
                if(!(ScreenUtils.getCurrentVolume(BrandSplashVideoView.this.getContext()) / ScreenUtils.getMaxVolume(BrandSplashVideoView.this.getContext()) == 0.0F)) {
                    BrandSplashVideoView.this.unmute();
                } else {
                    BrandSplashVideoView.this.mute();
                }

            }
        });
        // Playback errors are forwarded as BS_PLAYBACK_ERROR carrying the player's error code;
        // returning false tells MediaPlayer that this listener did not handle the error.
        this.mp4Viewer.setMp4ErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public final boolean onError(MediaPlayer player, int which, int extra) {
                if(BrandSplashVideoView.this.splashAd != null) {
                    BrandSplashVideoView.this.splashAd.reportEvent(Const.Event.BS_PLAYBACK_ERROR, which, 0L);
                }

                return false;
            }
        });
    }

    @Override
    public Activity getActivity() {
        // Returns null until a SplashAd is set, including during the call the base constructor
        // makes.
        return this.splashAd != null?this.splashAd.getActivity():null;
    }

    @Override
    public SplashAd getSplashAd() {
        return this.splashAd;
    }

    public void setListener(SplashAd.SplashAdListener listener) {
        this.listener = listener;
    }

    private void stopPlayback() {
        if(this.mp4Viewer != null) {
            this.mp4Viewer.stop();
        }

    }

    /**
     * Dispatches by view id. Skip and learn-more stop playback, notify the listener and report the
     * current position and duration; for example, a skip at 4000 of 15000 sends BS_SKIP and SKIP
     * with those two values.
     */
    @Override
    public void onClick(View view) {
        int viewId = view.getId();
        boolean playing = false;
        if(viewId == AdResources.AdResourceIds.button_skip) {
            this.stopPlayback();
            if(this.listener != null) {
                this.listener.onSkipClicked();
            }

            this.finished = true;
            // The listener and finished are updated on every skip tap, but the reports below go
            // out only once.
            if(!this.skipSent) {
                // Both the load report and BS_SKIP need adData, for its report key and ad type.
                if(this.adData != null) {
                    AdLoadReporter.reportSkip(this.adId, this.adData.getReportKey(), System.currentTimeMillis());
                    if(this.splashAd != null) {
                        this.splashAd.reportEvent(Const.Event.BS_SKIP, 0, this.position, this.duration, null, String.valueOf(this.adData.getAdType()));
                    }
                }
                if(this.eventTracker != null) {
                    this.eventTracker.trackEvent(PlaybackTracker.TrackingEvent.SKIP, this.duration, this.position);
                }
                this.skipSent = true;
            }
        } else if(viewId == AdResources.AdResourceIds.button_learn_more) {
            this.stopPlayback();
            // onAdClicked and the tracker's click handling run only when a tracker is present; the
            // AdEventTracker CLICK below is sent either way.
            if(this.eventTracker != null) {
                if(this.listener != null) {
                    this.listener.onAdClicked();
                }

                this.eventTracker.handleClick(this.getContext());
                this.eventTracker.trackEvent(PlaybackTracker.TrackingEvent.CLICK_TRACKING, this.duration, this.position);
                this.splashAd.reportEvent(Const.Event.CLICKED, 0, this.position, this.duration, null, String.valueOf(this.adData.getAdType()));
            }

            this.finished = true;
            AdEventTracker.TrackingEvent event = AdEventTracker.TrackingEvent.CLICK;
            AdEventTracker.track(event);
        } else {
            if(viewId == AdResources.AdResourceIds.button_mute_unmute) {
                // A tap in any state other than 3 is ignored, so the mute state cannot change
                // then.
                if(this.playerState == 3) {
                    playing = true;
                }

                if(playing) {
                    if(this.muted) {
                        this.unmute();
                    } else {
                        this.mute();
                    }
                }
            }

        }
    }

    /**
     * Does nothing when already muted; otherwise it zeroes the player volume, swaps the icon and
     * sends MUTE to both trackers.
     */
    private void mute() {
        if(!this.muted) {
            this.mp4Viewer.setVolume(0.0F, 0.0F);
            this.muted = true;
            this.muteButton.setImageResource(AdResources.AdResourceDrawables.brand_volume_off);
            this.eventTracker.trackEvent(PlaybackTracker.TrackingEvent.MUTE, this.duration, this.position);
            AdEventTracker.TrackingEvent event = AdEventTracker.TrackingEvent.MUTE;
            AdEventTracker.track(event);
        }

    }

    /**
     * When not muted, this only re-applies the system volume ratio and sends no events. When
     * muted, it applies the ratio and stays muted if the ratio is zero, so the off icon stays and
     * nothing is sent.
     */
    private void unmute() {
        if(!this.muted) {
            float volume = ScreenUtils.getCurrentVolume(this.getContext()) / ScreenUtils.getMaxVolume(this.getContext());
            this.mp4Viewer.setVolume(volume, volume);
        } else {
            float volume = ScreenUtils.getCurrentVolume(this.getContext()) / ScreenUtils.getMaxVolume(this.getContext());
            this.mp4Viewer.setVolume(volume, volume);
            this.muted = volume <= 0.0F;
            if(!this.muted) {
                this.muteButton.setImageResource(AdResources.AdResourceDrawables.brand_volume_on);
                this.eventTracker.trackEvent(PlaybackTracker.TrackingEvent.UNMUTE, this.duration, this.position);
                AdEventTracker.TrackingEvent event = AdEventTracker.TrackingEvent.UNMUTE;
                AdEventTracker.track(event);
            }
        }

    }
/**播放中状态的监听*/
    @Override
    public final void onStateInUiThread(int state) {
        // playerState still holds the previous state until the last line, so the pause check below
        // compares the old state with the new one.
        Log.d(TAG4, "onStateInUiThread: state = " + state);

        // On entering state 3: at position 0 it is a fresh start; with a saved position and a
        // target state of 3 it is a resume handled after 100 ms; otherwise the change is marked
        // pending.
        if(state == 3) {
            if(this.position == 0) {
                AdEventTracker.TrackingEvent event = AdEventTracker.TrackingEvent.START;
                AdEventTracker.track(event);
                this.stateChangePending = false;
            } else if(this.mp4Viewer.getTargetState() == 3) {
                // The runnable re-checks playerState, so leaving state 3 within those 100 ms
                // cancels both the RESUME report and the seek back to the furthest position.
                this.postDelayed(new Runnable() {
                    @Override
                    public final void run() {
                        if(BrandSplashVideoView.this.playerState == 3) {
                            BrandSplashVideoView.this.eventTracker.trackEvent(PlaybackTracker.TrackingEvent.RESUME, BrandSplashVideoView.this.duration, BrandSplashVideoView.this.position);
                            Log.d(TAG4, "onStateInUiThread: seekTo = " + BrandSplashVideoView.this.position);
                            BrandSplashVideoView.this.mp4Viewer.seekTo(BrandSplashVideoView.this.position);
                            BrandSplashVideoView.this.stateChangePending = false;
                        }

                    }
                }, 100L);
            } else {
                this.stateChangePending = true;
            }
        }

        // A move from state 3 to 4, 6, 7 or 8 counts as a pause unless position has reached
        // duration; for example, 15000 of 15000 sends no PAUSE.
        if(this.playerState == 3 && !this.stateChangePending) {
            if(state == 8 || state == 4 || state == 7 || state == 6) {
                if(this.duration != this.position) {
                    this.eventTracker.trackEvent(PlaybackTracker.TrackingEvent.PAUSE, this.duration, this.position);
                }
            }
        }

        // State 5 always sends completion tracking, but onVideoCompleted fires only if skip or
        // learn-more has not already finished the ad.
        if(state == 5) {
            this.eventTracker.trackComplete(true, this.duration, true);
            AdEventTracker.TrackingEvent event = AdEventTracker.TrackingEvent.COMPLETE;
            AdEventTracker.track(event);
            if(this.listener != null && !this.finished) {
                this.finished = true;
                this.listener.onVideoCompleted();
            }
        }

        this.playerState = state;
    }
/**播放进度监听*/
    @Override
    public final void onProgressInUiThread(int duration, int position) {
        Log.d(TAG4, "onProgressInUiThread: totalLength = " + duration + "; currentPosition = " + position);
        // Duration is stored before the early return, so even an ignored callback updates it.
        this.duration = duration;
        // A position of 0 arriving after real progress is ignored entirely, so quartiles and the
        // countdown never go back because of it.
        if(this.position != 0 && position == 0) {
            return;
        }

        // Only forward moves are saved; the steps below still use the reported position, not the
        // saved maximum.
        if(this.position < position) {
            this.position = position;
        }
        if(this.duration > 0 && position > 0) {
            // The two divisions by 1000 cancel out, so progress is position/duration: 4000 of
            // 15000 gives about 0.27 (first quartile), and 12000 gives 0.8 (third quartile).
            float progress = (float)position * 1.0F / 1000.0F / ((float)this.duration * 1.0F / 1000.0F);
            if(progress >= 0.25f && progress < 0.5f) {
                this.eventTracker.trackEvent(PlaybackTracker.TrackingEvent.FIRSTQUARTILE, duration, position);
                if(!this.firstQuartileReached) {
                    AdEventTracker.TrackingEvent event = AdEventTracker.TrackingEvent.FIRST_QUARTILE;
                    AdEventTracker.track(event);
                    this.firstQuartileReached = true;
                }
            } else if(progress >= 0.5F && progress < 0.75F) {
                this.eventTracker.trackEvent(PlaybackTracker.TrackingEvent.MIDPOINT, this.duration, position);
                if(!this.midpointReached) {
                    AdEventTracker.TrackingEvent event = AdEventTracker.TrackingEvent.MIDPOINT;
                    AdEventTracker.track(event);
                    this.midpointReached = true;
                }
            } else if(progress >= 0.75F && progress <= 1.0F) {
                this.eventTracker.trackEvent(PlaybackTracker.TrackingEvent.THIRDQUARTILE, this.duration, position);
                if(!this.thirdQuartileReached) {
                    AdEventTracker.TrackingEvent event = AdEventTracker.TrackingEvent.THIRD_QUARTILE;
                    AdEventTracker.track(event);
                    this.thirdQuartileReached = true;
                }
            }
        }

        // The first callback that passes the zero-position check sends create-view, full-screen, a
        // zero progress mark, VIDEO_VIEW and the play-start report, which reads adData's report
        // key.
        if(!this.createViewSent) {
            this.createViewSent = true;
            this.eventTracker.trackEvent(PlaybackTracker.TrackingEvent.CREATE_VIEW, this.duration, 0L);
            this.eventTracker.trackEvent(PlaybackTracker.TrackingEvent.FULL_SCREEN, this.duration, 0L);
            this.eventTracker.trackProgress(this.duration, 0);
            AdEventTracker.TrackingEvent event = AdEventTracker.TrackingEvent.VIDEO_VIEW;
            AdEventTracker.track(event);
            AdLoadReporter.reportPlayStart(this.adId, this.adData.getReportKey(), System.currentTimeMillis());
        }

        if(this.playerState == 3 || this.playerState == 5) {
            this.eventTracker.trackProgress(duration, (long)position);
        }

        // At position 0 the countdown text is left as it is.
        if(position != 0) {
            // Integer division drops the fraction and the +1 rounds up mid-second. For 15000 and
            // 4000 this gives 11, shown as "12s"; for 15000 and 14500 it gives 0, shown as "1s";
            // when position equals duration it shows "0s".
            int remainingSeconds = (duration - position) / 1000;
            int displaySeconds = remainingSeconds;
            if(duration != position) {
                displaySeconds = remainingSeconds + 1;
            }

            this.secondsText.setText(String.format(Locale.getDefault(), "%ds", Integer.valueOf(displaySeconds)));
        }

    }

    @Override
    protected void onWindowVisibilityChanged(int i) {
        super.onWindowVisibilityChanged(i);
        Log.d(TAG4, "onWindowVisibilityChanged: visibility = " + i);

        // Visibility 0 is View.VISIBLE. Only its first arrival sends CREATIVE_IMPRESSION, GET_VIEW
        // and both impression callbacks.
        if(i == 0 && this.visibilityHandled) {
            this.visibilityHandled = false;
            AdEventTracker.TrackingEvent event = AdEventTracker.TrackingEvent.CREATIVE_IMPRESSION;
            AdEventTracker.track(event);
            if(this.splashAd != null && this.adData != null) {
                this.splashAd.reportEvent(Const.Event.GET_VIEW, 0, 0L, 0L, null, String.valueOf(this.adData.getAdType()));
            }
            if(this.impressionListener != null) {
                this.impressionListener.onImpression();
            }

            if(this.listener != null) {
                this.listener.onAdImpression();
            }
        }

    }

}
