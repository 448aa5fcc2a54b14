/*
 * Abstract RelativeLayout base for a feed ad item: subclasses supply the ad's title, description,
 * icon URL, button text and name, and report show, click, state, skip and close through
 * FeedItemViewListener.
 */
package com.cmcm.orion.picks.api;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public abstract class BrandFeedItemView extends RelativeLayout {

    /**
     * Both shorter constructors delegate down to the three-argument one, passing null attributes
     * and style 0.
     */
    public BrandFeedItemView(Context context) {
        this(context, null);
    }

    public BrandFeedItemView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BrandFeedItemView(Context context, AttributeSet attrs,
            int defStyle) {
        super(context, attrs, defStyle);
    }


    public interface FeedItemViewListener {
        public void onShow();

        public void onClick();

        public void onStateChanged(int state);

        public void onSkip();

        public void onClose();
    }


    public abstract void setFeedItemViewListener(FeedItemViewListener listener);
    public abstract String getAdTitle();
    public abstract String getAdDescription();
    public abstract String getAdIconUrl();
    public abstract String getAdButtonTxt();
    public abstract String getAdName();
}
