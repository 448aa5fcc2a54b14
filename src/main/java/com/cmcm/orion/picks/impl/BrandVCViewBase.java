/*
 * Abstract RelativeLayout contract for a video view: subclasses expose their skip, replay, mute,
 * learn-more, countdown, sponsored and progress-bar views and accept the video's aspect ratio.
 */
package com.cmcm.orion.picks.impl;

import android.content.Context;
import android.view.View;
import android.widget.RelativeLayout;

public abstract class BrandVCViewBase extends RelativeLayout {

    public BrandVCViewBase(Context context) {
        super(context);
    }

    public abstract View getSkipView();

    public abstract View getReplayView();

    public abstract View getMuteView();

    public abstract View getLearnMoreView();

    public abstract View getCountDownVIew();

    public abstract View getSponsoredView();

    public abstract View getProgressBarView();

    public abstract void setVideoAspectRatio(float aspectRatio);
}
