package com.cmcm.orion.picks.impl.player;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.SurfaceTexture;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.Surface;
import android.view.TextureView;

import com.cmcm.orion.picks.AdPlaybackListener;

/**
 * Stands in for the ad SDK's video view (not in the tree): plays a local file with MediaPlayer on
 * its texture and tells the screen's listeners of each state (3 playing, 4 paused, 5 completed,
 * 0 stopped), of the position every half second while playing, and of system volume changes.
 */
public class Mp4Viewer extends TextureView implements TextureView.SurfaceTextureListener {

    private static final int PROGRESS_INTERVAL_MS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private MediaPlayer player;
    private Surface surface;
    private String path;
    private int duration;
    private boolean supportAudio;
    private float leftVolume = 1.0f;
    private float rightVolume = 1.0f;
    private AdPlaybackListener stateListener;
    private AdPlaybackListener progressListener;
    private AdPlaybackListener volumeListener;
    private MediaPlayer.OnErrorListener errorListener;
    private BroadcastReceiver volumeReceiver;

    private final Runnable progressTask = new Runnable() {
        @Override
        public void run() {
            if (player != null && player.isPlaying()) {
                if (progressListener != null) {
                    progressListener.onProgress(getDuration(), player.getCurrentPosition());
                }
                handler.postDelayed(this, PROGRESS_INTERVAL_MS);
            }
        }
    };

    public Mp4Viewer(Context context, AttributeSet attrs) {
        super(context, attrs);
        setSurfaceTextureListener(this);
    }

    public void setVideoPath(String path) {
        this.path = path;
    }

    /** The length the ad gives, used until the player knows the file's own. */
    public void setDuration(int duration) {
        this.duration = duration;
    }

    /** With audio the player takes the audio focus while it plays. */
    public void setSupportAudio(boolean supportAudio) {
        this.supportAudio = supportAudio;
    }

    public void setVolume(float left, float right) {
        leftVolume = left;
        rightVolume = right;
        if (player != null) {
            player.setVolume(left, right);
        }
    }

    public void setMp4StateListener(AdPlaybackListener listener) {
        stateListener = listener;
    }

    public void setMp4ProgressListener(AdPlaybackListener listener) {
        progressListener = listener;
    }

    public void setMp4ErrorListener(MediaPlayer.OnErrorListener listener) {
        errorListener = listener;
    }

    /** Listens to the system volume while a listener is set; null stops listening. */
    public void setOnSystemVolumeChangedListener(AdPlaybackListener listener) {
        volumeListener = listener;
        if (listener != null && volumeReceiver == null) {
            volumeReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    if (volumeListener != null) {
                        volumeListener.onSystemVolumeChanged();
                    }
                }
            };
            getContext().registerReceiver(volumeReceiver,
                    new IntentFilter("android.media.VOLUME_CHANGED_ACTION"));
        } else if (listener == null && volumeReceiver != null) {
            getContext().unregisterReceiver(volumeReceiver);
            volumeReceiver = null;
        }
    }

    /** Prepares the file on the first call (or after stop) and plays; a failure goes to the error listener. */
    public void start() {
        MediaPlayer mp = player;
        try {
            if (mp == null) {
                mp = new MediaPlayer();
                mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer completed) {
                        handler.removeCallbacks(progressTask);
                        notifyState(5);
                    }
                });
                mp.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                    @Override
                    public boolean onError(MediaPlayer failed, int what, int extra) {
                        handler.removeCallbacks(progressTask);
                        return errorListener != null && errorListener.onError(failed, what, extra);
                    }
                });
                mp.setDataSource(path);
                if (surface != null) {
                    mp.setSurface(surface);
                }
                mp.prepare();
                player = mp;
            }
            if (supportAudio) {
                audioManager().requestAudioFocus(null, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
            }
            player.setVolume(leftVolume, rightVolume);
            player.start();
            notifyState(3);
            handler.removeCallbacks(progressTask);
            handler.post(progressTask);
        } catch (Exception e) {
            if (player == null && mp != null) {
                mp.release();
            }
            if (errorListener != null) {
                errorListener.onError(mp, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
            }
        }
    }

    public void pause() {
        if (player != null && player.isPlaying()) {
            handler.removeCallbacks(progressTask);
            player.pause();
            notifyState(4);
        }
    }

    public void seekTo(int position) {
        if (player != null) {
            player.seekTo(position);
        }
    }

    /** Drops the prepared file; the next start prepares it again from the beginning. */
    public void stop() {
        if (player != null) {
            release();
            notifyState(0);
        }
    }

    public void release() {
        handler.removeCallbacks(progressTask);
        if (player != null) {
            player.release();
            player = null;
            audioManager().abandonAudioFocus(null);
        }
    }

    private AudioManager audioManager() {
        return (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);
    }

    private int getDuration() {
        int fileDuration = player == null ? 0 : player.getDuration();
        return fileDuration > 0 ? fileDuration : duration;
    }

    private void notifyState(int state) {
        if (stateListener != null) {
            stateListener.onPlayerStateChanged(state);
        }
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture texture, int width, int height) {
        surface = new Surface(texture);
        if (player != null) {
            player.setSurface(surface);
        }
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture texture) {
        if (player != null) {
            player.setSurface(null);
        }
        surface.release();
        surface = null;
        return true;
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture texture, int width, int height) {
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture texture) {
    }
}
