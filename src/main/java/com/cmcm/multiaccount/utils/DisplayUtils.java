package com.cmcm.multiaccount.utils;

import android.content.Context;

/**
 * Screen size in pixels, and pixels to dp. For dp to pixels use AppUtils.dpToPx.
 */
public class DisplayUtils {

    public static int getScreenWidth(Context context) {
        return AppUtils.getScreenWidth();
    }

    public static int getScreenHeight(Context context) {
        return AppUtils.getScreenSize().y;
    }

    /**
     * Rounds to the nearest dp, e.g. 1080 px at density 3 gives 360 dp.
     */
    public static int pxToDp(Context context, int pxValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (pxValue / scale + 0.5f);
    }
}
