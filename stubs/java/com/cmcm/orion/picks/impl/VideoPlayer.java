package com.cmcm.orion.picks.impl;

import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.view.Surface;

/** Stands in for the ad SDK's video player (not in the tree): a MediaPlayer that draws on a texture. */
public class VideoPlayer extends MediaPlayer {
    public void setSurfaceTexture(SurfaceTexture texture) {
        setSurface(new Surface(texture));
    }
}
