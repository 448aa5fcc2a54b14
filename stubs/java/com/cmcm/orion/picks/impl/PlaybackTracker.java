package com.cmcm.orion.picks.impl;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Stands in for the ad SDK's VAST playback tracker (not in the tree): it holds one video ad's
 * playback state, which the inline view and the full-screen screens hand on to each other, and
 * keeps the tracking events in memory instead of calling the ad's tracking URLs.
 */
public class PlaybackTracker {

    public enum TrackingEvent {
        CLICK_TRACKING, CREATE_VIEW, EXIT_FULL_SCREEN, FIRSTQUARTILE, FULL_SCREEN, MIDPOINT, MUTE,
        PAUSE, RESUME, THIRDQUARTILE, UNMUTE
    }

    /** VAST error codes reported for any ad: 403 no usable media size, 405 player error. */
    public static final List<Integer> ERRORS = new ArrayList<Integer>();

    private final AdData adData;
    private final List<TrackingEvent> events = new ArrayList<TrackingEvent>();
    private int duration;
    private int playPosition;
    private long reportedProgress;
    private boolean completed;
    private boolean muted;
    private boolean paused;
    private boolean suspended;
    private boolean activityShowing;
    private boolean fullScreen;
    private boolean dismissed;
    private AdData.AdImageInfo coverImage;
    private String downloadNum;

    public PlaybackTracker(AdData adData) {
        this.adData = adData;
        this.duration = adData == null ? 0 : (int) adData.getDuration();
    }

    public static void reportError(AdData adData, int errorCode) {
        ERRORS.add(errorCode);
    }

    public AdData getAdData() {
        return adData;
    }

    public void trackEvent(TrackingEvent event, int duration, int position) {
        events.add(event);
    }

    /** The flag tells a click the user made (true) from one the screen sends itself (false). */
    public void trackEventWithFlag(TrackingEvent event, int duration, int position, boolean userAction) {
        events.add(event);
    }

    public void sendTracking(TrackingEvent event) {
        events.add(event);
    }

    /** The events tracked since the last reset, oldest first. */
    public List<TrackingEvent> getTrackingData() {
        return events;
    }

    public void reportProgress(int duration, long position) {
        reportedProgress = position;
    }

    public int getDuration() {
        return duration;
    }

    public void setDuration(int duration, int position) {
        this.duration = duration;
        this.playPosition = position;
    }

    public int getPlayPosition() {
        return playPosition;
    }

    public void setPlayPosition(int position) {
        playPosition = position;
    }

    public boolean isCompleted() {
        return completed;
    }

    public void setCompleted(boolean completed, int duration, boolean track) {
        this.completed = completed;
    }

    /** Opens the ad's click-through page. */
    public void handleClick(Context context) {
        String url = adData == null ? null : adData.getClickUrl();
        if (!TextUtils.isEmpty(url)) {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url))
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
    }

    /** Starts the ad over: no events, position 0, not completed, paused or muted. */
    public void reset() {
        events.clear();
        playPosition = 0;
        completed = false;
        paused = false;
        muted = false;
    }

    public boolean isMuted() {
        return muted;
    }

    public void setMuted(boolean muted) {
        this.muted = muted;
    }

    public Boolean isAudible() {
        return !muted;
    }

    public void setAudible(boolean audible) {
        muted = !audible;
    }

    /** A screen that opens with sound tracks it when the ad was last muted. */
    public boolean shouldTrackVolume() {
        return muted;
    }

    public boolean isPaused() {
        return paused;
    }

    public void setPaused(boolean paused) {
        this.paused = paused;
    }

    public void setSuspended(boolean suspended) {
        this.suspended = suspended;
    }

    public void setActivityShowing(boolean showing) {
        activityShowing = showing;
    }

    public void setFullScreen(boolean fullScreen) {
        this.fullScreen = fullScreen;
    }

    public void dismiss(boolean dismissed) {
        this.dismissed = dismissed;
    }

    public void setCoverImage(AdData.AdImageInfo coverImage) {
        this.coverImage = coverImage;
    }

    public String getDownloadNum() {
        return downloadNum;
    }

    public void setDownloadNum(String downloadNum) {
        this.downloadNum = downloadNum;
    }
}
