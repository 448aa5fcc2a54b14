/*
 * Abstract RelativeLayout contract for a full-screen card ad that can carry a background image and
 * video. Subclasses expose the ad model, text and landing URL, video size and duration, toggles
 * for each overlay control, and the control views themselves, and report playback progress along
 * with show, click, state, skip and close through ScreenCardViewListener.
 */
package com.cmcm.orion.picks.api;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

public abstract class BrandScreenCardView extends RelativeLayout {

    /**
     * Constructors chain down to the three-argument one, defaulting attributes to null and style
     * to 0.
     */
    public BrandScreenCardView(Context context) {
        this(context, null);
    }

    public BrandScreenCardView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BrandScreenCardView(Context context, AttributeSet attrs,
                       int defStyle) {
        super(context, attrs, defStyle);
    }


    /**
     * Adds onProgress(long) to the event set the other brand views use.
     */
    public interface ScreenCardViewListener {
        public void onShow();

        public void onClick();

        public void onStateChanged(int state);

        public void onSkip();

        public void onClose();

        public void onProgress(long progress);
    }

    /**
     * Returns the background as an in-memory Bitmap, alongside getBackgroundImageUrl for its
     * address.
     */
    abstract public Bitmap getBackgroundImageBitMap();
  /**
   * @return the url of the background image
   */
    public abstract String getBackgroundImageUrl();
    public abstract void setScreenCardViewListener(ScreenCardViewListener listener);
    public abstract String getAdTitle();
    public abstract String getAdDescription();
    public abstract String getAdIconUrl();
    public abstract String getAdButtonTxt();
    public abstract String getAdName();
    public abstract AdModel getAd();

    public abstract String getLandingUrl();
    public abstract void setExternalOpenLandingPage(boolean isExternal);

  public abstract int getMtType();
    public abstract long getVideoSize();
    public abstract long getVideoDuration();
    /**
     * These boolean setters pair with the View getters below: skip, count-down, replay,
     * learn-more, sponsored and mute controls each have a flag setter and a view accessor.
     */
    public abstract void setShowSkipButton(boolean showSkipButton);
    public abstract void setShowCountDownView(boolean showCountDownView);
    public abstract void setShowReplayButton(boolean showReplayButton);
    public abstract void setShowLearnMoreButton(boolean showLearnMoreButton);
    public abstract void setShowSponsoredView(boolean showSponsoredView);
    public abstract void setShowMuteButton(boolean showMuteButton);
    public abstract void setVerticalCardLearnMoreVisibility(boolean isShow);
    public abstract void setAutoReplay(boolean autoReplay);
    public abstract void setClickNotToFull(boolean isClick);




  /**
    * @return the skip view
    */
    public abstract View getSkipView();

    /**
    * @return the count down view
    */
    public abstract View getCountDownView();

    /**
    * @return the mute view
    */
    public abstract View getMuteView();

    /**
    * @return the replay view
    */
    public abstract View getReplayView();

    /**
    * @return the learn more view
    */
    public abstract View getLearnMoreView();

    /**
    * @return the sponsored view
    */
    public abstract View getSponsoredView();
}
