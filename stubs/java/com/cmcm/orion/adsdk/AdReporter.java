package com.cmcm.orion.adsdk;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Stands in for the ad SDK's entry point and reporter (not in the tree): it keeps the context the
 * host hands in with init, and records each report in memory instead of sending it to the ad
 * server.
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

    /** The host app gives the SDK no image loader, so there is none. */
    public static BitmapLoader getBitmapLoader() {
        return null;
    }

    public static void report(Const.Event event, String adId, String from, long value,
                              InternalAdError error, Map<String, String> extras) {
        REPORTS.add(event + " " + adId + " " + from + " " + value + " "
                + (error == null ? 0 : error.getErrorCode()));
    }
}
