/*
 * Abstract RelativeLayout base for an ad view that exposes the same ad text getters as the feed
 * item view plus an app show type, and reports events through PGViewListener.
 */
package com.cmcm.orion.picks.api;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public abstract class BrandPGView extends RelativeLayout {

    /**
     * Shorter constructors chain to the three-argument one with null attributes and style 0.
     */
    public BrandPGView(Context context) {
        this(context, null);
    }

    public BrandPGView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BrandPGView(Context context, AttributeSet attrs,
            int defStyle) {
        super(context, attrs, defStyle);
    }


    public interface PGViewListener {
        public void onShow();

        public void onClick();

        public void onStateChanged(int state);

        public void onSkip();

        public void onClose();
    }


    /**
     * Despite its name, this setter takes a PGViewListener, not a FeedItemViewListener.
     */
    public abstract void setFeedItemViewListener(PGViewListener listener);
    public abstract String getAdTitle();
    public abstract String getAdDescription();
    public abstract String getAdIconUrl();
    public abstract String getAdButtonTxt();
    public abstract String getAdName();
    public abstract int getAppShowType();
}
