package com.cmcm.orion.picks.impl;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import com.cmcm.orion.adsdk.AdReporter;
import com.cmcm.orion.picks.impl.cache.FrameUrlBuilder;
import com.cmcm.orion.picks.internal.AdEventTracker;
import com.cmcm.orion.picks.internal.loader.AdInfo;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import static org.robolectric.Shadows.shadowOf;

import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.List;

/** Ad data as the SDK's loader would hand it to the screens, with its media in the local cache. */
final class TestAds {
    static final String VIDEO = "http://127.0.0.1/ad/video.mp4";
    static final String COVER = "http://127.0.0.1/ad/cover.png";
    static final String CLICK = "http://127.0.0.1/ad/click";
    static final String WEB = "http://127.0.0.1/ad/page";
    static final int DURATION = 8000;

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Starts the SDK on the test app at music volume 5 of 15; every media file plays for DURATION ms. */
    static void init() {
        AdReporter.init(app());
        setVolume(5);
        AdReporter.REPORTS.clear();
        PlaybackTracker.ERRORS.clear();
        AdEventTracker.tracked.clear();
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(DURATION, 0));
        // Each test has a new application: the process-wide receiver and its listeners start over.
        ReflectionHelpers.setStaticField(VastReceiver.class, "instance", null);
        ((List<?>) ReflectionHelpers.getStaticField(VastReceiver.class, "listeners")).clear();
    }

    /** Sends a system broadcast to the app as the device would, and delivers it. */
    static void broadcast(Intent intent) {
        app().sendBroadcast(intent);
        play(0);
    }

    static AdInfo adInfo(int type, String imageUrl) throws Exception {
        return new AdInfo(new JSONObject().put("ad_id", "ad1").put("type", type)
                .put("image_url", imageUrl).put("web_url", WEB).put("click_url", CLICK)
                .put("detail_url", WEB));
    }

    /** A video ad (1280x720, with a click-through) whose video and cover are cached. */
    static PlaybackTracker tracker(AdInfo info) throws Exception {
        cache(VIDEO, new byte[]{0, 0, 0, 24, 'f', 't', 'y', 'p'});
        cache(COVER, png());
        return new PlaybackTracker(new AdData(info, new JSONObject().put("video_url", VIDEO)
                .put("cover_url", COVER).put("width", 1280).put("height", 720)
                .put("duration", DURATION).put("click_url", CLICK).put("button_text", "Get it")
                .put("title", "Ad title")));
    }

    static void setVolume(int volume) {
        ((AudioManager) app().getSystemService(Context.AUDIO_SERVICE)).setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0);
    }

    /** Lets the main looper (and the players on it) run for ms. */
    static void play(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** The URL of the page the last started activity views. */
    static String openedUrl() {
        Intent intent = shadowOf(app()).getNextStartedActivity();
        return intent == null ? null : intent.getDataString();
    }

    /** Whether an image view shows the given drawable. */
    static boolean shows(View view, int drawable) {
        return ((ImageView) view).getDrawable().getConstantState()
                .equals(app().getDrawable(drawable).getConstantState());
    }

    /** The size of the bitmap an image view shows, as "WxH", or null when it shows none. */
    static String bitmapSize(View view) {
        Drawable shown = ((ImageView) view).getDrawable();
        if (!(shown instanceof BitmapDrawable)) {
            return null;
        }
        Bitmap bitmap = ((BitmapDrawable) shown).getBitmap();
        return bitmap.getWidth() + "x" + bitmap.getHeight();
    }

    static HashMap<String, String> extras() {
        return new HashMap<String, String>();
    }

    static String cache(String url, byte[] data) throws Exception {
        File file = new File(FrameUrlBuilder.build(url));
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(data);
        }
        return file.getPath();
    }

    static byte[] png() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Bitmap.createBitmap(8, 6, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    private TestAds() {
    }
}
