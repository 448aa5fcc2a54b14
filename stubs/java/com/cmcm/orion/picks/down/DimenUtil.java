package com.cmcm.orion.picks.down;

import android.content.Context;
import android.text.TextUtils;

import com.cmcm.orion.adsdk.AdReporter;
import com.cmcm.orion.adsdk.AdStatus;
import com.cmcm.orion.adsdk.Const;
import com.cmcm.orion.picks.internal.loader.AdInfo;

import java.io.File;
import java.util.Map;

/**
 * Stands in for the ad SDK's size, file and report helpers (not in the tree). Reports go to
 * AdReporter's in-memory record.
 */
public class DimenUtil {

    public static int dp2px(float dp, Context context) {
        return (int) (dp * getDensity(context) + 0.5f);
    }

    public static float getDensity(Context context) {
        return context.getResources().getDisplayMetrics().density;
    }

    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    public static boolean fileExists(String path) {
        return !TextUtils.isEmpty(path) && new File(path).isFile();
    }

    public static void report(Const.Event event, AdInfo adInfo, String adId, int errorCode,
                              long value, Map<String, String> extras) {
        AdReporter.REPORTS.add(event + " " + adId + " " + value + " " + errorCode);
    }

    public static void reportAdStatus(String adId, AdInfo adInfo, AdStatus status) {
        AdReporter.REPORTS.add(status + " " + adId);
    }
}
