package com.cmcm.orion.adsdk;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.cmcm.orion.picks.impl.cache.FrameUrlBuilder;

import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stands in for the ad SDK's entry point, reporter and image loader (not in the tree): it keeps the
 * context the host hands in with init, records each report in memory instead of sending it to the
 * ad server, and loads ad images from the ad cache.
 */
public class AdReporter {

    /** Every report, oldest first, as "EVENT adId from value errorCode". */
    public static final List<String> REPORTS = new ArrayList<String>();

    private static Context context;

    /** Loads an ad's images for the screens; the host may give the SDK one. */
    public interface BitmapLoader {
        void load(String url, ImageCallback callback);

        void load(String url, GifCallback callback);
    }

    public static void init(Context context) {
        AdReporter.context = context.getApplicationContext();
    }

    public static Context getContext() {
        return context;
    }

    /**
     * Decodes the file that the ad cache keeps for the URL (FrameUrlBuilder) and calls back at
     * once; what it decoded stays in memory, as the screens hold it only weakly. No GIF decoder.
     */
    private static final BitmapLoader bitmapLoader = new BitmapLoader() {
        private final Map<String, Bitmap> loaded = new HashMap<String, Bitmap>();

        @Override
        public void load(String url, ImageCallback callback) {
            Bitmap bitmap = loaded.get(url);
            if (bitmap == null && url != null) {
                bitmap = BitmapFactory.decodeFile(FrameUrlBuilder.build(url));
            }
            if (bitmap != null) {
                loaded.put(url, bitmap);
                callback.onImageLoaded(bitmap);
            } else {
                callback.onImageLoadFailed(new FileNotFoundException("not in the ad cache: " + url));
            }
        }

        @Override
        public void load(String url, GifCallback callback) {
            callback.onGifLoadFailed(new UnsupportedOperationException("no GIF decoder: " + url));
        }
    };

    public static BitmapLoader getBitmapLoader() {
        return bitmapLoader;
    }

    public static void report(Const.Event event, String adId, String from, long value,
                              InternalAdError error, Map<String, String> extras) {
        REPORTS.add(event + " " + adId + " " + from + " " + value + " "
                + (error == null ? 0 : error.getErrorCode()));
    }
}
