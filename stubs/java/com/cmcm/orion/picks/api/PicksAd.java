package com.cmcm.orion.picks.api;

import android.view.View;

/** Stands in for the ad SDK's native ad (not in the tree; its loader is missing too). */
public interface PicksAd {
    String getIconUrl();

    String getCoverUrl();

    String getTitle();

    String getDescription();

    String getCtaText();

    int getAdType();

    void attachView(View view);

    void setListener(Listener listener);

    void resume();

    void pause();

    void performClick();

    interface Listener {
        void onImpression();

        void onClick();
    }
}
