/*
 * Turns video player callbacks into ad tracking and control updates for a video ad view.
 * onPlaybackProgress records currentPosition and totalLength in milliseconds, and onClick, the
 * mute methods and onPlayerStateChanged stamp their tracked events with those values. playerState
 * keeps the last state passed to onPlayerStateChanged and gates the mute toggle, video taps and
 * progress tracking. onClick dispatches clicks on skip, learn-more, mute, replay or the video by
 * view id. Boolean flags that nothing here clears limit the impression, view-creation and skip
 * reports and the AdEventTracker quartile events to one each, so a replay does not resend them.
 */
package com.cmcm.orion.picks.impl;

import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cmcm.orion.adsdk.AdResources;
import com.cmcm.orion.adsdk.Const;
import com.cmcm.orion.picks.AdPlaybackListener;
import com.cmcm.orion.picks.api.AdSession;
import com.cmcm.orion.picks.impl.player.Mp4Viewer;
import com.cmcm.orion.picks.internal.AdEventTracker;

public class BrandVCViewL extends BrandVCViewBase implements View.OnClickListener, AdPlaybackListener {

    private static final String TAG = AdSession.class.getSimpleName() + " : " + BrandVCViewL.class.getSimpleName();

    private TextView learnMoreView;
    private ImageButton muteButton;
    private TextView sponsoredView;
    private TextView skipView;
    private TextView countDownView;
    private AspectRatioRelativeLayout aspectRatioLayout;
    private Runnable progressRunnable;
    private ProgressBar progressBar;
    private RelativeLayout replayView;
    private Mp4Viewer mp4Viewer;
    /**
     * True after mute() zeroes the player volume, or when unmute() finds a zero system volume;
     * decides which way the mute button toggles.
     */
    private boolean muted;
    /**
     * Both in milliseconds. currentPosition is the last accepted progress position, compared
     * against skipOffsetSeconds * 1000 and each rule's showAfterMs; replay resets it to 0.
     */
    private int currentPosition, totalLength;
    /**
     * Previous state given to onPlayerStateChanged; 3 means playing and 5 completed, per the
     * comment there.
     */
    private int playerState;
    /**
     * Set when a state-3 callback arrives mid-video while the viewer's own target state is not 3;
     * while set, leaving the playing state reports no PAUSE.
     */
    private boolean pendingStart;
    /**
     * Seconds after which a skip click is accepted, and the countdown stops updating.
     */
    private int skipOffsetSeconds;
    /**
     * One-shot guards; each flips to true on the first report and is never reset here.
     */
    private boolean creativeImpressionSent, skipSent, viewCreatedSent, firstQuartileSent, midpointSent, thirdQuartileSent;

    /**
     * Per-control rules for enablement, show delay and margins, read by applyViewLayout.
     */
    private LayoutConfig layoutConfig;

    private PlaybackTracker playbackTracker;
    private AdData eventReporter;
    private AdSession.AdSessionListener listener;
    private AdSession adSession;

    /**
     * Both are hidden on replay; endFrameView is also shown directly on completion, without a
     * layout rule.
     */
    private View endCardView;
    private View endFrameView;

    public void setListener(AdSession.AdSessionListener listener) {
        this.listener = listener;
    }

    /**
     * Does nothing if the view or rule is null. A disabled rule forces GONE whatever visibility is
     * asked for. A VISIBLE request takes effect only once currentPosition has reached
     * rule.showAfterMs, otherwise the view keeps its current visibility; any other value is
     * applied at once.
     */
    private void applyViewLayout(View view, LayoutConfig.LayoutRule rule, int visibility) {
        if (view != null && rule != null) {
            if (rule.enabled) {
                if (visibility == View.VISIBLE) {
                    if (currentPosition >= rule.showAfterMs) {
                        view.setVisibility(View.VISIBLE);
                    }
                } else {
                    view.setVisibility(visibility);
                }
                // The view's layout params must be RelativeLayout.LayoutParams or this cast
                // throws. A rule margin of -1 keeps the existing one: left 20 and top -1 over an
                // existing top of 8 give left 20, top 8.
                RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) view.getLayoutParams();
                if (lp != null) {
                    lp.setMargins(rule.leftMargin != -1 ? rule.leftMargin : lp.leftMargin,
                            rule.topMargin != -1 ? rule.topMargin : lp.topMargin,
                            rule.rightMargin != -1 ? rule.rightMargin : lp.rightMargin,
                            rule.bottomMargin != -1 ? rule.bottomMargin : lp.bottomMargin
                    );
                }

            } else {
                view.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Requires eventReporter to be set; a null or empty click URL counts as none.
     */
    private boolean hasClickUrl() {
        return !TextUtils.isEmpty(eventReporter.getClickUrl());
    }

    @Override
    public void onClick(View v) {
        // Ids other than those listed below are ignored.
        int vid = v.getId();
        if (vid == AdResources.AdResourceIds.button_skip) {
            // Accepted when the session allows skipping anytime or playback has reached the
            // offset, e.g. a 5-second offset allows it from 5000 ms; earlier clicks do nothing.
            if (adSession.canSkipAnytime() || currentPosition >= skipOffsetSeconds * 1000) {
                if (listener != null) {
                    listener.onSkipped();
                }

                // The listener and stopMp4 run on every accepted skip click, but SKIP tracking and
                // the BS_SKIP event go out only once.
                if (!skipSent) {
                    playbackTracker.track(PlaybackTracker.TrackingEvent.SKIP, totalLength, currentPosition);
                    adSession.reportEvent(Const.Event.BS_SKIP, 0, currentPosition);
                    skipSent = true;
                }
                stopMp4();
            }
        } else if (vid == AdResources.AdResourceIds.brand_vc_button_learn_more) {
            handleLearnMoreClick();
        } else if (vid == AdResources.AdResourceIds.brand_vc_button_mute_unmute) {
            // The toggle works only while playing; in other states the tap is ignored.
            if (isPlaying()) {
                if (muted) {
                    unmute();
                } else {
                    mute();
                }
            }
        } else if (vid == AdResources.AdResourceIds.brand_vc_replay_button) {
            // Cancels any progressRunnable posted by onPlayerStateChanged and resets the position,
            // so the next playing state takes the START branch and the next first progress is held
            // to the 500 ms rule.
            removeCallbacks(progressRunnable);
            currentPosition = 0;
            //hide end card
            endCardView.setVisibility(View.GONE);
            endFrameView.setVisibility(View.GONE);
            startMp4();
            // Controls change after playback is asked to start; showing the mute button still
            // waits for its showAfterMs.
            applyViewLayout(replayView, layoutConfig.replay, View.GONE);
            applyViewLayout(learnMoreView, layoutConfig.learnMore, View.GONE);
            applyViewLayout(muteButton, layoutConfig.mute, View.VISIBLE);
            if (listener != null) {
                listener.onReplay();
            }
        } else if (vid == AdResources.AdResourceIds.brand_vc_mp4_viewer) {
            // A tap on the video counts as a learn-more click only when the session allows it and
            // the player is playing.
            if (adSession.isVideoClickable() && isPlaying()) {
                handleLearnMoreClick();
            }
        }
    }

    /**
     * Does nothing without a click URL. With a playbackTracker it tells the listener, lets the
     * tracker open the click unless the session handles clicks itself, then records CLICK_TRACKING
     * and CLICKED at the current position. The AdEventTracker CLICK and stopping playback happen
     * even when playbackTracker is null.
     */
    private void handleLearnMoreClick() {
        if (hasClickUrl()) {
            if (playbackTracker != null) {
                if (listener != null) {
                    listener.onAdClicked(eventReporter.getClickUrl());
                }
                if (!adSession.handlesClickItself()) {
                    playbackTracker.reportClick(getContext());
                }
                playbackTracker.track(PlaybackTracker.TrackingEvent.CLICK_TRACKING, totalLength, currentPosition);
                adSession.reportEvent(Const.Event.CLICKED, 0, currentPosition);
            }
            // send click tracker.
            AdEventTracker.TrackingEvent event = AdEventTracker.TrackingEvent.CLICK;
            AdEventTracker.track(event);
            stopMp4();
        }
    }

    /**
     * Both wrappers skip the call when mp4Viewer is null.
     */
    private void startMp4() {
        Log.d(TAG, "startMp4: ");
        if (mp4Viewer != null) {
            mp4Viewer.startPlayback();
        }
    }

    private void stopMp4() {
        Log.d(TAG, "stopMp4: ");
        if (mp4Viewer != null) {
            mp4Viewer.stopPlayback();
        }
    }

    /**
     * No-op when already muted; otherwise silences both channels, switches the icon and reports
     * MUTE to both trackers.
     */
    private void mute() {
        if (!muted) {
            mp4Viewer.setVolume(0, 0);
            muted = true;
            muteButton.setImageResource(AdResources.AdResourceDrawables.brand_volume_off);

            playbackTracker.track(PlaybackTracker.TrackingEvent.MUTE, totalLength, currentPosition);
            AdEventTracker.TrackingEvent event = AdEventTracker.TrackingEvent.MUTE;
            AdEventTracker.track(event);
        }
    }

    /**
     * The volume is the ratio of current to maximum system volume from ScreenUtils. When not muted
     * it only reapplies that volume, with no icon change or tracking.
     */
    private void unmute() {
        if (!muted) {
            float volume = ScreenUtils.getCurrentVolume(getContext()) / ScreenUtils.getMaxVolume(getContext());
            mp4Viewer.setVolume(volume, volume);
        } else {
            float volume = ScreenUtils.getCurrentVolume(getContext()) / ScreenUtils.getMaxVolume(getContext());
            mp4Viewer.setVolume(volume, volume);
            // A zero system volume keeps the view muted: current 0 of max 15 sets the player to 0
            // and skips the icon and UNMUTE reports.
            if (volume > 0) {
                muted = false;
            } else {
                muted = true;
            }

            if (!muted) {
                muteButton.setImageResource(AdResources.AdResourceDrawables.brand_volume_on);

                playbackTracker.track(PlaybackTracker.TrackingEvent.UNMUTE, totalLength, currentPosition);
                AdEventTracker.TrackingEvent event = AdEventTracker.TrackingEvent.UNMUTE;
                AdEventTracker.track(event);
            }
        }
    }

    /**
     * The checks below compare targetState with the previous playerState, which is overwritten
     * only at the end.
     */
    @Override
    public final void onPlayerStateChanged(int targetState) {
        Log.d(TAG, "onStateInUiThread: state = " + targetState);

        // state 3 is playing, state 5 is playback completed
        if (targetState == 3) {
            // At position 0, entering the playing state is a fresh start and reports START.
            // Mid-video, progressRunnable is posted after 100 ms only if the viewer's target state
            // is also playing; otherwise pendingStart is set.
            if (currentPosition == 0) {
                AdEventTracker.TrackingEvent event = AdEventTracker.TrackingEvent.START;
                AdEventTracker.track(event);
                pendingStart = false;
            } else {
                if (mp4Viewer.getTargetState() == 3) {
                    postDelayed(progressRunnable, 100);
                } else {
                    pendingStart = true;
                }
            }
        }
        // PAUSE is tracked only when leaving the playing state for one of these states, with no
        // pending start, the position strictly between 0 and totalLength, and the tracker not yet
        // completed.
        if (playerState == 3 && !pendingStart && (targetState == 8 || targetState == 4 || targetState == 7 || targetState == 6)) {

            if (totalLength != currentPosition && currentPosition > 0) {
                if (!playbackTracker.isCompleted()) {
                    playbackTracker.track(PlaybackTracker.TrackingEvent.PAUSE, totalLength, currentPosition);
                }
            }
        }
        // The trackers and listener are told first; then replay is shown, mute and countdown are
        // hidden, and learn-more is shown only with a click URL. The VISIBLE requests still
        // respect each rule's showAfterMs.
        if (targetState == 5) {
            playbackTracker.trackCompletion(true, totalLength, true);
            AdEventTracker.TrackingEvent event = AdEventTracker.TrackingEvent.COMPLETE;
            AdEventTracker.track(event);

            if (listener != null) {
                listener.onCompleted();
            }

            applyViewLayout(replayView, layoutConfig.replay, View.VISIBLE);
            applyViewLayout(muteButton, layoutConfig.mute, View.GONE);
            if (hasClickUrl()) {
                applyViewLayout(learnMoreView, layoutConfig.learnMore, View.VISIBLE);
            }
            applyViewLayout(countDownView, layoutConfig.countDown, View.GONE);

            endFrameView.setVisibility(View.VISIBLE);

        }
        playerState = targetState;
    }

    @Override
    public final void onPlaybackProgress(int duration, int position) {
        Log.d(TAG, "onProgressInUiThread: totalLength = " + duration + "; currentPosition = " + position);
        // totalLength is updated even when the position below is rejected.
        this.totalLength = duration;

        // ignore positions going backwards and a first position beyond 500 ms
        if ((currentPosition == 0 || position >= currentPosition) && (currentPosition != 0 || position <= 500)) {
            // Trace: from 0, a first report of 800 ms is dropped and 300 ms accepted; after 2000
            // ms, a report of 1900 ms is dropped.
            currentPosition = position;
            if (totalLength > 0 && position > 0) {
                // The divisions by 1000 cancel, giving position/totalLength: 7500 of 30000 is
                // 0.25, the first quartile band. playbackTracker gets the band event on every tick
                // inside it; the AdEventTracker event goes out once per flag.
                float percentage = ((1.0f * position) / 1000) / ((1.0f * totalLength) / 1000);
                if (percentage >= 0.25f && percentage < 0.5f) {
                    playbackTracker.track(PlaybackTracker.TrackingEvent.FIRSTQUARTILE, totalLength, currentPosition);
                    if (!firstQuartileSent) {
                        AdEventTracker.TrackingEvent event = AdEventTracker.TrackingEvent.FIRST_QUARTILE;
                        AdEventTracker.track(event);
                        firstQuartileSent = true;
                    }
                } else if (percentage >= 0.5f && percentage < 0.75f) {
                    playbackTracker.track(PlaybackTracker.TrackingEvent.MIDPOINT, totalLength, currentPosition);
                    if (!midpointSent) {
                        AdEventTracker.TrackingEvent event = AdEventTracker.TrackingEvent.MIDPOINT;
                        AdEventTracker.track(event);
                        midpointSent = true;
                    }
                } else if (percentage >= 0.75f && percentage <= 1.0f) {
                    playbackTracker.track(PlaybackTracker.TrackingEvent.THIRDQUARTILE, totalLength, currentPosition);
                    if (!thirdQuartileSent) {
                        AdEventTracker.TrackingEvent event = AdEventTracker.TrackingEvent.THIRD_QUARTILE;
                        AdEventTracker.track(event);
                        thirdQuartileSent = true;
                    }
                }
            }
            // On the first accepted progress, CREATE_VIEW is recorded at position 0 and the
            // tracker starts, before the progress tracking below.
            if (!viewCreatedSent) {
                viewCreatedSent = true;
                playbackTracker.track(PlaybackTracker.TrackingEvent.CREATE_VIEW, totalLength, 0L);
                playbackTracker.startTracking(totalLength, 0);
                AdEventTracker.TrackingEvent event = AdEventTracker.TrackingEvent.VIDEO_VIEW;
                AdEventTracker.track(event);
            }
            // Progress reaches the tracker only when the previous state was playing or completed.
            if (playerState == 3 || playerState == 5) {
                playbackTracker.trackProgress(duration, (long) position);
            }
            if (position != 0) {
                // Remaining skip seconds from whole seconds elapsed: offset 5 at 2300 ms gives 5 -
                // 2 = 3, shown as "3s". At 0 or below, the text is left as it was.
                int countdown = skipOffsetSeconds - (position / 1000);
                if (countdown > 0) {
                    countDownView.setText(String.format("%ds", countdown));
                    applyViewLayout(countDownView, layoutConfig.countDown, View.VISIBLE);
                }
            }
            // The maximum is reset on each tick so the bar follows the latest duration.
            if (totalLength > 0) {
                progressBar.setMax(totalLength);
                progressBar.setProgress(position);
            }
        }
    }

    private boolean isPlaying() {
        return playerState == 3;
    }

    /**
     * The first time the window becomes visible it reports the creative impression, GET_VIEW, the
     * reporter's impression and onAdShown, once per instance.
     */
    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        Log.d(TAG, "onWindowVisibilityChanged: visibility = " + visibility);
        if (visibility == View.VISIBLE) {
            if (!creativeImpressionSent) {
                creativeImpressionSent = true;
                AdEventTracker.TrackingEvent event = AdEventTracker.TrackingEvent.CREATIVE_IMPRESSION;
                AdEventTracker.track(event);
                adSession.reportEvent(Const.Event.GET_VIEW, 0, 0L);
                if (eventReporter != null) {
                    eventReporter.reportImpression();
                }
                if (listener != null) {
                    listener.onAdShown();
                }
            }
        }

        // Runs on every visibility change, hidden or shown, so the layout follows the session's
        // current aspect ratio.
        setVideoAspectRatio(adSession.getVideoAspectRatio());
    }

    @Override
    public View getSkipView() {
        return skipView;
    }

    @Override
    public View getMuteView() {
        return muteButton;
    }

    @Override
    public View getReplayView() {
        return replayView;
    }

    @Override
    public View getLearnMoreView() {
        return learnMoreView;
    }

    @Override
    public View getProgressBarView() {
        return progressBar;
    }

    @Override
    public View getSponsoredView() {
        return sponsoredView;
    }

    @Override
    public View getCountDownVIew() {
        return countDownView;
    }

    /**
     * Requires aspectRatioLayout to be set.
     */
    @Override
    public void setVideoAspectRatio(float ratio) {
        aspectRatioLayout.setAspectRatio(ratio);
    }

    protected BrandVCViewL() {
        super(null);
    }
}
