package com.cmcm.orion.picks;

import android.content.Intent;

import com.cmcm.orion.picks.down.logic.bean.DownloadInfo;

/**
 * Stands in for the ad SDK's playback callback (not in the tree). The player (Mp4Viewer), the
 * system broadcast relay (VastReceiver) and the download receiver call it; each method does
 * nothing unless the listener overrides it.
 */
public interface AdPlaybackListener {
    /** Player state: 3 playing, 4 paused, 5 completed, 0 stopped. */
    default void onPlayerStateChanged(int state) {
    }

    /** Player position in ms, every half second while playing. */
    default void onProgress(int duration, int position) {
    }

    default void onSystemVolumeChanged() {
    }

    default void onScreenOff(Intent intent) {
    }

    default void onScreenOn(Intent intent) {
    }

    default void onUserPresent(Intent intent) {
    }

    default void onVolumeChanged(Intent intent) {
    }

    default void onCloseSystemDialogs(Intent intent) {
    }

    default void onDownloadStateChanged(DownloadInfo info, boolean removed) {
    }
}
