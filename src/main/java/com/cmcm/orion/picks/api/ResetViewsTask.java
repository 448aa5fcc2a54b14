/*
 * Restores a VastView from its end screen on the UI thread by showing the video layout and volume
 * button and hiding the end cover.
 */
package com.cmcm.orion.picks.api;

import android.view.View;

class ResetViewsTask implements Runnable {
    final VastView vastView;

    ResetViewsTask(VastView vastView) {
        this.vastView = vastView;
    }

    @Override
    public void run() {
        vastView.viewHolder.rootLayout.setVisibility(View.VISIBLE);
        vastView.viewHolder.coverTop.setVisibility(View.GONE);
        vastView.viewHolder.volumeButton.setVisibility(View.VISIBLE);
    }
}
